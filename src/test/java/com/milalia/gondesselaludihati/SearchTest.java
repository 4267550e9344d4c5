package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.act.ap.SearchAct;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Search items: by text as the search call to action opens it, by the app's labels, in each sort tab; open a result. */
public class SearchTest extends StandInTest {

    /**
     * Set by open; leaveSearch drives it, so each test opens the screen through open.
     */
    private ActivityController<SearchAct> screen;

    @Test
    public void searchByTextInEachSortTabAndOpenAResult() throws Exception {
        SearchAct search = open(new Intent().putExtra(Utility.EXTRA_SEARCH_QUERY, "kopi"));

        List<String> popular = titles(results(0));
        // Only the first two titles are checked in order; the other matches are checked as a set,
        // so their order in this tab is left free.
        assertEquals(List.of("Cara Menyeduh Kopi", "Kopi Arabika 250 g"), popular.subList(0, 2)); // most seen first
        assertTrue(popular.containsAll(List.of("Kedai Kopi Gondes", "Kopi Susu")));
        assertFalse(popular.contains("Teh Melati"));

        TabLayout tabs = search.findViewById(R.id.search_tab);
        // Selecting the tab lets its fragment build and load; results(2) waits for that view and a
        // non-empty grid before prices reads it.
        tabs.getTabAt(2).select();
        List<Long> cheapest = prices(results(2));
        tabs.getTabAt(3).select();
        List<Long> dearest = prices(results(3));
        // dearest is read with the same index in the loop, so it must be at least as long as
        // cheapest.
        assertEquals(popular.size(), cheapest.size());
        // Each neighbouring pair is compared and equal prices pass, so prices of 15000, 25000,
        // 25000 count as ascending.
        for (int i = 1; i < cheapest.size(); i++) {
            assertTrue(cheapest.get(i - 1) <= cheapest.get(i));
            assertTrue(dearest.get(i - 1) >= dearest.get(i));
        }
        assertEquals("Kopi Arabika 250 g", titles(results(3)).get(0));

        // getView builds a fresh cell for position 0; clicking it should start the item screen,
        // which Robolectric records rather than launches, and getNextStartedActivity returns that
        // intent.
        results(3).getAdapter().getView(0, null, results(3)).performClick();
        Intent item = shadowOf(search).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("i-kopi", item.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
    }

    @Test
    public void theAppsLabelsAndATypedQueryNarrowTheResults() throws Exception {
        // A label extra instead of a query: the label list is expected to show, with that label
        // already ticked.
        SearchAct search = open(new Intent().putExtra(Utility.EXTRA_SEARCH_LABEL, "minuman"));
        RecyclerView labels = search.findViewById(R.id.label_list);
        assertEquals(View.VISIBLE, labels.getVisibility());
        // The recycler has child views only once it is laid out after the labels arrive, so
        // findViewHolderForAdapterPosition below finds holders for positions 0 to 2.
        idleUntil(() -> labels.getChildCount() == 3);
        assertEquals(List.of("kopi", "teh", "minuman"), List.of(label(labels, 0).getText().toString(),
                label(labels, 1).getText().toString(), label(labels, 2).getText().toString()));
        assertTrue(label(labels, 2).isChecked());
        // Compared after sorting, since this test does not check the order of these three.
        assertEquals(List.of("Espresso", "Kopi Susu", "Teh Melati"), sorted(titles(results(0))));

        label(labels, 2).performClick(); // untick minuman: every item
        // More than 3 only shows that the label filter was lifted, without fixing the size of the
        // whole catalogue.
        idleUntil(() -> titles(results(0)).size() > 3);
        label(labels, 1).performClick(); // tick teh
        idleUntil(() -> titles(results(0)).equals(List.of("Teh Melati")));

        // Unticking teh goes back to every item, so the typed query below narrows the whole list
        // rather than one label's subset.
        label(labels, 1).performClick();
        idleUntil(() -> titles(results(0)).size() > 1);
        ((SearchView) search.findViewById(R.id.main_toolbar_search)).setQuery("madu", true);
        idleUntil(() -> titles(results(0)).equals(List.of("Madu Hutan")));
        ((TabLayout) search.findViewById(R.id.search_tab)).getTabAt(1).select(); // the neighbouring tab too
        // results(1) waits on tab 1's own fragment, so the query must reach a tab that was not on
        // screen when it was submitted.
        assertEquals(List.of("Madu Hutan"), titles(results(1)));
    }

    @Test
    public void nothingFoundShowsItsNoticeAndMoreResultsLoadOnRequest() throws Exception {
        // With no matches, results() would wait for a non-empty grid until it times out, so the
        // test waits on the notice's visibility instead.
        SearchAct search = open(new Intent().putExtra(Utility.EXTRA_SEARCH_QUERY, "sepatu"));
        View none = fragment(0).getView().findViewById(R.id.text_no_product);
        idleUntil(() -> none.getVisibility() == View.VISIBLE);

        ((SearchView) search.findViewById(R.id.main_toolbar_search)).setQuery("", false); // cleared: everything
        View more = fragment(0).getView().findViewById(R.id.search_product_reload_button);
        idleUntil(() -> more.getVisibility() == View.VISIBLE);
        // The first answer fills the grid with 10 items; clicking the button adds the next page to
        // the same adapter.
        assertEquals(10, results(0).getAdapter().getCount());
        more.performClick();
        idleUntil(() -> results(0).getAdapter().getCount() > 10);
        // Once more results have loaded, the button is INVISIBLE, which keeps its space, while the
        // notice is GONE.
        assertEquals(View.INVISIBLE, more.getVisibility());
        assertEquals(View.GONE, none.getVisibility());
    }

    /** The sort tabs' fragments are kept by Utility.SearchTabEnum for the app's life: leave the screen as a user would. */
    @After
    public void leaveSearch() {
        // JUnit runs this subclass @After before StandInTest's cleanUp, so the screen is destroyed
        // before the request queue is cancelled and Glide is torn down.
        screen.pause().stop().destroy();
    }

    private SearchAct open(Intent extras) {
        // The extras are copied onto an explicit intent for SearchAct, which setup() then takes
        // through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchAct.class).putExtras(extras);
        screen = Robolectric.buildActivity(SearchAct.class, intent).setup();
        SearchAct search = screen.get();
        idleUntil(() -> search.findViewById(R.id.search_pager) != null);
        return search;
    }

    private static Fragment fragment(int tab) {
        // A tab's position is used as the enum ordinal, so tab 2 reads the fragment of the third
        // enum value.
        return Utility.SearchTabEnum.values()[tab].getFragment();
    }

    /** The result grid of a sort tab once it shows an answer. */
    private static GridView results(int tab) {
        idleUntil(() -> fragment(tab).getView() != null);
        GridView grid = fragment(tab).getView().findViewById(R.id.search_product_grid);
        // Requiring a count above 0 means this helper cannot serve an empty answer; idleUntil also
        // waits until the requests sent so far are answered.
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return grid;
    }

    private static CheckBox label(RecyclerView labels, int position) {
        return labels.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.name);
    }

    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each position is rendered with no recycled view, so every cell is inflated anew,
            // whether or not it is on screen.
            titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static List<Long> prices(GridView grid) {
        List<Long> prices = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String price = ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.price)).getText().toString();
            // Only the digits are kept, so a shown price of "Rp 25.000" gives 25000. The leading
            // "0" makes a text with no digits parse as 0 instead of throwing.
            prices.add(Long.parseLong("0" + price.replaceAll("[^0-9]", "")));
        }
        return prices;
    }

    private static List<String> sorted(List<String> titles) {
        List<String> sorted = new ArrayList<>(titles);
        // A null comparator sorts by the natural String order, which is case-sensitive, so
        // capitals sort before lower-case letters.
        sorted.sort(null);
        return sorted;
    }
}
