/*
 * Drives the service booking screen. The screen loads the service and the user's phone, takes a
 * payment type, and takes a day and a time through the platform's date and time dialogs. On
 * checkout it stores an order and hands over to the payment instructions. Checkout checks the form
 * in a fixed order: date, then time, then payment type. Only then does it ask the server, which
 * refuses a slot when the service is closed. next picks booking days, and pickDay and pickTime
 * drive the dialogs, each idling the main looper so the choice reaches the form before the next
 * step.
 */
package com.milalia.gondesselaludihati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.act.cart.CartServiceAct;
import com.milalia.gondesselaludihati.act.ord.OrderCheckPaymentActivity;
import com.milalia.gondesselaludihati.frg.cart.CartServiceFragment;
import com.milalia.gondesselaludihati.frg.cart.PaymentTypeFragment;
import com.milalia.gondesselaludihati.hlp.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import standin.Server;

/** Booking a service (CartServiceAct, as the service's item view and list open it): day, hour, payment, order. */
public class CartServiceTest extends CartStandInTest {

    /**
     * Row 1 of the payment types, transfer to the seller.
     */
    private static final int SELLER_TRANSFER = 1;

    @Test
    public void aBookingOnAnOpenDayBecomesAnOrderWaitingForTheSellersPayment() throws Exception {
        signIn("budi");
        CartServiceAct booking = openBooking();
        // The phone field is filled from the signed-in user, and its arrival is taken as the sign
        // that the screen has loaded.
        idleUntil(() -> "081234567890".equals(text(booking, R.id.phone)));

        choosePayment(booking, SELLER_TRANSFER);
        assertEquals("Transfer ke Penjual", text(booking, R.id.payment));
        // A Monday still ahead, so the booking falls in the future and on a day the service
        // accepts.
        Calendar monday = next(Calendar.MONDAY);
        pickDay(booking, monday);
        pickTime(booking, 10, 30);
        assertEquals("10:30", text(booking, R.id.time));
        ((EditText) booking.findViewById(R.id.note)).setText("Potong pendek");
        booking.findViewById(R.id.button_checkout).performClick();

        idleUntil(booking::isFinishing);
        List<JSONObject> orders = ordersOf("u-budi");
        JSONObject order = orders.get(orders.size() - 1);
        // Bookings are stored with category 1 and status 1, with the day as yyyy-MM-dd (the %tF
        // form), the hour and minute apart, and the phone from the form.
        assertEquals(1, order.getInt("category"));
        assertEquals(1, order.getInt("status"));
        assertEquals(String.format("%tF", monday), order.getString("book_date"));
        assertEquals(10, order.getInt("hour"));
        assertEquals(30, order.getInt("minute"));
        assertEquals("081234567890", order.getString("phone_number"));
        // The total is the plain 35,000, with no confirmation code added for a seller transfer.
        assertEquals(35000, order.getLong("total_price"));

        OrderCheckPaymentActivity pay = follow(booking, OrderCheckPaymentActivity.class);
        idleUntil(() -> text(pay, R.id.total_payment).length() > 0);
        assertEquals("Rp 35,000", text(pay, R.id.total_payment));
        assertEquals(pay.getString(R.string.order_detail_payment_seller), text(pay, R.id.payment_method_value));
        // The seller's own payment text is loaded into a WebView, so the check reads the HTML data
        // last loaded into it.
        WebView note = pay.findViewById(R.id.payment_seller_text);
        assertTrue(shadowOf(note).getLastLoadDataWithBaseURL().data.contains("Transfer ke BCA 1234567890 a.n. Gondes"));
    }

    @Test
    public void aBookingNeedsADayATimeTheServiceIsOpenAndAPaymentType() throws Exception {
        int orders = Server.store().table("orders").length();
        signIn("budi");
        CartServiceAct booking = openBooking();

        booking.findViewById(R.id.button_checkout).performClick();
        TextInputLayout date = booking.findViewById(R.id.date_layout);
        // An empty date is reported as an error on the date's input layout, not as a toast. The
        // time is checked only once a date is set.
        assertEquals(booking.getString(R.string.form_error_empty, booking.getString(R.string.cart_service_form_date)),
                String.valueOf(date.getError()));

        pickDay(booking, next(Calendar.SATURDAY));
        booking.findViewById(R.id.button_checkout).performClick();
        TextInputLayout time = booking.findViewById(R.id.time_layout);
        assertEquals(booking.getString(R.string.form_error_empty, booking.getString(R.string.cart_service_form_time)),
                String.valueOf(time.getError()));

        pickTime(booking, 10, 0);
        booking.findViewById(R.id.button_checkout).performClick();
        // With day and time filled, the missing payment type is the next refusal, shown as a
        // toast.
        assertEquals(booking.getString(R.string.cart_payment_type_not_select_payment_type), toast());

        // Saturday is the barber's day off
        choosePayment(booking, SELLER_TRANSFER);
        // Day and time are picked again after the payment type. Saturday at 10:00 then reaches the
        // server, which refuses it and leaves the button enabled and the screen open.
        pickDay(booking, next(Calendar.SATURDAY));
        pickTime(booking, 10, 0);
        assertEquals("Layanan tutup pada waktu itu",
                toastAfter(() -> booking.findViewById(R.id.button_checkout).performClick()));
        assertTrue(booking.findViewById(R.id.button_checkout).isEnabled());
        assertFalse(booking.isFinishing());
        assertEquals(orders, Server.store().table("orders").length());
    }

    private static CartServiceAct openBooking() {
        CartServiceAct booking = open(CartServiceAct.class, new Intent()
                .putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, "i-cukur")
                .putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, "gondes"));
        idleUntil(() -> booking.getCart() != null);
        return booking;
    }

    /** The next such day of the week, from tomorrow on. */
    private static Calendar next(int dayOfWeek) {
        Calendar day = Calendar.getInstance();
        // Adding a day before the first check means today is never returned, even when it is the
        // asked-for weekday; the loop runs at most seven times.
        do {
            day.add(Calendar.DAY_OF_MONTH, 1);
        } while (day.get(Calendar.DAY_OF_WEEK) != dayOfWeek);
        return day;
    }

    private static void pickDay(CartServiceAct booking, Calendar day) {
        booking.findViewById(R.id.date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar and DatePickerDialog both count months from 0, so the month passes across
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's callback fill the date field before the caller
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTime(CartServiceAct booking, int hour, int minute) {
        booking.findViewById(R.id.time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour and minute are set on the open dialog and confirmed the same way as the date.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choosePayment(CartServiceAct booking, int position) {
        // Uses the shared choose with CartServiceFragment as the last argument in place of
        // CartFragment.
        choose(booking, R.id.cart_payment_type_button, PaymentTypeFragment.class, position, CartServiceFragment.class);
    }
}
