package com.milalia.gondesselaludihati.frg.mylist;

import androidx.fragment.app.Fragment;

public abstract class MyListFragment extends Fragment {
    public abstract void setImageIndex(int position);
}
