/*
 * Collects the fields of a new discount in a form, checks them, and posts them to the partner
 * discount endpoint through Volley. When the server reports success, the fragment closes its host
 * activity with RESULT_OK. onCreateView inflates the layout and builds the ViewHolder. init then
 * wires the error-clearing watchers, the spinners and the date-then-time pickers. The check menu
 * item starts the chain saveDiscount, then validateDiscount, then the connectivity and login
 * checks, then saveDiscountOnline. The two Calendar fields are shared by the pickers, the field
 * labels and the request parameters. The menu item is disabled during an attempt, and onStop
 * cancels the pending request.
 */
package com.milalia.gondesselaludihati.frg.discount;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountCreateFragment extends Fragment {

    /**
     * Log tag for the response, error and server-error lines written while creating a discount.
     */
    private static final String TAG = DiscountCreateFragment.class.getSimpleName();

    // Tags
    private static final String TAG_APP_UNIQUE_ID   = "app_unique_id";
    /**
     * Keys of the form fields that getParams puts into the POST body; each key is paired with one
     * input or spinner.
     */
    private static final String TAG_CODE            = "code";
    private static final String TAG_VALUE           = "value";
    private static final String TAG_MIN_PRICE       = "min_price";
    private static final String TAG_MAX_PRICE       = "max_price";
    private static final String TAG_CATEGORY        = "category";
    private static final String TAG_PAYMENT_TYPE    = "payment_type";
    private static final String TAG_STYLE           = "style";
    private static final String TAG_TYPE            = "type";
    private static final String TAG_START_DATE      = "start_date";
    private static final String TAG_END_DATE        = "end_date";
    private static final String TAG_QUANTITY        = "quantity";

    /**
     * Used as the bracketed prefix in the log lines and as the Volley request-queue tag for the
     * create call.
     */
    private static final String TAG_CREATE_DISCOUNT_CREATE           = "discount_create";

    private String app_unique_id;

    /**
     * Rebuilt on every onCreateView; every listener and method in this class reaches the views
     * through it, so none of them may run before onCreateView.
     */
    private ViewHolder viewHolder;

    private View rootView;

    // Manager to store data
    private PrefManager prefManager;

    /**
     * Set in onCreate and cleared on the first onCreateView, so loadDiscount runs once per
     * fragment instance. A later view recreation without a new onCreate leaves the toolbar title
     * alone.
     */
    private boolean isFirst = true;
    /**
     * Both calendars start at the moment the fragment is constructed and are edited in place by
     * the pickers. Validation does not check the dates, so an untouched date field sends that
     * construction time.
     */
    private Calendar startDateCalendar = Calendar.getInstance();
    private Calendar endDateCalendar = Calendar.getInstance();

    // Pending create request, cancelled on stop
    private StringRequest strReq;

    /**
     * Requesting the options menu here makes onCreateOptionsMenu add the check item that triggers
     * saving.
     */
    public DiscountCreateFragment() {
        // For menu button actionbar
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resetting the flag on each onCreate lets a newly created instance set the toolbar title
        // again.
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_discount_form, container, false);
        // The holder needs the activity as well as the fragment's view, because the toolbar title
        // lives in the activity layout.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // init creates prefManager, which onCreateOptionsMenu and saveDiscount both read, so it
        // has to run here before either can be called.
        init();

        // Set title on first creation
        if (isFirst) {
            isFirst = false;
            loadDiscount();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When getLayoutColorIcon returns true the chk_black menu is inflated, otherwise chk; the
        // handler below reacts only to the R.id.check item.
        if (prefManager.getLayoutColorIcon() || prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.chk_black, menu);
        } else {
            inflater.inflate(R.menu.chk, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the check item starts a save; any other item gets just the default handling.
        if (item.getItemId() == R.id.check) {
            Utility.HideSoftKeyboard(getActivity());
            // The item itself is handed on so the save path can disable it while an attempt is
            // running and re-enable it afterwards.
            saveDiscount(item);
        }

        // The superclass result is returned even after the check item started a save.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Initiation
     */
    private void init() {
        getActivity().getIntent();

        // Load preference
        prefManager = new PrefManager(getActivity());

        // Code
        viewHolder.codeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // Typing in the field clears the error that validateDiscount set, so an "empty"
                // message disappears with the first keystroke. The four watchers below do the same
                // for their own fields.
                viewHolder.codeLayout.setErrorEnabled(false);
            }
        });

        // Value
        viewHolder.valueText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.valueLayout.setErrorEnabled(false);
            }
        });

        // Min Price
        viewHolder.minPriceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.minPriceLayout.setErrorEnabled(false);
            }
        });

        // Max Price
        viewHolder.maxPriceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.maxPriceLayout.setErrorEnabled(false);
            }
        });

        // Quantity
        viewHolder.quantityText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.quantityLayout.setErrorEnabled(false);
            }
        });

        // Category Spinner
        ArrayAdapter<CharSequence> paymentTypeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.discount_category, R.layout.simple_spinner_item);
        // One local adapter variable is reassigned for all four spinners; each spinner still keeps
        // the adapter it received. The selected positions are later sent as numbers, so item order
        // in each array matters.
        paymentTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        viewHolder.categorySpinner.setAdapter(paymentTypeAdapter);

        // Payment Type Spinner
        paymentTypeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.discount_payment_type, R.layout.simple_spinner_item);
        paymentTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        viewHolder.paymentTypeSpinner.setAdapter(paymentTypeAdapter);

        // Style Spinner
        paymentTypeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.discount_style, R.layout.simple_spinner_item);
        paymentTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        viewHolder.styleSpinner.setAdapter(paymentTypeAdapter);

        // Type Spinner
        paymentTypeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.discount_type, R.layout.simple_spinner_item);
        paymentTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        viewHolder.typeSpinner.setAdapter(paymentTypeAdapter);

        // Type Item Selected
        viewHolder.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The hint is filled from discount_value_format with the label at position i of
                // discount_type. That is the same array the type spinner was built from, so the
                // index lines up with the shown item.
                viewHolder.valueLayout.setHint(String.format(getString(R.string.discount_value_format),
                        getResources().getStringArray(R.array.discount_type)[i]));

                // Only type position 1 shows the max price field. Hidden or not, the field is
                // still sent, and validateDiscount writes "0" into it when it is empty.
                if (i == 1) {
                    viewHolder.maxPriceLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.maxPriceLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // Initial value hint
        viewHolder.valueLayout.setHint(String.format(getString(R.string.discount_value_format),
                getResources().getStringArray(R.array.discount_type)[0]));

        // Init date picker for start date
        final DatePickerDialog.OnDateSetListener startDate = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day are replaced, so the previously chosen hour and minute
                // stay in the calendar. The time picker opened next then finishes the value and
                // the label.
                startDateCalendar.set(Calendar.YEAR, year);
                startDateCalendar.set(Calendar.MONTH, monthOfYear);
                startDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                openTimePicker();
            }
        };

        // Start date
        viewHolder.startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the calendar's current date, so reopening it shows the last
                // pick instead of today.
                new DatePickerDialog(getActivity(), startDate, startDateCalendar.get(Calendar.YEAR),
                        startDateCalendar.get(Calendar.MONTH), startDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Init date picker for end date
        final DatePickerDialog.OnDateSetListener endDate = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDateCalendar.set(Calendar.YEAR, year);
                endDateCalendar.set(Calendar.MONTH, monthOfYear);
                endDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                openEndTimePicker();
            }
        };

        // End date
        viewHolder.endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(getActivity(), endDate, endDateCalendar.get(Calendar.YEAR),
                        endDateCalendar.get(Calendar.MONTH), endDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    private void openTimePicker() {
        // The time dialog is preset from the calendar, so it shows the earlier choice, or the
        // fragment's creation time if none was made.
        int hour    = startDateCalendar.get(Calendar.HOUR_OF_DAY);
        int minute  = startDateCalendar.get(Calendar.MINUTE);

        // The true argument asks for a 24-hour dialog, so hourOfDay arrives as 0 to 23 and is
        // stored directly in HOUR_OF_DAY.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                startDateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startDateCalendar.set(Calendar.MINUTE, minute);
                // Seconds are zeroed so the stored time is a whole minute; for example, picking
                // 14:05 yields 14:05:00 whatever second the calendar started with.
                startDateCalendar.set(Calendar.SECOND, 0);

                viewHolder.startDateLayout.setErrorEnabled(false);
                // The field text is rewritten only here, after both the date and the time were
                // chosen.
                updateLabel(viewHolder.startDateText, startDateCalendar);
            }
        }, hour, minute, true);
        timePickerDialog.setTitle(getContext().getString(R.string.discount_start_time_picker));
        timePickerDialog.show();
    }

    /**
     * Same flow as openTimePicker, but it fills endDateCalendar and the end date field and shows
     * its own dialog title.
     */
    private void openEndTimePicker() {
        int hour    = endDateCalendar.get(Calendar.HOUR_OF_DAY);
        int minute  = endDateCalendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                endDateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                endDateCalendar.set(Calendar.MINUTE, minute);
                endDateCalendar.set(Calendar.SECOND, 0);

                viewHolder.endDateLayout.setErrorEnabled(false);
                updateLabel(viewHolder.endDateText, endDateCalendar);
            }
        }, hour, minute, true);
        timePickerDialog.setTitle(getContext().getString(R.string.discount_end_time_picker));
        timePickerDialog.show();
    }

    private void updateLabel(EditText editText, Calendar calendar) {
        // The shown text uses discount_datetime_format, while the request uses
        // discount_datetime_result. The visible label and the sent value can therefore differ in
        // layout while coming from the same calendar.
        String myFormat = getString(R.string.discount_datetime_format);
        // Locale.US keeps digits and month names independent of the device language.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        editText.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Load discounts
     */
    private void loadDiscount() {
        // Display title at actionbar
        viewHolder.toolbarText.setText(getString(R.string.discount_create_title));
    }

    /**
     * Save discounts
     *
     * @param item save button
     */
    private void saveDiscount(final MenuItem item) {
        // Disable save button
        item.setEnabled(false);

        // Validate input
        if (validateDiscount()) {
            // Validation runs first, so field errors appear even when offline; connectivity is
            // checked next and the login state last.
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    // The button stays disabled on this branch; the response and error listeners
                    // of the request re-enable it.
                    saveDiscountOnline(item);
                } else {
                    // Show login error
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

                    // Enable save button
                    item.setEnabled(true);
                }
            } else {
                // Show network error
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

                // Enable save button
                item.setEnabled(true);
            }
        } else {
            // Enable save button
            item.setEnabled(true);
        }
    }

    /**
     * Save discounts at server
     *
     * @param item save button
     */
    private void saveDiscountOnline(final MenuItem item) {
        // Request kept so it can be cancelled on stop
        strReq = new StringRequest(Request.Method.POST,
                Utility.URL_APP_PARTNER_DISCOUNT, new Response.Listener<String>() {
            // Runs when Volley delivers the server reply; the body is logged in full before it is
            // parsed.
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_CREATE_DISCOUNT_CREATE, Utility.TAG_LOG_RESPONSE, response));

                // A body that is not JSON, or that lacks the success or message key, throws
                // JSONException. That exception is only printed, and the button is still
                // re-enabled after the try block.
                try {
                    // Response from server
                    JSONObject jsonObject = new JSONObject(response);

                    // Close the form if the discount was created
                    if (jsonObject.getBoolean(Utility.TAG_SUCCESS)) {
                        // Finish activity with OK result
                        getActivity().setResult(Activity.RESULT_OK);
                        // The caller that started this activity receives RESULT_OK as its result.
                        getActivity().finish();
                    } else {
                        // Get error message
                        String error = jsonObject.getString(Utility.TAG_MESSAGE);
                        // The server's message is both logged and shown to the user as a long
                        // toast, and the form stays open for a retry.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_DISCOUNT_CREATE,
                                Utility.TAG_LOG_ERROR, error));

                        // Display error message
                        Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Enable save button
                item.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            // Runs for network, timeout and HTTP error statuses; the button is re-enabled first,
            // and no toast is shown on this path.
            @Override
            public void onErrorResponse(VolleyError error) {
                // Enable save button
                item.setEnabled(true);

                // When the failure carries a response body, it is decoded with the platform
                // default charset and logged at info level.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String errorContent = new String(response.data);
                    Log.i(TAG, errorContent);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                // The stored bearer token is put into the Authorization header, for example a
                // token "abc" becomes "Bearer abc".
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                // Forwards the stored app language so the server can pick the language of its
                // messages.
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the values are read from
                // the form at send time, not when saveDiscount ran.
                Map<String, String> params = new HashMap<String, String>();
                params.put(TAG_CODE, viewHolder.codeText.getText().toString());
                params.put(TAG_VALUE, viewHolder.valueText.getText().toString());
                params.put(TAG_MIN_PRICE, viewHolder.minPriceText.getText().toString());
                // Always present. It is either what the user typed or the "0" that
                // validateDiscount wrote into an empty field.
                params.put(TAG_MAX_PRICE, viewHolder.maxPriceText.getText().toString());
                // Category, style and type are sent as their raw spinner positions, for example
                // the third category item is sent as "2".
                params.put(TAG_CATEGORY, String.valueOf(viewHolder.categorySpinner
                        .getSelectedItemPosition()));
                // Payment type is shifted down by one, so position 0 is sent as "-1", position 1
                // as "0" and position 2 as "1".
                params.put(TAG_PAYMENT_TYPE, String.valueOf(viewHolder.paymentTypeSpinner
                        .getSelectedItemPosition() - 1));
                params.put(TAG_STYLE, String.valueOf(viewHolder.styleSpinner.getSelectedItemPosition()));
                params.put(TAG_TYPE, String.valueOf(viewHolder.typeSpinner.getSelectedItemPosition()));

                // The dates go out in discount_datetime_result, which may differ from the format
                // shown in the fields.
                String myFormat = getString(R.string.discount_datetime_result);
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                params.put(TAG_START_DATE, sdf.format(startDateCalendar.getTime()));
                params.put(TAG_END_DATE, sdf.format(endDateCalendar.getTime()));
                params.put(TAG_QUANTITY, viewHolder.quantityText.getText().toString());

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_DISCOUNT_CREATE);
    }

    /**
     * Validate discounts
     */
    private Boolean validateDiscount() {
        // Every check runs without returning early, so all empty fields show their errors at once
        // and any one of them makes the result false.
        Boolean valid = true;
        // The resource text is used as a format string, and each check fills in the label of its
        // own field.
        String errorMessage = getString(R.string.form_error_empty);
        String label;

        label = getString(R.string.discount_code_hint);
        if (viewHolder.codeText.length() == 0) {
            viewHolder.codeLayout.setError(String.format(errorMessage, label));
            valid = false;
        }

        label = getString(R.string.discount_value);
        if (viewHolder.valueText.length() == 0) {
            viewHolder.valueLayout.setError(String.format(errorMessage, label));
            valid = false;
        }

        label = getString(R.string.discount_min_price);
        if (viewHolder.minPriceText.length() == 0) {
            viewHolder.minPriceLayout.setError(String.format(errorMessage, label));
            valid = false;
        }

        // Max price is optional. An empty field is filled with "0" in place, so validation also
        // changes the form and the request sends "0".
        if (viewHolder.maxPriceText.length() == 0) viewHolder.maxPriceText.setText("0");

        // Only emptiness is checked for every field here; the content, the number ranges and the
        // start and end dates are not checked.
        label = getString(R.string.discount_quantity);
        if (viewHolder.quantityText.length() == 0) {
            viewHolder.quantityLayout.setError(String.format(errorMessage, label));
            valid = false;
        }

        return valid;
    }

    /**
     * Cancelling stops Volley from delivering either listener after the fragment stops. Only the
     * latest request is held in strReq, and the call is skipped when no save was ever tried.
     */
    @Override
    public void onStop() {
        // Cancel volley
        if (strReq != null) strReq.cancel();

        super.onStop();
    }

    /**
     * Holds the lookups from a single inflation so the listeners and getParams reuse them.
     * toolbarText is found in the activity, not in this fragment's layout, so the host activity
     * must contain R.id.toolbar_title or the title update fails.
     */
    public static class ViewHolder {
        // Toolbar
        public final TextView toolbarText;

        // Code
        public final TextInputLayout codeLayout;
        public final AppCompatEditText codeText;

        // Value
        public final TextInputLayout valueLayout;
        public final AppCompatEditText valueText;

        // Min Price
        public final TextInputLayout minPriceLayout;
        public final AppCompatEditText minPriceText;

        // Max Price
        public final TextInputLayout maxPriceLayout;
        public final AppCompatEditText maxPriceText;

        // Category
        public final Spinner categorySpinner;

        // Payment Type
        public final Spinner paymentTypeSpinner;

        // Style
        public final Spinner styleSpinner;

        // Type
        public final Spinner typeSpinner;

        // Start Date
        public final TextInputLayout startDateLayout;
        public final EditText startDateText;

        // End Date
        public final TextInputLayout endDateLayout;
        public final EditText endDateText;

        // Quantity
        public final TextInputLayout quantityLayout;
        public final AppCompatEditText quantityText;

        /**
         * Constructor
         *
         * @param view        parent view
         * @param activity    current activity
         */
        public ViewHolder(View view, Activity activity) {
            // Activity component
            toolbarText = activity.findViewById(R.id.toolbar_title);

            // Code
            codeText = view.findViewById(R.id.code);
            // Each input is paired with its TextInputLayout: the layout shows the error and hint,
            // and the inner text view holds the value.
            codeLayout = view.findViewById(R.id.code_layout);

            // Value
            valueText = view.findViewById(R.id.value);
            valueLayout = view.findViewById(R.id.value_layout);

            // min Price
            minPriceText = view.findViewById(R.id.min_price);
            minPriceLayout = view.findViewById(R.id.min_price_layout);

            // max Price
            maxPriceText = view.findViewById(R.id.max_price);
            maxPriceLayout = view.findViewById(R.id.max_price_layout);

            // Category
            categorySpinner = view.findViewById(R.id.spinner_category);

            // Payment Type
            paymentTypeSpinner = view.findViewById(R.id.spinner_payment_type);

            // Style
            styleSpinner = view.findViewById(R.id.spinner_style);

            // Type
            typeSpinner = view.findViewById(R.id.spinner_type);

            // Start Date
            startDateLayout = view.findViewById(R.id.start_date_layout);
            // The date fields are plain EditText views whose text is set only by updateLabel;
            // their click listeners open the pickers.
            startDateText = view.findViewById(R.id.start_date);

            // End Date
            endDateLayout = view.findViewById(R.id.end_date_layout);
            endDateText = view.findViewById(R.id.end_date);

            // Quantity
            quantityText = view.findViewById(R.id.quantity);
            quantityLayout = view.findViewById(R.id.quantity_layout);
        }
    }
}
