/*
 * Robolectric tests that drive the driver sign-up screen and the account screen. Each test signs a
 * user in, and most set the location permission and a position before building the activity. Each
 * then clicks views and uses idleUntil to wait for background work before checking toasts, the
 * result code and the stored user record read back with user(...). The type button gets its click
 * listener only after the vehicle types arrive, so tests wait for it before calling pickType.
 * pickType is the shared step that opens the types dialog, ticks one row and confirms it.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.milalia.gondesselaludihati.act.act.AcAct;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.act.driver.DriverRegisterActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Signing up as a driver with a vehicle type, model and plate; leaving driver mode. */
public class DriverRegisterTest extends DriverStandInTest {

    @Test
    public void signUpWithVehicleTypeModelAndPlate() throws Exception {
        // Permission and position are set before setup, so the screen already has a location when
        // apply is clicked.
        signInToApp("budi");
        grantLocation();
        moveTo(-6.893, 107.611);
        DriverRegisterActivity activity = Robolectric.buildActivity(DriverRegisterActivity.class).setup().get();
        Button typeButton = activity.findViewById(R.id.type_button);
        // Clicking before the listener exists would do nothing, and pickType would then wait for a
        // dialog that never opens.
        idleUntil(typeButton::hasOnClickListeners);

        ((EditText) activity.findViewById(R.id.driver_license_plate)).setText("D 4321 XY");
        ((EditText) activity.findViewById(R.id.driver_model)).setText("Daihatsu Xenia");
        // Row index 1 is the second of the two rows that pickType waits for.
        assertEquals("Mobil", pickType(activity, 1));
        // The label changes only after the dialog result reaches the activity, so the test waits
        // rather than asserting at once.
        idleUntil(() -> "Mobil".equals(text(activity, R.id.type_label)));

        activity.findViewById(R.id.button_apply).performClick();
        // Finishing is the sign that the apply request returned, so the user record below is read
        // only after it is written.
        idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Pendaftaran terkirim, tunggu persetujuan admin", ShadowToast.getTextOfLatestToast());
        JSONObject budi = user("u-budi");
        // Status moves from 0, as asserted for an unapplied user elsewhere in this class, to 1
        // after the sign-up is sent.
        assertEquals(1, budi.getInt("driver_status"));
        assertEquals("D 4321 XY", budi.getString("driver_license_plate"));
        assertEquals("Daihatsu Xenia", budi.getString("driver_model"));
        // The stored list holds the picked type's row index here, 1; the permission test below
        // picks row 0 and gets "[0]".
        assertEquals("[1]", budi.getJSONArray("driver_types").toString());
        // Latitude must match the moveTo value to within 1e-9, while longitude is only checked to
        // be above 107.
        assertEquals(-6.893, budi.getDouble("driver_lat"), 1e-9);
        assertTrue(budi.getDouble("driver_lng") > 107);
    }

    @Test
    public void leaveDriverModeFromTheAccount() throws Exception {
        signInToApp("eko");
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        // The cancel row appears only once the account screen has loaded this user as a driver, so
        // the test waits for it.
        idleUntil(() -> shown(account.findViewById(R.id.cancel_driver_layout)));
        assertEquals(string(R.string.account_driver_cancel_new, "Kurir"), text(account, R.id.cancel_driver_label));

        account.findViewById(R.id.cancel_driver_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(account::isFinishing);

        assertEquals("Anda tidak lagi terdaftar sebagai kurir", ShadowToast.getTextOfLatestToast());
        assertEquals(0, user("u-eko").getInt("driver_status"));
        // Leaving clears both the registration status and the on-duty flag.
        assertEquals(0, user("u-eko").getInt("driver_order"));
    }

    @Test
    public void anApprovedDriverSwitchesDutyOnTheSignUpScreenAndItsPositionIsSent() throws Exception {
        signInToApp("joko");
        grantLocation();
        moveTo(-6.921, 107.607);
        DriverRegisterActivity activity = Robolectric.buildActivity(DriverRegisterActivity.class).setup().get();
        CheckBox onDuty = activity.findViewById(R.id.driver_order);
        // Both conditions are awaited because the first position is sent on its own, without any
        // click, once the screen loads.
        idleUntil(() -> shown(onDuty) && user("u-joko").optDouble("driver_lat") == -6.921);

        assertTrue(onDuty.isChecked());
        // An approved driver's model field is locked and the apply button is hidden; the update
        // button is used instead.
        assertFalse(activity.findViewById(R.id.driver_model).isEnabled());
        assertEquals("Honda Beat", text(activity, R.id.driver_model));
        assertFalse(shown(activity.findViewById(R.id.button_apply)));
        idleUntil(() -> "Motor".equals(text(activity, R.id.type_label)));
        assertEquals(string(R.string.account_driver_order_active, "GDS/2405/0012"), text(activity, R.id.driver_order_active));

        // Unticking duty and moving before pressing update means the save should carry
        // driver_order 0 and the new position.
        onDuty.performClick();
        moveTo(-6.922, 107.608);
        activity.findViewById(R.id.button_update).performClick();
        idleUntil(() -> "Data kurir disimpan".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, user("u-joko").getInt("driver_order"));
        // A delta of 0 demands the exact latitude given to moveTo just before the update.
        assertEquals(-6.922, user("u-joko").getDouble("driver_lat"), 0);

        activity.findViewById(R.id.driver_order_active).performClick();
        // The started activity is read from the shadow, since Robolectric does not actually launch
        // it.
        Intent job = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(OrderDetailActivity.class.getName(), job.getComponent().getClassName());
        assertEquals("o-ambil", job.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID));
        // Flag 1 tells the order detail screen it was opened from the driver side.
        assertEquals(1, job.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0));
    }

    @Test
    public void aSignUpNeedsPlateModelAndAVehicleType() throws Exception {
        signInToApp("budi");
        grantLocation();
        moveTo(-6.893, 107.611);
        DriverRegisterActivity activity = Robolectric.buildActivity(DriverRegisterActivity.class).setup().get();
        idleUntil(((Button) activity.findViewById(R.id.type_button))::hasOnClickListeners);

        // Empty fields are rejected at once on click, so the errors are asserted without waiting.
        activity.findViewById(R.id.button_apply).performClick();
        assertEquals(string(R.string.form_error_empty, string(R.string.account_driver_form_license_plate)),
                ((TextInputLayout) activity.findViewById(R.id.driver_license_plate_layout)).getError().toString());
        assertEquals(string(R.string.form_error_empty, string(R.string.account_driver_form_model)),
                ((TextInputLayout) activity.findViewById(R.id.driver_model_layout)).getError().toString());

        ((EditText) activity.findViewById(R.id.driver_license_plate)).setText("D 4321 XY");
        ((EditText) activity.findViewById(R.id.driver_model)).setText("Daihatsu Xenia");
        // With plate and model filled but no type ticked, the rejection comes as a toast rather
        // than as field errors.
        activity.findViewById(R.id.button_apply).performClick();
        idleUntil(() -> string(R.string.empty_driver_type).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // A rejected apply leaves the status at 0, so nothing was sent.
        assertEquals(0, user("u-budi").getInt("driver_status"));
    }

    @Test
    public void applyingWhenTheVehicleTypesDidNotComeAsksForAType() throws Exception {
        // Swapping the bearer token makes the types request fail with the sign-in toast, so no
        // types ever load.
        signInToApp("budi").setBearerToken("bearer-nobody");
        grantLocation();
        moveTo(-6.893, 107.611);
        DriverRegisterActivity activity = Robolectric.buildActivity(DriverRegisterActivity.class).setup().get();
        idleUntil(() -> "Silakan masuk terlebih dahulu".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) activity.findViewById(R.id.driver_license_plate)).setText("D 4321 XY");
        ((EditText) activity.findViewById(R.id.driver_model)).setText("Daihatsu Xenia");
        // Apply still works without loaded types and asks for a type instead of failing.
        activity.findViewById(R.id.button_apply).performClick();
        idleUntil(() -> string(R.string.empty_driver_type).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, user("u-budi").getInt("driver_status"));
    }

    @Test
    public void aSignUpWaitsForTheFirstPositionAndAsksForThePermission() throws Exception {
        signInToApp("budi");
        DriverRegisterActivity activity = Robolectric.buildActivity(DriverRegisterActivity.class).setup().get();
        // Without the permission, setup at once shows the error toast and requests fine location.
        assertEquals(string(R.string.permission_location_error), ShadowToast.getTextOfLatestToast());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        Button typeButton = activity.findViewById(R.id.type_button);
        idleUntil(typeButton::hasOnClickListeners);
        ((EditText) activity.findViewById(R.id.driver_license_plate)).setText("D 4321 XY");
        ((EditText) activity.findViewById(R.id.driver_model)).setText("Daihatsu Xenia");
        pickType(activity, 0);

        // Permission is granted but no position exists yet, so apply must hold off rather than
        // send.
        grantLocation();
        activity.findViewById(R.id.button_apply).performClick();
        // Either toast is accepted, since the test does not pin down which one the screen shows
        // while it waits for a fix.
        idleUntil(() -> List.of(string(R.string.permission_location_error_when_granted), string(R.string.permission_location_error_wait))
                .contains(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, user("u-budi").getInt("driver_status"));

        // A position plus three seconds of clock time lets the held apply go through without a
        // second click.
        moveTo(-6.893, 107.611);
        passSeconds(3);
        idleUntil(activity::isFinishing);
        assertEquals(1, user("u-budi").getInt("driver_status"));
        // Row 0 was picked above, so the stored list is "[0]".
        assertEquals("[0]", user("u-budi").getJSONArray("driver_types").toString());
    }

    @Test
    public void aDriverWithAJobUnderWayCannotLeave() throws Exception {
        signInToApp("joko");
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        idleUntil(() -> shown(account.findViewById(R.id.cancel_driver_layout)));

        account.findViewById(R.id.cancel_driver_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This user has an order under way, so leaving is refused with a toast.
        idleUntil(() -> "Selesaikan pesanan yang sedang berjalan terlebih dahulu".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(account.isFinishing());
        // The row is enabled again after the refusal, so the user can try again.
        assertTrue(account.findViewById(R.id.cancel_driver_layout).isEnabled());
        // A refused leave leaves status 2 untouched.
        assertEquals(2, user("u-joko").getInt("driver_status"));
    }

    @Test
    public void theTypeDialogClosesWhenTheScreenIsRecreatedAndOpensAgain() throws Exception {
        signInToApp("budi");
        ActivityController<DriverRegisterActivity> controller = Robolectric.buildActivity(DriverRegisterActivity.class).setup();
        idleUntil(((Button) controller.get().findViewById(R.id.type_button))::hasOnClickListeners);
        controller.get().findViewById(R.id.type_button).performClick();
        // The dialog is found by its fragment tag, "driver_types", the same tag pickType relies
        // on.
        idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("driver_types") != null);

        // After recreation the old dialog must be gone and the button must be wired again, so both
        // are awaited together.
        controller.recreate();
        DriverRegisterActivity recreated = controller.get();
        idleUntil(() -> recreated.getSupportFragmentManager().findFragmentByTag("driver_types") == null
                && ((Button) recreated.findViewById(R.id.type_button)).hasOnClickListeners());
        // Picking still yields the second type, which shows the recreated screen reloaded its
        // types.
        assertEquals("Mobil", pickType(recreated, 1));
    }

    /** Ticks a vehicle type in the type dialog and closes it; gives the type's name. */
    private static String pickType(DriverRegisterActivity activity, int position) {
        activity.findViewById(R.id.type_button).performClick();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("driver_types") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("driver_types");
        RecyclerView list = dialog.getDialog().findViewById(R.id.dialog_list);
        // Exactly two rows are awaited, so position must be 0 or 1.
        idleUntil(() -> list.getChildCount() == 2);
        // One CheckBox holds both the tick and the type's name, so the same view is clicked and
        // later read.
        CheckBox type = list.getChildAt(position).findViewById(R.id.name);
        type.performClick();
        dialog.getDialog().findViewById(R.id.dialog_ok).performClick();
        // Waiting for the dialog to be removed means callers see the pick already applied.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("driver_types") == null);
        // The name is read from the ticked row after the dialog closes, so it is the label of the
        // type that was picked.
        return type.getText().toString();
    }
}
