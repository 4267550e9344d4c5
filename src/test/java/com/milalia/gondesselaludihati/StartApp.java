package com.milalia.gondesselaludihati;

import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.model.App;
import com.milalia.gondesselaludihati.model.Component;
import com.milalia.gondesselaludihati.model.Item;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: runs the app on its host (Robolectric) against the backend stand-in, opens the launcher
 * activity AppViewActivity, waits until the home has loaded and prints what it shows. Not a test (the name keeps it
 * out of `mvn test`); run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends StandInTest {

    @Test
    public void start() {
        System.out.println("Backend stand-in at " + System.getProperty("server.base"));
        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        // Reading getApp before this condition holds would give null, and app is dereferenced
        // below.
        idleUntil(() -> activity.getApp() != null);
        App app = activity.getApp();

        System.out.println("App: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        TabLayout tabs = activity.findViewById(R.id.navigation_layout);
        List<String> menu = new ArrayList<>();
        // With no navigation_layout view, tabs is null and the loop adds nothing, so the menu is
        // printed from the component names instead.
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            // Each tab must carry a custom view holding tab_menu_text; a tab without one throws
            // here.
            menu.add(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_menu_text)).getText().toString());
        }
        System.out.println((tabs != null ? "Tabs: " : "Menu (layout " + app.layout + "): ")
                + (tabs != null ? String.join(" | ", menu) : names(app)));
        for (Component component : app.components) {
            // Only list components are printed, and only the items of their first page.
            if (component.category == Component.CATEGORY_LIST) {
                List<String> items = new ArrayList<>();
                for (Item item : component.Items) {
                    // A price of 0 or less prints the title alone; price 15000 with currency Rp
                    // gives "title (Rp 15,000)" under an English default locale.
                    items.add(item.price > 0 ? item.title + " (" + item.currency + " "
                            + NumberFormat.getNumberInstance().format(item.price) + ")" : item.title);
                }
                System.out.println("  " + component.name + ", " + component.list_count + " items, page 1 of "
                        + component.numPage + ": " + String.join(", ", items));
            }
        }
    }

    /**
     * The fallback menu lists component names in order, joined by " | "; no components give an
     * empty string.
     */
    private static String names(App app) {
        List<String> names = new ArrayList<>();
        for (Component component : app.components) {
            names.add(component.name);
        }
        return String.join(" | ", names);
    }
}
