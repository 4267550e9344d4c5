/*
 * Shows the payment instructions for one order. It reads the order id from the host activity's
 * intent, posts it with the saved user token and language to the check-payment endpoint through
 * the shared Volley queue, parses the reply into an Order, and fills the views held by ViewHolder.
 * The payment type in the reply picks one of three layouts: an HTML note in a WebView, a fixed
 * note from resources, or an account name and number panel. The fields order, strReq and isFirst
 * tie the lifecycle together: onCreateView starts the first fetch, onStop cancels the request, and
 * onStart fetches again only if that cancel left no order.
 */
package com.milalia.gondesselaludihati.frg.order;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ord.OrderConfirmPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.model.Order;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static android.widget.Toast.LENGTH_SHORT;
import static com.milalia.gondesselaludihati.hlp.Utility.EXTRA_SELECTED_ORDER_ID;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_ERROR;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_ERROR_MESSAGE;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_HL;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_LOG_ERROR;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_LOG_RESPONSE;
import static com.milalia.gondesselaludihati.hlp.Utility.TAG_TOKEN;
import static com.milalia.gondesselaludihati.hlp.Utility.URL_ORDER_VIEW_CHECK_PAYMENT;
import static com.milalia.gondesselaludihati.hlp.Utility.changeBackgroundColor;
import static com.milalia.gondesselaludihati.hlp.Utility.changeTextColor;
import static com.milalia.gondesselaludihati.hlp.Utility.isOnline;
import static com.milalia.gondesselaludihati.hlp.Utility.setSmartWebViewCommon;

public class CheckPayFragment extends Fragment {
    private static final String TAG = CheckPayFragment.class.getSimpleName();

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ORDER = "order";
    private static final String TAG_VIEW_CHECK_PAYMENT = "view_check_payment";
    private PrefManager prefManager;
    /**
     * Holds the last request built by viewOrderOnline. It stays null if viewOrder never got past
     * its online and login checks, and in that case onStart never retries.
     */
    private StringRequest strReq;
    /**
     * Set only from a successful reply that carries a non-null order object. While it is null
     * nothing has been shown yet, and onStart uses that to decide on a refetch.
     */
    private Order order;
    /**
     * Guards the first fetch in onCreateView. Only onDestroy resets it, so building the view again
     * while this instance lives does not post a new request from there.
     */
    private Boolean isFirst = true;
    private View rootView;
    private ViewHolder viewHolder;
    private String unique_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_c_p, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The order id comes from the host activity's intent, not from fragment arguments, so that
        // activity must carry EXTRA_SELECTED_ORDER_ID. An absent extra leaves unique_id null.
        Intent intent = getActivity().getIntent();
        unique_id = intent.getStringExtra(EXTRA_SELECTED_ORDER_ID);

        // init must run before viewOrder, because viewOrder reads the prefManager that init
        // creates.
        init();

        if (isFirst) {
            isFirst = false;
            viewOrder();
        }

        return rootView;
    }

    /**
     * Looks up every view once per inflated layout. The fields are final, so each onCreateView
     * builds a new holder.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView totalPaymentView;
        public final TextView informationView;
        public final TextView warningView;
        public final TextView bcaAccountNameView;
        public final TextView bcaAccountNumberView;
        public final TextView totalPaymentLabelView;
        public final TextView paymentMethodLabelView;
        public final Button detailButton;
        public final Button confirmButton;
        public final TextView paymentMethodValueView;
        public final RelativeLayout paymentJJLayout;
        public final LinearLayout paymentSellerLayout;
        public final WebView paymentSellerView;
        public final Button copyTotalPaymentButton;
        public final Button copyBcaAccountNumberButton;

        public ViewHolder(View v, Activity activity) {
            // The toolbar title belongs to the host activity's layout, so it is looked up there
            // and not in the fragment's own view.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            totalPaymentView = v.findViewById(R.id.total_payment);
            informationView = v.findViewById(R.id.information);
            warningView = v.findViewById(R.id.warning);
            bcaAccountNameView = v.findViewById(R.id.payment_method_bca_account_name);
            bcaAccountNumberView = v.findViewById(R.id.payment_method_bca_account_number);
            totalPaymentLabelView = v.findViewById(R.id.total_payment_label);
            paymentMethodLabelView = v.findViewById(R.id.payment_method_label);
            detailButton = v.findViewById(R.id.view_detail);
            confirmButton = v.findViewById(R.id.button_confirm);
            paymentMethodValueView = v.findViewById(R.id.payment_method_value);
            paymentJJLayout = v.findViewById(R.id.payment_jj_layout);
            paymentSellerLayout = v.findViewById(R.id.payment_seller_layout);
            paymentSellerView = v.findViewById(R.id.payment_seller_text);
            copyTotalPaymentButton = v.findViewById(R.id.total_payment_copy);
            copyBcaAccountNumberButton = v.findViewById(R.id.bca_account_number_copy);
        }
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.cart_order_check_payment_title));

        // Opening the confirm screen also finishes the host activity, so going back from there
        // does not return to these instructions. The detail button below leaves the activity open.
        viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderConfirmPaymentActivity.class);
                intent.putExtra(EXTRA_SELECTED_ORDER_ID, unique_id);
                startActivity(intent);
                getActivity().finish();
            }
        });

        viewHolder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                intent.putExtra(EXTRA_SELECTED_ORDER_ID, unique_id);
                startActivity(intent);
            }
        });

        // The copy buttons get their colours here, but their click handlers are set only after an
        // order has loaded in loadOrder.
        changeTextColor(getContext(), viewHolder.totalPaymentLabelView);
        changeTextColor(getContext(), viewHolder.paymentMethodLabelView);
        changeTextColor(getContext(), viewHolder.detailButton);
        changeBackgroundColor(getContext(), viewHolder.confirmButton);
        changeBackgroundColor(getContext(), viewHolder.copyTotalPaymentButton);
        changeBackgroundColor(getContext(), viewHolder.copyBcaAccountNumberButton);
    }

    /**
     * Sends the request only when the device is online and the user is logged in. Otherwise it
     * shows a toast and leaves strReq unchanged.
     */
    private void viewOrder() {
        if (isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewOrderOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, LENGTH_SHORT).show();
        }
    }

    /**
     * Volley delivers both callbacks on the main thread, which lets onResponse update the views
     * directly.
     */
    private void viewOrderOnline() {
        strReq = new StringRequest(Request.Method.POST, URL_ORDER_VIEW_CHECK_PAYMENT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECK_PAYMENT, TAG_LOG_RESPONSE, response));

                try {
                    JSONObject root = new JSONObject(response);
                    // A missing error key throws JSONException, which is only printed, so the
                    // screen stays empty.
                    boolean error = root.getBoolean(TAG_ERROR);
                    if (!error) {
                        // isNull is true both for an absent key and for JSON null, so either case
                        // leaves order null and changes nothing on screen.
                        if (!root.isNull(TAG_ORDER)) {
                            JSONObject json = root.getJSONObject(TAG_ORDER);
                            order = new Order(json, 2);

                            loadOrder();
                        }
                    } else {
                        // A server-side error is logged, and the server's own message is shown as
                        // a toast.
                        String errorMsg = root.getString(TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECK_PAYMENT, TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged. The user sees no message and order
                // stays null.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECK_PAYMENT, TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CHECK_PAYMENT);
    }

    /**
     * Runs after each successful parse. It replaces the click handlers and visibilities each time,
     * so a second load overwrites the first.
     */
    private void loadOrder() {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        // Shows the currency followed by the total with the default locale's grouping, so a total
        // of 150000 appears as 150,000 in an English locale.
        viewHolder.totalPaymentView.setText(String.format(Locale.getDefault(), "%s %s", order.currency, format.format(order.total_price)));
        viewHolder.copyTotalPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The clipboard gets String.valueOf of the raw total, so the pasted amount carries
                // none of the grouping separators shown on screen.
                clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", String.valueOf(order.total_price)));

                Toast.makeText(getContext(), getString(R.string.copy_link), Toast.LENGTH_SHORT).show();
            }
        });
        viewHolder.copyBcaAccountNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the account number field as text. Both copy buttons show the same
                // copy_link toast.
                clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", String.valueOf(order.bca_account_number)));

                Toast.makeText(getContext(), getString(R.string.copy_link), Toast.LENGTH_SHORT).show();
            }
        });

        // Types 1 and 2 share the WebView panel and hide the account panel and the information
        // text. Any other value, including 0, falls through to the last branch.
        if (order.payment_type == 1) {
            viewHolder.paymentMethodValueView.setText(getString(R.string.order_detail_payment_seller));

            viewHolder.paymentSellerView.setVisibility(View.VISIBLE);
            viewHolder.paymentSellerLayout.setVisibility(View.VISIBLE);
            viewHolder.paymentJJLayout.setVisibility(View.GONE);
            viewHolder.informationView.setVisibility(View.GONE);

            // Only this branch applies setSmartWebViewCommon to the WebView before loading.
            setSmartWebViewCommon(getContext(), viewHolder.paymentSellerView);

            if (order.payment_seller_note != null) {
                // A note that lacks either '<' or '>' is treated as plain text, and its newlines
                // become <br /> so the line breaks survive HTML rendering. For example, "Line
                // A\nLine B" becomes "Line A<br />Line B", while a note that holds both characters
                // is loaded unchanged.
                if (!(order.payment_seller_note.contains("<") && order.payment_seller_note.contains(">"))) {
                    order.payment_seller_note = order.payment_seller_note.replaceAll("\n","<br />");
                }
            }

            // Wraps the note in a page with a device-width viewport, a large font size and images
            // scaled to the page width. The empty strings are passed as the base URL and history
            // URL.
            viewHolder.paymentSellerView.loadDataWithBaseURL("", "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\"></head><body><style type=\"text/css\">body,* {font-size: large;}img{display: inline;height: auto;max-width: 100% !important;}</style>"+order.payment_seller_note+"</body></html>", "text/html", "UTF-8", "");
        } else if (order.payment_type == 2) {
            viewHolder.paymentMethodValueView.setText(getString(R.string.order_detail_payment_direct));

            viewHolder.paymentSellerView.setVisibility(View.VISIBLE);
            viewHolder.paymentSellerLayout.setVisibility(View.VISIBLE);
            viewHolder.paymentJJLayout.setVisibility(View.GONE);
            viewHolder.informationView.setVisibility(View.GONE);

            // Uses the same page wrapper, but the body is the fixed direct-payment note from
            // string resources, not anything from the reply.
            viewHolder.paymentSellerView.loadDataWithBaseURL("", "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\"></head><body><style type=\"text/css\">body,* {font-size: large;}img{display: inline;height: auto;max-width: 100% !important;}</style>"+getString(R.string.order_detail_payment_direct_note)+"</body></html>", "text/html", "UTF-8", "");
        } else {
            viewHolder.paymentMethodValueView.setText(getString(R.string.order_detail_payment_jj));

            // Hides the WebView panel and shows the account name and number from the reply,
            // together with the information text.
            viewHolder.paymentSellerView.setVisibility(View.GONE);
            viewHolder.paymentSellerLayout.setVisibility(View.GONE);
            viewHolder.paymentJJLayout.setVisibility(View.VISIBLE);
            viewHolder.informationView.setVisibility(View.VISIBLE);

            viewHolder.bcaAccountNameView.setText(order.bca_account_name);
            viewHolder.bcaAccountNumberView.setText(order.bca_account_number);
            viewHolder.informationView.setText(String.format(Locale.getDefault(), getString(R.string.checkout_information_new)));
        }

        // Set for every payment type. checkout_warning is filled with reject_day and then
        // reject_date, so the resource's placeholders must match that order and those types.
        viewHolder.warningView.setText(String.format(Locale.getDefault(), getString(R.string.checkout_warning), order.reject_day, order.reject_date));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refetches only when a request was cancelled before it produced an order. onStop cancels
        // even a finished request, but a finished successful one has already set order, so it is
        // skipped. An error reply or failure also leaves order null, so the next start after a
        // stop tries again.
        if (order == null && strReq != null && strReq.isCanceled()) {
            viewOrder();
        }
    }

    @Override
    public void onStop() {
        // Cancelling keeps Volley from delivering a late response to a fragment that has stopped.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }
}
