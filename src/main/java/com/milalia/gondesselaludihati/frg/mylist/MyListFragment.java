package com.milalia.gondesselaludihati.frg.mylist;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

public abstract class MyListFragment extends Fragment {
    // Image uploads run on through a stop; they end with the form
    protected final List<StringRequest> imageReqs = new ArrayList<>();

    public abstract void setImageIndex(int position);

    @Override
    public void onDestroy() {
        // Cancels every tracked upload once the fragment is destroyed. The list is not cleared, so
        // cancelled requests stay in it.
        for (StringRequest req : imageReqs) {
            req.cancel();
        }
        super.onDestroy();
    }
}
