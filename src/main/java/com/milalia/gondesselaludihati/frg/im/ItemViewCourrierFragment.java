/*
 * Books a courier trip for one item. The user sets an origin and a first destination, and extra
 * stops when the item allows them, sees drivers and routes on a map, and picks add-on services.
 * The booking then either goes straight to checkout or is handed back to a cart. The item comes
 * from the hosting ItemViewActivity, and the origin defaults to the device's last known location
 * unless the item fixes it. Each place change calls viewDriver for drivers near the origin and
 * viewDirection for each leg. Each leg's reply is stored on its Destination; setDistanceMulti sums
 * the legs, setTotal adds the services, and drawMap redraws the map. order() then returns the
 * booking as result extras when courrierFlag is 1, or posts a checkout.
 */
package com.milalia.gondesselaludihati.frg.im;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.act.main.PlacePickerAct;
import com.milalia.gondesselaludihati.act.ord.OrderAcceptedPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderCheckPaymentActivity;
import com.milalia.gondesselaludihati.act.ord.OrderDetailActivity;
import com.milalia.gondesselaludihati.adpt.itm.ItemCourrierMultiDestinationAdapter;
import com.milalia.gondesselaludihati.adpt.itm.ItemCourrierServiceAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Destination;
import com.milalia.gondesselaludihati.model.Item;
import com.milalia.gondesselaludihati.model.ListCourrierService;
import com.milalia.gondesselaludihati.widget.dialog.InputNoteDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemViewCourrierFragment extends Fragment implements OnMapReadyCallback {

    private static final String TAG = ItemViewCourrierFragment.class.getSimpleName();

    /**
     * Request codes for PlacePickerAct. onActivityResult uses them to decide whether the picked
     * place becomes the origin, the first destination or an extra stop.
     */
    private static final int REQUEST_SELECT_ORIGIN = 1;
    private static final int REQUEST_SELECT_DESTINATION = 2;
    private static final int REQUEST_ADD_DESTINATION = 3;

    /**
     * Tags for logs and for the request queue, plus the tag of the note dialog.
     */
    private static final String TAG_VIEW_DRIVER = "view_driver";
    private static final String TAG_VIEW_DIRECTION = "view_direction";
    private static final String TAG_CHECKOUT_COURRIER = "checkout_courrier";
    private static final String TAG_INPUT_NOTE = "input_note";

    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_ITEM_VIEW_UID = "item_view_uid";
    private static final String TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";
    private static final String TAG_DRIVER = "driver";
    private static final String TAG_DRIVER_LAT = "driver_lat";
    private static final String TAG_DRIVER_LNG = "driver_lng";
    private static final String TAG_DISTANCE_VALUE = "distance_value";
    private static final String TAG_DISTANCE_PRICE = "distance_price";
    private static final String TAG_DIRECTION = "direction";
    private static final String TAG_ORDER = "order";
    private static final String TAG_STATUS = "status";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_QTY = "qty";
    private static final String TAG_DESTINATIONS = "destinations";

    // Result extras read by CartExpeditionFragment, and the same names on the checkout
    private static final String TAG_ORIGIN_LAT = "origin_lat";
    private static final String TAG_ORIGIN_LNG = "origin_lng";
    private static final String TAG_ORIGIN_ADDRESS = "origin_address";
    private static final String TAG_DESTINATION_LAT = "destination_lat";
    private static final String TAG_DESTINATION_LNG = "destination_lng";
    private static final String TAG_DESTINATION_ADDRESS = "destination_address";
    private static final String TAG_CUSTOMER_LAT = "customer_lat";
    private static final String TAG_CUSTOMER_LNG = "customer_lng";
    private static final String TAG_SERVICES = "services";
    private static final String TAG_PRICE = "price";
    private static final String TAG_NOTE = "note";

    /**
     * All the views are cached in viewHolder. strReq is replaced by every request made here, so it
     * holds only the most recent one.
     */
    private View rootView;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    private StringRequest strReq;
    /**
     * Every driver and direction request is added here so onDestroy can cancel all of them; strReq
     * alone would reach only the last.
     */
    private final ArrayList<StringRequest> directionRequests = new ArrayList<>();
    /**
     * Guards the one-time load in onCreateView. onDestroy sets it back to true.
     */
    private Boolean isFirst = true;

    /**
     * Set only when the host is an ItemViewActivity. The other methods read it without a null
     * check, so that host is required.
     */
    private Item item;
    /**
     * 0, the default, means a direct booking. 1 means order() returns the booking to the caller
     * instead of checking out, and extra stops are not offered.
     */
    private int courrierFlag;
    /**
     * Optional parent id from the intent, sent with driver and direction requests only when it is
     * not null.
     */
    private String parent_view_uid;

    /**
     * Null until the item fixes it, the user picks it, or it is filled from the last known
     * location. Driver and direction requests wait for it.
     */
    private Location origin;
    private String originAddress;
    /**
     * The first stop, so the first leg runs from origin to it. Its distance_value, distance_price
     * and direction are filled from that leg's direction reply.
     */
    private Destination destination;
    /**
     * Extra stops after destination, in visiting order; each leg starts at the stop before it. The
     * multi-destination adapter shares this list.
     */
    private ArrayList<Destination> destinations = new ArrayList<>();
    private ItemCourrierMultiDestinationAdapter destinationAdapter;
    /**
     * The device location, kept apart from origin so it is still sent when the user picks a
     * different origin.
     */
    private Location customer;
    /**
     * Driver positions from the last successful viewDriver reply. Each success replaces the list
     * rather than adding to it.
     */
    private ArrayList<LatLng> drivers = new ArrayList<>();

    /**
     * Sum of every leg's distance_value, shown as distance / 1000.0. For example, 2500 shows as
     * 2.5.
     */
    private int distance;
    /**
     * Sum of every leg's distance_price. Added to serviceTotal, it gives the total that is shown,
     * returned and posted.
     */
    private long distancePrice;
    private long serviceTotal;
    /**
     * Set only through setNoteText and null until then. It is sent only when not null.
     */
    private String note;

    private GoogleMap map;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public ItemViewCourrierFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item_view_courrier, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        Intent intent = getActivity().getIntent();
        // A missing flag defaults to 0, which is direct booking mode.
        courrierFlag = intent.getIntExtra(Utility.EXTRA_SELECTED_LIST_COURRIER_FLAG, 0);
        parent_view_uid = intent.getStringExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID);

        init();

        // The load and the location lookup run only while isFirst is true, which is the first view
        // creation after construction or after onDestroy.
        if (isFirst) {
            isFirst = false;
            if (getActivity() instanceof ItemViewActivity) {
                item = ((ItemViewActivity) getActivity()).getItem();
            }
            // loadItem must run before locateCustomer. It sets any fixed origin first, and the
            // location callback only fills origin while it is still null.
            loadItem();
            locateCustomer();
        }

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.originText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fixed origin from the item cannot be changed, so taps are ignored.
                if (!item.set_origin_flag) {
                    selectPlace(REQUEST_SELECT_ORIGIN);
                }
            }
        });

        viewHolder.destinationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fixed destination from the item cannot be changed either.
                if (!item.set_destination_flag) {
                    selectPlace(REQUEST_SELECT_DESTINATION);
                }
            }
        });

        viewHolder.addDestinationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extra stops need a first destination, since the new leg starts from it.
                if (destination == null) {
                    Toast.makeText(getContext(), R.string.item_view_courrier_select_location, Toast.LENGTH_SHORT).show();
                } else if (item.multi_limit > 0 && destinations.size() + 1 >= item.multi_limit) {
                    Toast.makeText(getContext(), String.format(Locale.getDefault(), getString(R.string.item_view_courrier_destination_limit), item.multi_limit), Toast.LENGTH_SHORT).show();
                } else {
                    selectPlace(REQUEST_ADD_DESTINATION);
                }
            }
        });

        viewHolder.noteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputNoteDialog dialog = new InputNoteDialog();
                // The dialog is given this fragment; getNoteText and setNoteText below are the
                // public note accessors.
                dialog.setFragment(ItemViewCourrierFragment.this);
                dialog.show(getChildFragmentManager(), TAG_INPUT_NOTE);
            }
        });

        viewHolder.orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                order();
            }
        });

        // The price, the add-stop button and the order button follow the theme colors.
        Utility.changeTextColor(getContext(), viewHolder.priceText);
        Utility.changeTextColor(getContext(), viewHolder.addDestinationButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.orderButton);
    }

    private void loadItem() {
        viewHolder.toolbarText.setText(item.title);
        viewHolder.titleText.setText(item.title);
        // The per-unit price is formatted with the default locale's digit grouping.
        viewHolder.priceText.setText(String.format(Locale.getDefault(), getString(R.string.courrier_price_per_km),
                item.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(item.price)));
        viewHolder.descriptionText.setText(item.content);
        viewHolder.warningText.setVisibility(item.courrier_show_warning ? View.VISIBLE : View.GONE);

        if (item.set_origin_flag) {
            // A fixed origin comes from the item's coordinates and address, so the device location
            // will not replace it.
            origin = toLocation(item.origin_lat, item.origin_lng);
            originAddress = item.origin_address;
        }
        if (item.set_destination_flag) {
            // A fixed destination is built the same way. Its route values stay empty until
            // viewDirections fetches them.
            destination = new Destination();
            destination.location = toLocation(item.destination_lat, item.destination_lng);
            destination.address = item.destination_address;
        }

        // Extra destinations only when booking a courier directly; the cart takes a single one
        if (item.multi_flag == 1 && courrierFlag == 0 && !item.set_destination_flag) {
            // The adapter works on the same destinations list, so additions in onActivityResult
            // appear after notifyDataSetChanged. The horizontal padding is copied from
            // destinationText so the rows line up.
            destinationAdapter = new ItemCourrierMultiDestinationAdapter(getContext(), R.layout.list_item_courrier_destination,
                    prefManager, destinations, viewHolder.destinationText.getPaddingLeft(), viewHolder.destinationText.getPaddingRight(), this);
            viewHolder.destinationList.setLayoutManager(new LinearLayoutManager(getContext()));
            viewHolder.destinationList.setAdapter(destinationAdapter);
            viewHolder.addDestinationButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.destinationList.setVisibility(View.GONE);
            viewHolder.addDestinationButton.setVisibility(View.GONE);
        }

        // The service list is shown only when add_service is set and the item has at least one
        // service.
        if (item.add_service && item.listCourrierServices != null && item.listCourrierServices.size() > 0) {
            viewHolder.serviceList.setLayoutManager(new LinearLayoutManager(getContext()));
            // The services adapter gets the item and this fragment, and calculateTotalService is
            // public for it.
            viewHolder.serviceList.setAdapter(new ItemCourrierServiceAdapter(item, this));
        } else {
            viewHolder.serviceList.setVisibility(View.GONE);
        }

        // Fills the place texts and the services total from the item before any reply arrives.
        loadPlaces();
        calculateTotalService();

        // The map is a child fragment in the layout. onMapReady stores it and draws whatever has
        // loaded by then.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // With a fixed origin these start now. Otherwise viewDriver returns early, and
        // locateCustomer starts both once a location is known. viewDirections also needs a
        // destination.
        viewDriver();
        viewDirections();
    }

    private void locateCustomer() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // When neither fine nor coarse location is granted, permission is requested from the
            // activity and the method returns, leaving the origin for the user to pick.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, Utility.REQUEST_PERMISSION_LOCATION);
            return;
        }

        // getLastLocation may give null, for example when there is no fix yet. The listener is
        // tied to the activity, so it is dropped when the activity stops.
        LocationServices.getFusedLocationProviderClient(getActivity()).getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // A null location or a detached fragment ends the callback without changes.
                if (location == null || getActivity() == null) {
                    return;
                }
                // customer is stored even when origin is already set, so checkout and the cart
                // result can still send it.
                customer = location;

                // Pick up where the customer is unless the origin is fixed or already chosen
                if (origin == null) {
                    origin = location;
                    // The address is worked out from the coordinates by Utility.getAddress.
                    originAddress = Utility.getAddress(getActivity(), location.getLatitude(), location.getLongitude());
                    loadPlaces();
                    viewDriver();
                    viewDirections();
                }
            }
        });
    }

    private void selectPlace(int requestCode) {
        Intent intent = new Intent(getContext(), PlacePickerAct.class);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or missing data leaves every place unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        // Missing coordinate extras become 0.0.
        Location location = toLocation(data.getDoubleExtra(Utility.TAG_PLACE_LAT, 0.0), data.getDoubleExtra(Utility.TAG_PLACE_LNG, 0.0));
        String address = data.getStringExtra(Utility.TAG_PLACE_NAME);

        if (requestCode == REQUEST_SELECT_ORIGIN) {
            origin = location;
            originAddress = address;
            loadPlaces();
            // A new origin changes the drivers nearby and every leg, so both are fetched again.
            viewDriver();
            viewDirections();
        } else if (requestCode == REQUEST_SELECT_DESTINATION) {
            destination = new Destination();
            destination.location = location;
            destination.address = address;
            loadPlaces();
            // A new first destination fetches every leg again. Drivers are not refetched because
            // they depend only on the origin.
            viewDirections();
        } else if (requestCode == REQUEST_ADD_DESTINATION) {
            Destination next = new Destination();
            next.location = location;
            next.address = address;
            // The new leg starts at the last extra stop, or at destination when there are none
            // yet. destination is not null here, because the add button refuses when it is.
            Location from = destinations.isEmpty() ? destination.location : destinations.get(destinations.size() - 1).location;
            destinations.add(next);
            destinationAdapter.notifyDataSetChanged();
            // Only the new leg is fetched; the legs already there keep their stored values.
            viewDirection(from, next);
        }
    }

    private void loadPlaces() {
        viewHolder.originText.setText(originAddress);
        // A null address clears the text.
        viewHolder.destinationText.setText(destination != null ? destination.address : null);
    }

    private Location toLocation(double lat, double lng) {
        // The provider name is empty; only the coordinates are used.
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    // Route of every leg: origin to the first destination, then each destination to the next
    private void viewDirections() {
        // Both ends of the first leg are needed. Extra stops are not fetched without them.
        if (origin == null || destination == null) {
            return;
        }
        // First leg runs from origin to destination.
        viewDirection(origin, destination);

        Location from = destination.location;
        // Each extra stop's leg starts where the last one ended, so three extra stops make four
        // requests.
        for (Destination next : destinations) {
            viewDirection(from, next);
            from = next.location;
        }
    }

    /**
     * The reply writes into the Destination object that was passed in. If the user has since
     * replaced that stop, the old object gets the values and setDistanceMulti, which sums only
     * current stops, leaves them out.
     */
    private void viewDirection(final Location from, final Destination to) {
        // When offline, a toast appears for each leg that cannot be fetched.
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_VIEW_DIRECTION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DIRECTION, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // Null fields become 0 or null. A null direction on the first leg stops
                        // order() from going ahead, and no line is drawn for that leg.
                        to.distance_value = jObj.isNull(TAG_DISTANCE_VALUE) ? 0 : jObj.getInt(TAG_DISTANCE_VALUE);
                        to.distance_price = jObj.isNull(TAG_DISTANCE_PRICE) ? 0 : jObj.getInt(TAG_DISTANCE_PRICE);
                        to.direction = jObj.isNull(TAG_DIRECTION) ? null : jObj.getString(TAG_DIRECTION);

                        // The sums, total and map are rebuilt after every leg reply, so replies
                        // can arrive in any order.
                        setDistanceMulti();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DIRECTION, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();

                        // On a server error the leg's distance and price are set to 0, so the
                        // totals leave it out.
                        to.distance_value = 0;
                        to.distance_price = 0;
                        setDistanceMulti();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure changes nothing; the leg keeps its earlier values.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DIRECTION, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, item.view_uid);
                params.put(TAG_ORIGIN_LAT, String.valueOf(from.getLatitude()));
                params.put(TAG_ORIGIN_LNG, String.valueOf(from.getLongitude()));
                params.put(TAG_DESTINATION_LAT, String.valueOf(to.location.getLatitude()));
                params.put(TAG_DESTINATION_LNG, String.valueOf(to.location.getLongitude()));
                // The parent id is included only when present.
                if (parent_view_uid != null) params.put(TAG_PARENT_VIEW_UID, parent_view_uid);
                return params;
            }
        };

        directionRequests.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DIRECTION);
    }

    private void viewDriver() {
        // Needs an origin. When offline this returns silently, unlike viewDirection.
        if (origin == null || !Utility.isOnline(getActivity())) {
            return;
        }

        strReq = new StringRequest(Request.Method.POST, Utility.URL_ITEM_VIEW_DRIVER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // A fresh list on each success. A null driver node leaves zero drivers.
                        drivers = new ArrayList<>();
                        if (!jObj.isNull(TAG_DRIVER)) {
                            JSONArray jDrivers = jObj.getJSONArray(TAG_DRIVER);
                            for (int i = 0; i < jDrivers.length(); i++) {
                                JSONObject jDriver = jDrivers.getJSONObject(i);
                                drivers.add(new LatLng(jDriver.getDouble(TAG_DRIVER_LAT), jDriver.getDouble(TAG_DRIVER_LNG)));
                            }
                        }

                        // The count and the operator's driver label from preferences are put into
                        // the driver count string.
                        viewHolder.driverCountText.setText(String.format(Locale.getDefault(),
                                getString(R.string.item_view_courrier_driver_count), drivers.size(), prefManager.getTextDriver()));
                        drawMap();
                    } else {
                        // Server errors are logged but not shown.
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER, Utility.TAG_LOG_ERROR, errorMsg));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, item.view_uid);
                params.put(TAG_LAT, String.valueOf(origin.getLatitude()));
                params.put(TAG_LNG, String.valueOf(origin.getLongitude()));
                if (parent_view_uid != null) params.put(TAG_PARENT_VIEW_UID, parent_view_uid);
                return params;
            }
        };

        // Tracked with the direction requests so onDestroy cancels it as well.
        directionRequests.add(strReq);
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DRIVER);
    }

    /**
     * Sums from scratch over the first destination and every extra stop. For example, legs of 1200
     * and 800 priced 6000 and 4000 give distance 2000, shown as 2.0, and distancePrice 10000.
     */
    public void setDistanceMulti() {
        distance = 0;
        distancePrice = 0;
        if (destination != null) {
            distance += destination.distance_value;
            distancePrice += destination.distance_price;
        }
        for (Destination next : destinations) {
            distance += next.distance_value;
            distancePrice += next.distance_price;
        }

        viewHolder.distanceText.setText(String.format(Locale.getDefault(), getString(R.string.item_view_courrier_distance), distance / 1000.0));
        setTotal();
        drawMap();
    }

    /**
     * Public, for the services adapter given this fragment. The cast to long before multiplying
     * keeps price × qty from overflowing int. For example, 5000 × 2 plus 3000 × 0 gives 10000.
     */
    public void calculateTotalService() {
        serviceTotal = 0;
        if (item.listCourrierServices != null) {
            for (ListCourrierService service : item.listCourrierServices) {
                serviceTotal += (long) service.price * service.qty;
            }
        }
        setTotal();
    }

    private void setTotal() {
        // The total is the item currency followed by distancePrice + serviceTotal with locale
        // grouping.
        viewHolder.totalText.setText(String.format(Locale.getDefault(), "%s %s", item.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(distancePrice + serviceTotal)));
    }

    public String getNoteText() {
        return note;
    }

    /**
     * Stores the note and shows it on the note row.
     */
    public void setNoteText(String note) {
        this.note = note;
        viewHolder.noteText.setText(note);
    }

    /**
     * Builds a JSON array string of the services whose qty is above zero, each with view_uid and
     * qty. It gives "[]" when none qualify.
     */
    private String getServices() {
        JSONArray jServices = new JSONArray();
        if (item.listCourrierServices != null) {
            try {
                for (ListCourrierService service : item.listCourrierServices) {
                    if (service.qty > 0) {
                        JSONObject jService = new JSONObject();
                        jService.put(TAG_VIEW_UID, service.view_uid);
                        jService.put(TAG_QTY, service.qty);
                        jServices.put(jService);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jServices.toString();
    }

    private void order() {
        // The first leg's route must have loaded, since destination.direction stays null until its
        // direction reply succeeds. Extra stops are not checked.
        if (origin == null || destination == null || destination.direction == null) {
            Toast.makeText(getContext(), R.string.item_view_courrier_select_location, Toast.LENGTH_SHORT).show();
        } else if (courrierFlag == 1) {
            returnCourrier();
        } else if (!prefManager.isLoggedIn()) {
            // When logged out, the login screen opens. The order is not sent afterwards; the
            // button has to be pressed again.
            startActivity(new Intent(getContext(), LgnAct.class));
        } else if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else {
            checkoutOnline();
        }
    }

    // Courier chosen as the expedition of a product cart: hand the booking back
    private void returnCourrier() {
        // The extras use the same keys as the checkout parameters. Coordinates go in as strings
        // and the price as a long.
        Intent data = new Intent();
        data.putExtra(TAG_ORIGIN_LAT, String.valueOf(origin.getLatitude()));
        data.putExtra(TAG_ORIGIN_LNG, String.valueOf(origin.getLongitude()));
        data.putExtra(TAG_ORIGIN_ADDRESS, originAddress);
        data.putExtra(TAG_DESTINATION_LAT, String.valueOf(destination.location.getLatitude()));
        data.putExtra(TAG_DESTINATION_LNG, String.valueOf(destination.location.getLongitude()));
        data.putExtra(TAG_DESTINATION_ADDRESS, destination.address);
        // Customer coordinates are added only when a location was obtained.
        if (customer != null) {
            data.putExtra(TAG_CUSTOMER_LAT, String.valueOf(customer.getLatitude()));
            data.putExtra(TAG_CUSTOMER_LNG, String.valueOf(customer.getLongitude()));
        }
        data.putExtra(TAG_SERVICES, getServices());
        data.putExtra(TAG_PRICE, distancePrice + serviceTotal);
        data.putExtra(TAG_NOTE, note);

        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    private void checkoutOnline() {
        // The button is disabled while the checkout is in flight. Every failure path turns it back
        // on, and success closes the activity.
        viewHolder.orderButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, Utility.URL_ORDER_CHECKOUT_COURRIER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_COURRIER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // Status 1 opens OrderCheckPaymentActivity, 2 opens
                        // OrderAcceptedPaymentActivity, and any other value opens
                        // OrderDetailActivity. Each one gets the order's unique_id.
                        int status = jObj.getJSONObject(TAG_ORDER).getInt(TAG_STATUS);
                        Intent intent;
                        if (status == 1) {
                            intent = new Intent(getContext(), OrderCheckPaymentActivity.class);
                        } else if (status == 2) {
                            intent = new Intent(getContext(), OrderAcceptedPaymentActivity.class);
                        } else {
                            intent = new Intent(getContext(), OrderDetailActivity.class);
                        }
                        intent.putExtra(Utility.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                        startActivity(intent);

                        // This screen closes once the order screen has been started.
                        getActivity().finish();
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_COURRIER, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        viewHolder.orderButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.orderButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_COURRIER, Utility.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.orderButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // The app id comes from a string resource.
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
                params.put(TAG_ITEM_VIEW_UID, item.view_uid);
                params.put(TAG_ORIGIN_LAT, String.valueOf(origin.getLatitude()));
                params.put(TAG_ORIGIN_LNG, String.valueOf(origin.getLongitude()));
                // A null address is sent as an empty string.
                params.put(TAG_ORIGIN_ADDRESS, originAddress != null ? originAddress : "");
                params.put(TAG_DESTINATION_LAT, String.valueOf(destination.location.getLatitude()));
                params.put(TAG_DESTINATION_LNG, String.valueOf(destination.location.getLongitude()));
                params.put(TAG_DESTINATION_ADDRESS, destination.address != null ? destination.address : "");
                if (customer != null) {
                    params.put(TAG_CUSTOMER_LAT, String.valueOf(customer.getLatitude()));
                    params.put(TAG_CUSTOMER_LNG, String.valueOf(customer.getLongitude()));
                }

                // Extra stops go as a JSON array string of lat, lng and address in visiting order.
                // It is "[]" when there are none.
                JSONArray jDestinations = new JSONArray();
                try {
                    for (Destination next : destinations) {
                        JSONObject jDestination = new JSONObject();
                        jDestination.put(TAG_DESTINATION_LAT, next.location.getLatitude());
                        jDestination.put(TAG_DESTINATION_LNG, next.location.getLongitude());
                        jDestination.put(TAG_DESTINATION_ADDRESS, next.address);
                        jDestinations.put(jDestination);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put(TAG_DESTINATIONS, jDestinations.toString());

                params.put(TAG_SERVICES, getServices());
                // The price sent is the sum worked out here from the legs and the services.
                params.put(TAG_PRICE, String.valueOf(distancePrice + serviceTotal));
                if (note != null) params.put(TAG_NOTE, note);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueueLong(strReq, TAG_CHECKOUT_COURRIER);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map can become ready before or after the replies arrive, so it draws whatever is
        // loaded now.
        map = googleMap;
        drawMap();
    }

    private void drawMap() {
        if (map == null) {
            return;
        }
        // Each call clears the map and redraws all of it, so markers and lines never pile up.
        map.clear();

        if (origin != null) {
            LatLng originLatLng = new LatLng(origin.getLatitude(), origin.getLongitude());
            map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                    .position(originLatLng).title(getString(R.string.item_view_courrier_origin)));
            // The camera moves back to the origin at zoom 13 on every redraw.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(originLatLng, 13));
        }

        ArrayList<Destination> legs = new ArrayList<>();
        if (destination != null) legs.add(destination);
        legs.addAll(destinations);
        // The first destination comes first, then the extra stops, each with a marker and with a
        // red line once its route is known.
        for (Destination leg : legs) {
            map.addMarker(new MarkerOptions().position(new LatLng(leg.location.getLatitude(), leg.location.getLongitude()))
                    .title(getString(R.string.item_view_courrier_destination)));
            if (leg.direction != null) {
                map.addPolyline(new PolylineOptions().addAll(getPath(leg.direction)).width(10).color(Color.RED));
            }
        }

        // Driver markers use the item's operator name when it has one, otherwise a default label.
        String driverTitle = item.courrier_operator != null ? item.courrier_operator : getString(R.string.item_view_courrier_driver);
        for (LatLng driver : drivers) {
            map.addMarker(new MarkerOptions().position(driver).title(driverTitle)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driver_circle)));
        }
    }

    // Points of a Directions answer (routes -> legs -> steps -> polyline)
    private List<LatLng> getPath(String direction) {
        List<LatLng> path = new ArrayList<>();
        try {
            // Only the first route is used, and every step's encoded polyline is joined into one
            // list. A malformed answer stops the loops and keeps the points gathered so far.
            JSONArray jLegs = new JSONObject(direction).getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
            for (int i = 0; i < jLegs.length(); i++) {
                JSONArray jSteps = jLegs.getJSONObject(i).getJSONArray("steps");
                for (int j = 0; j < jSteps.length(); j++) {
                    path.addAll(decodePoly(jSteps.getJSONObject(j).getJSONObject("polyline").getString("points")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Decodes the widely used encoded polyline format. Each coordinate is a delta from the one
     * before, written in 5-bit chunks, with latitude and longitude taking turns and scaled by 1E5.
     */
    private List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // Subtracting 63 leaves six bits. The low five are data, and 0x20 means another
                // chunk follows.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit carries the sign. For example, 'A' gives 2 and adds 1, while '@' gives 1
            // and adds ~0, which is -1.
            lat += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            lng += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

            // The running totals are divided by 1E5, so a total of 1 is 0.00001 degrees.
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }

        return poly;
    }

    @Override
    public void onStop() {
        // Cancels only the request in strReq, which may be a checkout in flight. Earlier driver
        // and direction requests keep running until onDestroy.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancels every tracked driver and direction request so no reply reaches views that are
        // gone.
        for (StringRequest request : directionRequests) {
            request.cancel();
        }
        directionRequests.clear();
        super.onDestroy();
        // The next view creation loads the item and looks up the location again.
        isFirst = true;
    }

    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView titleText;
        public final TextView priceText;
        public final TextView descriptionText;
        public final TextView warningText;
        public final TextView driverCountText;
        public final TextView originText;
        public final TextView destinationText;
        public final RecyclerView destinationList;
        public final Button addDestinationButton;
        public final TextView distanceText;
        public final RecyclerView serviceList;
        public final TextView noteText;
        public final TextView totalText;
        public final Button orderButton;

        public ViewHolder(View view, Activity activity) {
            // The toolbar title is in the activity layout; every other view is in the fragment
            // layout.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            titleText = view.findViewById(R.id.title);
            priceText = view.findViewById(R.id.price);
            descriptionText = view.findViewById(R.id.courrier_description);
            warningText = view.findViewById(R.id.courrier_warning);
            driverCountText = view.findViewById(R.id.courrier_driver_count);
            originText = view.findViewById(R.id.courrier_origin);
            destinationText = view.findViewById(R.id.courrier_destination);
            destinationList = view.findViewById(R.id.courrier_destination_list);
            addDestinationButton = view.findViewById(R.id.courrier_destination_add);
            distanceText = view.findViewById(R.id.courrier_distance);
            serviceList = view.findViewById(R.id.courrier_service_list);
            noteText = view.findViewById(R.id.courrier_note);
            totalText = view.findViewById(R.id.courrier_total);
            orderButton = view.findViewById(R.id.button_order);
        }
    }
}
