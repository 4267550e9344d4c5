/*
 * Checks how each call-to-action type and each in-app deep link is acted on, through
 * Utility.CTAOnClick and the web view client. Each test builds a CTAButton of a numbered type with
 * click, runs it against an AppViewActivity from home, and reads back the intent the activity
 * started, or the toast or dialog it showed. home sets or clears the sign-in in PrefManager before
 * it builds the activity, so the sign-in state for a case is fixed by the home call that precedes
 * it. click and follow each take the next started intent off the shadow's queue, so every call
 * sees only its own start, and null means nothing was started.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milalia.gondesselaludihati.act.act.AcAct;
import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.ap.SearchAct;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.act.cart.CartHeaderAct;
import com.milalia.gondesselaludihati.act.driver.DriverInfoActivity;
import com.milalia.gondesselaludihati.act.driver.DriverRegisterActivity;
import com.milalia.gondesselaludihati.act.form.FormViewActivity;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.act.main.NearMeAct;
import com.milalia.gondesselaludihati.act.msg.MessageConversationActivity;
import com.milalia.gondesselaludihati.act.partner.PartnerInfoActivity;
import com.milalia.gondesselaludihati.frg.cmpt.ComponentViewFragment;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.CTAButton;
import com.milalia.gondesselaludihati.widget.dialog.BalanceTopupDialog;
import com.milalia.gondesselaludihati.widget.dialog.BalanceWithdrawDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.util.Locale;

import standin.Server;

/** Act on a call-to-action or a deep link: each type opens what Utility.CTAOnClick and openURL say. */
public class CtaTest extends StandInTest {

    @Test
    public void tappingAProductButtonOpensThatItem() throws Exception {
        AppViewActivity activity = ComponentTest.openComponent("c-hubungi");
        ListView buttons = activity.findViewById(R.id.list);

        // Row 4 of c-hubungi is the product button, matching the order the texts are listed in
        // ComponentTest.
        buttons.getAdapter().getView(4, null, buttons).findViewById(R.id.cta_button_layout).performClick();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), opened.getComponent().getClassName());
        // The started intent is replayed into a real ItemViewActivity to check that it loads the
        // item it names.
        ItemViewActivity item = Robolectric.buildActivity(ItemViewActivity.class, opened).setup().get();
        idleUntil(() -> item.getItem() != null);
        assertEquals("Kemeja Batik", ((TextView) item.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void otherAppsGetTheirIntents() throws Exception {
        AppViewActivity home = home(null);

        // No installed app resolves the messaging intent yet, so type 0 starts nothing and shows a
        // toast instead.
        click(home, 0, "6281234567890");
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("Kamu belum memiliki WhatsApp", ShadowToast.getTextOfLatestToast());
        Intent whatsApp = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=6281234567890"))
                .setPackage("com.whatsapp");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.whatsapp";
        info.activityInfo.name = "com.whatsapp.Conversation";
        // Registering a resolver for that exact intent makes the package manager find it, so the
        // same click now starts it; filterEquals compares action, data, package, component and
        // categories but not extras.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(whatsApp, info);
        assertTrue(whatsApp.filterEquals(click(home, 0, "6281234567890")));

        assertEquals("line://ti/p/~gondes", click(home, 1, "gondes").getDataString());
        Intent dial = click(home, 2, "0221234567");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0221234567", dial.getDataString());
        // Type 3 wraps a SENDTO intent in a chooser; the "@" is percent-encoded in the mailto
        // data, and the button description "Hubungi" set in cta() becomes the subject.
        Intent chooser = click(home, 3, "halo@gondes.example");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:halo%40gondes.example?subject=Hubungi", mail.getDataString());
        assertEquals("https://www.facebook.com/gondes", click(home, 4, "gondes").getDataString());
        assertEquals("https://twitter.com/gondes", click(home, 5, "gondes").getDataString());
        Intent instagram = click(home, 6, "gondes");
        // Type 6 sets an explicit package on its intent so the app is targeted directly.
        assertEquals("http://instagram.com/_u/gondes", instagram.getDataString());
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("https://www.example.com/", click(home, 7, "https://www.example.com/").getDataString());

        // A value that is not a URL makes type 7 start nothing and show wrong_url_format.
        assertNull(click(home, 7, "bukan alamat"));
        assertEquals(home.getString(R.string.wrong_url_format), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inAppTypesOpenTheirScreensAndAskASignedOutUserToSignIn() throws Exception {
        AppViewActivity guest = home(null);
        // For a signed-out user, type 10 only shows the need_login_view toast.
        assertNull(click(guest, 10, null));
        assertEquals(guest.getString(R.string.need_login_view), ShadowToast.getTextOfLatestToast());
        // Types 13 and 14 send a signed-out user to LgnAct; the login is started for result with
        // REQUEST_LOGIN so the caller can react when the user comes back.
        assertEquals(LgnAct.class.getName(), click(guest, 13, null).getComponent().getClassName());
        assertEquals(Utility.REQUEST_LOGIN, shadowOf(guest).getNextStartedActivityForResult().requestCode);
        assertEquals(LgnAct.class.getName(), click(guest, 14, null).getComponent().getClassName());

        AppViewActivity user = home("tok-budi");
        Intent chat = click(user, 10, null);
        assertEquals(MessageConversationActivity.class.getName(), chat.getComponent().getClassName());
        // The conversation is opened with the app's own uid as the other party and message type 1.
        assertEquals("gondes", chat.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID));
        assertEquals(1, chat.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, -1));
        // For types 11 and 18 the value holds a label and a uid separated by "~", and only the
        // part after the tilde is passed on: "Kemeja~i-kemeja" gives i-kemeja.
        assertEquals("i-kemeja", click(user, 11, "Kemeja~i-kemeja").getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        assertEquals(CartHeaderAct.class.getName(), click(user, 13, null).getComponent().getClassName());
        assertEquals(AcAct.class.getName(), click(user, 14, null).getComponent().getClassName());
        Intent search = click(user, 15, "kopi");
        assertEquals(SearchAct.class.getName(), search.getComponent().getClassName());
        assertEquals("kopi", search.getStringExtra(Utility.EXTRA_SEARCH_QUERY));
        Intent form = click(user, 18, "Daftar~f-daftar");
        assertEquals(FormViewActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("f-daftar", form.getStringExtra(Utility.EXTRA_SELECTED_FORM_ID));
    }

    @Test
    public void nearMeOpensWithItsLabelAndTheAppsDefaultLabels() throws Exception {
        // Turning on use_label_flag and setting two comma-separated default labels must happen
        // before home is built, since the app record is read when the activity loads it.
        Server.store().find("apps", "view_uid", "gondes").put("use_label_flag", 1).put("label_default", "Kopi, Teh");
        CTAButton cta = cta(12, null);
        cta.label = "madu";
        AppViewActivity home = home(null);
        // CTAOnClick is called directly here so the button can carry its own label, which click()
        // does not set.
        Utility.CTAOnClick(home, cta, new PrefManager(home), null, null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(NearMeAct.class.getName(), intent.getComponent().getClassName());
        assertEquals("madu", intent.getStringExtra(Utility.EXTRA_SEARCH_LABEL));

        NearMeAct nearMe = Robolectric.buildActivity(NearMeAct.class, intent).setup().get();
        RecyclerView labels = nearMe.findViewById(R.id.label_list);
        idleUntil(() -> labels.getAdapter() != null);
        // The label list is expected to hold 3 entries: the button's label and the two defaults.
        // The label passed in the intent stays selected.
        assertEquals(3, labels.getAdapter().getItemCount());
        assertEquals("madu", nearMe.getLabel());
    }

    @Test
    public void balanceAndRegisterTypesFirstLoadTheUsersProfile() throws Exception {
        AppViewActivity guest = home(null);
        // Type 8 needs a signed-in user; a guest gets only the toast, while types 16 and 17 send a
        // guest to login.
        assertNull(click(guest, 8, null));
        assertEquals(guest.getString(R.string.need_login_view), ShadowToast.getTextOfLatestToast());
        assertEquals(LgnAct.class.getName(), click(guest, 16, null).getComponent().getClassName());
        assertEquals(LgnAct.class.getName(), click(guest, 17, null).getComponent().getClassName());

        AppViewActivity buyer = home("tok-budi");
        click(buyer, 8, null);
        // Type 8 first loads the user's profile from the server, so the topup dialog appears under
        // the tag balance_topup only after that request ends.
        idleUntil(() -> buyer.getSupportFragmentManager().findFragmentByTag("balance_topup") != null);
        BalanceTopupDialog topup = (BalanceTopupDialog) buyer.getSupportFragmentManager().findFragmentByTag("balance_topup");
        idleUntil(() -> topup.getView() != null);
        // The dialog shows the stored balance of tok-budi, 250000, formatted in the default locale
        // with an "Rp " prefix.
        assertEquals("Rp " + NumberFormat.getNumberInstance(Locale.getDefault()).format(250000),
                ((TextView) topup.getView().findViewById(R.id.dialog_balance_value)).getText().toString());
        click(buyer, 9, null);
        idleUntil(() -> buyer.getSupportFragmentManager().findFragmentByTag("balance_withdraw") instanceof BalanceWithdrawDialog);
        // Type 16 waits for the profile before it decides; a user with no driver record is sent to
        // DriverRegisterActivity.
        click(buyer, 16, null);
        idleUntil(() -> shadowOf(buyer).peekNextStartedActivity() != null);
        assertEquals(DriverRegisterActivity.class.getName(), shadowOf(buyer).getNextStartedActivity().getComponent().getClassName());

        // With partner_all_flag at 0, type 17 asks for confirmation in an AlertDialog and starts
        // nothing until the user answers.
        Server.store().find("apps", "view_uid", "gondes").put("partner_all_flag", 0);
        AppViewActivity stillBuyer = home("tok-budi");
        click(stillBuyer, 17, null);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals(stillBuyer.getString(R.string.account_partner_register_confirmation_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(stillBuyer).getNextStartedActivity());

        AppViewActivity driver = home("tok-joko");
        // Users that already have a driver or partner record are sent to the matching info screen
        // instead of registration.
        click(driver, 16, null);
        idleUntil(() -> shadowOf(driver).peekNextStartedActivity() != null);
        assertEquals(DriverInfoActivity.class.getName(), shadowOf(driver).getNextStartedActivity().getComponent().getClassName());
        AppViewActivity seller = home("tok-sinar");
        click(seller, 17, null);
        idleUntil(() -> shadowOf(seller).peekNextStartedActivity() != null);
        assertEquals(PartnerInfoActivity.class.getName(), shadowOf(seller).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deepLinksInAWebComponentOpenWhatTheyName() throws Exception {
        // Sign-in comes first because the topup and admin links need a signed-in user.
        new PrefManager(RuntimeEnvironment.getApplication()).setLogin("tok-budi");
        AppViewActivity activity = ComponentTest.openComponent("c-web");
        WebView web = activity.findViewById(R.id.web_view);

        // Links under /p/, /f/ and /act/ on the app's link host are turned into in-app intents,
        // with the path segments carrying the uid, label or query; a /p/ link also sets
        // EXTRA_SELECTED_LINK_VIEW_OPEN.
        Intent item = follow(web, "https://link.appbuilder.example/p/i-kopi");
        assertEquals(ItemViewActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("i-kopi", item.getStringExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID));
        assertTrue(item.getBooleanExtra(Utility.EXTRA_SELECTED_LINK_VIEW_OPEN, false));
        assertEquals("f-daftar", follow(web, "https://link.appbuilder.example/f/f-daftar").getStringExtra(Utility.EXTRA_SELECTED_FORM_ID));
        assertEquals(Intent.ACTION_DIAL, follow(web, "tel:0221234567").getAction());
        Intent map = follow(web, "https://www.google.com/maps/place/Bandung");
        assertEquals("com.google.android.apps.maps", map.getPackage());
        Intent nearMe = follow(web, "https://link.appbuilder.example/act/nearme/kopi");
        assertEquals(NearMeAct.class.getName(), nearMe.getComponent().getClassName());
        assertEquals("kopi", nearMe.getStringExtra(Utility.EXTRA_SEARCH_LABEL));
        // In a search link, the first segment after /act/search is the query and the second is the
        // label.
        Intent search = follow(web, "https://link.appbuilder.example/act/search/teh/minuman");
        assertEquals("teh", search.getStringExtra(Utility.EXTRA_SEARCH_QUERY));
        assertEquals("minuman", search.getStringExtra(Utility.EXTRA_SEARCH_LABEL));
        assertEquals(CartHeaderAct.class.getName(), follow(web, "https://link.appbuilder.example/act/cart").getComponent().getClassName());
        assertEquals(MessageConversationActivity.class.getName(), follow(web, "https://link.appbuilder.example/act/admin").getComponent().getClassName());

        // The topup link starts no activity; it shows the same balance_topup dialog as type 8.
        follow(web, "https://link.appbuilder.example/act/topup");
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("balance_topup") != null);

        // An ordinary web link is not handled by the app, so no activity starts and the web view
        // loads the page itself.
        assertNull(follow(web, "https://www.example.com/tentang"));
        assertEquals("https://www.example.com/tentang", shadowOf(web).getLastLoadedUrl());

        // An /m/ link switches the home's container to the named component, so the title changes
        // to its name rather than a new screen opening.
        follow(web, "https://link.appbuilder.example/m/c-produk");
        idleUntil(() -> "Produk".equals(HomeTest.title(activity)));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ComponentViewFragment);
    }

    /**
     * A null token signs the user out; otherwise the token is stored as the current sign-in before
     * the activity is built.
     */
    private static AppViewActivity home(String token) throws Exception {
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        if (token == null) {
            prefs.setLogout();
        } else {
            prefs.setLogin(token);
        }
        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class).setup().get();
        // Callers rely on this wait, since CTAOnClick reads the loaded app and returns early or
        // misbehaves before it is set.
        idleUntil(() -> activity.getApp() != null);
        return activity;
    }

    private static CTAButton cta(int type, String value) {
        // Every test button gets the description "Hubungi", which type 3 uses as the mail subject.
        CTAButton cta = new CTAButton();
        cta.type = type;
        cta.value = value;
        cta.description = "Hubungi";
        return cta;
    }

    /** Runs the button as the CTA adapters do and returns the activity it started, or null. */
    private static Intent click(AppViewActivity activity, int type, String value) {
        // No extra arguments are passed in the last two positions, matching a button with no
        // surrounding list context.
        Utility.CTAOnClick(activity, cta(type, value), new PrefManager(activity), null, null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets the web view's client handle a link as the page would. */
    private static Intent follow(WebView web, String url) {
        // The client's return value is ignored; the started intent alone shows what the link did.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        return shadowOf((android.app.Activity) web.getContext()).getNextStartedActivity();
    }
}
