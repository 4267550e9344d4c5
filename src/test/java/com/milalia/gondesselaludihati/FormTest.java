package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.milalia.gondesselaludihati.act.form.FormViewActivity;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Server;

/**
 * Fill in a form as its call to action opens it: a short text, a long text, a date, a number and a file line;
 * the answers are sent and shown when the form is opened again.
 */
public class FormTest extends StandInTest {

    /**
     * Child positions within form_view_lines, in the order the form's lines are shown; the ID_CARD
     * line is the only one that holds a file view instead of an edit text.
     */
    private static final int NAME = 0, ADDRESS = 1, BIRTH = 2, FAMILY = 3, ID_CARD = 4;

    @Test
    public void fillEachKindOfFieldAttachAFileSubmitAndSeeTheAnswers() throws Exception {
        signIn("budi");
        FormViewActivity form = open("f-anggota");
        LinearLayout lines = form.findViewById(R.id.form_view_lines);
        assertEquals("Pendaftaran Anggota", ((TextView) form.findViewById(R.id.toolbar_title)).getText().toString());

        value(lines, NAME).setText("Budi Santoso");
        value(lines, ADDRESS).setText("Jl. Dago 12, Bandung");
        value(lines, BIRTH).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is May and the line shows 1990-05-17.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "1990-05-17".equals(value(lines, BIRTH).getText().toString()));
        value(lines, FAMILY).setText("4");
        attach(form, lines, "ktp.png");
        // The upload answer comes later, so the file line is read only once it is filled.
        idleUntil(() -> value(lines, ID_CARD).getText().length() > 0);
        String file = value(lines, ID_CARD).getText().toString();
        // The line shows a value ending in the chosen name, and that same value is what gets
        // submitted, as checked below.
        assertTrue(file.endsWith("ktp.png"));

        // The check item is present while the form can still be filled.
        assertTrue(menu(form).findItem(R.id.check) != null);
        shadowOf(form).clickMenuItem(R.id.check);
        idleUntil(form::isFinishing);
        assertEquals("Terima kasih, Pendaftaran Anggota sudah terkirim", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONObject data = Server.store().first("form_submits", s -> "u-budi".equals(s.optString("user"))).getJSONObject("data");
        assertEquals("Budi Santoso", data.getString("nama"));
        assertEquals("Jl. Dago 12, Bandung", data.getString("alamat"));
        assertEquals("1990-05-17", data.getString("tanggal_lahir"));
        assertEquals("4", data.getString("jumlah_keluarga"));
        assertEquals(file, data.getString("ktp"));
        // The uploaded file is filed under the form folder with its own name.
        assertEquals("ktp.png", Server.store().first("files", f -> "form".equals(f.optString("folder"))).getString("name"));

        FormViewActivity again = open("f-anggota");
        LinearLayout answers = again.findViewById(R.id.form_view_lines);
        // The name line turning disabled marks that the earlier answers have loaded.
        idleUntil(() -> !value(answers, NAME).isEnabled());
        assertEquals("Budi Santoso", value(answers, NAME).getText().toString());
        assertEquals("1990-05-17", value(answers, BIRTH).getText().toString());
        assertEquals(file, value(answers, ID_CARD).getText().toString());
        // With an answer in place the file line's button shows the download text, and the check
        // item is gone.
        assertEquals(again.getString(R.string.form_view_download),
                ((Button) answers.getChildAt(ID_CARD).findViewById(R.id.upload)).getText().toString());
        assertNull(menu(again).findItem(R.id.check));
    }

    @Test
    public void emptyRequiredFieldsAreRefusedByTheFormAndNothingIsSent() throws Exception {
        signIn("budi");
        FormViewActivity form = open("f-anggota");
        LinearLayout lines = form.findViewById(R.id.form_view_lines);
        value(lines, ADDRESS).setText("Jl. Dago 12, Bandung");

        // Validation runs within the menu click, so the errors are read straight away.
        shadowOf(form).clickMenuItem(R.id.check);
        assertEquals(form.getString(R.string.form_error_empty, "Nama lengkap"), value(lines, NAME).getError().toString());
        assertEquals(form.getString(R.string.form_error_empty, "Tanggal lahir"), value(lines, BIRTH).getError().toString());
        assertEquals(form.getString(R.string.form_error_empty, "Foto KTP"), value(lines, ID_CARD).getError().toString());
        assertNull(value(lines, ADDRESS).getError());
        // The address is filled and the family count is not required, so neither gets an error.
        assertNull(value(lines, FAMILY).getError());
        assertFalse(form.isFinishing());
        assertEquals(0, Server.store().table("form_submits").length());
    }

    @Test
    public void anUnknownFormAndASignedOutUploadShowTheServersMessage() throws Exception {
        // start is used instead of open because an unknown form never shows five lines.
        start("f-hilang");
        idleUntil(() -> "Formulir tidak ditemukan".equals(ShadowToast.getTextOfLatestToast()));

        // Nobody is signed in, yet the known form still opens; the upload is what gets refused.
        FormViewActivity form = open("f-anggota");
        LinearLayout lines = form.findViewById(R.id.form_view_lines);
        attach(form, lines, "ktp.png");
        idleUntil(() -> "Silakan masuk terlebih dahulu".equals(ShadowToast.getTextOfLatestToast()));
        // A refused upload leaves the file line empty and stores no file.
        assertEquals("", value(lines, ID_CARD).getText().toString());
        assertEquals(0, Server.store().table("files").length());
    }


    /** The form screen as the form call to action opens it, once its lines are shown. */
    private static FormViewActivity open(String formViewUid) {
        FormViewActivity form = start(formViewUid);
        LinearLayout lines = form.findViewById(R.id.form_view_lines);
        // Waiting for all five lines makes the position constants valid.
        idleUntil(() -> lines.getChildCount() == 5);
        return form;
    }

    private static FormViewActivity start(String formViewUid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormViewActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_FORM_ID, formViewUid);
        return Robolectric.buildActivity(FormViewActivity.class, intent).setup().get();
    }

    private static TextView value(LinearLayout lines, int line) {
        return lines.getChildAt(line).findViewById(line == ID_CARD ? R.id.file : R.id.edit_text);
    }

    /** Taps the file line's upload button and answers the file chooser with a file of that name. */
    private static void attach(Activity form, LinearLayout lines, String name) throws Exception {
        lines.getChildAt(ID_CARD).findViewById(R.id.upload).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
        // The upload button must open a GET_CONTENT chooser; the test then plays the user's pick.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        File picked = new File(form.getCacheDir(), name);
        // The file only needs to exist with some bytes for the upload to read.
        Files.write(picked.toPath(), "foto ktp".getBytes(StandardCharsets.UTF_8));
        // The result carries a file URI for the written file, which the screen takes as the
        // chooser's pick.
        shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private static android.view.Menu menu(Activity activity) {
        idleUntil(() -> true);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }
}
