/*
 * Shows one sales order in detail and drives its next step, for either the selling partner or an
 * admin as chosen by the admin flag in the launching intent. onCreate reads the order id and flag,
 * and onCreateView wires the buttons in init and calls viewOrder. The reply is parsed into an
 * Order, which loadOrder spreads over the layout before loadButtons shows only the actions allowed
 * for the order's status. Actions that need only a yes go through confirmAction, action and
 * actionOnline, which post the order id to a chosen URL; actions that need a form open another
 * activity for a result. A successful step marks the host activity RESULT_OK and reloads the
 * order.
 */
package com.milalia.gondesselaludihati.frg.ordersell;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellDetailPaymentActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellDoneActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellGiveComplainActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellRejectActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellSubmitWaybillActivity;
import com.milalia.gondesselaludihati.act.ordersell.OrderSellTrackActivity;
import com.milalia.gondesselaludihati.adpt.ordersell.OrderSellDetailDestinationsAdapter;
import com.milalia.gondesselaludihati.adpt.ordersell.OrderSellDetailLinesAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;
import com.milalia.gondesselaludihati.model.OrderLine;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSellDetailFragment extends Fragment {
    private static final String TAG = OrderSellDetailFragment.class.getSimpleName();

    /**
     * Key for the order id in the POST body of the detail request and of each confirmed action.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ORDER = "order";
    private static final String TAG_MESSAGE = "message";

    /**
     * Tags for log lines and queue entries, one per kind of call.
     */
    private static final String TAG_VIEW_DETAIL = "view_detail";
    private static final String TAG_ACCEPT_ORDER = "accept_order";
    private static final String TAG_CONFIRM_PAYMENT_ORDER = "confirm_payment_order";
    private static final String TAG_DRIVER_DONE = "driver_done";
    private static final String TAG_DRIVER_CANCEL = "driver_cancel";

    private View rootView;
    private ViewHolder viewHolder;

    /**
     * Holds only the most recently started request. onStop cancels whichever request this field
     * points to.
     */
    private StringRequest strReq;
    private PrefManager prefManager;

    private String unique_id;
    /**
     * A value of 1 selects the admin URLs and admin-only buttons. Any other value, including the
     * default 0 when the extra is missing, is treated as a partner.
     */
    private int adminFlag;
    private Order order;

    public OrderSellDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so it exists before any request's getParams reads it.
        prefManager = new PrefManager(getContext());

        Intent intent = getActivity().getIntent();
        unique_id = intent.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);
        adminFlag = intent.getIntExtra(Utility.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_detail, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();
        viewOrder();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only these four form screens report back here. Track and complain are opened with plain
        // startActivity and never reach this method.
        if (requestCode == Utility.REQUEST_ORDER_SELL_SUBMIT_WAYBILL ||
                requestCode == Utility.REQUEST_ORDER_SELL_DONE ||
                requestCode == Utility.REQUEST_ORDER_SELL_REJECT ||
                requestCode == Utility.REQUEST_ORDER_SELL_DETAIL) {
            // RESULT_OK is passed up to the host activity so the screen that opened it can refresh
            // too, and then the order is reloaded. Any other result code changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK);
                viewOrder();
            }
        }
    }

    private void init() {
        // Confirmation-only actions go through confirmAction, and form-based ones go through
        // openStep.
        viewHolder.detailPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStep(OrderSellDetailPaymentActivity.class, Utility.REQUEST_ORDER_SELL_DETAIL);
            }
        });

        viewHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept and confirm payment pick the admin or partner URL by adminFlag. Driver
                // done and driver cancel always use admin URLs, and loadButtons shows those two
                // buttons only to admins.
                confirmAction(viewHolder.acceptButton, R.string.order_sell_detail_accept_confirmation_title,
                        R.string.order_sell_detail_accept_confirmation_message,
                        adminFlag == 1 ? Utility.URL_ORDER_SELL_ADMIN_ACCEPT_ORDER : Utility.URL_ORDER_SELL_PARTNER_ACCEPT_ORDER,
                        TAG_ACCEPT_ORDER);
            }
        });

        viewHolder.confirmPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAction(viewHolder.confirmPaymentButton, R.string.order_sell_detail_confirm_payment_confirmation_title,
                        R.string.order_sell_detail_confirm_payment_confirmation_message,
                        adminFlag == 1 ? Utility.URL_ORDER_SELL_ADMIN_CONFIRM_PAYMENT_ORDER : Utility.URL_ORDER_SELL_PARTNER_CONFIRM_PAYMENT_ORDER,
                        TAG_CONFIRM_PAYMENT_ORDER);
            }
        });

        viewHolder.driverDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAction(viewHolder.driverDoneButton, R.string.order_detail_driver_done_title,
                        R.string.order_detail_driver_done_message, Utility.URL_ORDER_SELL_ADMIN_DRIVER_DONE, TAG_DRIVER_DONE);
            }
        });

        viewHolder.driverCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAction(viewHolder.driverCancelButton, R.string.order_sell_detail_driver_cancel_confirmation_title,
                        R.string.order_sell_detail_driver_cancel_confirmation_message, Utility.URL_ORDER_SELL_ADMIN_DRIVER_CANCEL, TAG_DRIVER_CANCEL);
            }
        });

        viewHolder.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStep(OrderSellRejectActivity.class, Utility.REQUEST_ORDER_SELL_REJECT);
            }
        });

        viewHolder.submitWaybillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStep(OrderSellSubmitWaybillActivity.class, Utility.REQUEST_ORDER_SELL_SUBMIT_WAYBILL);
            }
        });

        viewHolder.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStep(OrderSellDoneActivity.class, Utility.REQUEST_ORDER_SELL_DONE);
            }
        });

        // Tracking and complaint open without expecting a result, so returning from them does not
        // reload the order.
        viewHolder.trackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderSellTrackActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, unique_id);
                startActivity(intent);
            }
        });

        viewHolder.complainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderSellGiveComplainActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, unique_id);
                startActivity(intent);
            }
        });

        // Six of the ten buttons get the themed background. Reject, track, complain and driver
        // cancel keep the look defined in the layout.
        Utility.changeBackgroundColor(getContext(), viewHolder.detailPaymentButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.acceptButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.confirmPaymentButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.submitWaybillButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.doneButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.driverDoneButton);
    }

    /**
     * Each form step receives the order id and reports back through onActivityResult with the
     * given request code.
     */
    private void openStep(Class<?> activityClass, int requestCode) {
        Intent intent = new Intent(getContext(), activityClass);
        intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, unique_id);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Checks connectivity first and then login, showing a separate toast for each failure. It is
     * reached from onCreateView, onActivityResult and after a successful action.
     */
    public void viewOrder() {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewOrderOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline() {
        // adminFlag chooses between the admin and partner detail endpoints. The request body is
        // the same for both.
        String url = adminFlag == 1 ? Utility.URL_ORDER_SELL_ADMIN_VIEW_DETAIL : Utility.URL_ORDER_SELL_PARTNER_VIEW_DETAIL;

        strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jResponse = new JSONObject(response);

                    if (!jResponse.getBoolean(Utility.TAG_ERROR)) {
                        // A successful reply without an order object leaves the screen as it was.
                        if (!jResponse.isNull(TAG_ORDER)) {
                            order = new Order(jResponse.getJSONObject(TAG_ORDER), Order.FROM_DETAIL_SELL);
                            loadOrder();
                        }
                    } else {
                        String errorMessage = jResponse.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A parse failure only prints the stack trace, and the views keep their
                    // previous state.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DETAIL);
    }

    private void loadOrder() {
        // Uses the device locale's grouping; for example, 125000 shows as "125,000" in an English
        // locale.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());

        viewHolder.toolbarText.setText(Utility.getOrderSellStatusTitle(order.order_status, getContext()));
        viewHolder.statusHeaderView.setText(Utility.getOrderSellStatusHeader(order.order_status, getContext()));
        viewHolder.statusDetailView.setText(Utility.getOrderSellStatusDetail(order.order_status, getContext()));
        viewHolder.orderNoView.setText(String.format(Locale.getDefault(), getString(R.string.order_sell_detail_order_no), order.order_no));
        viewHolder.customerNameView.setText(String.format(Locale.getDefault(), getString(R.string.order_sell_detail_customer), order.customer_name));
        viewHolder.totalPriceView.setText(String.format(Locale.getDefault(), "%s %s", order.currency, nf.format(order.total_price)));

        // The partner name is shown only to admins, and only when the reply includes one.
        if (adminFlag == 1 && order.partner_name != null) {
            viewHolder.partnerNameView.setVisibility(View.VISIBLE);
            viewHolder.partnerNameView.setText(String.format(Locale.getDefault(), getString(R.string.account_sales_partner), order.partner_name));
        } else {
            viewHolder.partnerNameView.setVisibility(View.GONE);
        }

        // Courier lines priced 0 that follow at least one other line are extra stops and go to
        // destinations; every other line goes to lines. courrierLine is the first courier line of
        // any price. For example, [product, courier 20000, courier 0, courier 0] puts the first
        // two in lines and the last two in destinations, and courrierLine is the 20000 line. A
        // leading zero-price courier line stays in lines because lines is still empty at that
        // point.
        OrderLine courrierLine = null;
        ArrayList<OrderLine> lines = new ArrayList<>();
        ArrayList<OrderLine> destinations = new ArrayList<>();
        for (OrderLine line : order.lines) {
            if (line.category == OrderLine.CATEGORY_COURRIER && line.price == 0 && lines.size() > 0) {
                destinations.add(line);
            } else {
                lines.add(line);
            }
            if (line.category == OrderLine.CATEGORY_COURRIER && courrierLine == null) {
                courrierLine = line;
            }
        }

        viewHolder.linesList.setAdapter(new OrderSellDetailLinesAdapter(getContext(), R.layout.list_order_sell_detail_line, lines));
        viewHolder.destinationsList.setAdapter(new OrderSellDetailDestinationsAdapter(getContext(), R.layout.list_order_sell_detail_destination, destinations));
        // The destination list is hidden when no extra stops were found.
        viewHolder.destinationsList.setVisibility(destinations.size() > 0 ? View.VISIBLE : View.GONE);

        // The recipient and region block appears only for the two product categories. Other
        // categories hide it.
        if (order.category == Order.CATEGORY_PRODUCT || order.category == Order.CATEGORY_PRODUCT_COURRIER) {
            viewHolder.shippingLayout.setVisibility(View.VISIBLE);
            viewHolder.nameView.setText(order.full_name);
            viewHolder.addressView.setText(order.address);
            viewHolder.phoneView.setText(order.phone_number);
            viewHolder.regionView.setText(String.format(Locale.getDefault(), "%s, %s, %s", order.district_name, order.city_name, order.province_name));

            // Expedition details appear only when an expedition is used. The waybill row is hidden
            // until the server sends a waybill.
            if (order.use_expedition == Order.USE_EXPEDITION_YES) {
                viewHolder.expeditionView.setVisibility(View.VISIBLE);
                viewHolder.expeditionView.setText(String.format(Locale.getDefault(), "%s - %s", order.expedition.toUpperCase(), order.service));
                viewHolder.waybillView.setVisibility(order.waybill != null ? View.VISIBLE : View.GONE);
                viewHolder.waybillView.setText(String.format(Locale.getDefault(), getString(R.string.order_sell_detail_waybill), order.waybill));
            } else {
                viewHolder.expeditionView.setVisibility(View.GONE);
                viewHolder.waybillView.setVisibility(View.GONE);
            }

            if (order.use_dropship_flag == Order.USE_DROPSHIP_YES) {
                viewHolder.dropshipView.setVisibility(View.VISIBLE);
                viewHolder.dropshipView.setText(String.format(Locale.getDefault(), getString(R.string.order_sell_detail_dropship), order.dropship_name, order.dropship_phone));
            } else {
                viewHolder.dropshipView.setVisibility(View.GONE);
            }
        } else {
            viewHolder.shippingLayout.setVisibility(View.GONE);
        }

        // The schedule appears for service orders, or for any order with service_flag 1, as the
        // date followed by the formatted hour and minute.
        if (order.category == Order.CATEGORY_SERVICE || order.service_flag == 1) {
            viewHolder.serviceView.setVisibility(View.VISIBLE);
            viewHolder.serviceView.setText(String.format(Locale.getDefault(), "%s %s",
                    order.book_date, String.format(Locale.getDefault(), getString(R.string.order_detail_time_format), order.hour, order.minute)));
        } else {
            viewHolder.serviceView.setVisibility(View.GONE);
        }

        // The courier block follows courrierLine. Tapping the origin or destination opens a view
        // intent whose URI is built from that point's latitude and longitude through the
        // google_navigation format string.
        if (courrierLine != null) {
            // Copied into a final local so the click listeners can capture it.
            final OrderLine line = courrierLine;

            viewHolder.courrierLayout.setVisibility(View.VISIBLE);
            viewHolder.originView.setText(line.origin_address);
            viewHolder.originView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getString(R.string.google_navigation),
                            String.valueOf(line.origin_lat), String.valueOf(line.origin_lng)))));
                }
            });
            viewHolder.destinationView.setText(line.destination_address);
            viewHolder.destinationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getString(R.string.google_navigation),
                            String.valueOf(line.destination_lat), String.valueOf(line.destination_lng)))));
                }
            });

            // Driver details need a driver object in the reply. Without one, only the route is
            // shown.
            if (order.driver != null) {
                viewHolder.driverView.setVisibility(View.VISIBLE);
                viewHolder.driverView.setText(String.format(Locale.getDefault(), getString(R.string.order_sell_detail_driver),
                        order.driver.name, order.driver.driver_model, order.driver.driver_license_plate, order.driver.phone));
            } else {
                viewHolder.driverView.setVisibility(View.GONE);
            }
        } else {
            viewHolder.courrierLayout.setVisibility(View.GONE);
        }

        // A null or empty note hides the row instead of showing a blank label. The reject note
        // below follows the same rule.
        if (order.note != null && order.note.length() > 0) {
            viewHolder.noteView.setVisibility(View.VISIBLE);
            viewHolder.noteView.setText(String.format(Locale.getDefault(), getString(R.string.order_sell_detail_note), order.note));
        } else {
            viewHolder.noteView.setVisibility(View.GONE);
        }

        if (order.reject_note != null && order.reject_note.length() > 0) {
            viewHolder.rejectNoteView.setVisibility(View.VISIBLE);
            viewHolder.rejectNoteView.setText(String.format(Locale.getDefault(), getString(R.string.order_sell_detail_reject_note), order.reject_note));
        } else {
            viewHolder.rejectNoteView.setVisibility(View.GONE);
        }

        // Each known payment type has its own label. Any other value shows the null-payment label.
        if (order.payment_type == Order.PAYMENT_SELLER) {
            viewHolder.paymentTypeView.setText(getString(R.string.order_detail_payment_seller));
        } else if (order.payment_type == Order.PAYMENT_DIRECT) {
            viewHolder.paymentTypeView.setText(getString(R.string.order_detail_payment_direct));
        } else if (order.payment_type == Order.PAYMENT_BALANCE) {
            viewHolder.paymentTypeView.setText(getString(R.string.order_detail_payment_balance));
        } else if (order.payment_type == Order.PAYMENT_API) {
            viewHolder.paymentTypeView.setText(getString(R.string.order_detail_payment_api));
        } else if (order.payment_type == Order.PAYMENT_JJ) {
            viewHolder.paymentTypeView.setText(getString(R.string.order_detail_payment_jj));
        } else {
            viewHolder.paymentTypeView.setText(getString(R.string.order_detail_payment_null));
        }

        // Buttons are refreshed last so they match the status just loaded.
        loadButtons();
    }

    private void loadButtons() {
        // Each button's rule below is checked on its own, so several buttons can show at once; for
        // example, status 0 shows both accept and reject.
        boolean partner = adminFlag != 1;
        int status = order.order_status;

        viewHolder.acceptButton.setVisibility(status == 0 ? View.VISIBLE : View.GONE);
        viewHolder.rejectButton.setVisibility(status == 0 ? View.VISIBLE : View.GONE);
        // Confirm payment needs status 1 and seller payment, for both roles.
        viewHolder.confirmPaymentButton.setVisibility(status == 1 && order.payment_type == Order.PAYMENT_SELLER ? View.VISIBLE : View.GONE);
        // At status 2, a partner sees submit waybill when an expedition is used and done
        // otherwise, never both. For example, status 2 with an expedition shows submit waybill and
        // hides done.
        viewHolder.submitWaybillButton.setVisibility(partner && status == 2 && order.use_expedition == Order.USE_EXPEDITION_YES ? View.VISIBLE : View.GONE);
        viewHolder.doneButton.setVisibility(partner && status == 2 && order.use_expedition != Order.USE_EXPEDITION_YES ? View.VISIBLE : View.GONE);
        // Tracking needs status 3, an expedition and a waybill already on the order.
        viewHolder.trackButton.setVisibility(partner && status == 3 && order.use_expedition == Order.USE_EXPEDITION_YES && order.waybill != null ? View.VISIBLE : View.GONE);
        viewHolder.complainButton.setVisibility(partner && (status == 3 || status == 4) ? View.VISIBLE : View.GONE);

        // Driver controls are admin-only and need an assigned driver and a status from 0 to 3.
        boolean driverActive = !partner && order.driver_assigned != null && status >= 0 && status < 4;
        viewHolder.driverDoneButton.setVisibility(driverActive ? View.VISIBLE : View.GONE);
        viewHolder.driverCancelButton.setVisibility(driverActive ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows a yes/cancel dialog. Only yes runs action; cancel just dismisses the dialog. The show
     * listener from Utility is attached before show() so it runs when the dialog appears.
     */
    private void confirmAction(final Button button, int titleId, int messageId, final String url, final String tag) {
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getString(titleId))
                .setMessage(getString(messageId))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        action(button, url, tag);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
        dialog.show();
    }

    private void action(Button button, String url, String tag) {
        // The button is disabled first so a second tap cannot send a duplicate request. Each exit
        // that sends no request enables it again.
        button.setEnabled(false);

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                actionOnline(button, url, tag);
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                button.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            button.setEnabled(true);
        }
    }

    private void actionOnline(final Button button, String url, final String tag) {
        strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // tag is the caller's action name, so log lines and queue entries tell the actions
                // apart.
                Log.d(TAG, String.format("[%s][%s] %s", tag, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jResponse = new JSONObject(response);

                    if (!jResponse.getBoolean(Utility.TAG_ERROR)) {
                        // The optional server message is shown first. Then the host is marked
                        // RESULT_OK and the order is reloaded, which also runs loadButtons again.
                        if (!jResponse.isNull(TAG_MESSAGE)) {
                            Toast.makeText(getContext(), jResponse.getString(TAG_MESSAGE), Toast.LENGTH_SHORT).show();
                        }

                        getActivity().setResult(Activity.RESULT_OK);
                        viewOrder();
                    } else {
                        String errorMessage = jResponse.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", tag, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached after success, a server error or a parse failure alike, so the button is
                // usable again in every response case.
                button.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", tag, Utility.TAG_LOG_ERROR, error.getMessage()));
                // A network failure also re-enables the button, but shows no toast.
                button.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, tag);
    }

    @Override
    public void onStop() {
        // Cancels the request held in strReq, which is the latest one started, so its listener
        // does not touch views after the fragment stops.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Holds every view of the detail layout plus the activity's toolbar title, looked up once per
     * onCreateView.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final TextView statusHeaderView;
        public final TextView statusDetailView;
        public final TextView orderNoView;
        public final TextView customerNameView;
        public final TextView partnerNameView;
        public final TextView totalPriceView;
        public final ListView linesList;
        public final ListView destinationsList;

        public final LinearLayout shippingLayout;
        public final TextView nameView;
        public final TextView addressView;
        public final TextView phoneView;
        public final TextView regionView;
        public final TextView expeditionView;
        public final TextView waybillView;
        public final TextView dropshipView;

        public final TextView serviceView;

        public final LinearLayout courrierLayout;
        public final TextView originView;
        public final TextView destinationView;
        public final TextView driverView;

        public final TextView noteView;
        public final TextView rejectNoteView;
        public final TextView paymentTypeView;

        public final Button detailPaymentButton;
        public final Button acceptButton;
        public final Button rejectButton;
        public final Button confirmPaymentButton;
        public final Button submitWaybillButton;
        public final Button doneButton;
        public final Button trackButton;
        public final Button complainButton;
        public final Button driverDoneButton;
        public final Button driverCancelButton;

        public ViewHolder(View view, Activity activity) {
            // The toolbar title lives in the activity layout, so it is found through the activity
            // rather than the fragment's view.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            statusHeaderView = view.findViewById(R.id.status_header);
            statusDetailView = view.findViewById(R.id.status_detail);
            orderNoView = view.findViewById(R.id.order_no);
            customerNameView = view.findViewById(R.id.customer_name);
            partnerNameView = view.findViewById(R.id.partner_name);
            totalPriceView = view.findViewById(R.id.total_price);
            linesList = view.findViewById(R.id.lines_list);
            destinationsList = view.findViewById(R.id.destinations_list);

            shippingLayout = view.findViewById(R.id.shipping_layout);
            nameView = view.findViewById(R.id.full_name);
            addressView = view.findViewById(R.id.address);
            phoneView = view.findViewById(R.id.phone_number);
            regionView = view.findViewById(R.id.region);
            expeditionView = view.findViewById(R.id.expedition);
            waybillView = view.findViewById(R.id.waybill);
            dropshipView = view.findViewById(R.id.dropship);

            serviceView = view.findViewById(R.id.service_schedule);

            courrierLayout = view.findViewById(R.id.courrier_layout);
            originView = view.findViewById(R.id.courrier_origin);
            destinationView = view.findViewById(R.id.courrier_destination);
            driverView = view.findViewById(R.id.driver_info);

            noteView = view.findViewById(R.id.note);
            rejectNoteView = view.findViewById(R.id.reject_note);
            paymentTypeView = view.findViewById(R.id.payment_type);

            detailPaymentButton = view.findViewById(R.id.button_detail_payment);
            acceptButton = view.findViewById(R.id.button_accept);
            rejectButton = view.findViewById(R.id.button_reject);
            confirmPaymentButton = view.findViewById(R.id.button_confirm_payment);
            submitWaybillButton = view.findViewById(R.id.button_submit_waybill);
            doneButton = view.findViewById(R.id.button_done);
            trackButton = view.findViewById(R.id.button_track);
            complainButton = view.findViewById(R.id.button_complain);
            driverDoneButton = view.findViewById(R.id.button_driver_done);
            driverCancelButton = view.findViewById(R.id.button_driver_cancel);
        }
    }
}
