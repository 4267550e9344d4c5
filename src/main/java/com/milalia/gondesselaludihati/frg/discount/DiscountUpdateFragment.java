/*
 * Loads one existing discount into an editable form so the user can change it with a PUT or remove
 * it with a DELETE. After the view is inflated, init wires up the form widgets and viewDiscount
 * fetches the record whose id comes from the hosting activity's intent. loadDiscount then copies
 * that record into the widgets and into the two shared calendars. The check and delete menu items
 * first run validateDiscount, then the online and login checks, then send their request. Every
 * request goes through AppController's queue with the same header set, and success finishes the
 * activity with RESULT_OK.
 */
package com.milalia.gondesselaludihati.frg.discount;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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
import com.milalia.gondesselaludihati.model.Discount;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment keeps its state in fields shared by the listeners and callbacks: the form views,
 * the two calendars, the discount id, and the last request issued.
 */
public class DiscountUpdateFragment extends Fragment {

    /**
     * These three strings serve twice: as the bracketed label in log lines and as the tag under
     * which each request is added to the queue.
     */
    private static final String TAG_UPDATE_DISCOUNT_VIEW = "discount_view";
    private static final String TAG_UPDATE_DISCOUNT_UPDATE = "discount_update";
    private static final String TAG_UPDATE_DISCOUNT_DELETE = "discount_delete";
    private static final String TAG = DiscountCreateFragment.class.getSimpleName();

    /**
     * These are the form field keys for the PUT body built in getParams; TAG_UNIQUE_ID is not read
     * anywhere in this class.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_CODE = "code";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_STYLE = "style";
    private static final String TAG_TYPE = "type";
    private static final String TAG_START_DATE = "start_date";
    private static final String TAG_END_DATE = "end_date";
    private static final String TAG_VALUE = "value";
    private static final String TAG_MIN_PRICE = "min_price";
    private static final String TAG_MAX_PRICE = "max_price";
    private static final String TAG_QUANTITY = "quantity";

    private View rootView;
    /**
     * Set again on every onCreateView, so the listeners registered in init always refer to the
     * views of the current layout.
     */
    private DiscountCreateFragment.ViewHolder viewHolder;

    /**
     * Reset to true in onCreate and cleared on the first onCreateView. The network fetch therefore
     * runs once per fragment creation and not again when only the view is rebuilt.
     */
    private boolean isFirst = true;

    /**
     * Both calendars start at the moment the fragment is built. If the server sends no date, or a
     * date that fails to parse, the PUT sends that creation time instead.
     */
    private Calendar startDateCalendar = Calendar.getInstance();
    private Calendar endDateCalendar = Calendar.getInstance();

    /**
     * Only the most recent request is kept, so onStop can cancel only the last one issued.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    private Discount discount;
    /**
     * Read from the activity intent in init and used as the last path segment of the GET, PUT and
     * DELETE URLs.
     */
    private String unique_id;

    /**
     * The fragment must report that it has options, or onCreateOptionsMenu is never called and the
     * check and delete items never appear.
     */
    public DiscountUpdateFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_discount_form, container, false);
        // The holder class comes from DiscountCreateFragment, so both fragments share the
        // fragment_discount_form layout and the same widget ids.
        viewHolder = new DiscountCreateFragment.ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        // Because isFirst gates this, init runs on every view creation, but the server fetch runs
        // only on the first one.
        if(isFirst) {
            isFirst = false;

            viewDiscount();
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(prefManager.getLayoutColorIcon() || prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_del_black, menu);
        } else {
            inflater.inflate(R.menu.check_del, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Both handled items hide the keyboard before starting their flow, so validation errors
        // and dialogs are not hidden behind it.
        int id = item.getItemId();

        if(id == R.id.check) {
            Utility.HideSoftKeyboard(getActivity());
            updateDiscount(item);
        } else if(id == R.id.delete) {
            Utility.HideSoftKeyboard(getActivity());
            deleteDiscount(item);
        }

        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // Extracted each time init runs. If the extra is missing, unique_id is null and the
        // request URLs end in "null".
        unique_id = getActivity().getIntent().getStringExtra(Utility.EXTRA_SELECTED_DISCOUNT_ID);
        prefManager = new PrefManager(getActivity());

        // Each of these five watchers clears the error on its own TextInputLayout once the user
        // edits the field. An error set by validateDiscount therefore disappears on the first
        // keystroke.
        viewHolder.codeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.codeLayout.setErrorEnabled(false);
            }
        });

        viewHolder.valueText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.valueLayout.setErrorEnabled(false);
            }
        });

        viewHolder.minPriceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.minPriceLayout.setErrorEnabled(false);
            }
        });

        viewHolder.maxPriceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.maxPriceLayout.setErrorEnabled(false);
            }
        });

        viewHolder.quantityText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.quantityLayout.setErrorEnabled(false);
            }
        });

        // The spinner positions are the integer codes exchanged with the server. Category, style
        // and type are sent and selected as raw positions, so the order of entries in each string
        // array must match the server's codes.
        ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.discount_category, R.layout.simple_spinner_item);
        categoryAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        viewHolder.categorySpinner.setAdapter(categoryAdapter);

        // The payment type list is offset by one against the server code. See loadDiscount and
        // getParams for the +1 and -1 adjustments.
        ArrayAdapter<CharSequence> paymentTypeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.discount_payment_type, R.layout.simple_spinner_item);
        paymentTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        viewHolder.paymentTypeSpinner.setAdapter(paymentTypeAdapter);

        ArrayAdapter<CharSequence> styleAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.discount_style, R.layout.simple_spinner_item);
        styleAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        viewHolder.styleSpinner.setAdapter(styleAdapter);

        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.discount_type, R.layout.simple_spinner_item);
        typeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        viewHolder.typeSpinner.setAdapter(typeAdapter);

        // This listener also fires when loadDiscount calls setSelection on the type spinner, so
        // the hint and the max price visibility follow the loaded type and not only user taps.
        viewHolder.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The value hint is rebuilt from the selected type's label. For position 1 it
                // inserts the second entry of discount_type into discount_value_format.
                viewHolder.valueLayout.setHint(String.format(getString(R.string.discount_value_format),
                        getResources().getStringArray(R.array.discount_type)[i]));

                // Only type position 1 shows the max price field. For other types it is hidden but
                // still sent, as "0" if it is empty.
                if(i == 1) {
                    viewHolder.maxPriceLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.maxPriceLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Choosing a date sets only year, month and day on startDateCalendar and keeps the old
        // time. The label is not refreshed until the time picker that follows returns.
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                startDateCalendar.set(Calendar.YEAR, year);
                startDateCalendar.set(Calendar.MONTH, month);
                startDateCalendar.set(Calendar.DAY_OF_MONTH, day);

                // If the user dismisses this time dialog, startDateCalendar keeps the new date but
                // the text field still shows the old value. The PUT then sends a date the user
                // does not see.
                openTimePicker();
            }

        };

        viewHolder.startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar and DatePicker both use zero-based months, so the calendar values pass
                // through without adjustment and the dialog opens on the current chosen date.
                new DatePickerDialog(getActivity(), dateListener, startDateCalendar
                        .get(Calendar.YEAR), startDateCalendar.get(Calendar.MONTH),
                        startDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // This mirrors the start date flow for endDateCalendar. It has the same gap if the end
        // time dialog is dismissed.
        final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                endDateCalendar.set(Calendar.YEAR, year);
                endDateCalendar.set(Calendar.MONTH, month);
                endDateCalendar.set(Calendar.DAY_OF_MONTH, day);

                openEndTimePicker();
            }
        };

        viewHolder.endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), endDateListener, endDateCalendar
                        .get(Calendar.YEAR), endDateCalendar.get(Calendar.MONTH),
                        endDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    private void openTimePicker() {
        // Start the picker at the currently chosen start time
        int hour = startDateCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = startDateCalendar.get(Calendar.MINUTE);

        // The last argument true selects a 24-hour picker, so i is an hour from 0 to 23 and i1 is
        // a minute from 0 to 59.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                startDateCalendar.set(Calendar.HOUR_OF_DAY, i);
                startDateCalendar.set(Calendar.MINUTE, i1);
                // Seconds are zeroed so the sent value has no leftover seconds from the time the
                // calendar was created. The picker only sets hours and minutes.
                startDateCalendar.set(Calendar.SECOND, 0);

                // The error is cleared here and not in a text watcher, because the date field
                // changes only through this callback.
                viewHolder.startDateLayout.setErrorEnabled(false);

                updateLabel(viewHolder.startDateText, startDateCalendar);
            }
        }, hour, minute, true);

        timePickerDialog.setTitle(getContext().getString(R.string.discount_start_time_picker));
        timePickerDialog.show();
    }

    private void openEndTimePicker() {
        // Start the picker at the currently chosen end time
        int hour = endDateCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = endDateCalendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                // Same steps as the start time callback, applied to the end calendar and its
                // field.
                endDateCalendar.set(Calendar.HOUR_OF_DAY, i);
                endDateCalendar.set(Calendar.MINUTE, i1);
                endDateCalendar.set(Calendar.SECOND, 0);

                viewHolder.endDateLayout.setErrorEnabled(false);

                updateLabel(viewHolder.endDateText, endDateCalendar);
            }
        }, hour, minute, true);

        timePickerDialog.setTitle(getContext().getString(R.string.discount_end_time_picker));
        timePickerDialog.show();
    }

    /**
     * Formats a calendar for display with the discount_datetime_format pattern. Locale.US keeps
     * the digits and any month names the same on every device language.
     */
    private void updateLabel(EditText text, Calendar myCalendar) {
        String myFormat = getString(R.string.discount_datetime_format);
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        text.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Nothing is fetched when offline or logged out. The form then stays empty, and a later PUT
     * would send the calendars' creation time.
     */
    private void viewDiscount() {
        if(Utility.isOnline(getActivity())) {
            if(prefManager.isLoggedIn()) {
                viewDiscountOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDiscountOnline() {
        // GET to the discount base URL followed by the id, for example "<base>/abc123" when
        // unique_id is "abc123".
        strReq = new StringRequest(Request.Method.GET,
                String.format("%s/%s", Utility.URL_APP_PARTNER_DISCOUNT, unique_id),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_VIEW, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);

                            if(success) {
                                // A successful reply whose data is missing or JSON null leaves the
                                // form untouched and shows nothing.
                                if(!jObj.isNull(Utility.TAG_DATA)) {
                                    JSONObject jData = jObj.getJSONObject(Utility.TAG_DATA);
                                    discount = new Discount(jData, 1);

                                    loadDiscount();
                                }
                            } else {
                                // On failure the server text under TAG_MESSAGE is shown, while the
                                // PUT and DELETE handlers read TAG_ERROR_MESSAGE instead.
                                String message = jObj.getString(Utility.TAG_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_VIEW, Utility.TAG_LOG_ERROR, message));

                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged. The body is logged when the server returned
                // one, and no toast is shown.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_DISCOUNT_VIEW);
    }

    /**
     * Copies the fetched discount into the form. The numbers are shown with String.valueOf, so an
     * integer 0 appears as "0" and is sent back unchanged unless edited.
     */
    private void loadDiscount() {
        viewHolder.toolbarText.setText(getString(R.string.discount_update_title));
        viewHolder.codeText.setText(discount.code);

        viewHolder.valueText.setText(String.valueOf(discount.value));
        viewHolder.minPriceText.setText(String.valueOf(discount.min_price));
        viewHolder.maxPriceText.setText(String.valueOf(discount.max_price));
        viewHolder.quantityText.setText(String.valueOf(discount.quantity));

        // Selections use the server codes as positions directly. A code outside the adapter's
        // range makes setSelection throw.
        viewHolder.categorySpinner.setSelection(discount.category);
        // The server payment type is shifted up by one to find the spinner row. For example, code
        // 0 selects position 1, and code 2 selects position 3.
        viewHolder.paymentTypeSpinner.setSelection(discount.payment_type+1);
        viewHolder.typeSpinner.setSelection(discount.type);
        viewHolder.styleSpinner.setSelection(discount.style);

        // Server dates are parsed in the device's default time zone and locale with this fixed
        // pattern, separate from the resource patterns used for display and sending.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // A null date is skipped and a parse failure is only printed. In both cases the calendar
        // keeps its creation time and the field stays blank.
        if(discount.start_date != null) {
            try {
                Date date = dateFormat.parse(discount.start_date);
                startDateCalendar.setTime(date);

                updateLabel(viewHolder.startDateText, startDateCalendar);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if(discount.end_date != null) {
            try {
                Date date = dateFormat.parse(discount.end_date);
                endDateCalendar.setTime(date);

                updateLabel(viewHolder.endDateText, endDateCalendar);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The item is disabled first so repeated taps cannot send a second PUT. Each branch that sends
     * nothing enables it again right away.
     */
    private void updateDiscount(@NonNull MenuItem menuItem) {
        menuItem.setEnabled(false);

        if(validateDiscount()) {
            if(Utility.isOnline(getActivity())) {
                if(prefManager.isLoggedIn()) {
                    updateDiscountOnline(menuItem);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    menuItem.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                menuItem.setEnabled(true);
            }
        } else {
            menuItem.setEnabled(true);
        }
    }

    /**
     * PUT to the same id URL as the view request. The form fields travel in the body that
     * getParams builds.
     */
    private void updateDiscountOnline(@NonNull MenuItem menuItem) {
        strReq = new StringRequest(Request.Method.PUT,
                String.format("%s/%s", Utility.URL_APP_PARTNER_DISCOUNT, unique_id),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_UPDATE, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);

                            // On success the activity closes with RESULT_OK so its caller can
                            // refresh. On failure the server text under TAG_ERROR_MESSAGE is shown
                            // and the form stays open.
                            if(success) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String error_message = jObj.getString(Utility.TAG_ERROR_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_UPDATE, Utility.TAG_LOG_ERROR, error_message));

                                Toast.makeText(getContext(), error_message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The item is enabled again after every parsed or unparsable reply. The
                        // error listener does the same for network failures, so the button never
                        // stays disabled after a response.
                        menuItem.setEnabled(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                menuItem.setEnabled(true);

                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());

                return params;
            }

            // Read when Volley builds the body, so the values are taken from the widgets at send
            // time and not when the request was created.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();

                params.put(TAG_CODE, viewHolder.codeText.getText().toString());
                params.put(TAG_VALUE, viewHolder.valueText.getText().toString());
                params.put(TAG_MIN_PRICE, viewHolder.minPriceText.getText().toString());
                // validateDiscount has already put "0" into an empty max price field, so this key
                // is never sent empty after a passing check.
                params.put(TAG_MAX_PRICE, viewHolder.maxPriceText.getText().toString());
                params.put(TAG_CATEGORY, String.valueOf(viewHolder.categorySpinner.getSelectedItemPosition()));
                // Reverses the +1 from loadDiscount. Position 3 sends "2", and position 0 sends
                // "-1".
                params.put(TAG_PAYMENT_TYPE, String.valueOf(viewHolder.paymentTypeSpinner.getSelectedItemPosition()-1));
                params.put(TAG_STYLE, String.valueOf(viewHolder.styleSpinner.getSelectedItemPosition()));
                params.put(TAG_TYPE, String.valueOf(viewHolder.typeSpinner.getSelectedItemPosition()));

                // Dates are sent with the discount_datetime_result pattern, which can differ from
                // the display pattern. Both calendars are always sent, whether or not the user
                // touched them.
                String myFormat = getString(R.string.discount_datetime_result);
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

                params.put(TAG_START_DATE, sdf.format(startDateCalendar.getTime()));
                params.put(TAG_END_DATE, sdf.format(endDateCalendar.getTime()));
                params.put(TAG_QUANTITY, viewHolder.quantityText.getText().toString());

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_DISCOUNT_UPDATE);
    }

    /**
     * Checks every required field instead of stopping at the first failure, so all empty fields
     * show their errors at once. Each message is form_error_empty filled with that field's label.
     */
    private Boolean validateDiscount() {
        String errorMessage = getString(R.string.form_error_empty);

        Boolean isValid = true;

        String codeText = getString(R.string.discount_code_hint);
        if(viewHolder.codeText.length() == 0) {
            isValid = false;
            viewHolder.codeLayout.setError(String.format(errorMessage, codeText));
        }

        String valueText = getString(R.string.discount_value);
        if(viewHolder.valueText.length() == 0) {
            isValid = false;
            viewHolder.valueLayout.setError(String.format(errorMessage, valueText));
        }

        String minPriceText = getString(R.string.discount_min_price);
        if(viewHolder.minPriceText.length() == 0) {
            isValid = false;
            viewHolder.minPriceLayout.setError(String.format(errorMessage, minPriceText));
        }

        // An empty max price is not an error. It is filled with "0" as a side effect, even when
        // another field makes the form invalid.
        if(viewHolder.maxPriceText.length() == 0) {
            viewHolder.maxPriceText.setText("0");
        }

        String quantityText = getString(R.string.discount_quantity);
        if(viewHolder.quantityText.length() == 0) {
            isValid = false;
            viewHolder.quantityLayout.setError(String.format(errorMessage, quantityText));
        }

        return isValid;
    }

    /**
     * Deletion goes through the same form check as an update. A record with an empty required
     * field cannot be deleted until that field is filled.
     */
    private void deleteDiscount(@NonNull final MenuItem menuItem) {
        menuItem.setEnabled(false);

        if(validateDiscount()) {
            if(Utility.isOnline(getActivity())) {
                if(prefManager.isLoggedIn()) {
                    // While the confirmation dialog is open the item stays disabled. Yes hands it
                    // to deleteDiscountOnline, and Cancel, back or an outside tap enable it again.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.discount_delete_confirmation_title))
                            .setMessage(getString(R.string.discount_delete_confirmation_message))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    deleteDiscountOnline(menuItem);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    menuItem.setEnabled(true);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    menuItem.setEnabled(true);
                                }
                            });

                    AlertDialog alertDialog = builder.create();

                    // The show listener comes from Utility and is set before show so it runs when
                    // the dialog first appears.
                    alertDialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), alertDialog));
                    alertDialog.show();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    menuItem.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                menuItem.setEnabled(true);
            }
        } else {
            menuItem.setEnabled(true);
        }
    }

    /**
     * DELETE to the id URL with headers only and no body. Success closes the activity with
     * RESULT_OK just like an update.
     */
    private void deleteDiscountOnline(@NonNull final MenuItem menuItem) {
        strReq = new StringRequest(Request.Method.DELETE,
                String.format("%s/%s", Utility.URL_APP_PARTNER_DISCOUNT, unique_id),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_DELETE, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);

                            // The server reply is handled the same way as in updateDiscountOnline:
                            // the activity closes on success, and otherwise the error message is
                            // shown.
                            if(success) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String error_message = jObj.getString(Utility.TAG_ERROR_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_DELETE, Utility.TAG_LOG_ERROR, error_message));

                                Toast.makeText(getContext(), error_message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        menuItem.setEnabled(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                menuItem.setEnabled(true);

                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_DISCOUNT_DELETE);
    }

    /**
     * Cancelling on stop keeps a late response from touching the activity or views once the screen
     * has stopped. Because strReq is overwritten, only the last request sent is cancelled.
     */
    @Override
    public void onStop() {
        if(strReq != null)
            strReq.cancel();

        super.onStop();
    }

    /**
     * Looks up every form widget once. The toolbar title comes from the activity because it sits
     * outside the fragment layout, and the rest come from the inflated view.
     */
    public static class ViewHolder {
        public final AppCompatEditText codeText;
        public final TextInputLayout codeLayout;

        public final TextView toolbarText;
        public final EditText startDateText;
        public final EditText endDateText;

        public final Spinner categorySpinner;
        public final Spinner paymentTypeSpinner;
        public final Spinner styleSpinner;
        public final Spinner typeSpinner;
        public final AppCompatEditText valueText;
        public final TextInputLayout valueLayout;
        public final AppCompatEditText minPriceText;
        public final TextInputLayout minPriceLayout;
        public final AppCompatEditText maxPriceText;
        public final TextInputLayout maxPriceLayout;
        public final AppCompatEditText quantityText;
        public final TextInputLayout quantityLayout;
        public final TextInputLayout startDateLayout;
        public final TextInputLayout endDateLayout;

        public ViewHolder(@NonNull View view, @NonNull Activity activity) {
            // The activity must already have its toolbar inflated when this runs, or toolbarText
            // is null and the title set in loadDiscount fails.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            codeText = view.findViewById(R.id.code);
            codeLayout = view.findViewById(R.id.code_layout);

            valueText = view.findViewById(R.id.value);
            valueLayout = view.findViewById(R.id.value_layout);

            minPriceText = view.findViewById(R.id.min_price);
            minPriceLayout = view.findViewById(R.id.min_price_layout);

            maxPriceText = view.findViewById(R.id.max_price);
            maxPriceLayout = view.findViewById(R.id.max_price_layout);

            categorySpinner = view.findViewById(R.id.spinner_category);
            paymentTypeSpinner = view.findViewById(R.id.spinner_payment_type);
            styleSpinner = view.findViewById(R.id.spinner_style);
            typeSpinner = view.findViewById(R.id.spinner_type);

            startDateText = view.findViewById(R.id.start_date);
            startDateLayout = view.findViewById(R.id.start_date_layout);

            endDateText = view.findViewById(R.id.end_date);
            endDateLayout = view.findViewById(R.id.end_date_layout);

            quantityText = view.findViewById(R.id.quantity);
            quantityLayout = view.findViewById(R.id.quantity_layout);
        }
    }
}
