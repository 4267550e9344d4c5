package com.milalia.gondesselaludihati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;


import org.json.JSONObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

/** The account screens as Budi (tok-budi in stubs/data.json) uses them, in the app whose settings the home stored. */
abstract class AccountStandInTest extends StandInTest {


    static JSONObject storedUser(String viewUid) throws Exception {
        // Tests put values on the returned object and expect the next requests to see them.
        return Server.store().find("users", "view_uid", viewUid);
    }

    /** The text of a view, or "" while the view is not there yet. */
    static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returning "" while the view is absent lets waits poll before the layout is inflated.
        return view == null ? "" : view.getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown is false unless the view and all its ancestors are visible.
        return view != null && view.isShown();
    }

    /** Taps the check mark of the toolbar, as the fragments' options menus put it there. */
    static void clickCheck(Activity activity) {
        // The tap goes through onMenuItemSelected so the fragments' own onOptionsItemSelected
        // handle R.id.check. RoboMenuItem carries only the id.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.check));
    }

    static String toast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    static String startedActivity(Activity activity) {
        // Takes the next started intent off the queue, so each call sees a later one.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
