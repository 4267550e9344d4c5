package com.milalia.gondesselaludihati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.milalia.gondesselaludihati.adpt.crt.PaymentTypeAdapter;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.Server;

/** Buyers of stubs/data.json: Budi (tok-budi, an address, balance 250000, teh x2 and kopi x1 in his cart), Rina (no address). */
abstract class CartStandInTest extends StandInTest {


    /** Starts the activity as its caller does, with the caller's extras. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass points the caller's intent at this activity, keeping its extras. setup() runs
        // create, start and resume.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** Starts the activity that the screen just started, with the intent it started it with. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The message shows the intent actually started, or null, so a wrong screen is easy to
        // see.
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + next);
        }
        return open(type, next);
    }

    static Fragment current(FragmentActivity activity) {
        // The choice screens and the forms are swapped as fragments in R.id.container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The list of the choice screen once it shows its rows. */
    static ListView awaitList(FragmentActivity activity, Class<? extends Fragment> screen) {
        // The fragment swap and the list's adapter both arrive asynchronously, so every step is
        // checked again on each poll.
        idleUntil(() -> screen.isInstance(current(activity)) && current(activity).getView() != null
                && ((ListView) current(activity).getView().findViewById(R.id.list)).getAdapter() != null);
        return current(activity).getView().findViewById(R.id.list);
    }

    /** Opens a choice screen (expedition, service, payment type), taps the row at the position, waits for the form. */
    static void choose(FragmentActivity activity, int button, Class<? extends Fragment> screen, int position,
                       Class<? extends Fragment> form) {
        activity.findViewById(button).performClick();
        ListView list = awaitList(activity, screen);
        // Payment type rows handle their own clicks, so the row view is clicked. Other lists use
        // the list's item click.
        if (list.getAdapter() instanceof PaymentTypeAdapter) {
            list.getAdapter().getView(position, null, list).performClick();
        } else {
            list.performItemClick(null, position, position);
        }
        idleUntil(() -> form.isInstance(current(activity)) && current(activity).getView() != null);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Does the action, idles until it shows a new toast (mostly the server's answer) and gives its text. */
    static String toastAfter(Runnable action) {
        // The count is taken before the action, so a toast shown earlier is not taken for the
        // answer.
        int shown = ShadowToast.shownToastCount();
        action.run();
        idleUntil(() -> ShadowToast.shownToastCount() > shown);
        return toast();
    }

    static List<JSONObject> cartOf(String user) throws Exception {
        // optString gives an empty string for a line with no user, so such lines never match.
        return Server.store().all("carts", line -> user.equals(line.optString("user")));
    }

    static List<JSONObject> ordersOf(String user) throws Exception {
        return Server.store().all("orders", order -> user.equals(order.optString("user")));
    }

    /** The record the server now holds. */
    static JSONObject stored(String table, String key, String value) {
        // JSONException is checked, so it is wrapped to let this helper run inside idleUntil
        // lambdas.
        try {
            return Server.store().find(table, key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
