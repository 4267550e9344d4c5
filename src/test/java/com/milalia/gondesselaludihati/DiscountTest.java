package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.act.cart.CartAct;
import com.milalia.gondesselaludihati.act.discount.DiscountCreateActivity;
import com.milalia.gondesselaludihati.act.discount.DiscountUpdateActivity;
import com.milalia.gondesselaludihati.act.partner.PartnerInfoActivity;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Server;

/** The seller's discount vouchers (DiscountCreate/UpdateActivity, the dashboard's voucher tab) and their use at checkout. */
public class DiscountTest extends PartnerStandInTest {

    @Test
    public void createsAVoucherThatABuyerThenUsesAtTheSellersCheckout() throws Exception {
        signInToApp("sinar");
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are filled.
        DiscountCreateActivity create = Robolectric.buildActivity(DiscountCreateActivity.class).setup().get();
        fill(create, R.id.code, "KOPI15");
        ((Spinner) create.findViewById(R.id.spinner_type)).setSelection(1);
        idleUntil(() -> create.findViewById(R.id.max_price_layout).getVisibility() == View.VISIBLE);
        fill(create, R.id.value, "15");
        fill(create, R.id.min_price, "50000");
        fill(create, R.id.max_price, "15000");
        fill(create, R.id.quantity, "20");
        // Months are zero-based in the date picker, so month 11 is December; both the field text
        // and the stored end_date read it back as 31 December.
        pickDateTime(create.findViewById(R.id.end_date), 2099, 11, 31, 23, 0);
        assertEquals("31 Dec 2099 23:00", ((EditText) create.findViewById(R.id.end_date)).getText().toString());
        clickMenu(create, R.id.check);
        idleUntil(create::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The stored row is looked up by the typed code; it must carry the seller's partner id as
        // well as the values typed above.
        JSONObject voucher = stored("discounts", "code", "KOPI15");
        assertEquals("p-sinar", voucher.getString("partner"));
        assertEquals(1, voucher.getInt("type"));
        assertEquals(15, voucher.getInt("value"));
        assertEquals(15000, voucher.getInt("max_price"));
        // The payment type spinner was never touched, and the record is expected to hold -1 for
        // it.
        assertEquals(-1, voucher.getInt("payment_type"));
        assertEquals("2099-12-31 23:00:00", voucher.getString("end_date"));

        // Switching to a buyer account before opening the cart means the voucher is used by
        // someone other than its seller.
        signInToApp("budi");
        // The extras name the app view, the seller "p-sinar" and an origin province, city and
        // district, by id and by name.
        Intent shop = new Intent().putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, "gondes")
                .putExtra(Utility.EXTRA_SELECTED_LIST_PARTNER_ID, "p-sinar")
                .putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, 9).putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_CITY, 23)
                .putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, 318)
                .putExtra(Utility.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, "Coblong");
        CartAct cart = Robolectric.buildActivity(CartAct.class, shop.setClass(RuntimeEnvironment.getApplication(), CartAct.class))
                .setup().get();
        // The discount field is only filled once the cart has loaded, so the voucher is checked
        // against loaded cart contents.
        idleUntil(() -> cart.getCart() != null);
        fill(cart, R.id.discount, "KOPI15");
        cart.findViewById(R.id.cart_discount_type_button).performClick();
        // The expected cut of 12,750 is below the 15,000 max_price set above, so the cap does not
        // decide the amount here; the wait ends only when the info text matches exactly.
        idleUntil(() -> "Potongan Rp 12.750".equals(text(cart, R.id.discount_info)));
    }

    @Test
    public void changesAVoucher() throws Exception {
        signInToApp("sinar");
        // d-hemat already exists; open waits until its code is shown, so the checks below read
        // loaded values.
        DiscountUpdateActivity update = open("d-hemat");
        assertEquals("10", ((EditText) update.findViewById(R.id.value)).getText().toString());
        // The form selects the stored type, position 1, and payment spinner position 0 when it
        // loads the voucher.
        assertEquals(1, ((Spinner) update.findViewById(R.id.spinner_type)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) update.findViewById(R.id.spinner_payment_type)).getSelectedItemPosition());
        fill(update, R.id.value, "12");
        fill(update, R.id.quantity, "40");
        clickMenu(update, R.id.check);
        idleUntil(update::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        JSONObject voucher = stored("discounts", "unique_id", "d-hemat");
        assertEquals(12, voucher.getInt("value"));
        assertEquals(40, voucher.getInt("quantity"));
        // Untouched fields, the code and the end date, must come back unchanged, so saving changes
        // only what was edited.
        assertEquals("HEMAT10", voucher.getString("code"));
        assertEquals("2099-12-31 23:59:59", voucher.getString("end_date"));
    }

    @Test
    public void deletesVouchersFromTheListAndFromTheirForm() throws Exception {
        signInToApp("sinar");
        // d-hemat is copied through a JSON string round trip so that changing unique_id and code
        // leaves the stored d-hemat record alone; the insert adds a second voucher, d-ongkir.
        Server.store().insert("discounts", new JSONObject(stored("discounts", "unique_id", "d-hemat").toString())
                .put("unique_id", "d-ongkir").put("code", "ONGKIR"));
        PartnerInfoActivity dashboard = Robolectric.buildActivity(PartnerInfoActivity.class).setup().get();
        TabLayout tabs = dashboard.findViewById(R.id.partner_info_tab);
        // Tabs appear only after the dashboard loads, hence the wait for three; index 2 is the
        // voucher tab.
        idleUntil(() -> tabs.getTabCount() == 3);
        tabs.getTabAt(2).select();
        ListView vouchers = dashboard.findViewById(R.id.discount_list);
        // Two rows are expected, d-hemat and its d-ongkir copy.
        idleUntil(() -> vouchers.getChildCount() == 2);
        // The first row is d-hemat, which is why that record is the one expected to disappear.
        vouchers.getChildAt(0).findViewById(R.id.delete_button).performClick();
        // The dialog is identified by its title before it is accepted.
        assertEquals(dashboard.getString(R.string.discount_delete_confirmation_title), dialogTitle());
        confirm();
        idleUntil(() -> vouchers.getChildCount() == 1);
        assertNull(stored("discounts", "unique_id", "d-hemat"));

        // The second voucher is deleted from its own form instead, through the menu's delete item
        // and the same confirmation.
        DiscountUpdateActivity update = open("d-ongkir");
        clickMenu(update, R.id.delete);
        confirm();
        idleUntil(update::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        assertNull(stored("discounts", "unique_id", "d-ongkir"));
    }

    @Test
    public void anIncompleteOrTakenCodeIsRefused() throws Exception {
        signInToApp("sinar");
        DiscountCreateActivity create = Robolectric.buildActivity(DiscountCreateActivity.class).setup().get();
        // Submitting the empty form sets an error on each required field's layout and keeps the
        // screen open.
        clickMenu(create, R.id.check);
        String empty = create.getString(R.string.form_error_empty);
        // Each error is the form_error_empty pattern filled with that field's label.
        assertEquals(String.format(empty, create.getString(R.string.discount_code_hint)), error(create, R.id.code_layout));
        assertEquals(String.format(empty, create.getString(R.string.discount_value)), error(create, R.id.value_layout));
        assertEquals(String.format(empty, create.getString(R.string.discount_quantity)), error(create, R.id.quantity_layout));
        assertFalse(create.isFinishing());

        // Lowercase "hemat10" is refused as already used, even though the stored code is
        // "HEMAT10".
        fill(create, R.id.code, "hemat10");
        fill(create, R.id.value, "5000");
        fill(create, R.id.min_price, "0");
        fill(create, R.id.quantity, "5");
        // Month 0 is January in the date picker.
        pickDateTime(create.findViewById(R.id.end_date), 2099, 0, 1, 8, 0);
        clickMenu(create, R.id.check);
        idleUntil(() -> "Kode voucher sudah dipakai".equals(toast()));
        assertFalse(create.isFinishing());
        // The seller still has exactly one voucher, so the refused code stored nothing.
        assertEquals(1, Server.store().all("discounts", d -> "p-sinar".equals(d.optString("partner"))).size());
    }

    /** The voucher form as a row of the dashboard's voucher tab opens it, once the voucher is shown. */
    private static DiscountUpdateActivity open(String uniqueId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscountUpdateActivity.class)
                .putExtra(Utility.EXTRA_SELECTED_DISCOUNT_ID, uniqueId);
        DiscountUpdateActivity update = Robolectric.buildActivity(DiscountUpdateActivity.class, intent).setup().get();
        idleUntil(() -> ((EditText) update.findViewById(R.id.code)).length() > 0);
        return update;
    }

    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int layout) {
        // String.valueOf turns an unset (null) error into the text "null" instead of throwing, so
        // a missing error just fails the comparison.
        return String.valueOf(((TextInputLayout) activity.findViewById(layout)).getError());
    }

    /** Taps a date field and answers the date picker, then the time picker it opens. */
    private static void pickDateTime(View field, int year, int month, int day, int hour, int minute) {
        field.performClick();
        // getLatestDialog returns the most recently shown dialog, here the date picker opened by
        // the click.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the date callback run and show the time picker; read before
        // that, the latest dialog would still be the date picker and the cast would fail.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second idle lets the time callback write the combined date and time into the field
        // before callers read it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
