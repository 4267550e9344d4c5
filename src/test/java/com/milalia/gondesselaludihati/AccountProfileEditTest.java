package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.act.act.AccountProfileUpdateAct;
import com.milalia.gondesselaludihati.act.aut.VerifyChangeEmailActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.Server;

/** Editing the profile (AccountProfileUpdateAct with ProfileEditFragment), its photo and e-mail address. */
public class AccountProfileEditTest extends AccountStandInTest {

    /** The edit screen as the profile tab starts it (no extras), once the stand-in's profile fills it. */
    private static AccountProfileUpdateAct openEdit() {
        AccountProfileUpdateAct edit = Robolectric.buildActivity(AccountProfileUpdateAct.class).setup().get();
        idleUntil(() -> text(edit, R.id.account_username).length() > 0);
        return edit;
    }

    private static void fill(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    @Test
    public void editingTheProfileSavesItOnTheServer() throws Exception {
        signInToApp("budi");
        AccountProfileUpdateAct edit = openEdit();
        assertEquals("Budi Santoso", text(edit, R.id.account_name));
        assertEquals("081234567890", text(edit, R.id.account_phone));

        fill(edit, R.id.account_name, "Budi Wibowo");
        fill(edit, R.id.account_username, "budiw");
        fill(edit, R.id.account_phone, "081200001111");
        clickCheck(edit);

        // Saving finishes with RESULT_OK; the e-mail was not touched, so it keeps its old value
        // while name, username and phone change.
        idleUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JSONObject budi = storedUser("u-budi");
        assertEquals("Budi Wibowo", budi.getString("name"));
        assertEquals("budiw", budi.getString("username"));
        assertEquals("081200001111", budi.getString("phone"));
        assertEquals("budi@example.com", budi.getString("email"));
    }

    @Test
    public void aPhotoPickedThroughTheCropperIsUploadedCropped() throws Exception {
        signInToApp("budi");
        AccountProfileUpdateAct edit = openEdit();

        // The photo click starts the cropper for a result; when a fragment starts an activity, the
        // host adds bits above the low 16 of the request code, so only the low 16 are compared.
        edit.findViewById(R.id.account_photo).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE & 0xffff, crop.requestCode & 0xffff);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The cropper first asks for an image with ACTION_GET_CONTENT, which the test answers
        // itself.
        ShadowActivity.IntentForResult gallery = shadowOf(cropper).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File picked = new File(edit.getCacheDir(), "picked.png");
        // A blank 300 by 200 PNG written to the cache directory is returned as the gallery's pick.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picked);
        shadowOf(cropper).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Uri cropped = CropImage.getActivityResult(shadowOf(cropper).getResultIntent()).getUri();
        BufferedImage croppedImage = ImageIO.read(new File(cropped.getPath()));
        // The crop comes out 512 by 512 even though the source is 300 by 200.
        assertEquals(512, croppedImage.getWidth());
        assertEquals(512, croppedImage.getHeight());
        // The cropper's result code and intent are handed back to the edit screen as its activity
        // result, so the save below includes the photo.
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        clickCheck(edit);

        idleUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        String photo = storedUser("u-budi").getString("photo");
        // The stored photo name starts with the user's id and a dash and ends in .jpg; the
        // assertion message shows the name on failure.
        assertTrue(photo, photo.startsWith("u-budi-") && photo.endsWith(".jpg"));
        // Robolectric's MediaStore.Images.Media.getBitmap hands the upload a stand-in bitmap, not the file's pixels
        assertEquals("u-budi", Server.store().find("photos", "name", photo).getString("user"));
    }

    @Test
    public void aNewEmailOfAVerifiedUserWaitsForItsVerification() throws Exception {
        signInToApp("budi");
        AccountProfileUpdateAct edit = openEdit();

        fill(edit, R.id.account_email, "budi.baru@example.com");
        clickCheck(edit);

        idleUntil(edit::isFinishing);
        assertEquals(VerifyChangeEmailActivity.class.getName(), startedActivity(edit));
        JSONObject budi = storedUser("u-budi");
        assertEquals("budi.baru@example.com", budi.getString("email_pending"));
        assertEquals("budi@example.com", budi.getString("email"));

        VerifyChangeEmailActivity verify = Robolectric.buildActivity(VerifyChangeEmailActivity.class).setup().get();
        fill(verify, R.id.verify_email_code, budi.getString("email_code"));
        verify.findViewById(R.id.verify_email_validate_button).performClick();
        idleUntil(verify::isFinishing);
        assertEquals("budi.baru@example.com", storedUser("u-budi").getString("email"));
    }

    @Test
    public void theFormAndTheServerRefuseWhatTheyMust() throws Exception {
        signInToApp("budi");
        AccountProfileUpdateAct edit = openEdit();

        fill(edit, R.id.account_name, "");
        fill(edit, R.id.account_username, "bu");
        // An empty name and a two-letter username, below the minimum of 3, are refused by the form
        // itself.
        clickCheck(edit);
        assertEquals(edit.getString(R.string.form_error_empty, edit.getString(R.string.account_profile_form_name)),
                ((TextInputLayout) edit.findViewById(R.id.account_name_layout)).getError().toString());
        assertEquals(String.format(edit.getString(R.string.form_error_min_length),
                        edit.getString(R.string.account_profile_form_username), 3),
                ((TextInputLayout) edit.findViewById(R.id.account_username_layout)).getError().toString());

        fill(edit, R.id.account_name, "Budi Santoso");
        fill(edit, R.id.account_username, "sinar");
        clickCheck(edit);
        idleUntil(() -> "Username sudah dipakai".equals(toast()));
        assertFalse(edit.isFinishing());

        fill(edit, R.id.account_username, "budi");
        // The same happens for another account's e-mail; neither refusal changed the stored
        // username or set a pending e-mail.
        fill(edit, R.id.account_email, "sinar@example.com");
        clickCheck(edit);
        idleUntil(() -> "E-mail sudah dipakai akun lain".equals(toast()));
        assertFalse(edit.isFinishing());
        assertEquals("budi", storedUser("u-budi").getString("username"));
        assertTrue(storedUser("u-budi").isNull("email_pending"));

        // With change_username set to 1 on the stored user, a newly opened form disables the
        // username field.
        storedUser("u-budi").put("change_username", 1);
        AccountProfileUpdateAct again = openEdit();
        assertFalse(again.findViewById(R.id.account_username).isEnabled());
    }
}
