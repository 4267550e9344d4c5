/*
 * Checks the near-me screen against a device location set through Robolectric's location manager
 * shadow. Items near that location fill a grid, and tapping a tile starts the item view with the
 * listing's view id. Label checkboxes in a RecyclerView filter the grid again. A search query,
 * delivered to the searchable singleTop activity as a new ACTION_SEARCH intent, narrows the items.
 * Without permission the screen asks for it, waits for a fix and leaves far items out. The helpers
 * build the intent and a timestamped GPS fix, and read tile titles through the adapter.
 */
package com.milalia.gondesselaludihati;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.act.main.NearMeAct;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Near me: the app's items around the device's location, with the label the near-me call to action passes. */
public class NearMeTest extends StandInTest {

    @Test
    public void itemsAroundTheLocationAreListedAndOpen() {
        // Permissions and the last known fix are set before the screen is built, so it can use
        // them when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(-6.8850, 107.6130)); // Dago
        NearMeAct near = open("kopi");

        GridView grid = near.findViewById(R.id.near_me_grid);
        // The adapter is set only once results arrive, so waiting for it means the list has
        // loaded.
        idleUntil(() -> grid.getAdapter() != null);
        assertEquals(List.of("Kedai Kopi Gondes"), titles(grid));
        // A tile built fresh by the adapter is clicked; the started intent must carry the
        // listing's view id "i-kedai".
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent item = shadowOf(near).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("i-kedai", item.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));

        RecyclerView labels = near.findViewById(R.id.label_list);
        // Three label rows must be laid out before label can reach their view holders.
        idleUntil(() -> labels.getChildCount() == 3);
        // Keeps the current adapter; the wait below treats a new adapter instance as the sign that
        // filtering ran again.
        Object kopi = grid.getAdapter();
        label(labels, 0).performClick(); // untick kopi
        idleUntil(() -> grid.getAdapter() != kopi);
        assertEquals(List.of("Kedai Kopi Gondes"), titles(grid));
        // Ticking a label that no nearby item carries leaves nothing, so the empty-state text
        // shows.
        label(labels, 1).performClick(); // tick teh: nothing near carries it
        idleUntil(() -> near.findViewById(R.id.text_no_near_me).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aQueryTypedInTheSearchBoxNarrowsTheItems() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(-6.8850, 107.6130));
        // Built without a label extra, so the first list is not narrowed by label.
        ActivityController<NearMeAct> screen = Robolectric.buildActivity(NearMeAct.class,
                new Intent(RuntimeEnvironment.getApplication(), NearMeAct.class)).setup();
        NearMeAct near = screen.get();
        idleUntil(() -> near.findViewById(R.id.near_me_grid) != null);
        GridView grid = near.findViewById(R.id.near_me_grid);
        idleUntil(() -> grid.getAdapter() != null);
        assertEquals(List.of("Kedai Kopi Gondes"), titles(grid));

        // a submitted query comes back as ACTION_SEARCH to the activity its manifest entry makes searchable
        ResolveInfo searchable = near.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_SEARCH).setPackage(near.getPackageName()), PackageManager.GET_META_DATA);
        // resolveActivity with GET_META_DATA shows that NearMeAct is the package's ACTION_SEARCH
        // target, that it is singleTop and that it points at R.xml.searchable.
        assertEquals(NearMeAct.class.getName(), searchable.activityInfo.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, searchable.activityInfo.launchMode);
        assertEquals(R.xml.searchable, searchable.activityInfo.metaData.getInt("android.app.searchable"));
        ((SearchView) near.findViewById(R.id.main_toolbar_search)).setQuery("madu", true);
        // Being singleTop, the running screen gets the search as a new intent; the test delivers
        // it through newIntent with the query "madu", which matches no nearby item.
        screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "madu"));
        idleUntil(() -> near.findViewById(R.id.text_no_near_me).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theLocationIsAskedForAndAwaitedAndFarItemsAreLeftOut() {
        // Opened with no permission granted: a toast tells the user, and both location permissions
        // are requested, fine first.
        NearMeAct near = open(null);
        assertEquals(near.getString(R.string.permission_location_error), ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest asked = shadowOf(near).getLastRequestedPermission();
        assertEquals(List.of(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), List.of(asked.requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The grant result is passed to the screen directly; with permission but no fix yet, the
        // screen shows the waiting toast.
        near.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(near.getString(R.string.permission_location_error_wait), ShadowToast.getTextOfLatestToast());

        // simulateLocation gives the screen a fix; at this one the shop is out of range, so the
        // empty text shows and the results layout is GONE.
        shadowOf(locationManager()).simulateLocation(at(-6.2000, 106.8166)); // Jakarta, far from the shop
        TextView none = near.findViewById(R.id.text_no_near_me);
        idleUntil(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, near.findViewById(R.id.layout_near_me).getVisibility());
    }

    private static NearMeAct open(String label) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NearMeAct.class);
        // The label extra is only put when one is given, so open(null) opens the screen without
        // it.
        if (label != null) {
            intent.putExtra(Utility.EXTRA_SEARCH_LABEL, label);
        }
        NearMeAct near = Robolectric.buildActivity(NearMeAct.class, intent).setup().get();
        // Waits for the grid to exist before callers look it up.
        idleUntil(() -> near.findViewById(R.id.near_me_grid) != null);
        return near;
    }

    private static CheckBox label(RecyclerView labels, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // first wait for the rows.
        return labels.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.name);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location at(double lat, double lng) {
        // Builds a GPS fix with the given coordinates, stamped with the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each tile is built without a recycled view, and its title text is read from
            // R.id.title.
            titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
