package com.milalia.gondesselaludihati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import standin.Server;

/**
 * Seller mode as Sari (tok-sinar, seller p-sinar "Toko Sinar" in stubs/data.json) or another user uses it.
 *
 * ImageView.setImageURI decodes a picked file through ImageDecoder, whose file descriptor Robolectric cannot close on
 * this JDK (java.io is not opened to it), so the shadow below shows the picked image by reading the same Uri with
 * BitmapFactory instead.
 */
@Config(shadows = PartnerStandInTest.ShadowPickedImageView.class)
abstract class PartnerStandInTest extends StandInTest {

    @Implements(ImageView.class)
    public static class ShadowPickedImageView extends ShadowView {
        @RealObject
        private ImageView real;

        @Implementation
        protected void setImageURI(Uri uri) {
            // A null Uri clears the image, as no bitmap is set.
            Bitmap bitmap = null;
            if (uri != null) {
                // Reading through the content resolver, with the stream closed by
                // try-with-resources, avoids the ImageDecoder path.
                try (InputStream in = real.getContext().getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    // An unreadable file leaves the view empty instead of failing the test.
                    bitmap = null;
                }
            }
            real.setImageBitmap(bitmap);
        }
    }


    static JSONObject app() throws Exception {
        // The app's settings record is keyed by view_uid.
        return Server.store().find("apps", "view_uid", "gondes");
    }

    /** A record the stand-in now holds, or null. */
    static JSONObject stored(String table, String key, String value) {
        try {
            return Server.store().find(table, key, value);
        } catch (JSONException e) {
            // The checked exception is wrapped, so callers need not declare JSONException.
            throw new IllegalStateException(e);
        }
    }

    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A missing view reads as "", so refused screens compare as empty.
        return view == null ? "" : view.getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searching from the decor view also reaches views outside the content area, such as the
        // toolbar title.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps a toolbar action (check mark, delete) that the fragments' options menus put there. */
    static void clickMenu(Activity activity, int id) {
        // Going through the activity lets the fragments' onOptionsItemSelected handle the item.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
    }

    /** The dialog on screen once it shows. */
    static AlertDialog dialog() {
        // The wait lasts until an AlertDialog is showing, so an earlier, dismissed dialog is not
        // returned.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogTitle() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Answers the confirmation on screen with its positive button. */
    static void confirm() {
        Dialog shown = dialog();
        ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The screen an activity started, as Robolectric recorded it. */
    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Goes through the cropper the app started from this host: the gallery hands it a small PNG, the cropper returns
     * its cropped file, and the host gets that result.
     */
    public static void pickImage(Activity host) throws Exception {
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        // The failure message names the intent that was actually started.
        if (!CropImageActivity.class.getName().equals(crop.intent.getComponent().getClassName())) {
            throw new AssertionError("the app started " + crop.intent);
        }
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The cropper starts the gallery itself when it is created.
        ShadowActivity.IntentForResult gallery = shadowOf(cropper).getNextStartedActivityForResult();
        File picked = new File(host.getCacheDir(), "picked.png");
        // The picked image is a blank 60 by 40 PNG written to the host's cache.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(cropper).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The cropper's result code and data are forwarded unchanged to the host.
        shadowOf(host).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
