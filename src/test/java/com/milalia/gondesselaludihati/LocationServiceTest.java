/*
 * Runs LocationService under Robolectric with driver "joko" signed in, moving the position and
 * advancing time in steps, then checks the driver_lat the store holds for u-joko. By default a
 * send is due every 30 seconds; the app's update_location_duration changes the spacing of sends
 * after the first. The tests also check that nothing is sent without the location grant, while the
 * update-location flag is set, after sign-out, or once the duty switch stops the service.
 * idleUntilSent waits for the answered latitude to reach the app's preferences before checking the
 * store, and assertStoredLatitude confirms nothing newer arrived.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.milalia.gondesselaludihati.act.driver.DriverInfoActivity;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.service.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.Server;

/** The driver's position sent in the background while on duty, at the interval the app's settings give. */
public class LocationServiceTest extends DriverStandInTest {

    @Test
    public void onDutyItSendsThePositionEachIntervalUntilSwitchedOff() throws Exception {
        signInToApp("joko");
        grantLocation();
        moveTo(-6.95, 107.65);
        // The dashboard starts the service itself once the duty switch is enabled;
        // startAsTheDashboardDid picks up that start.
        DriverInfoActivity dashboard = Robolectric.buildActivity(DriverInfoActivity.class).setup().get();
        idleUntil(() -> dashboard.findViewById(R.id.driver_duty).isEnabled());
        ServiceController<LocationService> service = startAsTheDashboardDid();

        // After passSeconds(29) the store still has the earlier -6.9; one more second makes the
        // 30-second send due.
        passSeconds(29);
        assertStoredLatitude(-6.9);
        passSeconds(1);
        idleUntilSent(-6.95);

        moveTo(-6.96, 107.66);
        passSeconds(30);
        idleUntilSent(-6.96);

        // Switching duty off must stop the service; destroy then runs the service's own teardown,
        // because the recorded stop does not.
        dashboard.findViewById(R.id.driver_duty).performClick();
        idleUntil(() -> "Anda tidak menerima pesanan".equals(ShadowToast.getTextOfLatestToast()));
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(LocationService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        moveTo(-6.97, 107.67);
        // Ninety more seconds after the move must leave -6.96, so no send happens once the service
        // is gone.
        passSeconds(90);
        assertStoredLatitude(-6.96);
    }

    @Test
    public void itSendsNothingWithoutPermissionWhileAnOrderScreenTracksTheDriverOrOnceSignedOut() throws Exception {
        PrefManager prefManager = signInToApp("joko");
        moveTo(-6.95, 107.65);
        // The location grant has not been given yet, so a minute passes with no send.
        startService();
        passSeconds(60);
        assertStoredLatitude(-6.9);

        grantLocation();
        // With the grant, the update-location flag set still blocks sends; clearing it lets the
        // next 30-second send through.
        prefManager.setUpdateLocationActive(true);
        startService();
        passSeconds(60);
        assertStoredLatitude(-6.9);
        prefManager.setUpdateLocationActive(false);
        passSeconds(30);
        idleUntilSent(-6.95);

        // After logout, the moved position must not be sent.
        prefManager.setLogout();
        moveTo(-6.96, 107.66);
        passSeconds(60);
        assertStoredLatitude(-6.95);
    }

    @Test
    public void theServersCheckDurationRetimesTheUpdates() throws Exception {
        signInToApp("joko");
        grantLocation();
        // A duration of 10 written before start: the first send still comes after 30 seconds, and
        // the next one 10 seconds later.
        Server.store().find("apps", "view_uid", "gondes").put("update_location_duration", 10);
        moveTo(-6.95, 107.65);
        startService();

        passSeconds(30);
        idleUntilSent(-6.95);
        moveTo(-6.96, 107.66);
        passSeconds(10);
        idleUntilSent(-6.96);
    }

    /** Starts the service from the intent the dashboard handed to the system, and lists it as running. */
    private static ServiceController<LocationService> startAsTheDashboardDid() {
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        // Flags 0 and start id 1 run onStartCommand once, as a single system start would.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class);
        // setServices replaces the running list with only this service, so code that asks
        // ActivityManager finds it running.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        return service;
    }

    private static void startService() {
        Robolectric.buildService(LocationService.class, new Intent(context(), LocationService.class)).create().startCommand(0, 1);
    }

    /** Waits until the service has the stand-in's answer to the position it sent, and checks what the stand-in holds. */
    private static void idleUntilSent(double lat) {
        // String.valueOf(-6.95) is "-6.95", which must equal the driver_lat string the app stored
        // in its "gondesselaludihati" preferences.
        idleUntil(() -> String.valueOf(lat).equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences("gondesselaludihati", Context.MODE_PRIVATE).getString("driver_lat", null)));
        assertEquals(lat, latitude(), 0);
    }

    private static double latitude() {
        return user("u-joko").optDouble("driver_lat");
    }

    /** After any request then under way had its answer, the stand-in still holds this latitude for the driver. */
    private static void assertStoredLatitude(double expected) throws InterruptedException {
        // The sleep gives work running off the main looper real time to finish, and idling the
        // main looper then runs whatever it posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, latitude(), 0);
    }
}
