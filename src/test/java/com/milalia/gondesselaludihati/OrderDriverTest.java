/*
 * Follows a courier order through the order detail and driver-search screens. Before each test, a
 * listener on the app's request queue records each request URL when it is queued and when it
 * finishes. Tests can then wait for a named endpoint to be answered. The search screen sends a
 * find request, checks the order every five seconds, and closes once the order has a driver; with
 * no driver available it says so, never checks, and closes after a minute. A fake GoogleMap built
 * from dynamic proxies records the detail fragment's markers. reportLocation sends a buyer
 * location and waits for its answer.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.milalia.gondesselaludihati.act.ord.OrderDriverFindActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.frg.order.OrderDetailFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Server;

/** Waiting for a driver, and the driver's position on a courier order (o-kurir; driver Joko, u-joko). */
public class OrderDriverTest extends OrderStandInTest {

    /** The URLs of the app's requests, as they are sent and as their answers are handled. */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let the queue listener add entries while the test thread reads them or
     * copies a sublist.
     */
    private final List<String> answered = new CopyOnWriteArrayList<>();

    @Before
    public void recordRequests() {
        // Each test instance adds its own listener; finished events go to answered, queued ones to
        // sent.
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                sent.add(request.getUrl());
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                answered.add(request.getUrl());
            }
        });
    }

    @Test
    public void findingADriverWaitsUntilOneTakesTheOrder() throws Exception {
        signIn("budi");
        OrderDetailActivity detail = openOrder("o-kurir");
        // With no driver yet, the label shows the courier service's name.
        assertEquals(detail.getString(R.string.order_detail_no_driver, "Gondes Kurir"), text(detail, R.id.no_driver_label));

        detail.findViewById(R.id.button_driver_find).performClick();
        Intent find = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(OrderDriverFindActivity.class.getName(), find.getComponent().getClassName());
        OrderDriverFindActivity finding = Robolectric.buildActivity(OrderDriverFindActivity.class, find).setup().get();
        // Once the find request is answered, the stored order's driver_offers array holds the
        // driver's uid.
        idleUntil(() -> answered.contains(Utility.URL_ORDER_DRIVER_FIND));
        assertTrue(storedOrder("o-kurir").getJSONArray("driver_offers").toString().contains("u-joko"));

        // Moving the main looper's clock 5 seconds ahead fires the screen's next check; the order
        // has no driver yet, so the screen stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idleUntil(() -> answered.contains(Utility.URL_ACCOUNT_CHECK_ORDER));
        assertFalse(finding.isFinishing());

        // The driver is set straight in the store; the check 5 seconds later sees it and the
        // screen finishes.
        storedOrder("o-kurir").put("driver", "u-joko");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idleUntil(finding::isFinishing);

        // Even a cancelled result with no data leads the detail screen to show the driver's name,
        // model and plate.
        shadowOf(detail).receiveResult(find, Activity.RESULT_CANCELED, null);
        idleUntil(() -> "Joko Kurir".equals(text(detail, R.id.driver_name)));
        assertEquals("Honda Beat", text(detail, R.id.driver_model));
        assertEquals("D 1234 AB", text(detail, R.id.driver_license_plate));
        assertFalse(shown(detail, R.id.order_driver_layout_no_driver));
    }

    @Test
    public void theDriverMarkerFollowsTheDriverAsTheBuyersLocationIsReported() throws Exception {
        signIn("budi");
        OrderDetailActivity detail = openOrder("o-kurir");
        RecordingMap map = new RecordingMap();
        OrderDetailFragment fragment = (OrderDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container);
        // The fragment gets the recording map through onMapReady directly, so every marker it adds
        // is recorded.
        fragment.onMapReady(map.googleMap);
        // The origin marker sits at -6.885, 107.613.
        assertEquals(List.of(new LatLng(-6.885, 107.613)), map.positionsOf(detail.getString(R.string.item_view_courrier_origin)));

        reportLocation(detail, -6.886, 107.614);
        // The reported position is stored on the order as customer_lat and moves the buyer marker;
        // with no driver there is no courier marker yet.
        assertEquals(-6.886, storedOrder("o-kurir").getDouble("customer_lat"), 0);
        assertEquals(List.of(new LatLng(-6.886, 107.614)), map.positionsOf(detail.getString(R.string.item_view_courrier_customer)));
        assertTrue(map.positionsOf("Gondes Kurir").isEmpty());

        storedOrder("o-kurir").put("driver", "u-joko");
        reportLocation(detail, -6.886, 107.614);
        // Once the order has a driver, the next report brings both the courier marker and the
        // driver's name.
        idleUntil(() -> !map.positionsOf("Gondes Kurir").isEmpty() && "Joko Kurir".equals(text(detail, R.id.driver_name)));

        Server.store().find("users", "view_uid", "u-joko").put("driver_lat", -6.905).put("driver_lng", 107.611);
        reportLocation(detail, -6.887, 107.614);
        // positionsOf joins the marker's first position with each later setPosition: it was added
        // at -6.9, 107.61 and then moved to the driver's new -6.905, 107.611.
        assertEquals(List.of(new LatLng(-6.9, 107.61), new LatLng(-6.905, 107.611)), map.positionsOf("Gondes Kurir"));
        List<LatLng> buyer = map.positionsOf(detail.getString(R.string.item_view_courrier_customer));
        // Only the last buyer position is checked, because the buyer marker has moved on each
        // earlier report.
        assertEquals(new LatLng(-6.887, 107.614), buyer.get(buyer.size() - 1));
    }

    @Test
    public void withNoDriverOnDutyTheSearchSaysSoAndDoesNotPoll() throws Exception {
        signIn("budi");
        // With the driver's driver_order at 0, the search finds no driver to offer the order to.
        Server.store().find("users", "view_uid", "u-joko").put("driver_order", 0);
        Intent find = new Intent(RuntimeEnvironment.getApplication(), OrderDriverFindActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_ORDER_ID, "o-kurir");
        OrderDriverFindActivity finding = Robolectric.buildActivity(OrderDriverFindActivity.class, find).setup().get();

        idleUntil(() -> "Belum ada kurir yang tersedia".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // sent is checked rather than answered: the order check was never even queued during those
        // 5 seconds.
        assertFalse(sent.contains(Utility.URL_ACCOUNT_CHECK_ORDER));
        assertFalse(storedOrder("o-kurir").has("driver_offers"));

        // The screen gives up after its minute
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // 65 seconds have passed in all, past the screen's one-minute limit, so it has closed
        // itself.
        assertTrue(finding.isFinishing());
    }

    /** The fused location provider reports where the buyer is; the screen sends it and reads the answer. */
    private void reportLocation(OrderDetailActivity detail, double lat, double lng) {
        // Counting only answers after this point stops an earlier location update in the list from
        // ending the wait at once.
        int before = answered.size();
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The position goes to the screen's onLocationChanged directly, as a location from the
        // "fused" provider.
        detail.onLocationChanged(location);
        idleUntil(() -> answered.subList(before, answered.size()).contains(Utility.URL_LOCATION_UPDATE_ORDER));
    }

    /** The map Play services would hand to onMapReady, recording each marker's title and positions. */
    static final class RecordingMap {
        /**
         * titles and positions are parallel lists: index i is the i-th marker added, in order.
         */
        final List<String> titles = new ArrayList<>();
        final List<List<LatLng>> positions = new ArrayList<>();
        final GoogleMap googleMap;

        RecordingMap() {
            // Both factories get stubs whose calls are all answered by answer, before the map is
            // used.
            BitmapDescriptorFactory.zza(stub(com.google.android.gms.internal.maps.zze.class));
            CameraUpdateFactory.zza(stub(ICameraUpdateFactoryDelegate.class));
            googleMap = new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                    new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                        // Every delegate call except addMarker gets an empty answer, so the
                        // fragment's camera and map calls do nothing.
                        if (!method.getName().equals("addMarker")) {
                            return answer(method);
                        }
                        MarkerOptions options = (MarkerOptions) args[0];
                        // The marker's list starts with its first position and stays mutable, so
                        // later setPosition calls can add to it.
                        List<LatLng> marker = new ArrayList<>(List.of(options.getPosition()));
                        titles.add(options.getTitle());
                        positions.add(marker);
                        // The marker delegate is itself a proxy: setPosition appends the new
                        // position to that marker's list; other calls get empty answers.
                        return Proxy.newProxyInstance(method.getReturnType().getClassLoader(), new Class<?>[]{method.getReturnType()},
                                (p, m, a) -> {
                                    if (m.getName().equals("setPosition")) {
                                        marker.add((LatLng) a[0]);
                                    }
                                    return answer(m);
                                });
                    }));
        }

        List<LatLng> positionsOf(String title) {
            // Merges the positions of every marker with this title, in the order they were added;
            // an unknown title gives an empty list.
            List<LatLng> all = new ArrayList<>();
            for (int i = 0; i < titles.size(); i++) {
                if (title.equals(titles.get(i))) {
                    all.addAll(positions.get(i));
                }
            }
            return all;
        }

        @SuppressWarnings("unchecked")
        private static <T> T stub(Class<T> type) {
            // Interface return types become new stubs when called, so chained calls on the map's
            // helpers all resolve.
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> answer(m));
        }

        /** What a remote call without effect answers: a stub for an interface, else nothing. */
        private static Object answer(Method method) {
            // A proxy that returns null for a primitive return type throws NullPointerException,
            // so booleans get false and numbers get a boxed zero.
            Class<?> type = method.getReturnType();
            if (type.isInterface()) {
                return stub(type);
            }
            if (type == boolean.class) {
                return false;
            }
            if (type == int.class || type == float.class || type == double.class || type == long.class) {
                // The (Object) casts keep each branch boxed as its own type; without them the
                // mixed conditional would widen to double, and an int method would get a Double
                // and fail its cast.
                return type == int.class ? (Object) 0 : type == float.class ? (Object) 0f : type == double.class ? (Object) 0d : (Object) 0L;
            }
            return null;
        }
    }
}
