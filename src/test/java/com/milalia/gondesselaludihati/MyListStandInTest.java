package com.milalia.gondesselaludihati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.milalia.gondesselaludihati.act.mylist.MyListActivity;
import com.milalia.gondesselaludihati.act.mylist.MyListCreateActivity;
import com.milalia.gondesselaludihati.act.mylist.MyListUpdateActivity;
import com.milalia.gondesselaludihati.frg.mylist.MyListFormFragment;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.Server;

/** The listing form (MyListCreate/UpdateActivity, MyListFormFragment and its tabs) as the seller's dashboard opens it. */
abstract class MyListStandInTest extends PartnerStandInTest {

    /** The create screen as the dashboard's menu picker opens it for a component. */
    static MyListCreateActivity create(String componentUid, String componentName) {
        return creating(componentUid, componentName).get();
    }

    static ActivityController<MyListCreateActivity> creating(String componentUid, String componentName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListCreateActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_COMPONENT_ID, componentUid)
                .putExtra(Utility.EXTRA_SELECTED_COMPONENT_NAME, componentName);
        // setup() takes the screen through create, start and resume, so it is showing when
        // returned.
        return Robolectric.buildActivity(MyListCreateActivity.class, intent).setup();
    }

    /**
     * Returns to a screen from the one it started for a result, as the device does: the screen was stopped while the
     * other one showed, gets the result once started again, then resumes.
     */
    static void returnTo(ActivityController<? extends Activity> screen, Intent started, int resultCode, Intent data) {
        // The device stops the screen while the other one shows. The result arrives after start
        // and before resume, so the screen is moved in that order.
        screen.pause().stop().restart().start();
        shadowOf(screen.get()).receiveResult(started, resultCode, data);
        screen.resume();
        // Drain the looper so any work the result queued has run before the caller checks the
        // screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The update screen as a row of the dashboard opens it, once the listing is loaded. */
    static MyListUpdateActivity update(String componentUid, String listUid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_COMPONENT_ID, componentUid)
                .putExtra(Utility.EXTRA_SELECTED_LIST_ID, listUid);
        MyListUpdateActivity activity = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup().get();
        // The form fragment and its view appear only after the listing loads, so wait for both.
        idleUntil(() -> form(activity) != null && form(activity).getView() != null);
        return activity;
    }

    static MyListFormFragment form(MyListActivity activity) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Null while something else fills the container, such as the region list.
        return shown instanceof MyListFormFragment ? (MyListFormFragment) shown : null;
    }

    /** The kind's tab of the form (0 product, 1 service, 2 blog, 3 place, 4 PPOB), chosen in its spinner. */
    static <T extends Fragment> T tab(MyListActivity activity, int position, Class<T> kind) {
        idleUntil(() -> form(activity) != null && form(activity).getView() != null);
        ((Spinner) form(activity).getView().findViewById(R.id.my_list_spinner)).setSelection(position);
        idleUntil(() -> shownTab(activity, kind) != null);
        return shownTab(activity, kind);
    }

    static <T extends Fragment> T shownTab(MyListActivity activity, Class<T> kind) {
        MyListFormFragment form = form(activity);
        if (form == null || form.getView() == null) {
            return null;
        }
        for (Fragment fragment : form.getChildFragmentManager().getFragments()) {
            // The child manager can hold other tabs. Only the asked-for kind with a view counts as
            // shown.
            if (kind.isInstance(fragment) && fragment.getView() != null) {
                return kind.cast(fragment);
            }
        }
        return null;
    }

    static void fill(Fragment tab, int id, String text) {
        ((EditText) tab.getView().findViewById(id)).setText(text);
    }

    /** The image slot of a tab: 0 is the main image (ViewPager adds each page in front of the earlier ones). */
    static View imageSlot(Fragment tab, int position) {
        ViewPager pager = tab.getView().findViewById(R.id.image_pager);
        // With 3 pages, childCount is 3 and slot 0 is child 2, the last one added.
        return pager.getChildAt(pager.getChildCount() - 1 - position);
    }

    /** Picks the row with this text in the province, city or district list that the form opened over itself. */
    static void pickRegion(MyListActivity activity, String name) {
        idleUntil(() -> regions(activity) != null && regions(activity).getAdapter() != null);
        ListView list = regions(activity);
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) list.getAdapter();
        int position = 0;
        // The search has no bound. A name not in the list ends in an exception from getItem, not a
        // failed match.
        while (!name.equals(String.valueOf(adapter.getItem(position)))) {
            position++;
        }
        // The row position doubles as its id.
        list.performItemClick(null, position, position);
        // Picking a row brings the form back into the container. Wait for it before the next step.
        idleUntil(() -> form(activity) != null && form(activity).getView() != null);
    }

    private static ListView regions(MyListActivity activity) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Any fragment in the container other than the form, once it has a view, is taken to be
        // the region list.
        return shown == null || shown instanceof MyListFormFragment || shown.getView() == null
                ? null : shown.getView().findViewById(R.id.list);
    }

    /** The seller's listings (Toko Sinar's items) as the stand-in now holds them. */
    static List<JSONObject> listings() throws Exception {
        // Only this seller's items are counted, so other sellers' data in the store does not
        // change the result.
        return Server.store().all("items", i -> "p-sinar".equals(i.optString("partner_view_uid")));
    }

    static JSONObject listing(String title) throws Exception {
        // Listings are looked up by title, so each test uses titles that no other stored item has.
        return Server.store().find("items", "title", title);
    }
}
