/*
 * Stands in for Play services location under Robolectric, so the driver screens get positions the
 * test controls, and gives the driver tests helpers to grant permission, move the device, read
 * stored records and let time pass. The shadows work together: the availability check always
 * succeeds, the built GoogleApiClient connects on a later looper turn, and both location APIs
 * route their requests into FusedUpdates. FusedUpdates keeps one repeating delivery per listener
 * in a static map and reads the newest position from the LocationManager that moveTo feeds, so a
 * position set before or during a screen's life reaches it at the next interval. The map is
 * emptied before each test.
 */
package com.milalia.gondesselaludihati;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.Server;

/**
 * Driver mode against the stand-in: the drivers Joko (tok-joko; on duty, jobs o-ambil, o-antar, o-selesai) and Eko
 * (tok-eko; off duty, no jobs), the buyer Rina's job o-jemput offered to Joko, and Budi (tok-budi), not a driver.
 *
 * Google Play services are not under Robolectric, so the fused location provider the driver screens ask for the
 * device's position is stood in by the shadows below: Play services report themselves available, a GoogleApiClient
 * connects, and the fused provider hands out the newest position of the device's LocationManager (a test moves the
 * device with {@link #moveTo}) as the last location and then once per interval of each location request.
 */
@Config(shadows = {DriverStandInTest.ShadowPlayServicesUtil.class, DriverStandInTest.ShadowApiClientBuilder.class,
        DriverStandInTest.ShadowFusedLocationApi.class, DriverStandInTest.ShadowFusedLocationClient.class})
abstract class DriverStandInTest extends StandInTest {

    // RUNNING is static and so outlives a test; once it is cleared, a delivery already posted from
    // an earlier test does not post itself again after its next run.
    @Before
    public void forgetLocationRequests() {
        FusedUpdates.RUNNING.clear();
    }

    /** Drops the answers still under way, so that none reaches this test's screens during the next test. */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }


    // Grants at application level; a screen built before this call finds both permissions denied.
    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The device's GPS reports this position. */
    static void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        // The time comes from the current clock so that newest() ranks this fix above any older
        // one; accuracy and elapsed realtime are filled in too.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Through the shadow LocationManager the fix becomes the GPS provider's last known
        // location, which newest() reads.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** What the stand-in holds of a user. */
    static JSONObject user(String viewUid) {
        return stored("users", "view_uid", viewUid);
    }

    /** What the stand-in holds of an order. */
    static JSONObject order(String uniqueId) {
        return stored("orders", "unique_id", uniqueId);
    }

    private static JSONObject stored(String table, String key, String value) {
        try {
            // JSONException is rethrown unchecked, so user() and order() can be called inside
            // idleUntil lambdas.
            return Server.store().find(table, key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(View view) {
        // A missing view counts as not shown instead of failing.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Lets the device's clock run on, with everything the main looper has due by then. */
    static void passSeconds(int seconds) {
        // Runs each main-looper task due within the span, which includes fused deliveries and the
        // client's connect posts.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** The fused provider's deliveries: one running request per listener, at the request's interval. */
    static final class FusedUpdates implements Runnable {
        /**
         * Keyed by the listener or callback object, so one listener has at most one running
         * request.
         */
        private static final Map<Object, FusedUpdates> RUNNING = new HashMap<>();

        private final Handler handler;
        private final long interval;
        private final Consumer<Location> listener;

        private FusedUpdates(Looper looper, long interval, Consumer<Location> listener) {
            // Looper.myLooper() is null on a thread without a looper, and the deliveries then go
            // to the main looper.
            this.handler = new Handler(looper == null ? Looper.getMainLooper() : looper);
            this.interval = interval;
            this.listener = listener;
        }

        static void start(Object key, LocationRequest request, Looper looper, Consumer<Location> listener) {
            // Stopping first replaces an earlier request for the same key instead of running two
            // side by side.
            stop(key);
            FusedUpdates updates = new FusedUpdates(looper, request.getInterval(), listener);
            RUNNING.put(key, updates);
            // The first delivery comes one interval after the request, not at once; with an
            // interval of 5000 ms the listener gets positions at 5 s, 10 s and so on of looper
            // time.
            updates.handler.postDelayed(updates, updates.interval);
        }

        static void stop(Object key) {
            FusedUpdates updates = RUNNING.remove(key);
            if (updates != null) {
                // removeCallbacks drops the delivery still posted, so nothing more arrives after
                // the stop.
                updates.handler.removeCallbacks(updates);
            }
        }

        @Override
        public void run() {
            Location location = newest();
            // With no position yet the listener gets nothing, but the loop keeps running, so a
            // later moveTo is still delivered.
            if (location != null) {
                listener.accept(location);
            }
            // Posts again only while this instance is still registered; after stop() or a
            // replacing start() the loop ends.
            if (RUNNING.containsValue(this)) {
                handler.postDelayed(this, interval);
            }
        }

        /** The newest position any of the device's location providers has. */
        static Location newest() {
            LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                // A strictly newer time wins, so on equal times the provider listed first is kept;
                // providers without a fix are skipped, and the result is null if none has one.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }
    }

    @Implements(value = GooglePlayServicesUtil.class, isInAndroidSdk = false)
    public static class ShadowPlayServicesUtil {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // Any context is told the services are available, so the screens go on to build a
            // client.
            return ConnectionResult.SUCCESS;
        }
    }

    /** A GoogleApiClient that connects on the next turn of its looper, as Play services answer. */
    @Implements(value = GoogleApiClient.Builder.class, isInAndroidSdk = false)
    public static class ShadowApiClientBuilder {
        @RealObject
        private GoogleApiClient.Builder builder;
        /**
         * Collects the callbacks added to this builder, and build hands them to the client.
         */
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
            callbacks.add(callback);
            // Returns the real builder so calls can be chained.
            return builder;
        }

        @Implementation
        protected GoogleApiClient build() {
            // Every other builder setting is left aside; the client knows only the collected
            // callbacks.
            return new PlayServicesClient(callbacks);
        }
    }

    // A GoogleApiClient whose connection always succeeds on a later turn of the main looper;
    // failure listeners are never stored or called, and blocking connects throw.
    static final class PlayServicesClient extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean connected;

        PlayServicesClient(List<ConnectionCallbacks> callbacks) {
            // Copies the list, so callbacks registered later on the client do not change the
            // builder's list.
            this.callbacks = new ArrayList<>(callbacks);
        }

        @Override
        public void connect() {
            // Posting makes onConnected arrive after connect() returns; the flag keeps repeated
            // connect() calls from notifying twice.
            handler.post(() -> {
                if (!connected) {
                    connected = true;
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected((Bundle) null);
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
            // Also drops a connect still posted, so connect() followed by disconnect() in one turn
            // never calls onConnected.
            handler.removeCallbacksAndMessages(null);
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void reconnect() {
            // After a reconnect the callbacks run again on the next looper turn, since disconnect
            // cleared the flag.
            disconnect();
            connect();
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            // Any API counts as connected once the client is.
            return connected;
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            // SUCCESS when connected and SERVICE_MISSING otherwise, whatever the API.
            return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING);
        }

        @Override
        public ConnectionResult blockingConnect() {
            // Only asynchronous connection is supported; blocking calls throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callback) {
            return callbacks.contains(callback);
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.remove(callback);
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            return false;
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    }

    /** LocationServices.FusedLocationApi (class zzq of play-services-location 17.0.0). */
    @Implements(className = "com.google.android.gms.internal.location.zzq", isInAndroidSdk = false)
    public static class ShadowFusedLocationApi {
        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                               LocationListener listener) {
            // The listener is both the key and the target; the caller's looper, or the main one if
            // the caller has none, runs the deliveries.
            FusedUpdates.start(listener, request, Looper.myLooper(), listener::onLocationChanged);
            return null;
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            // Stops by the same listener object that started the updates.
            FusedUpdates.stop(listener);
            return null;
        }
    }

    @Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
    public static class ShadowFusedLocationClient {
        @Implementation
        protected Task<Location> getLastLocation() {
            // A completed task whose result is null while no provider has a fix.
            return Tasks.forResult(FusedUpdates.newest());
        }

        @Implementation
        protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            FusedUpdates.start(callback, request, looper,
                    location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))));
            return Tasks.forResult(null);
        }

        @Implementation
        protected Task<Void> removeLocationUpdates(LocationCallback callback) {
            // Stops by the callback object that was passed to requestLocationUpdates.
            FusedUpdates.stop(callback);
            return Tasks.forResult(null);
        }
    }
}
