/*
 * Hosts a single generated component view. newInstance stores the component, color index and app
 * on the fragment. onCreateView inflates a container layout and fills its frame with the view
 * ComponentViewGenerator builds from those values. The request field is handed to the generator
 * and cancelled in onStop whenever it is non-null.
 */
package com.milalia.gondesselaludihati.frg.cmpt;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.ComponentViewGenerator;
import com.milalia.gondesselaludihati.model.App;
import com.milalia.gondesselaludihati.model.Component;

public class ComponentViewFragment extends Fragment {
    private static final String TAG = ComponentViewFragment.class.getSimpleName();

    private View rootView;

    // Request handed to the component generator, cancelled on stop
    private StringRequest strReq;

    private Component component;
    private App app;

    private int colorIndex;

    public ComponentViewFragment()
    {
    }

    /**
     * The values are kept in plain fields rather than in fragment arguments, so they are present
     * only on instances built through this method.
     */
    public static ComponentViewFragment newInstance(Component component, int colorIndex, App app) {
        ComponentViewFragment frg = new ComponentViewFragment();

        frg.component = component;
        frg.colorIndex = colorIndex;
        frg.app = app;

        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_menu_view, container, false);

        // Build component
        FrameLayout componentLayout = rootView.findViewById(R.id.component_view);
        // Clearing the frame first leaves the generated view as its only child.
        componentLayout.removeAllViews();
        componentLayout.addView(ComponentViewGenerator.generateView(
                this.getContext(),
                componentLayout,
                component,
                colorIndex,
                app,
                strReq
        ));

        return rootView;
    }

    @Override
    public void onStop() {
        // Cancel volley
        if (strReq != null) strReq.cancel();

        super.onStop();
    }
}
