/*
 * Drives the sign-in, register, password-reset, verification and sign-out screens in Robolectric
 * against the server's store, then checks PrefManager and the store's users and sessions rows.
 * Tests that start at the login screen first delete every onboards row so the form opens directly;
 * tests of signed-in screens call signIn to write tokens into PrefManager without the login UI.
 * For the login layout and reset type, changes to the app row returned by app() take effect
 * through loadApp, so the order is change the row, loadApp, then openLogin. assertSignedInAs ties
 * the two sides together: the token the app kept must name a session row of the expected user,
 * with the matching bearer.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.milalia.gondesselaludihati.act.act.AcAct;
import com.milalia.gondesselaludihati.act.act.AccountSettingAct;
import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.aut.ForgotAct;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.act.aut.VerifyChangeEmailActivity;
import com.milalia.gondesselaludihati.act.aut.VerifyEmailActivity;
import com.milalia.gondesselaludihati.act.aut.VerifyPhoneActivity;
import com.milalia.gondesselaludihati.frg.auth.Login1Fragment;
import com.milalia.gondesselaludihati.frg.auth.Login2Fragment;
import com.milalia.gondesselaludihati.frg.auth.Login2FragmentAdapter;
import com.milalia.gondesselaludihati.frg.auth.Login3Fragment;
import com.milalia.gondesselaludihati.frg.auth.Login4Fragment;
import com.milalia.gondesselaludihati.frg.auth.Login5Fragment;
import com.milalia.gondesselaludihati.frg.auth.LoginDefaultFragment;
import com.milalia.gondesselaludihati.frg.auth.OnboardFragment;
import com.milalia.gondesselaludihati.frg.auth.Register1Fragment;
import com.milalia.gondesselaludihati.frg.auth.Register2Fragment;
import com.milalia.gondesselaludihati.frg.auth.Register3Fragment;
import com.milalia.gondesselaludihati.frg.auth.Register4Fragment;
import com.milalia.gondesselaludihati.frg.auth.Register5Fragment;
import com.milalia.gondesselaludihati.frg.auth.RegisterDefaultFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import standin.Server;

/** Onboarding, sign in and register in every layout, forgotten password, e-mail and phone verification, sign out. */
public class AuthTest extends StandInTest {

    /**
     * Index n of LOGINS and REGISTERS are the forms for login_layout value n; for example, layout
     * 2 pairs Login2Fragment with Register2Fragment, which page() finds as tabs.
     */
    private static final Class<?>[] LOGINS = {LoginDefaultFragment.class, Login1Fragment.class, Login2Fragment.class,
            Login3Fragment.class, Login4Fragment.class, Login5Fragment.class};
    private static final Class<?>[] REGISTERS = {RegisterDefaultFragment.class, Register1Fragment.class,
            Register2Fragment.class, Register3Fragment.class, Register4Fragment.class, Register5Fragment.class};

    @Test
    public void showsTheOnboardingSlidesThenTheLogin() {
        LgnAct login = Robolectric.buildActivity(LgnAct.class).setup().get();
        // Both conditions are needed because the onboarding fragment is attached before its slides
        // arrive and the pager's adapter is set.
        idleUntil(() -> shown(login) instanceof OnboardFragment && login.<ViewPager>findViewById(R.id.slider_pager).getAdapter() != null);

        ViewPager slides = login.findViewById(R.id.slider_pager);
        View start = login.findViewById(R.id.btn_next);
        assertEquals(3, slides.getAdapter().getCount());
        // The start button stays hidden on the first slides and appears once the pager reaches
        // index 2, the last of the three.
        assertEquals(View.INVISIBLE, start.getVisibility());
        slides.setCurrentItem(2);
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        idleUntil(() -> shown(login) instanceof LoginDefaultFragment);
        assertEquals(login.getString(R.string.login_title), login.<TextView>findViewById(R.id.toolbar_title).getText().toString());
        // Onboarding is replaced rather than stacked, so back from the login form leaves the
        // screen instead of returning to the slides.
        assertEquals(0, login.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void signsInAndRegistersInEveryLoginLayout() throws Exception {
        // With no onboards rows, every openLogin in this test lands straight on a login form.
        Server.store().remove("onboards", o -> true);
        for (int layout = 0; layout < LOGINS.length; layout++) {
            // The layout must be written before loadApp, since loadApp is what stores the app's
            // settings in the app.
            app().put("login_layout", layout);
            loadApp();

            LgnAct login = openLogin();
            View form = page(login, LOGINS[layout]);
            assertEquals(login.getString(R.string.login_button), form.<TextView>findViewById(R.id.login_button).getText().toString());
            assertEquals(login.getString(R.string.login_username_hint), form.<TextView>findViewById(R.id.login_username).getHint().toString());
            assertEquals(login.getString(R.string.login_password_hint), form.<TextView>findViewById(R.id.login_password).getHint().toString());
            type(form, R.id.login_username, "budi");
            type(form, R.id.login_password, "rahasia1");
            form.findViewById(R.id.login_button).performClick();
            // A successful sign-in finishes the login activity, which is the signal that the
            // tokens have been stored.
            idleUntil(login::isFinishing);
            assertSignedInAs("u-budi");

            LgnAct register = openLogin();
            // Layout 0 shows a register link on its login form; the other layouts use a register
            // button instead.
            page(register, LOGINS[layout]).findViewById(layout == 0 ? R.id.login_link_to_register : R.id.register_button).performClick();
            form = page(register, REGISTERS[layout]);
            // Each iteration registers a distinct username (user0 to user5), so no run collides
            // with an earlier one; the empty referral is allowed.
            fillRegister(form, "user" + layout, "");
            form.findViewById(R.id.register_button).performClick();
            idleUntil(register::isFinishing);
            // The new user's uid is assigned by the server, so it is looked up by username before
            // checking the session.
            assertSignedInAs(Server.store().find("users", "username", "user" + layout).getString("view_uid"));
        }
    }

    @Test
    public void refusesAWrongPasswordAndAnEmptyField() throws Exception {
        Server.store().remove("onboards", o -> true);
        LgnAct login = openLogin();
        View form = shown(login).getView();

        // Submitting with both fields empty only produces a toast.
        form.findViewById(R.id.login_button).performClick();
        idleUntil(() -> "Username dan password harus diisi".equals(ShadowToast.getTextOfLatestToast()));

        type(form, R.id.login_username, "budi");
        type(form, R.id.login_password, "salah");
        form.findViewById(R.id.login_button).performClick();
        idleUntil(() -> "Username atau password salah".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(login.isFinishing());
        assertFalse(prefs().isLoggedIn());
        // The session count stays at one, so a refused sign-in adds no session row.
        assertEquals(1, sessionsOf("u-budi").size());
    }

    @Test
    public void storesTheTokensAndTheAskingScreenGoesOn() throws Exception {
        Server.store().remove("onboards", o -> true);
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        // Without a sign-in the account screen shows only its prompt to sign in.
        assertEquals(View.VISIBLE, account.findViewById(R.id.need_login_layout).getVisibility());
        account.findViewById(R.id.need_login_button).performClick();
        Intent asked = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(LgnAct.class.getName(), asked.getComponent().getClassName());

        // Building LgnAct from the intent the account screen started keeps whatever extras the
        // account screen put there.
        LgnAct login = Robolectric.buildActivity(LgnAct.class, asked).setup().get();
        idleUntil(() -> shown(login) != null);
        View form = shown(login).getView();
        // Signs in with the e-mail address in place of the username.
        type(form, R.id.login_username, "budi@example.com");
        type(form, R.id.login_password, "rahasia1");
        form.findViewById(R.id.login_button).performClick();
        idleUntil(login::isFinishing);
        // Opened for a result, the login screen reports RESULT_OK to its caller as it finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertSignedInAs("u-budi");

        // Robolectric does not pass results between activities built separately, so the result is
        // delivered to the account screen by hand, which then shows its main layout.
        shadowOf(account).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, account.findViewById(R.id.main_layout).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.need_login_layout).getVisibility());
    }

    @Test
    public void registersWithAReferralThenIsSignedIn() throws Exception {
        Server.store().remove("onboards", o -> true);
        loadApp();
        LgnAct login = openLogin();
        shown(login).getView().findViewById(R.id.login_link_to_register).performClick();
        View form = page(login, RegisterDefaultFragment.class);
        assertEquals(View.VISIBLE, form.findViewById(R.id.register_referral_layout).getVisibility());

        // An unknown referral code is refused by the server and no user row is created; the same
        // form is then resubmitted with the existing username as the code.
        fillRegister(form, "dewi", "siapa");
        form.findViewById(R.id.register_button).performClick();
        idleUntil(() -> "Kode referral tidak ditemukan".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Server.store().find("users", "username", "dewi"));

        type(form, R.id.register_referral, "budi");
        form.findViewById(R.id.register_button).performClick();
        idleUntil(login::isFinishing);
        JSONObject dewi = Server.store().find("users", "username", "dewi");
        // The referral stored on the new user is the referring user's uid, not the code that was
        // typed.
        assertEquals("u-budi", dewi.getString("referred_by"));
        assertEquals("dewi@example.com", dewi.getString("email"));
        assertSignedInAs(dewi.getString("view_uid"));
    }

    @Test
    public void resetsAForgottenPasswordByCode() throws Exception {
        Server.store().remove("onboards", o -> true);
        LgnAct login = openLogin();
        shown(login).getView().findViewById(R.id.login_forgot_password).performClick();
        Intent started = shadowOf(login).getNextStartedActivity();
        ForgotAct forgot = Robolectric.buildActivity(ForgotAct.class, started).setup().get();

        // A value without an e-mail form is rejected on the field itself, before any request, so
        // the server stores no reset code.
        type(forgot.findViewById(android.R.id.content), R.id.forgot_email, "budi");
        forgot.findViewById(R.id.forgot_send_button).performClick();
        assertEquals(forgot.getString(R.string.forgot_email_not_valid), forgot.<EditText>findViewById(R.id.forgot_email).getError().toString());
        assertFalse(budi().has("reset_code"));

        type(forgot.findViewById(android.R.id.content), R.id.forgot_email, "budi@example.com");
        forgot.findViewById(R.id.forgot_send_button).performClick();
        idleUntil(() -> forgot.findViewById(R.id.forgot_code_layout).getVisibility() == View.VISIBLE);
        assertEquals("Kode reset password telah dikirim ke budi@example.com",
                forgot.<TextView>findViewById(R.id.forgot_code_message).getText().toString());

        // A wrong code only produces a toast; the real code is then read from the user's row,
        // where the server stored it.
        type(forgot.findViewById(android.R.id.content), R.id.forgot_code, "00000");
        forgot.findViewById(R.id.forgot_check_button).performClick();
        idleUntil(() -> "Kode reset salah".equals(ShadowToast.getTextOfLatestToast()));
        type(forgot.findViewById(android.R.id.content), R.id.forgot_code, budi().getString("reset_code"));
        forgot.findViewById(R.id.forgot_check_button).performClick();
        idleUntil(() -> forgot.findViewById(R.id.forgot_password_layout).getVisibility() == View.VISIBLE);

        type(forgot.findViewById(android.R.id.content), R.id.forgot_password, "baru123");
        // Mismatched confirmation is caught on the field without a request.
        type(forgot.findViewById(android.R.id.content), R.id.forgot_confirm_password, "baru12");
        forgot.findViewById(R.id.forgot_reset_button).performClick();
        assertEquals(forgot.getString(R.string.forgot_password_not_match),
                forgot.<EditText>findViewById(R.id.forgot_confirm_password).getError().toString());
        type(forgot.findViewById(android.R.id.content), R.id.forgot_confirm_password, "baru123");
        forgot.findViewById(R.id.forgot_reset_button).performClick();
        idleUntil(forgot::isFinishing);
        assertEquals("baru123", budi().getString("password"));
        // A successful reset both changes the password and removes the reset code, so the code
        // cannot be reused.
        assertFalse(budi().has("reset_code"));
    }

    @Test
    public void opensTheResetWebPageWhenTheAppSaysSo() throws Exception {
        Server.store().remove("onboards", o -> true);
        // Both runs share the white-label flag and reset URL; only password_reset_type changes, 0
        // opening the URL in a browser intent and 1 opening ForgotAct.
        app().put("white_label_flag", 1).put("url_forgot_password", "https://gondes.example/lupa-password");
        for (int resetType = 0; resetType <= 1; resetType++) {
            app().put("password_reset_type", resetType);
            loadApp();
            LgnAct login = openLogin();
            shown(login).getView().findViewById(R.id.login_forgot_password).performClick();
            Intent started = shadowOf(login).getNextStartedActivity();
            if (resetType == 0) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals("https://gondes.example/lupa-password", started.getDataString());
            } else {
                assertEquals(ForgotAct.class.getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void verifiesTheEmailAddress() throws Exception {
        // Writing the tokens directly skips the login screen; the session behind them must already
        // be in the store.
        signIn("tok-rina", "bearer-rina");
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        View warning = account.findViewById(R.id.email_verified_warning);
        // The warning appears only after the profile loads and shows the e-mail as unverified.
        idleUntil(() -> warning.getVisibility() == View.VISIBLE);
        warning.performClick();
        // Confirms the dialog that asks whether to send the code.
        clickYes();
        idleUntil(() -> "Kode verifikasi telah dikirim ke rina@example.com".equals(ShadowToast.getTextOfLatestToast()));
        Intent asked = shadowOf(account).getNextStartedActivityForResult().intent;
        VerifyEmailActivity verify = Robolectric.buildActivity(VerifyEmailActivity.class, asked).setup().get();

        verify.findViewById(R.id.verify_email_validate_button).performClick();
        // An empty code is refused by the screen itself, so the toast is read without idling.
        assertEquals(verify.getString(R.string.verify_email_code_empty), ShadowToast.getTextOfLatestToast());
        type(verify.findViewById(android.R.id.content), R.id.verify_email_code, rina().getString("email_code"));
        verify.findViewById(R.id.verify_email_validate_button).performClick();
        idleUntil(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertEquals(1, rina().getInt("verified_email"));

        shadowOf(account).receiveResult(asked, Activity.RESULT_OK, null);
        // After the result the account screen reloads the profile and hides the warning.
        idleUntil(() -> warning.getVisibility() == View.GONE);
    }

    @Test
    public void verifiesAChangedEmailAddress() throws Exception {
        signIn("tok-budi", "bearer-budi");
        // The pending address is placed in the store directly, as if a change had already been
        // requested.
        budi().put("email_pending", "budi.baru@example.com");
        VerifyChangeEmailActivity verify = Robolectric.buildActivity(VerifyChangeEmailActivity.class).setup().get();
        assertEquals(verify.getString(R.string.verify_change_email_header),
                verify.<TextView>findViewById(R.id.verify_email_header).getText().toString());

        verify.findViewById(R.id.verify_email_request_button).performClick();
        idleUntil(() -> "Kode verifikasi telah dikirim ke budi.baru@example.com".equals(ShadowToast.getTextOfLatestToast()));
        type(verify.findViewById(android.R.id.content), R.id.verify_email_code, "00000");
        verify.findViewById(R.id.verify_email_validate_button).performClick();
        idleUntil(() -> "Kode verifikasi salah".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the current address in place.
        assertEquals("budi@example.com", budi().getString("email"));

        type(verify.findViewById(android.R.id.content), R.id.verify_email_code, budi().getString("email_code"));
        verify.findViewById(R.id.verify_email_validate_button).performClick();
        idleUntil(verify::isFinishing);
        assertEquals("budi.baru@example.com", budi().getString("email"));
        assertFalse(budi().has("email_pending"));
    }

    @Test
    public void verifiesThePhoneBySmsCode() throws Exception {
        signIn("tok-rina", "bearer-rina");
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        View warning = account.findViewById(R.id.phone_verified_warning);
        idleUntil(() -> warning.getVisibility() == View.VISIBLE);
        warning.performClick();
        Intent asked = shadowOf(account).getNextStartedActivityForResult().intent;
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class, asked).setup().get();
        TextView header = verify.findViewById(R.id.verify_header);
        // The header shows the phone number once the profile has loaded; requesting a code before
        // that would have no number to use.
        idleUntil(() -> header.getText().toString().contains("081355556666"));

        verify.findViewById(R.id.request_button).performClick();
        clickYes();
        // Waits for both the code the server stored and the fifth input box, which is shown only
        // after the request succeeds.
        idleUntil(() -> rina().has("phone_code") && verify.findViewById(R.id.verify_input_5).getVisibility() == View.VISIBLE);
        assertEquals("Kode verifikasi telah dikirim lewat SMS ke 081355556666",
                verify.<TextView>findViewById(R.id.verify_subtext).getText().toString());

        String code = rina().getString("phone_code");
        int[] inputs = {R.id.verify_input_1, R.id.verify_input_2, R.id.verify_input_3, R.id.verify_input_4, R.id.verify_input_5};
        // Each box takes one character of the five-character code; no button is pressed
        // afterwards, so filling the last box is what starts verification.
        for (int i = 0; i < inputs.length; i++) {
            verify.<EditText>findViewById(inputs[i]).setText(code.substring(i, i + 1));
        }
        idleUntil(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertEquals(1, rina().getInt("verified_phone"));

        shadowOf(account).receiveResult(asked, Activity.RESULT_OK, null);
        idleUntil(() -> warning.getVisibility() == View.GONE);
    }

    @Test
    public void aRefusedCodeRequestGivesTheRequestButtonBack() throws Exception {
        signIn("tok-rina", "bearer-rina");
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
        TextView header = verify.findViewById(R.id.verify_header);
        idleUntil(() -> header.getText().toString().contains("081355556666"));
        // The phone is marked verified in the store after the screen loaded, so the screen still
        // offers a request that the server then refuses.
        rina().put("verified_phone", 1);

        verify.findViewById(R.id.request_button).performClick();
        clickYes();
        idleUntil(() -> "Nomor telepon sudah terverifikasi".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the request button is usable again.
        assertTrue(verify.findViewById(R.id.request_button).isEnabled());
    }

    @Test
    public void leavingThePhoneCheckBrieflyKeepsItsCountdownAndItsCheck() throws Exception {
        signIn("tok-rina", "bearer-rina");
        ActivityController<VerifyPhoneActivity> controller = Robolectric.buildActivity(VerifyPhoneActivity.class).setup();
        VerifyPhoneActivity verify = controller.get();
        TextView header = verify.findViewById(R.id.verify_header);
        idleUntil(() -> header.getText().toString().contains("081355556666"));
        verify.findViewById(R.id.request_button).performClick();
        clickYes();
        idleUntil(() -> rina().has("phone_code") && verify.findViewById(R.id.verify_input_5).getVisibility() == View.VISIBLE);

        // Stops and restarts the activity as a brief leave would, then advances the main looper 61
        // seconds; the enabled request button shows the countdown kept running through the restart
        // and ended.
        controller.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(verify.findViewById(R.id.request_button).isEnabled());

        String code = rina().getString("phone_code");
        int[] inputs = {R.id.verify_input_1, R.id.verify_input_2, R.id.verify_input_3, R.id.verify_input_4, R.id.verify_input_5};
        for (int i = 0; i < inputs.length; i++) {
            verify.<EditText>findViewById(inputs[i]).setText(code.substring(i, i + 1));
        }
        // The digits are typed before a second stop and restart, and verification still completes
        // after resuming.
        controller.pause().stop().start().resume();
        idleUntil(verify::isFinishing);
        assertEquals(1, rina().getInt("verified_phone"));
    }

    @Test
    public void verifiesThePhoneByMissedCall() throws Exception {
        // Selects the missed-call flow, which shows a confirmation layout in place of the SMS
        // inputs.
        app().put("verified_phone_type", 1);
        signIn("tok-rina", "bearer-rina");
        VerifyPhoneActivity verify = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
        idleUntil(() -> verify.findViewById(R.id.layout_misscall_confirmation).getVisibility() == View.VISIBLE);

        verify.findViewById(R.id.verify_button_accept).performClick();
        clickYes();
        idleUntil(() -> verify.findViewById(R.id.layout_misscall_verification).getVisibility() == View.VISIBLE);
        String caller = verify.<TextView>findViewById(R.id.verify_misscall_number).getText().toString();
        assertTrue(caller, caller.startsWith("+6221555"));

        // Keeps only digits and drops the first seven, which are the digits of the +6221555
        // prefix; for example +622155512345 becomes 622155512345 and then 12345.
        String lastFive = caller.replaceAll("[^0-9]", "").substring(7);
        type(verify.findViewById(android.R.id.content), R.id.verify_phone_code, lastFive);
        verify.findViewById(R.id.verify_btn_verification).performClick();
        idleUntil(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertEquals(1, rina().getInt("verified_phone"));
    }

    @Test
    public void signsOutOfThisDevice() throws Exception {
        signIn("tok-budi", "bearer-budi");
        AcAct account = Robolectric.buildActivity(AcAct.class).setup().get();
        account.findViewById(R.id.layout_logout).performClick();
        clickYes();
        idleUntil(() -> !prefs().isLoggedIn());

        // Signing out deletes this device's session row on the server.
        assertNull(Server.store().find("sessions", "token", "tok-budi"));
        Intent asked = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(LgnAct.class.getName(), asked.getComponent().getClassName());
        // Cancelling the login that sign-out opened sends the account screen on to
        // AppViewActivity.
        shadowOf(account).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals(AppViewActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signsOutOfAllDevices() throws Exception {
        // A second session for the same user, so the test can show that logout_all removes more
        // than the current device's session.
        Server.store().insert("sessions", new JSONObject().put("token", "tok-budi-2").put("bearer", "bearer-budi-2").put("user", "u-budi"));
        signIn("tok-budi", "bearer-budi");
        AccountSettingAct settings = Robolectric.buildActivity(AccountSettingAct.class).setup().get();
        settings.findViewById(R.id.logout_all).performClick();
        clickYes();
        idleUntil(() -> !prefs().isLoggedIn());

        // Both sessions of the signed-out user are gone while the other user's session remains.
        assertTrue(sessionsOf("u-budi").isEmpty());
        assertEquals(1, sessionsOf("u-sinar").size());
        Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(LgnAct.class.getName(), asked.getComponent().getClassName());
    }

    /** Loads the app definition as the launcher does, which stores its settings (login layout, reset type, ...). */
    private static void loadApp() {
        AppViewActivity home = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        // getApp() becomes non-null only once the app definition has loaded, by which time its
        // settings are stored.
        idleUntil(() -> home.getApp() != null);
    }

    private static LgnAct openLogin() {
        LgnAct login = Robolectric.buildActivity(LgnAct.class).setup().get();
        idleUntil(() -> shown(login) != null);
        return login;
    }

    private static Fragment shown(LgnAct login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The login or register form on screen: the fragment itself, or the tab that shows in the tabbed layout. */
    private static View page(LgnAct login, Class<?> form) {
        // Flushes pending fragment transactions so the container holds the fragment the last click
        // asked for.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment shown = shown(login);
        if (shown instanceof Login2FragmentAdapter) {
            ViewPager tabs = shown.getView().findViewById(R.id.login_pager);
            // In the tabbed layout the register form is tab 1 and the login form tab 0, and the
            // pager must already be on the tab asked for.
            assertEquals(form == Register2Fragment.class ? 1 : 0, tabs.getCurrentItem());
            // If no tab has the asked class, control falls through to the class check below, which
            // then fails because the shown fragment is the tab holder.
            for (Fragment tab : shown.getChildFragmentManager().getFragments()) {
                if (tab.getClass() == form) {
                    return tab.getView();
                }
            }
        }
        assertEquals(form, shown.getClass());
        return shown.getView();
    }

    private static void fillRegister(View form, String username, String referral) {
        type(form, R.id.register_name, "Nama " + username);
        type(form, R.id.register_username, username);
        type(form, R.id.register_email, username + "@example.com");
        // hashCode can be negative and % keeps its sign, so abs is applied to a remainder whose
        // size is below 100,000,000 and cannot overflow; the result gives up to eight digits after
        // 0813.
        type(form, R.id.register_phone, "0813" + Math.abs(username.hashCode() % 100000000));
        type(form, R.id.register_password, "rahasia6");
        type(form, R.id.register_referral, referral);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Presses the positive button of the most recently shown dialog, which must be an androidx
     * AlertDialog.
     */
    private static void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The app holds the token of one of the user's sessions on the stand-in, and that session's bearer token. */
    private static void assertSignedInAs(String userUid) throws JSONException {
        PrefManager prefs = prefs();
        assertTrue(prefs.isLoggedIn());
        // The session is found by the token the app kept, so a token with no session row fails on
        // the null check.
        JSONObject session = Server.store().find("sessions", "token", prefs.getUserToken());
        assertNotNull(session);
        assertEquals(userUid, session.getString("user"));
        assertEquals(session.getString("bearer"), prefs.getBearerToken());
    }

    private static void signIn(String token, String bearer) {
        prefs().setLogin(token);
        prefs().setBearerToken(bearer);
    }

    private static PrefManager prefs() {
        // A new PrefManager on each call reads the stored values afresh rather than keeping a
        // copy.
        return new PrefManager(RuntimeEnvironment.getApplication());
    }

    private static JSONObject app() throws JSONException {
        // The app row with view_uid gondes; tests put settings on it before loadApp or before
        // opening the screen that reads them.
        return Server.store().find("apps", "view_uid", "gondes");
    }

    private static JSONObject budi() {
        return user("u-budi");
    }

    private static JSONObject rina() {
        return user("u-rina");
    }

    /**
     * The checked JSONException is turned into an unchecked one so budi() and rina() can be called
     * inside idleUntil lambdas.
     */
    private static JSONObject user(String uid) {
        try {
            return Server.store().find("users", "view_uid", uid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> sessionsOf(String userUid) throws JSONException {
        // optString gives an empty string for a row with no user, which never equals a uid, so
        // such rows are skipped instead of throwing.
        return Server.store().all("sessions", s -> userUid.equals(s.optString("user")));
    }
}
