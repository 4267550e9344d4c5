/*
 * Shows the details of one order and lets the viewer act on it, either as the customer who placed
 * it or, when the host intent's driver flag is 1, as a driver handling the job. onCreateView reads
 * the order id and the driver extras from the host activity's intent, and onResume triggers a POST
 * for the order. Each successful reply becomes an Order that loadOrder renders: it picks a body
 * layout, fills it, and shows the buttons that fit the order's category, status and viewer. Every
 * action (receive, cancel, driver progress, confirm, payment check) follows one pattern: a guard
 * method disables its button and checks connectivity and login, an Online method queues a Volley
 * request through AppController, and the reply either re-renders the order or re-enables the
 * button. The map body asks for its GoogleMap asynchronously, then places markers, frames the
 * camera and decodes route polylines on a background task. The strReq field holds the most
 * recently built request so onStop can cancel it.
 */
package com.milalia.gondesselaludihati.frg.order;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.main.ImageAct;
import com.milalia.gondesselaludihati.act.main.LocationAct;
import com.milalia.gondesselaludihati.act.msg.MessageConversationActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDriverFindActivity;
import com.milalia.gondesselaludihati.act.ord.OrderConfirmPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderCheckPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderGiveComplainActivity;
import com.milalia.gondesselaludihati.act.ord.OrderGiveReviewActivity;
import com.milalia.gondesselaludihati.act.ord.OrderTrackActivity;
import com.milalia.gondesselaludihati.adpt.rer.OrderDetailDestinationsAdapter;
import com.milalia.gondesselaludihati.adpt.rer.OrderDetailLinesAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Order;
import com.milalia.gondesselaludihati.model.OrderLine;
import com.milalia.gondesselaludihati.widget.dialog.AdjustPriceDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that the sliding body's map fragment, asked through getMapAsync
 * in initSliding, can hand its GoogleMap back to onMapReady in this class.
 */
public class OrderDetailFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Log tag derived from the class name. Every request handler uses it, with a bracketed request
     * tag and a response or error marker, to build lines such as "[view_detail][...] body".
     */
    private static final String TAG = OrderDetailFragment.class.getSimpleName();

    /**
     * Records which body layout is inflated into frameLayout: BODY_NONE before the first render,
     * BODY_SLIDING for the map-and-panel layout, BODY_SCROLL for the plain scrolling layout.
     * loadOrder compares against these so it only re-inflates when the wanted layout differs from
     * the current one.
     */
    private static final int BODY_NONE = 0;
    private static final int BODY_SLIDING = 1;
    private static final int BODY_SCROLL = 2;

    /**
     * Keys of the form-encoded POST parameters. unique_id carries the order id on every request,
     * driver_status carries the next driver progress step, and version is sent only with the
     * detail request.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_DRIVER_STATUS = "driver_status";
    private static final String TAG_ORDER = "order";
    private static final String TAG_VERSION = "version";
    /**
     * The remaining tags name each kind of request. Each is passed to AppController when its
     * request is queued and used as the first bracket of that request's log lines. adjust_price is
     * the fragment tag used to show AdjustPriceDialog.
     */
    private static final String TAG_CANCEL = "cancel";
    private static final String TAG_RECEIVE = "receive";
    private static final String TAG_CANCEL_DRIVER = "cancel_driver";
    private static final String TAG_DONE_DRIVER = "done_driver";
    private static final String TAG_VIEW_DETAIL = "view_detail";
    private static final String TAG_PROCESS_PAYMENT = "process_payment";
    private static final String TAG_PROCESS_DRIVER = "process_driver";
    private static final String TAG_CONFIRM_DRIVER = "confirm_driver";
    private static final String TAG_ADJUST_PRICE = "adjust_price";

    /**
     * Order id read from the host intent in onCreateView and assigned nowhere else. It is sent
     * with every request and passed to the child activities, so a reload always asks for the same
     * order even after a reply has replaced the order object.
     */
    private String unique_id;

    /**
     * Root of the inflated fragment layout. ViewHolderBody searches from here rather than from
     * bodyView; this works because the body is attached under frameLayout inside this root before
     * the holder is built.
     */
    private View rootView;

    /**
     * Holds one of the BODY_ constants. onResume resets it to BODY_NONE while isFirst is true, so
     * the first render after that inflates a body whatever was there before.
     */
    private int bodyState;
    /**
     * The body view currently inside frameLayout; loadOrder replaces it only when it switches
     * layout.
     */
    private View bodyView;
    /**
     * Built once in onCreateView for the views outside the swappable body: toolbar title, action
     * buttons and the frame.
     */
    private ViewHolder viewHolder;
    /**
     * Exists only after a sliding body has been inflated. setDistance reads its map fragment to
     * size the camera padding, so the map path depends on it being set.
     */
    private ViewHolderSliding viewHolderSliding;
    /**
     * Rebuilt each time loadOrder swaps the body, because the old views are discarded with the old
     * body.
     */
    private ViewHolderBody viewHolderBody;

    /**
     * Last request built. Each Online method overwrites it, the adjust price dialog receives it,
     * and onStop cancels whichever request it holds at that moment.
     */
    private StringRequest strReq;
    /**
     * True until a detail response body first arrives, whether it reports success or an error.
     * While true, each onResume fetches the order again; onDestroy sets it back to true.
     */
    private Boolean isFirst = true;
    /**
     * Created in init and used for login state, user token, language, bearer token and the icon
     * colour preference.
     */
    private PrefManager prefManager;

    /**
     * Last order parsed from a reply; null until the first successful response. Most click
     * listeners read this field when clicked, so they act on the newest order rather than the one
     * present when they were attached.
     */
    private Order order;

    /**
     * Extra drop-off lines that loadOrder splits off from the order's lines. They are shown in
     * their own list and drawn as extra markers and routes on the map.
     */
    private ArrayList<OrderLine> orderLinesDestination;

    /**
     * Set in onMapReady. Once it is non-null, loadOrder no longer inflates a new sliding body for
     * status 0 courier orders.
     */
    private GoogleMap mMap;
    /**
     * Index into order.lines of the first courier line. loadOrder resets it to -1 on each render
     * and sets it only for categories 2 and 3; courier addresses, map coordinates and markers are
     * all read from order.lines at this index.
     */
    private int courrierIndex = 0;
    /**
     * Sum of every line's distance, including lines moved to the destination list. It is shown
     * divided by 1000 with a "Km" suffix, so the values are read as metres: 12345 shows as "12.3
     * Km".
     */
    private int totalDistance;

    /**
     * Seconds left for the driver to accept. It starts from the intent extra, is reduced by the
     * time elapsed since the notification, and each timer tick lowers it by one for the confirm
     * button label.
     */
    private int duration;
    /**
     * Null unless driver mode has time left when the screen opens. confirmDriver cancels it before
     * sending, so the countdown cannot close the screen while a confirmation is in flight.
     */
    private CountDownTimer counterTimer;

    /**
     * driverFlag 1 selects driver mode: the driver detail endpoint, the driver buttons, and no
     * customer actions. Any other value is customer mode. driverFind is copied from its intent
     * extra.
     */
    private int driverFlag = 0;
    private int driverFind = 0;
    /**
     * Id of the notification that opened this screen; -1 means none. onDestroy cancels that
     * notification when the id is set.
     */
    private int notificationId = -1;
    /**
     * When 1, onCreateView confirms the job at once, and confirmDriverOnline stores the confirmed
     * order without rendering it.
     */
    private int driverAutoAccept = 0;

    /**
     * Set by loadOrder when at least one line was moved into orderLinesDestination; it controls
     * the second list and the extra map markers.
     */
    private boolean multiDestination = false;

    /**
     * Inflates the fixed layout, reads the host intent's extras, and in driver mode starts the
     * accept countdown and optionally auto-confirms. The order itself is not fetched here but in
     * onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_detail, container, false);
        // ViewHolder needs the activity as well as the root view, because the toolbar title lives
        // in the activity's layout, not in this fragment's.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // Extras come from the host activity's intent, not from fragment arguments, so this
        // fragment relies on its activity having been started with them.
        Intent intent = getActivity().getIntent();
        unique_id = intent.getStringExtra(Utility.EXTRA_SELECTED_ORDER_ID);
        driverFlag = intent.getIntExtra(Utility.EXTRA_DRIVER_FLAG, 0);
        driverFind = intent.getIntExtra(Utility.EXTRA_SELECTED_ORDER_DRIVER_FIND, 0);
        driverAutoAccept = intent.getIntExtra(Utility.EXTRA_SELECTED_DRIVER_AUTO_ACCEPT, 0);

        // init must run after viewHolder exists and before the auto-accept call below, because
        // confirmDriver reads prefManager, which init creates.
        init();
        notificationId = intent.getIntExtra(Utility.EXTRA_SELECTED_NOTIFICATION_ID, -1);
        // Notification start time in epoch milliseconds, compared with System.currentTimeMillis to
        // find how much of the accept window has already passed; 0 when the extra is absent.
        long start = intent.getLongExtra(Utility.EXTRA_SELECTED_NOTIFICATION_START, 0);
        duration = intent.getIntExtra(Utility.EXTRA_SELECTED_DRIVER_DURATION, 0);

        if (driverFlag == 1) {
            if (duration > 0) {
                // Subtracts the whole seconds elapsed since the notification started. For example,
                // a duration of 30 with a start 12 500 ms ago gives 30 - 12 = 18 seconds left, so
                // the timer runs 18 000 ms and ticks every 1000 ms.
                duration = duration - (int) ((System.currentTimeMillis() - start) / 1000);
                if (duration > 0) {
                    // The tick callback lowers the duration field itself instead of using
                    // millisUntilFinished, and formats it into the confirm button label. The
                    // getActivity checks skip the work once the fragment is detached.
                    counterTimer = new CountDownTimer(duration * 1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (getActivity() != null) {
                                duration--;
                                viewHolder.confirmDriverButton.setText(String.format(getString(R.string.order_detail_button_confirm_driver_duration), duration));
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (getActivity() != null) {
                                // When the countdown ends without a confirmation, the hosting
                                // activity is closed.
                                getActivity().finish();
                            }
                        }
                    }.start();
                } else {
                    // If the window had already passed when the screen opened, the activity is
                    // closed at once and no timer is created.
                    getActivity().finish();
                }
            }

            // Auto-accept runs after the timer is started. confirmDriver cancels the timer once
            // its connectivity and login checks pass, so on that path the countdown never reaches
            // onFinish.
            if (driverAutoAccept == 1) {
                confirmDriver();
            }
        }

        return rootView;
    }

    /**
     * Fetches the order on resume only while isFirst is true. Once a detail reply has arrived,
     * coming back from a child activity shows the order already on screen unless onActivityResult
     * or refreshDriver reloads it.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isFirst) {
            // Resetting bodyState makes the next loadOrder inflate a body from scratch instead of
            // reusing one that may belong to an earlier attempt.
            bodyState = BODY_NONE;
            viewOrder();
        }
    }

    /**
     * Reloads after the review screen only if it reports RESULT_OK, and after the driver search
     * screen whatever its result code. Other request codes, including REQUEST_ORDER_DETAIL, are
     * ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Utility.REQUEST_ORDER_GIVE_REVIEW) {
            if (resultCode == Activity.RESULT_OK) {
                viewOrder();
            }
        } else if (requestCode == Utility.REQUEST_ORDER_FIND) {
            viewOrder();
        }
    }

    /**
     * Creates the preferences helper, then wires and tints the buttons in the fixed part of the
     * layout, which do not depend on the order body. These listeners read unique_id when clicked.
     */
    private void init() {
        prefManager = new PrefManager(getContext());

        // Confirming a payment opens its own screen without asking for a result, so this screen
        // does not reload on return unless another path triggers it.
        viewHolder.confirmPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderConfirmPaymentActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, unique_id);
                startActivity(intent);
            }
        });


        viewHolder.trackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderTrackActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, unique_id);
                startActivity(intent);
            }
        });

        viewHolder.complainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderGiveComplainActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, unique_id);
                startActivity(intent);
            }
        });

        // Receive and confirm-driver go through their guard methods, which disable the button
        // before any request is sent.
        viewHolder.receiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receive();
            }
        });

        viewHolder.confirmDriverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDriver();
            }
        });

        // Recolours the fixed action buttons through Utility; buttons that only appear later, such
        // as doneDriverButton, are recoloured in loadOrder when shown.
        Utility.changeBackgroundColor(getContext(), viewHolder.receiveButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.giveReviewButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.confirmPaymentButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.processPaymentButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.confirmDriverButton);
    }

    /**
     * Wires and recolours views inside the swappable body. loadOrder calls it after each body
     * swap, because the new views carry no listeners.
     */
    private void initBody() {
        viewHolderBody.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderDetailPaymentActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, unique_id);
                startActivity(intent);
            }
        });

        // One listener shared by the supplier icon and name. It reads order.supplier_view_uid when
        // clicked, so it keeps working after a reply replaces the order.
        View.OnClickListener openSupplierListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AppViewActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_APP_VIEW_ID, order.supplier_view_uid);
                startActivity(intent);
            }
        };

        viewHolderBody.supplierIconView.setOnClickListener(openSupplierListener);
        viewHolderBody.supplierNameView.setOnClickListener(openSupplierListener);

        Utility.changeTextColor(getContext(), viewHolderBody.paymentDetailLabelView);
        Utility.changeBackgroundColor(getContext(), viewHolderBody.detailButton);
        Utility.changeTextColor(getContext(), viewHolderBody.customerDetailLabelView);
        Utility.changeBackgroundColor(getContext(), viewHolderBody.openMapButton);
        Utility.changeBackgroundColor(getContext(), viewHolderBody.balanceInfoView);
        Utility.changeBackgroundColor(getContext(), viewHolderBody.paymentTextView);
        Utility.changeBackgroundColor(getContext(), viewHolderBody.adjustPriceButton);
        Utility.changeBackgroundColor(getContext(), viewHolderBody.paymentInfoButton);
    }

    /**
     * Prepares the sliding body: the toggle arrow, the arrow icon updates, the map request and the
     * initial panel state. Only loadOrder calls it, right after inflating the sliding layout.
     */
    private void initSliding() {
        viewHolderSliding.slidingToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the toggle expands a collapsed panel; any other state, such as expanded
                // or dragging, is collapsed.
                if (viewHolderSliding.slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    viewHolderSliding.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                } else {
                    viewHolderSliding.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        });

        viewHolderSliding.slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                // Shows the up arrow when the panel is collapsed or being dragged down from
                // expanded, and the down arrow in every other new state.
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED || (newState == SlidingUpPanelLayout.PanelState.DRAGGING && previousState == SlidingUpPanelLayout.PanelState.EXPANDED)) {
                    viewHolderSliding.slidingToggle.setImageResource(R.drawable.ic_arrow_up);
                } else {
                    viewHolderSliding.slidingToggle.setImageResource(R.drawable.ic_arrow_down);
                }


            }
        });

        // getMapAsync answers later through onMapReady. By then loadOrder has already set order,
        // which setDistance relies on.
        viewHolderSliding.mapFragment.getMapAsync(this);
        viewHolderSliding.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Public hook that reloads the order only while no driver is assigned; once one is, calling it
     * does nothing. It needs order to be non-null.
     */
    public void refreshDriver() {
        if (order.driver_assigned == null) {
            viewOrder();
        }
    }

    /**
     * Entry point for loading the order. Offline or logged-out states only produce a toast and are
     * not retried here.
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

    /**
     * Builds and queues the detail request; driver mode uses the driver-specific endpoint, every
     * other mode the general one.
     */
    private void viewOrderOnline() {
        String url;

        if (driverFlag == 1) {
            url = Utility.URL_ORDER_VIEW_DETAIL_DRIVER;
        } else {
            url = Utility.URL_ORDER_VIEW_DETAIL;
        }

        strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // isFirst is cleared as soon as a response body arrives, before it is parsed, so
                // even an error reply stops onResume from fetching again.
                isFirst = false;
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jResponse = new JSONObject(response);
                    boolean isError = jResponse.getBoolean(Utility.TAG_ERROR);

                    if (!isError) {
                        // A success reply with a null order means the order is no longer available
                        // to this viewer: the "driver taken" message is shown and the host
                        // activity is closed.
                        if (!jResponse.isNull(TAG_ORDER)) {
                            JSONObject jOrder = jResponse.getJSONObject(TAG_ORDER);
                            // Every handler in this class builds the Order with the same second
                            // argument; loadOrder then rebuilds the screen from it.
                            order = new Order(jOrder, 4);
                            loadOrder();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.order_detail_driver_taken), Toast.LENGTH_LONG).show();
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    } else {
                        // The server's error message is logged and shown to the user unchanged.
                        String errorMessage = jResponse.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network failures are only logged. Because isFirst stays true, the next onResume
            // tries again.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            // Volley calls this when it builds the request body, so the token and language are
            // read at send time. The version parameter is the fixed string "1".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_VERSION, "1");
                return params;
            }

        };

        // Queued through the app-wide AppController under the view_detail tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DETAIL);
    }

    /**
     * Stores an order without rendering it; loadOrder must be called afterwards for it to appear.
     */
    public void setOrder(Order order) {
        this.order = order;
    }

    /**
     * Renders order, which must be non-null, into the screen. It runs after every successful reply
     * and may run many times on the same body, so most visibility flags are set explicitly on each
     * call rather than left from the layout.
     */
    public void loadOrder() {
        // The toolbar shows the status title by default; near the end of this method it is
        // replaced with the driver progress text when a driver is assigned and the status is 0.
        viewHolder.toolbarText.setText(Utility.getOrderStatusTitle(order.order_status, getContext()));

        // Derived values are recomputed on each render so they follow the newest order.
        multiDestination = false;
        totalDistance = 0;
        courrierIndex = -1;
        // Only categories 2 and 3 look for a courier line. The first line with category 2 and
        // service_id "-1" is chosen; for example, lines [category 1, category 2 "-1", category 2
        // "-1"] give courrierIndex 1. If nothing matches, the index stays -1.
        if (order.category == 2 || order.category == 3) {
            int size = order.lines.size();
            for (int i = 0; i < size; i++) {
                OrderLine orderLine = order.lines.get(i);
                if (orderLine.category == 2 && orderLine.service_id.equals("-1") && courrierIndex == -1) {
                    courrierIndex = i;
                }
            }
        }

        // Splits the lines. A line is moved to the destinations list when its category is 2, its
        // price is 0, and at least one line has already been kept, so the first line always stays
        // in lines. For example, [courier 5000, courier 0, courier 0] keeps the first and moves
        // the other two, setting multiDestination. Every line's distance counts toward
        // totalDistance either way.
        ArrayList<OrderLine> lines = new ArrayList<>();
        orderLinesDestination = new ArrayList<>();
        for (OrderLine line : order.lines) {
            if (line.category == 2 && line.price == 0 && lines.size() > 0) {
                multiDestination = true;
                orderLinesDestination.add(line);
            } else {
                lines.add(line);
            }
            totalDistance += line.distance;
        }

        boolean bodyChanged = false;

        // The map body is used only for status 0 orders of category 2 or 3. It is inflated only
        // when no sliding body is present and no map has been obtained yet; once mMap is set,
        // later renders keep the current body.
        if (order.order_status == 0 && (order.category == 2 || order.category == 3)) {
            if ((bodyState == BODY_NONE || bodyState == BODY_SCROLL) && mMap == null) {
                bodyChanged = true;
                bodyState = BODY_SLIDING;
                // Inflated against frameLayout so it gets the right layout parameters, but not
                // attached; it is attached below once both branches are decided.
                bodyView = getLayoutInflater().inflate(R.layout.frame_order_detail_sliding, viewHolder.frameLayout, false);
                // ViewHolderSliding receives the fragment so it can find the map fragment through
                // this fragment's child fragment manager.
                viewHolderSliding = new ViewHolderSliding(bodyView, this);
                bodyView.setTag(viewHolderSliding);
                initSliding();
            }
        } else {
            // Every other order uses the scroll body, which is inflated only when coming from no
            // body or from the sliding body.
            if (bodyState == BODY_NONE || bodyState == BODY_SLIDING) {
                bodyChanged = true;
                bodyState = BODY_SCROLL;
                bodyView = getLayoutInflater().inflate(R.layout.frame_order_detail_scroll, viewHolder.frameLayout, false);
            }
        }

        // When the body changed, the old body is removed and the new one attached before
        // ViewHolderBody is built, so its lookups from rootView find the new body's views. Its tag
        // replaces any sliding holder tag set above.
        if (bodyChanged) {
            viewHolder.frameLayout.removeAllViews();
            viewHolder.frameLayout.addView(bodyView);

            viewHolderBody = new ViewHolderBody(rootView);
            bodyView.setTag(viewHolderBody);
            initBody();
        }

        // Status header, status detail, currency, order number, total and supplier name are shared
        // by every category and are filled before the category-specific parts.
        viewHolderBody.statusHeaderView.setText(Utility.getOrderStatusHeader(order.order_status, getContext()));
        viewHolderBody.statusDetailView.setText(Utility.getOrderStatusDetail(order.order_status, getContext()));
        viewHolderBody.totalPriceCurrencyView.setText(order.currency);
        viewHolderBody.orderNoView.setText(order.order_no);
        // Formats the total with the device locale's grouping; for example, 1500000 shows as
        // "1,500,000" in an English locale.
        viewHolderBody.totalPriceView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price));
        viewHolderBody.supplierNameView.setText(order.supplier_name);

        // The supplier icon comes from the user photo base URL when the order has a partner view
        // id, and from the app icon base URL otherwise.
        String url;
        if (order.partner_view_uid != null) {
            url = Utility.URL_USER_PHOTO + order.supplier_icon;
        } else {
            url = Utility.URL_APP_ICON + order.supplier_icon;
        }

        // Glide loads the icon as a bitmap with centre cropping, then sets a circular
        // RoundedBitmapDrawable. A null bitmap leaves the current image in place.
        Glide.with(getContext())
                .asBitmap()
                .load(url)
                .apply(Utility.centerCropRequestOptions())
                .into(new BitmapImageViewTarget(viewHolderBody.supplierIconView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        if (resource != null) {
                            RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                            roundedBitmap.setCircular(true);

                            viewHolderBody.supplierIconView.setImageDrawable(roundedBitmap);
                        }
                    }
                });

        // Hidden by default on each render; only the lines branch below shows it again, for
        // payment type 0 or 1 at status 1.
        viewHolderBody.paymentInfoButton.setVisibility(View.GONE);
        // Category 4 shows a formatted note in the web view instead of the line list, filled with
        // the customer's username and the seller's payment note.
        if (order.category == 4) {
            viewHolderBody.linesList.setVisibility(View.GONE);
            viewHolderBody.topupNoteView.setVisibility(View.VISIBLE);

            String html = String.format(Locale.getDefault(), getString(R.string.order_detail_topup), order.customer_username, order.payment_seller_note);
            Utility.setSmartWebViewCommon(getContext(), viewHolderBody.topupNoteView);
            // Treats the text as plain text unless it contains both '<' and '>', and then turns
            // newlines into line break tags; for example, "Paid\nThanks" becomes "Paid<br
            // />Thanks". Text with both characters keeps its own markup.
            if (!html.contains("<") || !html.contains(">")) {
                html = html.replaceAll("\n", "<br />");
            }

            // Wraps the fragment in a full page with a viewport meta tag, a linked stylesheet, and
            // inline CSS that sets a medium font size and limits images to the width of their
            // container.
            html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\"></head><body><style type=\"text/css\">body,* {font-size: medium;}img{display: inline;height: auto;max-width: 100% !important;}</style>" + html + "</body></html>";

            // Loaded with an empty base URL as UTF-8 HTML; setSmartWebViewCommon has already
            // configured the web view.
            viewHolderBody.topupNoteView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        } else if (order.category == 5) {
            viewHolderBody.linesList.setVisibility(View.GONE);
            viewHolderBody.topupNoteView.setVisibility(View.VISIBLE);

            String html = String.format(Locale.getDefault(), getString(R.string.order_detail_withdraw_balance), order.customer_username, order.note);
            html = html.replaceAll("\n", "<br />");

            html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><link rel=\"stylesheet\" href=\"https://www.w3schools.com/w3css/4/w3pro.css\"></head><body><style type=\"text/css\">body,* {font-size: medium;}img{display: inline;height: auto;max-width: 100% !important;}</style>" + html + "</body></html>";

            viewHolderBody.topupNoteView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            // Category 5 clears the status header and hides the status label, its colon and the
            // status detail.
            viewHolderBody.statusHeaderView.setText(null);

            viewHolderBody.statusLabel.setVisibility(View.GONE);
            viewHolderBody.colonStatus.setVisibility(View.GONE);

            if (viewHolderBody.colonStatus.getVisibility() == View.GONE) {
                // With the status row gone, the partner colon is given new layout rules: right of
                // and end of partner_label, below order_no_label, with 5 px horizontal margins,
                // replacing its XML layout parameters.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );

                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.partner_label);
                layoutParams.addRule(RelativeLayout.END_OF, R.id.partner_label);
                layoutParams.addRule(RelativeLayout.BELOW, R.id.order_no_label);
                layoutParams.setMargins(5, 0, 5, 0);

                viewHolderBody.colonPartner.setLayoutParams(layoutParams);
            }

            viewHolderBody.statusDetailView.setVisibility(View.GONE);
        } else {
            // All other categories list the kept lines through the lines adapter. Destination
            // lines appear only in the second list, and only when multiDestination is set.
            viewHolderBody.linesList.setAdapter(new OrderDetailLinesAdapter(
                    getContext(), R.layout.liodli, lines
            ));
            viewHolderBody.linesList.setVisibility(View.VISIBLE);
            viewHolderBody.topupNoteView.setVisibility(View.GONE);
            if (multiDestination) {
                viewHolderBody.destinationsList.setVisibility(View.VISIBLE);
                viewHolderBody.destinationsList.setAdapter(new OrderDetailDestinationsAdapter(
                        getContext(), R.layout.list_order_detail_destination, orderLinesDestination
                ));
            } else {
                viewHolderBody.destinationsList.setVisibility(View.GONE);
            }
            // The payment info button appears for payment type 0 or 1 at status 1. It is started
            // from the host activity with REQUEST_ORDER_DETAIL, so the result is delivered to the
            // activity rather than to this fragment's onActivityResult.
            if ((order.payment_type == 0 || order.payment_type == 1) && order.order_status == 1) {
                viewHolderBody.paymentInfoButton.setVisibility(View.VISIBLE);
                viewHolderBody.paymentInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), OrderCheckPaymentActivity.class);
                        intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                        ((Activity) getContext()).startActivityForResult(intent, Utility.REQUEST_ORDER_DETAIL);
                    }
                });
            }
        }

        // The balance info line is shown only for payment type 3.
        if (order.payment_type == 3) {
            viewHolderBody.balanceInfoView.setVisibility(View.VISIBLE);
        } else {
            viewHolderBody.balanceInfoView.setVisibility(View.GONE);
        }

        // The payment text row is shown whenever payment_text is non-null, even if it is empty.
        if (order.payment_text != null) {
            viewHolderBody.paymentTextView.setVisibility(View.VISIBLE);
            viewHolderBody.paymentTextView.setText(order.payment_text);
        } else {
            viewHolderBody.paymentTextView.setVisibility(View.GONE);
        }

        // The reject note needs to be both non-null and non-empty before its label and text are
        // shown.
        if (order.reject_note != null && order.reject_note.length() > 0) {
            viewHolderBody.rejectNoteLabelView.setVisibility(View.VISIBLE);
            viewHolderBody.rejectNoteView.setVisibility(View.VISIBLE);
            viewHolderBody.rejectNoteView.setText(order.reject_note);
        } else {
            viewHolderBody.rejectNoteLabelView.setVisibility(View.GONE);
            viewHolderBody.rejectNoteView.setVisibility(View.GONE);
        }

        //change all layout to gone
        viewHolderBody.productLayout.setVisibility(View.GONE);
        viewHolderBody.serviceLayout.setVisibility(View.GONE);
        viewHolderBody.courrierLayout.setVisibility(View.GONE);
        viewHolderBody.ppobLayout.setVisibility(View.GONE);

        // Category 1 fills the booking rows: date, hour and minute through the time format
        // resource, contact phone and customer name. Here and in categories 2 and 3 and the
        // default branch, order.note must be non-null because its length is read.
        if (order.category == 1) {
            viewHolderBody.serviceLayout.setVisibility(View.VISIBLE);
            viewHolderBody.dateView.setText(order.book_date);
            viewHolderBody.timeView.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_time_format), order.hour, order.minute));
            viewHolderBody.phoneContactView.setText(order.phone_number);
            viewHolderBody.serviceCustomerNameView.setText(order.customer_name);
            // When the note is empty, the label and colon are removed with GONE but the note view
            // is only made INVISIBLE, so it keeps its space in the layout.
            if (order.note.length() > 0) {
                viewHolderBody.noteServiceLabelView.setVisibility(View.VISIBLE);
                viewHolderBody.noteServiceColonView.setVisibility(View.VISIBLE);
                viewHolderBody.noteServiceView.setVisibility(View.VISIBLE);
                viewHolderBody.noteServiceView.setText(order.note);
            } else {
                viewHolderBody.noteServiceLabelView.setVisibility(View.GONE);
                viewHolderBody.noteServiceColonView.setVisibility(View.GONE);
                viewHolderBody.noteServiceView.setVisibility(View.INVISIBLE);
            }
            // Payment type labels: 1 seller, 2 direct, 3 balance, 4 api, 0 jj, anything else the
            // null label. Categories 4 and 6 and the default branch repeat the same mapping.
            viewHolderBody.paymentLayout.setVisibility(View.VISIBLE);

            if (order.payment_type == 1) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_seller));
            } else if (order.payment_type == 2) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_direct));
            } else if (order.payment_type == 3) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_balance));
            } else if (order.payment_type == 4) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_api));
            } else if (order.payment_type == 0) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_jj));
            } else {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_null));
            }
        } else if (order.category == 2) {
            viewHolderBody.courrierLayout.setVisibility(View.VISIBLE);
            viewHolderBody.courrierNameView.setText(order.full_name);
            viewHolderBody.courrierPhoneView.setText(order.phone_number);

            if (order.lines.size() > 0) {
                viewHolderBody.originView.setText(order.lines.get(courrierIndex).origin_address);
                viewHolderBody.originView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the origin opens a navigation URI made from the
                        // google_navigation string resource and the origin coordinates. It reads
                        // order when tapped, so it follows later replies.
                        Uri gmmIntentUri = Uri.parse(String.format(getString(R.string.google_navigation), String.valueOf(order.lines.get(courrierIndex).origin_lat), String.valueOf(order.lines.get(courrierIndex).origin_lng)));

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                        startActivity(mapIntent);
                    }
                });
                viewHolderBody.destinationView.setText(order.lines.get(courrierIndex).destination_address);
                viewHolderBody.destinationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri gmmIntentUri = Uri.parse(String.format(getString(R.string.google_navigation), String.valueOf(order.lines.get(courrierIndex).destination_lat), String.valueOf(order.lines.get(courrierIndex).destination_lng)));

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                        startActivity(mapIntent);
                    }
                });
                // Distance is the sum over all lines while the addresses come from the courier
                // line alone. For example, 8200 m plus 4145 m shows as "12.3 Km".
                viewHolderBody.distanceView.setText(String.format(Locale.getDefault(), "%.1f Km", (double) totalDistance / 1000));
                // The courier cost line shows the currency followed by the order subtotal.
                viewHolderBody.costView.setText(String.format(Locale.getDefault(), "%s %s", order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.subtotal)));
                viewHolderBody.openMapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The map button fills URL_MAP_DIRECTIONS with origin and destination
                        // latitude and longitude, read from order when tapped.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.getDefault(), Utility.URL_MAP_DIRECTIONS, order.lines.get(courrierIndex).origin_lat, order.lines.get(courrierIndex).origin_lng, order.lines.get(courrierIndex).destination_lat, order.lines.get(courrierIndex).destination_lng)));
                        startActivity(intent);
                    }
                });
            }
            // The courier note rows follow the same rule as the service note: hidden when the note
            // is empty, with the note view kept INVISIBLE.
            if (order.note.length() > 0) {
                viewHolderBody.courrierNoteLabelView.setVisibility(View.VISIBLE);
                viewHolderBody.courrierNoteColonView.setVisibility(View.VISIBLE);
                viewHolderBody.courrierNoteView.setVisibility(View.VISIBLE);
                viewHolderBody.courrierNoteView.setText(order.note);
            } else {
                viewHolderBody.courrierNoteLabelView.setVisibility(View.GONE);
                viewHolderBody.courrierNoteColonView.setVisibility(View.GONE);
                viewHolderBody.courrierNoteView.setVisibility(View.INVISIBLE);
            }
            // A courier order with service_flag 1 is also shown as a service: the service rows are
            // filled, the destination and distance rows are hidden, and the service note rows are
            // removed.
            if (order.service_flag == 1) {
                viewHolderBody.serviceLayout.setVisibility(View.VISIBLE);
                viewHolderBody.destinationView.setVisibility(View.GONE);
                viewHolderBody.destinationLabelView.setVisibility(View.GONE);
                viewHolderBody.distanceView.setVisibility(View.GONE);
                viewHolderBody.distanceLabelView.setVisibility(View.GONE);
                viewHolderBody.distanceColonView.setVisibility(View.GONE);

                viewHolderBody.dateView.setText(order.book_date);
                viewHolderBody.timeView.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_time_format), order.hour, order.minute));
                viewHolderBody.phoneContactView.setText(order.phone_number);
                viewHolderBody.serviceCustomerNameView.setText(order.customer_name);
                viewHolderBody.noteServiceLabelView.setVisibility(View.GONE);
                viewHolderBody.noteServiceColonView.setVisibility(View.GONE);
                viewHolderBody.noteServiceView.setVisibility(View.GONE);
            }
            // Courier orders hide the payment type row.
            viewHolderBody.paymentLayout.setVisibility(View.GONE);
        } else if (order.category == 3) {
            viewHolderBody.productLayout.setVisibility(View.VISIBLE);
            viewHolderBody.courrierLayout.setVisibility(View.VISIBLE);
            viewHolderBody.expeditionLayout.setVisibility(View.GONE);
            viewHolderBody.nameView.setText(order.full_name);
            viewHolderBody.addressView.setText(order.address);
            viewHolderBody.phoneView.setText(order.phone_number);
            viewHolderBody.provinceView.setText(order.province_name);
            viewHolderBody.cityView.setText(order.city_name);
            viewHolderBody.districtView.setText(order.district_name);
            viewHolderBody.courrierNameView.setText(order.full_name);
            viewHolderBody.courrierPhoneView.setText(order.phone_number);

            // Reads the courier line once and checks it for null before filling the route rows.
            OrderLine orderline = order.lines.get(courrierIndex);
            if (orderline != null) {
                // The directions URL is built once at render time and captured by the map button.
                // Category 2 instead rebuilds its URL from order each time the button is tapped.
                String mapUrl = String.format(Locale.getDefault(), Utility.URL_MAP_DIRECTIONS, orderline.origin_lat, orderline.origin_lng, orderline.destination_lat, orderline.destination_lng);

                viewHolderBody.originView.setText(order.lines.get(courrierIndex).origin_address);
                viewHolderBody.originView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri gmmIntentUri = Uri.parse(String.format(getString(R.string.google_navigation), String.valueOf(order.lines.get(courrierIndex).origin_lat), String.valueOf(order.lines.get(courrierIndex).origin_lng)));

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                        startActivity(mapIntent);
                    }
                });
                viewHolderBody.destinationView.setText(order.lines.get(courrierIndex).destination_address);
                viewHolderBody.destinationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri gmmIntentUri = Uri.parse(String.format(getString(R.string.google_navigation), String.valueOf(order.lines.get(courrierIndex).destination_lat), String.valueOf(order.lines.get(courrierIndex).destination_lng)));

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                        startActivity(mapIntent);
                    }
                });
                viewHolderBody.distanceView.setText(String.format(Locale.getDefault(), "%.1f Km", (double) totalDistance / 1000));
                // Category 3 shows the freight charge as the courier cost instead of the subtotal.
                viewHolderBody.costView.setText(String.format(Locale.getDefault(), "%s %s", order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.freight_charge)));
                viewHolderBody.openMapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
                        startActivity(intent);
                    }
                });

                String.format("%s %s", order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.freight_charge));
            }

            // The product note rows are hidden for this category, and the order note goes into the
            // courier note rows.
            viewHolderBody.noteLabelView.setVisibility(View.GONE);
            viewHolderBody.noteColonView.setVisibility(View.GONE);
            viewHolderBody.noteView.setVisibility(View.INVISIBLE);
            if (order.note.length() > 0) {
                viewHolderBody.courrierNoteLabelView.setVisibility(View.VISIBLE);
                viewHolderBody.courrierNoteColonView.setVisibility(View.VISIBLE);
                viewHolderBody.courrierNoteView.setVisibility(View.VISIBLE);
                viewHolderBody.courrierNoteView.setText(order.note);
            } else {
                viewHolderBody.courrierNoteLabelView.setVisibility(View.GONE);
                viewHolderBody.courrierNoteColonView.setVisibility(View.GONE);
                viewHolderBody.courrierNoteView.setVisibility(View.INVISIBLE);
            }
            viewHolderBody.paymentLayout.setVisibility(View.GONE);
        } else if (order.category == 4) {
            viewHolderBody.productLayout.setVisibility(View.GONE);
            viewHolderBody.serviceLayout.setVisibility(View.GONE);
            viewHolderBody.courrierLayout.setVisibility(View.GONE);

            viewHolderBody.paymentLayout.setVisibility(View.VISIBLE);

            if (order.payment_type == 1) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_seller));
            } else if (order.payment_type == 2) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_direct));
            } else if (order.payment_type == 3) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_balance));
            } else if (order.payment_type == 4) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_api));
            } else if (order.payment_type == 0) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_jj));
            } else {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_null));
            }
        } else if (order.category == 5) {
            viewHolderBody.productLayout.setVisibility(View.GONE);
            viewHolderBody.serviceLayout.setVisibility(View.GONE);
            viewHolderBody.courrierLayout.setVisibility(View.GONE);
        } else if (order.category == 6) {
            viewHolderBody.ppobLayout.setVisibility(View.VISIBLE);
            viewHolderBody.ppobNoView.setText(order.note);
            viewHolderBody.copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the note as plain text under the clip label "Copied Text" and
                    // confirms with a toast.
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", order.note);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(getContext(), getString(R.string.copy_link), Toast.LENGTH_SHORT).show();
                }
            });

            viewHolderBody.paymentLayout.setVisibility(View.VISIBLE);

            if (order.payment_type == 1) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_seller));
            } else if (order.payment_type == 2) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_direct));
            } else if (order.payment_type == 3) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_balance));
            } else if (order.payment_type == 4) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_api));
            } else if (order.payment_type == 0) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_jj));
            } else {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_null));
            }
        } else {
            viewHolderBody.productLayout.setVisibility(View.VISIBLE);
            viewHolderBody.nameView.setText(order.full_name);
            viewHolderBody.addressView.setText(order.address);
            viewHolderBody.phoneView.setText(order.phone_number);
            viewHolderBody.provinceView.setText(order.province_name);
            viewHolderBody.cityView.setText(order.city_name);
            viewHolderBody.districtView.setText(order.district_name);

            // The expedition block is shown only when use_expedition is 1; the expedition name is
            // upper-cased, so it must be non-null in that case.
            if (order.use_expedition == 1) {
                viewHolderBody.expeditionView.setText(order.expedition.toUpperCase());
                viewHolderBody.expeditionTypeView.setText(order.service);
                viewHolderBody.waybillView.setText(order.waybill);
                viewHolderBody.expeditionLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolderBody.expeditionLayout.setVisibility(View.GONE);
            }

            if (order.note.length() > 0) {
                viewHolderBody.noteLabelView.setVisibility(View.VISIBLE);
                viewHolderBody.noteColonView.setVisibility(View.VISIBLE);
                viewHolderBody.noteView.setVisibility(View.VISIBLE);
                viewHolderBody.noteView.setText(order.note);
            } else {
                viewHolderBody.noteLabelView.setVisibility(View.GONE);
                viewHolderBody.noteColonView.setVisibility(View.GONE);
                viewHolderBody.noteView.setVisibility(View.INVISIBLE);
            }
            viewHolderBody.paymentLayout.setVisibility(View.VISIBLE);

            if (order.payment_type == 1) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_seller));
            } else if (order.payment_type == 2) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_direct));
            } else if (order.payment_type == 3) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_balance));
            } else if (order.payment_type == 4) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_api));
            } else if (order.payment_type == 0) {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_jj));
            } else {
                viewHolderBody.paymentTypeView.setText(getString(R.string.order_detail_payment_null));
            }
        }

        // The review button opens the review screen for a result; onActivityResult reloads the
        // order when it returns RESULT_OK.
        if (order.review_flag == 1) {
            viewHolder.giveReviewButton.setVisibility(View.VISIBLE);
            viewHolder.giveReviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), OrderGiveReviewActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, unique_id);
                    startActivityForResult(intent, Utility.REQUEST_ORDER_GIVE_REVIEW);
                }
            });
        } else {
            viewHolder.giveReviewButton.setVisibility(View.GONE);
        }

        // Baseline before the mode-specific branches: the customer contact block is hidden, the
        // ordering party's name and phone rows are shown, and the adjust price and process payment
        // buttons are hidden. Later branches only need to reveal or hide from this state.
        viewHolderBody.customerContactLayout.setVisibility(View.GONE);

        viewHolderBody.orderByView.setVisibility(View.VISIBLE);
        viewHolderBody.courrierNameLabelView.setVisibility(View.VISIBLE);
        viewHolderBody.courrierNameColonView.setVisibility(View.VISIBLE);
        viewHolderBody.courrierNameView.setVisibility(View.VISIBLE);
        viewHolderBody.courrierPhoneLabelView.setVisibility(View.VISIBLE);
        viewHolderBody.courrierPhoneColonView.setVisibility(View.VISIBLE);
        viewHolderBody.courrierPhoneView.setVisibility(View.VISIBLE);

        viewHolderBody.adjustPriceButton.setVisibility(View.GONE);
        viewHolder.processPaymentButton.setVisibility(View.GONE);

        // Driver mode hides every customer action, then splits on whether the order carries driver
        // data.
        if (driverFlag == 1) {
            viewHolderBody.detailButton.setVisibility(View.GONE);
            viewHolder.messageButton.setVisibility(View.GONE);
            viewHolder.receiveButton.setVisibility(View.GONE);
            viewHolder.confirmPaymentButton.setVisibility(View.GONE);
            viewHolder.complainButton.setVisibility(View.GONE);
            viewHolder.trackButton.setVisibility(View.GONE);

            // The order has driver data. At status 0 this is an active job; at any other status it
            // is a finished or closed one.
            if (order.driver != null) {
                viewHolder.confirmDriverButton.setVisibility(View.GONE);

                if (order.order_status == 0) {
                    viewHolder.buttonHorizontalLayout.setVisibility(View.VISIBLE);
                    viewHolder.buttonLayout.setVisibility(View.VISIBLE);

                    viewHolder.doneDriverButton.setVisibility(View.VISIBLE);
                    // The progress label follows driver_done: 0 asks to mark arrival at the
                    // origin, 1 asks to start the work (service orders) or the delivery, and any
                    // other value asks to finish.
                    if (order.driver_done == 0) {
                        viewHolder.doneDriverButton.setText(R.string.order_detail_driver_process_reach_origin);
                    } else if (order.driver_done == 1) {
                        if (order.service_flag == 1) {
                            viewHolder.doneDriverButton.setText(R.string.order_detail_driver_process_work);
                        } else {
                            viewHolder.doneDriverButton.setText(R.string.order_detail_driver_process_send);
                        }
                    } else {
                        viewHolder.doneDriverButton.setText(R.string.order_detail_button_done_driver);
                    }
                    viewHolder.cancelDriverButton.setVisibility(View.VISIBLE);

                    Utility.changeBackgroundColor(getContext(), viewHolder.doneDriverButton);

                    // When the customer has no phone number, the phone rows are hidden.
                    if (order.phone_number == null) {
                        viewHolderBody.courrierPhoneLabelView.setVisibility(View.GONE);
                        viewHolderBody.courrierPhoneColonView.setVisibility(View.GONE);
                        viewHolderBody.courrierPhoneView.setVisibility(View.GONE);
                    }
                    // The progress button confirms with a title and message chosen by the same
                    // driver_done rule. Yes calls doneDriver when driver_done is exactly 2, and
                    // processDriver otherwise. For example, at driver_done 1 it sends
                    // driver_status 2; after the reply re-renders, the next confirmation calls
                    // doneDriver.
                    viewHolder.doneDriverButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getContext() != null) {
                                String sTitle;
                                String sMessage;

                                if (order.driver_done == 0) {
                                    sTitle = getContext().getString(R.string.order_detail_driver_reach_title);
                                    sMessage = getContext().getString(R.string.order_detail_driver_reach_message);
                                } else if (order.driver_done == 1) {
                                    if (order.service_flag == 1) {
                                        sTitle = getContext().getString(R.string.order_detail_driver_work_title);
                                        sMessage = getContext().getString(R.string.order_detail_driver_work_message);
                                    } else {
                                        sTitle = getContext().getString(R.string.order_detail_driver_send_title);
                                        sMessage = getContext().getString(R.string.order_detail_driver_send_message);
                                    }
                                } else {
                                    sTitle = getContext().getString(R.string.order_detail_driver_done_title);
                                    sMessage = getContext().getString(R.string.order_detail_driver_done_message);
                                }

                                AlertDialog dialog = new AlertDialog.Builder(getContext())
                                        .setTitle(sTitle)
                                        .setMessage(sMessage)
                                        .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                if (order.driver_done == 2) {
                                                    doneDriver();
                                                } else {
                                                    processDriver();
                                                }
                                            }
                                        })
                                        .setNegativeButton(getContext().getString(R.string.cancel), null)
                                        .create();
                                dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
                                dialog.show();
                            }
                        }
                    });

                    // Cancelling the job asks for confirmation, with the driver operator name
                    // formatted into the message, before cancelDriver runs.
                    viewHolder.cancelDriverButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog dialog = new AlertDialog.Builder(getContext())
                                    .setTitle(getContext().getString(R.string.order_detail_driver_cancel_title))
                                    .setMessage(String.format(Locale.getDefault(), getContext().getString(R.string.order_detail_driver_cancel_message), order.driver_operator))
                                    .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            cancelDriver();
                                        }
                                    })
                                    .setNegativeButton(getContext().getString(R.string.cancel), null)
                                    .create();
                            dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
                            dialog.show();
                        }
                    });

                    // The contact icons are chosen by the black-icon preference and then
                    // recoloured through Utility.
                    if (prefManager.getLayoutColorIcon()) {
                        viewHolderBody.customerPhone.setImageResource(R.drawable.ic_phone_black);
                        viewHolderBody.customerMessage.setImageResource(R.drawable.ic_message_black);
                    } else {
                        viewHolderBody.customerPhone.setImageResource(R.drawable.ic_phone);
                        viewHolderBody.customerMessage.setImageResource(R.drawable.ic_message);
                    }

                    Utility.changeBackgroundColor(getContext(), viewHolderBody.customerMessage);
                    Utility.changeBackgroundColor(getContext(), viewHolderBody.customerPhone);

                    viewHolderBody.customerContactLayout.setVisibility(View.VISIBLE);

                    // Messaging the customer opens a conversation from type 2 to the customer's
                    // view id with type 0.
                    viewHolderBody.customerMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, order.customer_view_uid);
                            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                            if (getContext() != null) {
                                getContext().startActivity(intent);
                            }
                        }
                    });

                    // The dial button is wired only when a phone number exists; otherwise it is
                    // hidden.
                    if (order.phone_number != null) {
                        viewHolderBody.customerPhone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + order.phone_number));
                                if (getContext() != null) {
                                    getContext().startActivity(intent);
                                }
                            }
                        });
                    } else {
                        viewHolderBody.customerPhone.setVisibility(View.GONE);
                    }

                    viewHolderBody.customerNameView.setText(order.customer_name);

                    // Loads the customer's photo; the load callback puts a circular version into
                    // customerImageView, and tapping that view opens the full image URL in
                    // ImageAct.
                    String customerImageLocation = Utility.URL_USER_PHOTO + order.customer_image;
                    Glide.with(getContext())
                            .asBitmap()
                            .load(customerImageLocation)
                            .apply(Utility.centerCropRequestOptions())
                            .into(new BitmapImageViewTarget(viewHolderBody.driverImageView) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    if (resource != null) {
                                        RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                                        roundedBitmap.setCircular(true);

                                        viewHolderBody.customerImageView.setImageDrawable(roundedBitmap);
                                    }
                                }
                            });

                    viewHolderBody.customerImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), ImageAct.class);
                            intent.putExtra(Utility.EXTRA_URL, customerImageLocation);
                            startActivity(intent);
                        }
                    });

                    // When price adjustment is allowed, the dialog receives the current order, the
                    // last request, the preferences, the context and this fragment. It is shown
                    // only if the context is an AppCompatActivity, under the adjust_price tag.
                    if (order.driver_adjust_flag == 1) {
                        viewHolderBody.adjustPriceButton.setVisibility(View.VISIBLE);
                        viewHolderBody.adjustPriceButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AdjustPriceDialog dialog = new AdjustPriceDialog();
                                dialog.setOrder(order);
                                dialog.setStrReq(strReq);
                                dialog.setPrefManager(prefManager);
                                dialog.setContext(getContext());
                                dialog.setOrderDetailFragment(OrderDetailFragment.this);

                                if (getContext() instanceof AppCompatActivity) {
                                    dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), TAG_ADJUST_PRICE);
                                }
                            }
                        });
                    }
                } else {
                    // For a job that is not at status 0, the phone texts are cleared and the
                    // action buttons and the ordering party's name and phone rows are hidden.
                    viewHolderBody.courrierPhoneView.setText(null);
                    viewHolderBody.dropshipPhoneView.setText(null);

                    viewHolder.buttonHorizontalLayout.setVisibility(View.GONE);
                    viewHolder.buttonLayout.setVisibility(View.GONE);

                    viewHolder.doneDriverButton.setVisibility(View.GONE);
                    viewHolder.cancelDriverButton.setVisibility(View.GONE);

                    viewHolderBody.orderByView.setVisibility(View.GONE);
                    viewHolderBody.courrierNameLabelView.setVisibility(View.GONE);
                    viewHolderBody.courrierNameColonView.setVisibility(View.GONE);
                    viewHolderBody.courrierNameView.setVisibility(View.GONE);
                    viewHolderBody.courrierPhoneLabelView.setVisibility(View.GONE);
                    viewHolderBody.courrierPhoneColonView.setVisibility(View.GONE);
                    viewHolderBody.courrierPhoneView.setVisibility(View.GONE);

                    // Here the adjust button also needs a non-zero driver_adjust_price, unlike the
                    // active-job case, which only checks the flag.
                    if (order.driver_adjust_flag == 1 && order.driver_adjust_price != 0) {
                        viewHolderBody.adjustPriceButton.setVisibility(View.VISIBLE);
                        viewHolderBody.adjustPriceButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AdjustPriceDialog dialog = new AdjustPriceDialog();
                                dialog.setOrder(order);
                                dialog.setStrReq(strReq);
                                dialog.setPrefManager(prefManager);
                                dialog.setContext(getContext());
                                dialog.setOrderDetailFragment(OrderDetailFragment.this);

                                if (getContext() instanceof AppCompatActivity) {
                                    dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), TAG_ADJUST_PRICE);
                                }
                            }
                        });
                    }

                    // For service jobs the contact phone and customer name become INVISIBLE,
                    // keeping their space.
                    if (order.service_flag == 1) {
                        viewHolderBody.phoneContactView.setVisibility(View.INVISIBLE);
                        viewHolderBody.serviceCustomerNameView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // No driver data yet: at status 0 the job is an open offer, so only the confirm
                // button is shown and the ordering party's name and phone rows stay hidden. At any
                // other status every driver action is hidden.
                if (order.order_status == 0) {
                    viewHolder.buttonHorizontalLayout.setVisibility(View.VISIBLE);
                    viewHolder.buttonLayout.setVisibility(View.VISIBLE);

                    viewHolder.doneDriverButton.setVisibility(View.GONE);
                    viewHolder.cancelDriverButton.setVisibility(View.GONE);

                    viewHolder.confirmDriverButton.setVisibility(View.VISIBLE);
                    viewHolderBody.orderByView.setVisibility(View.GONE);
                    viewHolderBody.courrierNameLabelView.setVisibility(View.GONE);
                    viewHolderBody.courrierNameColonView.setVisibility(View.GONE);
                    viewHolderBody.courrierNameView.setVisibility(View.GONE);
                    viewHolderBody.courrierPhoneLabelView.setVisibility(View.GONE);
                    viewHolderBody.courrierPhoneColonView.setVisibility(View.GONE);
                    viewHolderBody.courrierPhoneView.setVisibility(View.GONE);
                } else {
                    viewHolder.buttonHorizontalLayout.setVisibility(View.GONE);
                    viewHolder.buttonLayout.setVisibility(View.GONE);

                    viewHolder.doneDriverButton.setVisibility(View.GONE);
                    viewHolder.cancelDriverButton.setVisibility(View.GONE);

                    viewHolder.confirmDriverButton.setVisibility(View.GONE);
                }
            }
        } else {
            viewHolder.confirmDriverButton.setVisibility(View.GONE);
            viewHolderBody.detailButton.setVisibility(View.VISIBLE);
            if (order.hide_order_message == 0) {
                viewHolder.messageButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.messageButton.setVisibility(View.GONE);
            }

            // Status 0 allows complaints only; the receive, confirm payment and track buttons are
            // hidden.
            if (order.order_status == 0) {
                viewHolder.receiveButton.setVisibility(View.GONE);
                viewHolder.confirmPaymentButton.setVisibility(View.GONE);

                viewHolder.complainButton.setVisibility(View.VISIBLE);
                viewHolder.trackButton.setVisibility(View.GONE);

                viewHolder.buttonLayout.setVisibility(View.VISIBLE);
                viewHolder.buttonHorizontalLayout.setVisibility(View.VISIBLE);
            } else if (order.order_status == 1) {
                viewHolder.receiveButton.setVisibility(View.GONE);
                viewHolder.confirmPaymentButton.setVisibility(View.VISIBLE);

                viewHolder.complainButton.setVisibility(View.GONE);
                viewHolder.trackButton.setVisibility(View.GONE);

                viewHolder.buttonLayout.setVisibility(View.VISIBLE);
                viewHolder.buttonHorizontalLayout.setVisibility(View.GONE);
            } else if (order.order_status == 2) {
                viewHolder.receiveButton.setVisibility(View.GONE);
                viewHolder.confirmPaymentButton.setVisibility(View.GONE);

                viewHolder.complainButton.setVisibility(View.VISIBLE);
                viewHolder.trackButton.setVisibility(View.GONE);

                viewHolder.buttonLayout.setVisibility(View.VISIBLE);
                viewHolder.buttonHorizontalLayout.setVisibility(View.VISIBLE);
            } else if (order.order_status == 3) {
                viewHolder.receiveButton.setVisibility(View.VISIBLE);
                viewHolder.confirmPaymentButton.setVisibility(View.GONE);

                viewHolder.complainButton.setVisibility(View.VISIBLE);
                // At status 3, tracking is offered when an expedition is used and its name does
                // not start with "cod ("; for example "jne" shows the track button and "cod (x)"
                // hides it.
                if (order.use_expedition == 1 && !order.expedition.startsWith("cod (")) {
                    viewHolder.trackButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.trackButton.setVisibility(View.GONE);
                }

                viewHolder.buttonLayout.setVisibility(View.VISIBLE);
                viewHolder.buttonHorizontalLayout.setVisibility(View.VISIBLE);
            } else if (order.order_status == 4) {
                viewHolder.receiveButton.setVisibility(View.GONE);
                viewHolder.confirmPaymentButton.setVisibility(View.GONE);

                viewHolder.complainButton.setVisibility(View.VISIBLE);
                viewHolder.trackButton.setVisibility(View.GONE);

                viewHolder.buttonLayout.setVisibility(View.VISIBLE);
                viewHolder.buttonHorizontalLayout.setVisibility(View.VISIBLE);
            } else if (order.order_status == -99) {
                viewHolder.processPaymentButton.setVisibility(View.VISIBLE);
                viewHolder.processPaymentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        processPayment();
                    }
                });
            } else {
                viewHolder.receiveButton.setVisibility(View.GONE);
                viewHolder.confirmPaymentButton.setVisibility(View.GONE);

                viewHolder.complainButton.setVisibility(View.VISIBLE);
                viewHolder.trackButton.setVisibility(View.GONE);

                viewHolder.buttonLayout.setVisibility(View.VISIBLE);
                viewHolder.buttonHorizontalLayout.setVisibility(View.VISIBLE);
            }
        }

        // Dropship name and phone are shown only when use_dropship_flag is 1.
        if (order.use_dropship_flag == 1) {
            viewHolderBody.dropshipLayout.setVisibility(View.VISIBLE);
            viewHolderBody.dropshipNameView.setText(order.dropship_name);
            viewHolderBody.dropshipPhoneView.setText(order.dropship_phone);
        } else {
            viewHolderBody.dropshipLayout.setVisibility(View.GONE);
        }

        // The cancel button starts hidden; only the customer-mode driver section below shows it
        // again, at status 0.
        viewHolder.cancelButton.setVisibility(View.GONE);
        // The driver section appears for orders that use a driver, and only when this screen is
        // not in driver mode.
        if (order.driver_flag == 1 && driverFlag != 1) {
            viewHolderBody.driverLayout.setVisibility(View.VISIBLE);

            if (order.driver_assigned != null) {
                viewHolderBody.driverNoDriverLayout.setVisibility(View.GONE);
                viewHolderBody.driverDetailLayout.setVisibility(View.VISIBLE);

                if (order.driver_operator != null) {
                    // The label names the driver operator, or uses the generic driver string when
                    // there is none.
                    viewHolderBody.driverAssignedLabelView.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_driver_assigned), order.driver_operator));
                } else {
                    viewHolderBody.driverAssignedLabelView.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_driver_assigned), getString(R.string.driver)));
                }

                // An assigned driver implies order.driver is set, since its photo, name, model and
                // plate are read here.
                String driverImageLocation = Utility.URL_USER_PHOTO + order.driver.photo;
                Glide.with(getContext())
                        .asBitmap()
                        .load(driverImageLocation)
                        .apply(Utility.centerCropRequestOptions())
                        .into(new BitmapImageViewTarget(viewHolderBody.driverImageView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                if (resource != null) {
                                    RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                                    roundedBitmap.setCircular(true);

                                    viewHolderBody.driverImageView.setImageDrawable(roundedBitmap);
                                }
                            }
                        });

                viewHolderBody.driverImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), ImageAct.class);
                        intent.putExtra(Utility.EXTRA_URL, driverImageLocation);
                        startActivity(intent);
                    }
                });

                viewHolderBody.driverNameView.setText(order.driver.name);
                viewHolderBody.driverModelView.setText(order.driver.driver_model);
                viewHolderBody.driverLicensePlateView.setText(order.driver.driver_license_plate);

                // Driver contact buttons are hidden at status 4, shown at status 0, and hidden at
                // any other status.
                if (order.order_status == 4) {
                    viewHolderBody.driverPhone.setVisibility(View.GONE);
                    viewHolderBody.driverMessage.setVisibility(View.GONE);
                } else if (order.order_status == 0) {

                    if (prefManager.getLayoutColorIcon()) {
                        viewHolderBody.driverPhone.setImageResource(R.drawable.ic_phone_black);
                        viewHolderBody.driverMessage.setImageResource(R.drawable.ic_message_black);
                    } else {
                        viewHolderBody.driverPhone.setImageResource(R.drawable.ic_phone);
                        viewHolderBody.driverMessage.setImageResource(R.drawable.ic_message);
                    }

                    viewHolderBody.driverPhone.setVisibility(View.VISIBLE);
                    viewHolderBody.driverMessage.setVisibility(View.VISIBLE);

                    Utility.changeBackgroundColor(getContext(), viewHolderBody.driverPhone);
                    Utility.changeBackgroundColor(getContext(), viewHolderBody.driverMessage);

                    // Without a driver phone the call button becomes INVISIBLE rather than GONE,
                    // so the message button keeps its place.
                    if (order.driver.phone != null) {
                        viewHolderBody.driverPhone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + order.driver.phone));
                                getContext().startActivity(intent);
                            }
                        });
                    } else {
                        viewHolderBody.driverPhone.setVisibility(View.INVISIBLE);
                    }

                    viewHolderBody.driverMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), MessageConversationActivity.class);
                            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, order.driver.view_uid);
                            intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                            getContext().startActivity(intent);
                        }
                    });

                    // If customers may cancel, the cancel button asks for confirmation and then
                    // calls cancel. Otherwise it stays visible but only shows a message pointing
                    // to the admin.
                    if (order.driver_customer_cancel == 1) {
                        viewHolder.cancelButton.setVisibility(View.VISIBLE);
                        viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog dialog = new AlertDialog.Builder(getContext())
                                        .setTitle(getString(R.string.order_detail_cancel_title))
                                        .setMessage(String.format(Locale.getDefault(), getString(R.string.order_detail_cancel_message_have_driver), order.driver_operator))
                                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                cancel();
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.cancel), null)
                                        .create();
                                dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
                                dialog.show();
                            }
                        });
                    } else {
                        viewHolder.cancelButton.setVisibility(View.VISIBLE);
                        viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(getContext(), getString(R.string.order_detail_driver_customer_cancel_admin), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    viewHolderBody.driverPhone.setVisibility(View.GONE);
                    viewHolderBody.driverMessage.setVisibility(View.GONE);
                }
            } else {
                // No driver yet: the no-driver label names the operator or uses the generic driver
                // string.
                viewHolderBody.driverNoDriverLayout.setVisibility(View.VISIBLE);
                viewHolderBody.driverDetailLayout.setVisibility(View.GONE);

                if (order.driver_operator != null) {
                    viewHolderBody.noDriverView.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_no_driver), order.driver_operator));
                } else {
                    viewHolderBody.noDriverView.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_no_driver), getString(R.string.driver)));
                }

                if (order.order_status == 4) {
                    viewHolderBody.findDriverButton.setVisibility(View.GONE);
                } else if (order.order_status == 0) {
                    // At status 0 the customer may cancel after confirming, and may search for a
                    // driver.
                    viewHolder.cancelButton.setVisibility(View.VISIBLE);
                    viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog dialog = new AlertDialog.Builder(getContext())
                                    .setTitle(getString(R.string.order_detail_cancel_title))
                                    .setMessage(getString(R.string.order_detail_cancel_message))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            cancel();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), null)
                                    .create();
                            dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
                            dialog.show();
                        }
                    });

                    viewHolderBody.findDriverButton.setVisibility(View.VISIBLE);
                    if (order.driver_operator != null) {
                        // The find button and the no-driver label are both set again here with the
                        // operator name or the generic driver string.
                        viewHolderBody.findDriverButton.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_button_driver_find), order.driver_operator));
                        viewHolderBody.noDriverView.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_no_driver), order.driver_operator));
                    } else {
                        viewHolderBody.findDriverButton.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_button_driver_find), getString(R.string.driver)));
                        viewHolderBody.noDriverView.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_no_driver), getString(R.string.driver)));
                    }

                    Utility.changeBackgroundColor(getContext(), viewHolderBody.findDriverButton);
                    // The driver search opens for a result; onActivityResult reloads the order
                    // whatever that result is.
                    viewHolderBody.findDriverButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), OrderDriverFindActivity.class);
                            intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, order.unique_id);
                            startActivityForResult(intent, Utility.REQUEST_ORDER_FIND);
                        }
                    });
                } else {
                    viewHolderBody.findDriverButton.setVisibility(View.GONE);
                }
            }
        } else {
            viewHolderBody.driverLayout.setVisibility(View.GONE);
        }

        // The emergency number button needs a driver order with a driver assigned and a number
        // present, and dials only after a confirmation dialog.
        if (order.driver_flag == 1 && order.driver_assigned != null && order.driver_emergency_number != null) {
            viewHolderBody.emergencyNumberButton.setVisibility(View.VISIBLE);
            viewHolderBody.emergencyNumberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setTitle(getContext().getString(R.string.order_detail_emergency_number_confirmation_title))
                            .setMessage(getContext().getString(R.string.order_detail_emergency_number_confirmation_message))
                            .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    intent.setData(Uri.parse("tel:" + order.driver_emergency_number));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getContext().getString(R.string.cancel), null)
                            .create();
                    dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
                    dialog.show();
                }
            });
        } else {
            viewHolderBody.emergencyNumberButton.setVisibility(View.GONE);
        }

        // For an active job with an assigned driver, the toolbar title and status header both
        // switch to the driver progress text built from driver_done, the operator name and
        // service_flag.
        if (order.driver_flag == 1 && order.driver_assigned != null && order.order_status == 0) {
            if (order.driver_operator != null) {
                viewHolder.toolbarText.setText(Utility.getOrderStatusDriver(order.driver_done, getContext(), order.driver_operator, order.service_flag));
                viewHolderBody.statusHeaderView.setText(Utility.getOrderStatusDriver(order.driver_done, getContext(), order.driver_operator, order.service_flag));
            } else {
                viewHolder.toolbarText.setText(Utility.getOrderStatusDriver(order.driver_done, getContext(), getString(R.string.driver), order.service_flag));
                viewHolderBody.statusHeaderView.setText(Utility.getOrderStatusDriver(order.driver_done, getContext(), getString(R.string.driver), order.service_flag));
            }
        }
        // The message listener is rewired on every render, while its visibility was decided above.
        // It opens a conversation from the customer's view id with type 2 to the supplier's view
        // id with type 1.
        viewHolder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MessageConversationActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, order.customer_view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, order.supplier_view_uid);
                startActivity(intent);
            }
        });

        // The partner message button appears only when the order has a partner view id, and
        // targets that id with type 0.
        if (order.partner_view_uid != null) {
            viewHolder.messagePartnerButton.setVisibility(View.VISIBLE);
            viewHolder.messagePartnerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MessageConversationActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                    intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
                    intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, order.partner_view_uid);
                    startActivity(intent);
                }
            });
        } else {
            viewHolder.messagePartnerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Guard for marking the order received. The button is disabled first to block repeat taps, and
     * each early exit re-enables it. The same shape is used by cancel, cancelDriver, doneDriver,
     * processPayment, processDriver and confirmDriver.
     */
    private void receive() {
        viewHolder.receiveButton.setEnabled(false);

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                if (prefManager.isLoggedIn()) {
                    receiveOnline();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.receiveButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.receiveButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.receiveButton.setEnabled(true);
        }
    }

    /**
     * Posts the receive request with token, language and order id. On success the returned order
     * is rendered and the button stays disabled; loadOrder then decides whether it is still shown.
     * Error replies, parse failures and network errors re-enable it.
     */
    private void receiveOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_RECEIVE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_RECEIVE, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jResponse = new JSONObject(response);
                    boolean isError = jResponse.getBoolean(Utility.TAG_ERROR);

                    if (!isError) {
                        if (!jResponse.isNull(TAG_ORDER)) {
                            JSONObject jOrder = jResponse.getJSONObject(TAG_ORDER);
                            order = new Order(jOrder, 4);
                            loadOrder();
                        }
                    } else {
                        String errorMessage = jResponse.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_RECEIVE, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        viewHolder.receiveButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.receiveButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_RECEIVE, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.receiveButton.setEnabled(true);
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_RECEIVE);
    }

    /**
     * Guard for cancelling the order as a customer; it disables cancelButton until the request
     * finishes or fails.
     */
    private void cancel() {
        viewHolder.cancelButton.setEnabled(false);

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                if (prefManager.isLoggedIn()) {
                    cancelOnline();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.cancelButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.cancelButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.cancelButton.setEnabled(true);
        }
    }

    /**
     * Posts the cancel request. On success the returned order re-renders the screen; every failure
     * path re-enables the cancel button.
     */
    private void cancelOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_CANCEL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CANCEL, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jResponse = new JSONObject(response);
                    boolean isError = jResponse.getBoolean(Utility.TAG_ERROR);

                    if (!isError) {
                        if (!jResponse.isNull(TAG_ORDER)) {
                            JSONObject jOrder = jResponse.getJSONObject(TAG_ORDER);
                            order = new Order(jOrder, 4);
                            loadOrder();
                        }
                    } else {
                        String errorMessage = jResponse.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        viewHolder.cancelButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.cancelButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.cancelButton.setEnabled(true);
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_CANCEL);
    }

    /**
     * Guard for a driver giving up the job; it disables cancelDriverButton while the request is
     * pending.
     */
    private void cancelDriver() {
        viewHolder.cancelDriverButton.setEnabled(false);

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                if (prefManager.isLoggedIn()) {
                    cancelDriverOnline();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.cancelDriverButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.cancelDriverButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.cancelDriverButton.setEnabled(true);
        }
    }

    /**
     * Posts the driver cancel request. On success it renders any returned order, then opens the
     * driver search screen in driver mode for the order id in the reply.
     */
    private void cancelDriverOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_DRIVER_CANCEL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CANCEL_DRIVER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jResponse = new JSONObject(response);
                    boolean isError = jResponse.getBoolean(Utility.TAG_ERROR);

                    if (!isError) {
                        if (!jResponse.isNull(TAG_ORDER)) {
                            JSONObject jOrder = jResponse.getJSONObject(TAG_ORDER);
                            order = new Order(jOrder, 4);
                            loadOrder();
                        }

                        viewHolder.cancelDriverButton.setEnabled(true);
                        Intent intent = new Intent(getContext(), OrderDriverFindActivity.class);
                        // If the reply's order is null, getJSONObject throws JSONException.
                        // Control jumps to the catch, which re-enables the button, and no search
                        // screen opens.
                        intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, jResponse.getJSONObject(TAG_ORDER).getString("unique_id"));
                        intent.putExtra(Utility.EXTRA_DRIVER_FLAG, 1);
                        startActivity(intent);
                    } else {
                        String errorMessage = jResponse.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_DRIVER, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        viewHolder.cancelDriverButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.cancelDriverButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.cancelDriverButton.setEnabled(true);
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_CANCEL_DRIVER);
    }

    /**
     * Guard for the final completion step, which loadOrder's dialog uses only when driver_done is
     * 2.
     */
    private void doneDriver() {
        viewHolder.doneDriverButton.setEnabled(false);

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                if (prefManager.isLoggedIn()) {
                    doneDriverOnline();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.doneDriverButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.doneDriverButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.doneDriverButton.setEnabled(true);
        }
    }

    /**
     * Posts the completion request; the button is re-enabled on success as well as on failure,
     * after the new order has been rendered.
     */
    private void doneDriverOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_DRIVER_DONE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_DONE_DRIVER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jResponse = new JSONObject(response);
                    boolean isError = jResponse.getBoolean(Utility.TAG_ERROR);

                    if (!isError) {
                        if (!jResponse.isNull(TAG_ORDER)) {
                            JSONObject jOrder = jResponse.getJSONObject(TAG_ORDER);
                            order = new Order(jOrder, 4);
                            loadOrder();
                        }
                        viewHolder.doneDriverButton.setEnabled(true);
                    } else {
                        String errorMessage = jResponse.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_DONE_DRIVER, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        viewHolder.doneDriverButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.doneDriverButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DONE_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.doneDriverButton.setEnabled(true);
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_DONE_DRIVER);
    }

    /**
     * Views outside the swappable body. They are looked up once, so they must exist in the fixed
     * fragment layout, or in the activity layout for the toolbar title.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final Button receiveButton;
        public final Button confirmPaymentButton;
        public final Button processPaymentButton;
        public final Button confirmDriverButton;
        public final Button doneDriverButton;
        public final Button cancelDriverButton;
        public final Button cancelButton;
        public final Button complainButton;
        public final Button messageButton;
        public final Button messagePartnerButton;
        public final Button trackButton;
        public final Button giveReviewButton;

        public final LinearLayout buttonLayout;
        public final LinearLayout buttonHorizontalLayout;

        public final FrameLayout frameLayout;

        public ViewHolder(View view, Activity activity) {
            // The toolbar title is searched in the activity, not in the fragment view, so the
            // activity's content view must already be set when onCreateView runs.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            receiveButton = view.findViewById(R.id.button_receive);
            confirmPaymentButton = view.findViewById(R.id.button_confirm_payment);
            processPaymentButton = view.findViewById(R.id.button_process_payment);
            confirmDriverButton = view.findViewById(R.id.button_confirm_driver);
            doneDriverButton = view.findViewById(R.id.button_done_driver);
            cancelDriverButton = view.findViewById(R.id.button_cancel_driver);
            cancelButton = view.findViewById(R.id.button_cancel);
            complainButton = view.findViewById(R.id.button_complain);
            messageButton = view.findViewById(R.id.button_message);
            messagePartnerButton = view.findViewById(R.id.button_message_partner);
            trackButton = view.findViewById(R.id.button_track);
            giveReviewButton = view.findViewById(R.id.button_give_review);

            buttonLayout = view.findViewById(R.id.layout_button);
            buttonHorizontalLayout = view.findViewById(R.id.layout_horizontal_button);

            frameLayout = view.findViewById(R.id.frame_layout);
        }
    }

    /**
     * Views of the sliding map body; built only when that layout is inflated.
     */
    public static class ViewHolderSliding {
        public final ImageView slidingToggle;
        public final SlidingUpPanelLayout slidingLayout;
        public final ScrollView scrollView;

        public final SupportMapFragment mapFragment;

        public ViewHolderSliding(View view, Fragment fragment) {
            slidingToggle = view.findViewById(R.id.sliding_toggle);
            slidingLayout = view.findViewById(R.id.sliding_layout);
            scrollView = view.findViewById(R.id.scroll_view);

            // The map fragment is nested inside this fragment, so it is resolved through the child
            // fragment manager by its id.
            mapFragment = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
        }
    }

    /**
     * Every view loadOrder fills in the swappable body. It is built from rootView, so fixed views
     * and body views with these ids are both reachable from it.
     */
    public static class ViewHolderBody {
        public final RelativeLayout productLayout;
        public final RelativeLayout expeditionLayout;
        public final RelativeLayout serviceLayout;
        public final RelativeLayout courrierLayout;
        public final RelativeLayout ppobLayout;

        public final TextView statusHeaderView;
        public final TextView statusDetailView;
        public final TextView orderNoView;
        public final TextView ppobNoView;
        public final TextView totalPriceView;
        public final TextView totalPriceCurrencyView;
        public final ImageView supplierIconView;
        public final TextView supplierNameView;
        public final ListView linesList;
        public final Button detailButton;
        public final TextView noteLabelView;
        public final TextView noteColonView;
        public final TextView noteView;
        public final TextView rejectNoteLabelView;
        public final TextView rejectNoteView;
        public final TextView nameView;
        public final TextView addressView;
        public final TextView phoneView;
        public final TextView provinceView;
        public final TextView cityView;
        public final TextView districtView;
        public final TextView expeditionView;
        public final TextView expeditionTypeView;
        public final TextView waybillView;
        public final TextView dateView;
        public final TextView timeView;
        public final TextView noteServiceLabelView;
        public final TextView noteServiceColonView;
        public final TextView noteServiceView;
        public final TextView paymentDetailLabelView;
        public final TextView customerDetailLabelView;
        public final TextView phoneContactView;
        public final RelativeLayout dropshipLayout;
        public final TextView dropshipNameView;
        public final TextView dropshipPhoneView;
        public final TextView originView;
        public final TextView destinationView;
        public final TextView destinationLabelView;
        public final TextView distanceView;
        public final TextView distanceLabelView;
        public final TextView distanceColonView;
        public final TextView costView;
        public final TextView orderByView;
        public final TextView courrierNameView;
        public final TextView courrierNameLabelView;
        public final TextView courrierNameColonView;
        public final TextView courrierPhoneView;
        public final TextView courrierPhoneLabelView;
        public final TextView courrierPhoneColonView;
        public final TextView courrierNoteLabelView;
        public final TextView courrierNoteColonView;
        public final TextView courrierNoteView;
        public final Button openMapButton;
        public final RelativeLayout paymentLayout;
        public final TextView paymentTypeView;

        public final FrameLayout driverLayout;
        public final LinearLayout driverNoDriverLayout;
        public final Button findDriverButton;

        public final RelativeLayout driverDetailLayout;
        public final ImageView driverImageView;
        public final TextView driverNameView;
        public final TextView driverModelView;
        public final TextView driverLicensePlateView;
        public final ImageButton driverMessage;
        public final ImageButton driverPhone;

        public final LinearLayout customerContactLayout;
        public final ImageButton customerMessage;
        public final ImageButton customerPhone;

        public final WebView topupNoteView;

        public final TextView balanceInfoView;
        public final TextView paymentTextView;

        public final ImageView customerImageView;
        public final TextView customerNameView;
        public final Button emergencyNumberButton;

        public final ImageButton copyButton;
        public final TextView noDriverView;
        public final TextView serviceCustomerNameView;
        public final Button adjustPriceButton;
        public final TextView driverAssignedLabelView;

        public final TextView statusLabel;
        public final TextView colonStatus;
        public final TextView colonPartner;

        public final ListView destinationsList;

        public final Button paymentInfoButton;

        public ViewHolderBody(View view) {
            productLayout = view.findViewById(R.id.layout_product);
            expeditionLayout = view.findViewById(R.id.layout_expedition);
            serviceLayout = view.findViewById(R.id.layout_service);
            courrierLayout = view.findViewById(R.id.layout_courrier);
            ppobLayout = view.findViewById(R.id.layout_ppob);

            statusHeaderView = view.findViewById(R.id.order_status_header);
            statusDetailView = view.findViewById(R.id.order_status_detail);
            orderNoView = view.findViewById(R.id.order_no);
            ppobNoView = view.findViewById(R.id.ppob_no);
            totalPriceView = view.findViewById(R.id.total_price);
            totalPriceCurrencyView = view.findViewById(R.id.total_price_currency);
            supplierIconView = view.findViewById(R.id.supplier_icon);
            supplierNameView = view.findViewById(R.id.supplier_name);
            linesList = view.findViewById(R.id.list_lines);
            detailButton = view.findViewById(R.id.view_detail);
            noteLabelView = view.findViewById(R.id.note_label);
            noteColonView = view.findViewById(R.id.note_colon);
            noteView = view.findViewById(R.id.note);
            rejectNoteLabelView = view.findViewById(R.id.reject_note_label);
            rejectNoteView = view.findViewById(R.id.reject_note);
            nameView = view.findViewById(R.id.name_text);
            addressView = view.findViewById(R.id.address_text);
            phoneView = view.findViewById(R.id.phone_text);
            provinceView = view.findViewById(R.id.province_text);
            cityView = view.findViewById(R.id.city_text);
            districtView = view.findViewById(R.id.district_text);
            expeditionView = view.findViewById(R.id.expedition_text);
            expeditionTypeView = view.findViewById(R.id.expedition_type_text);
            waybillView = view.findViewById(R.id.waybill_text);
            dateView = view.findViewById(R.id.date_text);
            timeView = view.findViewById(R.id.time_text);
            noteServiceLabelView = view.findViewById(R.id.note_service_label);
            noteServiceColonView = view.findViewById(R.id.note_service_colon);
            noteServiceView = view.findViewById(R.id.note_service);
            paymentDetailLabelView = view.findViewById(R.id.payment_detail_label);
            customerDetailLabelView = view.findViewById(R.id.customer_detail_label);
            phoneContactView = view.findViewById(R.id.phone_contact_text);
            dropshipLayout = view.findViewById(R.id.layout_dropship);
            dropshipNameView = view.findViewById(R.id.dropship_name_text);
            dropshipPhoneView = view.findViewById(R.id.dropship_phone_text);
            originView = view.findViewById(R.id.courrier_origin);
            destinationView = view.findViewById(R.id.courrier_destination);
            destinationLabelView = view.findViewById(R.id.courrier_destination_label);
            distanceView = view.findViewById(R.id.courrier_distance_text);
            distanceLabelView = view.findViewById(R.id.courrier_distance_label);
            distanceColonView = view.findViewById(R.id.courrier_distance_colon);
            costView = view.findViewById(R.id.courrier_cost_text);
            orderByView = view.findViewById(R.id.order_by);
            courrierNameView = view.findViewById(R.id.courrier_name_text);
            courrierNameLabelView = view.findViewById(R.id.courrier_name_label);
            courrierNameColonView = view.findViewById(R.id.courrier_name_colon);
            courrierPhoneView = view.findViewById(R.id.courrier_phone_text);
            courrierPhoneLabelView = view.findViewById(R.id.courrier_phone_label);
            courrierPhoneColonView = view.findViewById(R.id.courrier_phone_colon);
            courrierNoteLabelView = view.findViewById(R.id.courrier_note_label);
            courrierNoteColonView = view.findViewById(R.id.courrier_note_colon);
            courrierNoteView = view.findViewById(R.id.courrier_note);
            openMapButton = view.findViewById(R.id.open_map);
            paymentLayout = view.findViewById(R.id.layout_payment);
            paymentTypeView = view.findViewById(R.id.payment_type_text);

            driverLayout = view.findViewById(R.id.order_driver_layout);

            driverNoDriverLayout = view.findViewById(R.id.order_driver_layout_no_driver);
            findDriverButton = view.findViewById(R.id.button_driver_find);

            driverDetailLayout = view.findViewById(R.id.order_driver_layout_driver_detail);
            driverImageView = view.findViewById(R.id.driver_image);
            driverNameView = view.findViewById(R.id.driver_name);
            driverModelView = view.findViewById(R.id.driver_model);
            driverLicensePlateView = view.findViewById(R.id.driver_license_plate);
            driverMessage = view.findViewById(R.id.driver_message);
            driverPhone = view.findViewById(R.id.driver_phone);

            customerContactLayout = view.findViewById(R.id.customer_contact_layout);
            customerMessage = view.findViewById(R.id.customer_message);
            customerPhone = view.findViewById(R.id.customer_phone);

            topupNoteView = view.findViewById(R.id.topup_note);
            balanceInfoView = view.findViewById(R.id.order_payment_type_balance_info);
            paymentTextView = view.findViewById(R.id.order_payment_text);

            customerImageView = view.findViewById(R.id.customer_image);
            customerNameView = view.findViewById(R.id.customer_name);

            emergencyNumberButton = view.findViewById(R.id.order_emergency_number);

            copyButton = view.findViewById(R.id.copy);

            noDriverView = view.findViewById(R.id.no_driver_label);

            serviceCustomerNameView = view.findViewById(R.id.customer_name_text);

            adjustPriceButton = view.findViewById(R.id.adjust_price);
            driverAssignedLabelView = view.findViewById(R.id.driver_assigned_label);

            statusLabel = view.findViewById(R.id.status_label);
            colonStatus = view.findViewById(R.id.colon_status);
            colonPartner = view.findViewById(R.id.colon_partner);

            destinationsList = view.findViewById(R.id.list_destinations);

            paymentInfoButton = view.findViewById(R.id.payment_info_button);
        }
    }

    /**
     * Keeps the map so loadOrder stops creating new sliding bodies, draws the route, and, when the
     * host is a LocationAct, hands it the map, order id and order.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;

        setDistance();

        if (getActivity() instanceof LocationAct) {
            ((LocationAct) getActivity()).init(mMap, unique_id, order);
        }
    }

    /**
     * Draws the courier route on the map and frames it. It needs order, mMap and viewHolderSliding
     * to be set, and the map view to have been measured so its size is known.
     */
    private void setDistance() {
        if (order != null && order.lines.size() > 0) {
            // Origin and first destination come from the courier line, the same line used for the
            // address rows.
            LatLng origin = new LatLng(order.lines.get(courrierIndex).origin_lat, order.lines.get(courrierIndex).origin_lng);
            LatLng destination = new LatLng(order.lines.get(courrierIndex).destination_lat, order.lines.get(courrierIndex).destination_lng);

            if (order.directions != null) {
                // The order's directions JSON is parsed on a background task; its polyline is
                // added to the map when that task finishes.
                new ParserTask().execute(order.directions);
            }
            // The origin marker uses the blue hue and the destination marker the default colour,
            // both titled from string resources.
            mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)).position(origin).title(getString(R.string.item_view_courrier_origin)));
            mMap.addMarker(new MarkerOptions().position(destination).title(getString(R.string.item_view_courrier_destination)));

            // Each extra destination gets a marker and, when it has directions, its own parser
            // task. The destination variable ends as the last extra destination, so the centre and
            // bounds below span from the origin to the final stop.
            if (multiDestination) {
                for (OrderLine line : orderLinesDestination) {
                    destination = new LatLng(line.destination_lat, line.destination_lng);
                    mMap.addMarker(new MarkerOptions().position(destination).title(getString(R.string.item_view_courrier_destination)));

                    if (line.destination_directions != null) {
                        new ParserTask().execute(line.destination_directions);
                    }
                }

            }

            // Jumps to the midpoint first, then animates to the bounds, so the animation starts
            // near the route.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(computeCentroid(origin, destination)));

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(origin);
            builder.include(destination);
            LatLngBounds bounds = builder.build();
            int width = viewHolderSliding.mapFragment.getView().getWidth();
            int height = viewHolderSliding.mapFragment.getView().getHeight();

            CameraUpdate cameraUpdate;
            // Padding is 350 px when both sides exceed 700 px; otherwise it is half the shorter
            // side minus 100. For example, a 600 x 1000 map gets 600 / 2 - 100 = 200 px, and a
            // 1080 x 1200 map gets 350 px.
            if (700 < width && 700 < height) {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 350);
            } else {
                int padding = (Math.min(width, height) / 2) - 100;
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            }
            mMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Averages the latitudes and longitudes separately; for example, (0, 10) and (2, 20) give (1,
     * 15).
     */
    private LatLng computeCentroid(LatLng latLng1, LatLng latLng2) {
        double centroidX = ((latLng1.latitude + latLng2.latitude) / 2);
        double centroidY = ((latLng1.longitude + latLng2.longitude) / 2);
        return new LatLng(centroidX, centroidY);
    }

    /**
     * Cancels only the request held in strReq. Each Online method overwrites that field, so an
     * earlier request of another kind keeps running.
     */
    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Cancels the notification that opened this screen, if there was one, and resets isFirst after
     * super so a recreated view fetches again on resume.
     */
    @Override
    public void onDestroy() {
        if (getActivity() != null) {
            NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && notificationId != -1) {
                manager.cancel(notificationId);
            }
        }
        super.onDestroy();
        isFirst = true;
    }

    /**
     * Guard for the payment check shown at status -99; it disables processPaymentButton while the
     * request is pending.
     */
    private void processPayment() {
        viewHolder.processPaymentButton.setEnabled(false);

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                if (prefManager.isLoggedIn()) {
                    processPaymentOnline();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.processPaymentButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.processPaymentButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.processPaymentButton.setEnabled(true);
        }
    }

    /**
     * Unlike the other requests, this one authenticates with headers: Accept JSON, a Bearer token
     * and Accept-Language. Its body carries only the order id. A success reply just re-enables the
     * button, with no re-render.
     */
    private void processPaymentOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_APP_ORDER_PAYMENT_API_CHECK, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_PROCESS_PAYMENT, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jResponse = new JSONObject(response);
                    boolean isError = jResponse.getBoolean(Utility.TAG_ERROR);

                    if (!isError) {
                        viewHolder.processPaymentButton.setEnabled(true);
                    } else {
                        String errorMessage = jResponse.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_PROCESS_PAYMENT, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        viewHolder.processPaymentButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.processPaymentButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures log the raw response body at info level when the error carries
                // one.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                }
            }
        }) {
            // Volley calls this when building the request, so the bearer token and language are
            // read at send time.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_UNIQUE_ID, unique_id);
                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_PROCESS_PAYMENT);
    }

    /**
     * Guard for the intermediate driver steps. It shares doneDriverButton with doneDriver, because
     * loadOrder's dialog routes the same button to one or the other.
     */
    private void processDriver() {
        viewHolder.doneDriverButton.setEnabled(false);

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                if (prefManager.isLoggedIn()) {
                    processDriverOnline();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.doneDriverButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.doneDriverButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.doneDriverButton.setEnabled(true);
        }
    }

    /**
     * Posts the next driver step. On success the returned order re-renders, which updates the
     * button label for the next step.
     */
    private void processDriverOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_DRIVER_PROCESS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_PROCESS_DRIVER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jResponse = new JSONObject(response);
                    boolean isError = jResponse.getBoolean(Utility.TAG_ERROR);

                    if (!isError) {
                        if (!jResponse.isNull(TAG_ORDER)) {
                            JSONObject jOrder = jResponse.getJSONObject(TAG_ORDER);
                            order = new Order(jOrder, 4);
                            loadOrder();
                        }

                        viewHolder.doneDriverButton.setEnabled(true);
                    } else {
                        String errorMessage = jResponse.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_PROCESS_DRIVER, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        viewHolder.doneDriverButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.doneDriverButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_PROCESS_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.doneDriverButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                // Sends the step after the current one, computed when Volley builds the body:
                // driver_done 0 sends "1", and 1 sends "2".
                params.put(TAG_DRIVER_STATUS, String.valueOf(order.driver_done + 1));
                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_PROCESS_DRIVER);
    }

    /**
     * Guard for accepting the job. The countdown is cancelled before sending, so it cannot close
     * the screen while the request is pending.
     */
    private void confirmDriver() {
        viewHolder.confirmDriverButton.setEnabled(false);

        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                if (prefManager.isLoggedIn()) {
                    if (counterTimer != null) {
                        counterTimer.cancel();
                    }

                    confirmDriverOnline();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.confirmDriverButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.confirmDriverButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.confirmDriverButton.setEnabled(true);
        }
    }

    /**
     * Posts the accept request. With auto-accept on, the returned order is only stored, not
     * rendered.
     */
    private void confirmDriverOnline() {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_CONFIRM_DRIVER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CONFIRM_DRIVER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jResponse = new JSONObject(response);
                    boolean isError = jResponse.getBoolean(Utility.TAG_ERROR);

                    if (!isError) {
                        if (!jResponse.isNull(TAG_ORDER)) {
                            JSONObject jOrder = jResponse.getJSONObject(TAG_ORDER);
                            order = new Order(jOrder, 4);
                            if (driverAutoAccept == 0) {
                                loadOrder();
                            }
                        }

                        viewHolder.confirmDriverButton.setEnabled(true);
                    } else {
                        String errorMessage = jResponse.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CONFIRM_DRIVER, Utility.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        viewHolder.confirmDriverButton.setEnabled(true);

                        // An error reply shows the server message for longer, then closes the host
                        // activity.
                        getActivity().finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.confirmDriverButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CONFIRM_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.confirmDriverButton.setEnabled(true);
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_CONFIRM_DRIVER);
    }

    /**
     * Parses a directions JSON string off the main thread and draws its route on the main thread
     * once done.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        private JSONObject jDistance;
        private String errorMessage;

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;

            try {
                // Only the first argument is parsed, even though execute accepts several.
                jObject = new JSONObject(jsonData[0]);

                errorMessage = "";

                // Keeps the service's error_message text when present; it is an empty string
                // otherwise.
                if (!jObject.isNull("error_message")) {
                    errorMessage = jObject.getString("error_message");
                }

                Log.d("ParserTask", jsonData[0].toString());

                DataParser parser = new DataParser();
                Log.d("ParserTask", parser.toString());

                routes = parser.parse(jObject);
                Log.d("ParserTask", "Executing routes");
                Log.d("ParserTask", routes.toString());

                // Stores the distance object of the first leg of the first route. A missing key
                // throws here and is caught below, after routes has already been assigned.
                jDistance = jObject.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("distance");
            } catch (Exception e) {
                Log.d("ParserTask", e.toString());
                e.printStackTrace();
            }
            // Returns null if parsing failed before parse returned, and onPostExecute then draws
            // nothing.
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            // A new PolylineOptions is created for each route and the variable is reassigned each
            // time, so after the loop it holds the last route, which is the only one added to the
            // map.
            PolylineOptions lineOptions = null;

            for (int i = 0; result != null && i < result.size(); i++) {
                ArrayList<LatLng> points = new ArrayList<>();
                lineOptions = new PolylineOptions();

                List<HashMap<String, String>> path = result.get(i);

                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);

                    // Converts the string coordinates stored by DataParser back into doubles.
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);

                    points.add(position);
                }

                lineOptions.addAll(points);
                // Routes are drawn 10 px wide in red.
                lineOptions.width(10);
                lineOptions.color(Color.RED);

                Log.d("onPostExecute", "onPostExecute lineoptions decoded");

            }

            if (lineOptions != null) {
                // mMap is set here, because these tasks are started only from setDistance, which
                // runs after onMapReady.
                mMap.addPolyline(lineOptions);
            } else {
                Log.d("onPostExecute", "without Polylines drawn");
            }
        }
    }

    /**
     * Turns a directions response into lists of points. It walks routes, then legs, then steps,
     * and decodes each step's encoded polyline.
     */
    public class DataParser {

        public List<List<HashMap<String, String>>> parse(JSONObject jObject) {

            List<List<HashMap<String, String>>> routes = new ArrayList<>();
            JSONArray jRoutes;
            JSONArray jLegs;
            JSONArray jSteps;

            try {

                // A response without "routes" throws JSONException straight away and an empty list
                // is returned.
                jRoutes = jObject.getJSONArray("routes");

                /** Traversing all routes */
                for (int i = 0; i < jRoutes.length(); i++) {
                    jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");
                    List<HashMap<String, String>> path = new ArrayList<>();

                    /** Traversing all legs */
                    for (int j = 0; j < jLegs.length(); j++) {
                        jSteps = ((JSONObject) jLegs.get(j)).getJSONArray("steps");

                        /** Traversing all steps */
                        for (int k = 0; k < jSteps.length(); k++) {
                            String polyline;
                            // Each step's encoded points string sits at polyline.points inside the
                            // step object.
                            polyline = (String) ((JSONObject) ((JSONObject) jSteps.get(k)).get("polyline")).get("points");
                            List<LatLng> list = decodePoly(polyline);

                            /** Traversing all points */
                            for (int l = 0; l < list.size(); l++) {
                                // Each point is stored as a string map under the "lat" and "lng"
                                // keys, which onPostExecute reads back.
                                HashMap<String, String> point = new HashMap<>();
                                point.put("lat", Double.toString((list.get(l)).latitude));
                                point.put("lng", Double.toString((list.get(l)).longitude));
                                path.add(point);
                            }
                        }
                        routes.add(path);
                    }
                }

            } catch (JSONException e) {
                // On a JSON error, whatever has been collected so far is returned; other
                // exceptions are dropped silently with the same result.
                e.printStackTrace();
            } catch (Exception ignored) {

            }


            return routes;
        }

        /**
         * Method to decode polyline points
         */
        private List<LatLng> decodePoly(String encoded) {

            // Decodes the encoded polyline format: each coordinate is a signed difference from the
            // previous point, written as 5-bit chunks in printable characters and scaled by 100
            // 000.
            List<LatLng> poly = new ArrayList<>();
            int index = 0, len = encoded.length();
            int lat = 0, lng = 0;

            while (index < len) {
                int b, shift = 0, result = 0;
                do {
                    // Subtracting 63 gives a 6-bit value. Its low 5 bits are added at the current
                    // shift, and the 0x20 bit says more chunks follow. For example, a value of
                    // 0x25 adds 5 and continues, while 0x05 adds 5 and stops.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The lowest bit holds the sign: an odd result becomes ~(result >> 1), which is
                // negative, and an even result becomes result >> 1. For example, 3 gives -2 and 4
                // gives 2.
                int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
                // The differences add up, so each point's latitude is the running total of every
                // decoded latitude difference so far.
                lat += dlat;

                shift = 0;
                result = 0;
                do {
                    // The longitude difference is decoded the same way from the characters that
                    // follow, starting again from shift and result 0.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
                lng += dlng;

                // Divides the running totals by 100 000 to get degrees; for example, 3851234
                // becomes 38.51234.
                LatLng p = new LatLng((((double) lat / 1E5)),
                        (((double) lng / 1E5)));
                poly.add(p);
            }

            return poly;
        }
    }
}
