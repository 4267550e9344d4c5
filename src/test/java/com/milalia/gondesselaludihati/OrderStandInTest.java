package com.milalia.gondesselaludihati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milalia.gondesselaludihati.act.ord.ordetact;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.Server;

/** The buyer Budi (tok-budi) and his orders in stubs/data.json: o-kirim (sent), o-terima (received), o-kurir (courier). */
abstract class OrderStandInTest extends StandInTest {


    /** The order detail screen as the order list opens it, once the order is shown. */
    static ordetact openOrder(String uniqueId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ordetact.class)
                .putExtra(Utility.EXTRA_SELECTED_ORDER_ID, uniqueId);
        ordetact activity = Robolectric.buildActivity(ordetact.class, intent).setup().get();
        idleUntil(() -> activity.findViewById(R.id.order_no) != null
                && text(activity, R.id.order_no).length() > 0);
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static JSONObject storedOrder(String uniqueId) throws Exception {
        return Server.store().find("orders", "unique_id", uniqueId);
    }

    /** Every text shown under the view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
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
    static void pickImage(Activity host) throws Exception {
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ShadowActivity.IntentForResult gallery = shadowOf(cropper).getNextStartedActivityForResult();
        if (!Intent.ACTION_GET_CONTENT.equals(gallery.intent.getAction())) {
            throw new AssertionError("the cropper asked for " + gallery.intent);
        }
        File picked = new File(host.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(cropper).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(host).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }
}
