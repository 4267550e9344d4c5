package com.milalia.gondesselaludihati;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue.RequestEvent;
import com.bumptech.glide.Glide;
import com.google.firebase.FirebaseApp;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import standin.Server;

/** Runs the app on Robolectric against the backend stand-in, started before the app's classes load. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class, before any test builds an activity.
        Server.startForApp();
    }

    /** The app's requests not answered (or dropped) yet. */
    private static AtomicInteger unanswered = new AtomicInteger();

    @Before
    public void resetServer() throws Exception {
        Server.reset();
        // A fresh counter per test, captured by this listener. Listeners from earlier tests stay
        // on the same queue but only change their own old counters.
        AtomicInteger count = unanswered = new AtomicInteger();
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestEvent.REQUEST_QUEUED) count.incrementAndGet();
            if (event == RequestEvent.REQUEST_FINISHED) count.decrementAndGet();
        });
    }

    /** Drops the test's unanswered requests and image loads, so that no late answer reaches the next test, and clears Firebase. */
    @After
    public void cleanUp() {
        // The filter matches every request, so nothing from this test is answered later.
        AppController.getInstance().getRequestQueue().cancelAll(request -> true);
        Glide.tearDown();
        FirebaseApp.clearInstancesForTest();
    }

    /** Signs in as a user of stubs/data.json by its session (tok-<who>, bearer-<who>), as a finished sign-in leaves it. */
    public static PrefManager signIn(String who) {
        PrefManager prefManager = new PrefManager(RuntimeEnvironment.getApplication());
        // "budi" gives session tok-budi and bearer token bearer-budi.
        prefManager.setLogin("tok-" + who);
        prefManager.setBearerToken("bearer-" + who);
        return prefManager;
    }

    /** Signs in, with the settings of the app definition stored as the home screen stores them. */
    public static PrefManager signInToApp(String who) throws Exception {
        PrefManager prefManager = signIn(who);
        // The stored app definition is that of the app gondes.
        prefManager.setApp(Server.store().find("apps", "view_uid", "gondes"));
        return prefManager;
    }

    /**
     * Lets the main looper run, as the device would, until the condition holds and the requests sent so far are
     * answered; Volley answers arrive this way.
     */
    public static void idleUntil(BooleanSupplier condition) {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        // Keeps going while any request is unanswered, even if the condition already holds, so
        // later assertions see the final state.
        while (!condition.getAsBoolean() || unanswered.get() > 0) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Runs what is posted to the main looper, then sleeps so Volley's network threads can
            // post their answers.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One last run for what the final answer posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's text of a string resource. */
    public static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Every text shown under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Views that are not VISIBLE are skipped with everything under them, so null, INVISIBLE
        // and GONE give an empty list.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Answers the crop screen the host just started: the gallery gives a picked PNG, the cropper returns its cropped
     * copy to the host.
     */
    public static void pickImage(Activity host) throws Exception {
        // The host must have just started the crop screen for a result; otherwise there is nothing
        // to answer.
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ShadowActivity.IntentForResult gallery = shadowOf(cropper).getNextStartedActivityForResult();
        // The cropper must ask for content (ACTION_GET_CONTENT); anything else fails the test.
        if (!Intent.ACTION_GET_CONTENT.equals(gallery.intent.getAction())) {
            throw new AssertionError("the cropper asked for " + gallery.intent);
        }
        File picked = new File(host.getCacheDir(), "picked.png");
        // A blank 40×30 PNG in the host's cache stands as the picked image.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(cropper).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The cropper's own result code and intent go back to the host unchanged.
        shadowOf(host).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }
}
