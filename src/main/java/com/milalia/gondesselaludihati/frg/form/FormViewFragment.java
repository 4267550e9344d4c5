/*
 * Shows a form whose fields come from the server, pre-fills it with the logged-in user's earlier
 * answers, checks required fields, posts the answers back and uploads file attachments. Loading
 * runs onCreateView, then viewForm, then viewFormOnline (which fetches the form), then
 * viewFormSubmitOnline for logged-in users (which fetches their earlier submission), and finally
 * setLines, which builds one row view per FormLine. The check menu item runs validate, then save,
 * then saveOnline, and a successful post closes the host activity with RESULT_OK. setLines passes
 * this fragment to each FormLine.getView, and the public date and file helpers act on the shared
 * selectedTextView and selectedCalendar fields. strReq holds only the most recent Volley request,
 * and onStop cancels it.
 */
package com.milalia.gondesselaludihati.frg.form;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Form;
import com.milalia.gondesselaludihati.model.FormLine;
import com.milalia.gondesselaludihati.model.FormReport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FormViewFragment extends Fragment {
    private static final String TAG = FormViewFragment.class.getSimpleName();

    /**
     * These request tags serve two purposes: each tags a Volley queue entry and prefixes that
     * request's log lines.
     */
    private static final String TAG_VIEW_FORM = "view_form";
    private static final String TAG_VIEW_FORM_SUBMIT = "view_form_submit";
    private static final String TAG_SAVE_FORM = "save_form";
    private static final String TAG_UPLOAD_FORM_FILE = "upload_form_file";

    /**
     * These four keys name the fields sent to the submit and upload endpoints; the two that follow
     * are Bundle argument keys.
     */
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_FORM_DATA = "data";
    private static final String TAG_FILE = "file";
    private static final String TAG_FILE_TYPE = "file_type";
    private static final String TAG_MODE = "mode";
    private static final String TAG_FORM_VIEW_UID = "form_view_uid";

    /**
     * In MODE_VIEW the fragment sets the activity toolbar title and offers the check menu;
     * MODE_EMBED does neither.
     */
    public static final int MODE_VIEW = 0;
    public static final int MODE_EMBED = 1;

    /**
     * This becomes true when an earlier submission with data is found or a save succeeds, and
     * while it is true onCreateOptionsMenu adds no check item.
     */
    public boolean filled = false;

    private int mode;
    private String formViewUid;
    private Form form;

    /**
     * The calendar is shared across date picks, so it keeps the last chosen date and
     * getSelectedCalendar can hand it out to seed the next picker.
     */
    private final Calendar selectedCalendar = Calendar.getInstance();
    /**
     * This view is the target of both a finished date pick and a finished file upload, so it must
     * be set before either one completes.
     */
    private TextView selectedTextView;

    private View rootView;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Only the latest request is kept, so viewFormOnline's request is replaced by
     * viewFormSubmitOnline's before onStop can cancel it.
     */
    private StringRequest strReq;
    private ProgressDialog pDialog;

    public FormViewFragment() {
    }

    /**
     * The values are written to the fields and also to the arguments Bundle, because a fragment
     * recreated through the empty constructor gets them back only from the Bundle in onCreate.
     */
    public static FormViewFragment newInstance(int mode, String formViewUid) {
        FormViewFragment fragment = new FormViewFragment();
        fragment.mode = mode;
        fragment.formViewUid = formViewUid;
        Bundle args = new Bundle();
        args.putInt(TAG_MODE, mode);
        args.putString(TAG_FORM_VIEW_UID, formViewUid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The current field values serve as defaults, so arguments missing a key leave the
            // values set by newInstance unchanged.
            mode = getArguments().getInt(TAG_MODE, mode);
            formViewUid = getArguments().getString(TAG_FORM_VIEW_UID, formViewUid);
        }
        // Only view mode contributes menu items, so an embedded form never shows its own check
        // icon.
        setHasOptionsMenu(mode == MODE_VIEW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_form_view, container, false);
        // The holder takes the activity because the toolbar title lives in the activity's layout
        // rather than in this fragment's view.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        prefManager = new PrefManager(getContext());
        // The dialog cannot be cancelled, and only the file upload uses it, from uploadFile until
        // onPostExecute.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // The form is fetched again each time the view is created, for example after returning
        // from the back stack.
        viewForm();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // On the first call form is still null, so no item appears; setLines later invalidates the
        // menu so this runs again once the form and filled are known.
        if (form != null && !filled)
            inflater.inflate(prefManager.getLayoutColorIcon() ? R.menu.chk_black : R.menu.chk, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is consumed even when validation fails, and save runs only when every required
        // field has text.
        if (item.getItemId() == R.id.check) {
            if (validate())
                save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or a result without a data URI is ignored, so the target text view
        // keeps its old value.
        if (requestCode == Utility.REQUEST_READ_FORM_ATTACH && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            uploadFile(data.getData());
        }
    }

    /**
     * Each call returns a new listener that writes into the shared calendar and selectedTextView.
     * The month is zero-based, matching Calendar.MONTH as DatePicker reports it. setError(null)
     * clears any mark that validate left on that field.
     */
    public DatePickerDialog.OnDateSetListener getDateListener() {
        return new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                selectedCalendar.set(Calendar.YEAR, year);
                selectedCalendar.set(Calendar.MONTH, month);
                selectedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.form_view_date_format), Locale.US);
                selectedTextView.setText(sdf.format(selectedCalendar.getTime()));
                selectedTextView.setError(null);
            }
        };
    }

    public Calendar getSelectedCalendar() {
        return selectedCalendar;
    }

    public void setSelectedTextView(TextView textView) {
        selectedTextView = textView;
    }

    /**
     * CATEGORY_OPENABLE limits the results to URIs that openInputStream can read, and the result
     * comes back in onActivityResult under REQUEST_READ_FORM_ATTACH.
     */
    public void openFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, Utility.REQUEST_READ_FORM_ATTACH);
    }

    /**
     * Only lines whose valueView is a TextView and whose required equals 1 are checked, and
     * whitespace-only text counts as empty. Every failing field is marked, not just the first: two
     * blank required fields both get an error and the method returns false. With no form loaded it
     * returns false.
     */
    public boolean validate() {
        if (form == null)
            return false;

        boolean valid = true;
        for (FormLine line : form.lines) {
            if (line.required == 1 && line.valueView instanceof TextView
                    && ((TextView) line.valueView).getText().toString().trim().length() == 0) {
                ((TextView) line.valueView).setError(String.format(getString(R.string.form_error_empty), line.hint));
                valid = false;
            }
        }
        return valid;
    }

    /**
     * When offline, only a toast is shown and the lines layout stays empty until the view is
     * created again.
     */
    private void viewForm() {
        if (Utility.isOnline(getActivity()))
            viewFormOnline();
        else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * The form is fetched from URL_APP_FORM with the uid appended after a slash. When success is
     * false, the server message is toasted and nothing is rendered. A network error is only
     * logged, so the form stays blank.
     */
    private void viewFormOnline() {
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", Utility.URL_APP_FORM, formViewUid),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_FORM, Utility.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getBoolean(Utility.TAG_SUCCESS)) {
                                form = new Form(json.getJSONObject(Utility.TAG_DATA), Form.FROM_FORM_VIEW);
                                if (mode == MODE_VIEW)
                                    viewHolder.toolbarText.setText(form.name);

                                // For logged-in users, rendering waits for the second request so
                                // that their earlier answers can be filled in; guests get a blank
                                // form at once.
                                if (prefManager.isLoggedIn())
                                    viewFormSubmitOnline();
                                else
                                    setLines(null);
                            } else {
                                String errorMsg = json.getString(Utility.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_FORM, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    Log.i(TAG, new String(response.data));
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getBearerHeaders();
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_FORM);
    }

    /**
     * Whatever the outcome, this ends in setLines: saved values on success, and null on a false
     * flag, null data, a JSON error or a network error. That way a loaded form is always rendered
     * once.
     */
    private void viewFormSubmitOnline() {
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", Utility.URL_APP_FORM_SUBMIT_VIEW, formViewUid),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_FORM_SUBMIT, Utility.TAG_LOG_RESPONSE, response));
                        JSONObject jValue = null;
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getBoolean(Utility.TAG_SUCCESS) && !json.isNull(Utility.TAG_DATA)) {
                                FormReport report = new FormReport(json.getJSONObject(Utility.TAG_DATA), FormReport.FROM_VIEW);
                                // filled is set only when the report holds data; otherwise it
                                // keeps its earlier value.
                                filled = report.jData != null;
                                jValue = report.jData;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setLines(jValue);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    Log.i(TAG, new String(response.data));
                }
                setLines(null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getBearerHeaders();
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_FORM_SUBMIT);
    }

    /**
     * Old rows are removed first, so calling this again rebuilds the form rather than appending to
     * it. jValue may be null, which gives empty rows. This is called only after form has been
     * assigned.
     */
    private void setLines(JSONObject jValue) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        viewHolder.linesLayout.removeAllViews();
        for (FormLine line : form.lines) {
            viewHolder.linesLayout.addView(line.getView(getContext(), inflater, this, jValue),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // invalidateOptionsMenu makes onCreateOptionsMenu run again now that form and filled are
        // set. The null check covers a response that arrives after the fragment has detached.
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * Saving needs both a connection and a login; each failed check gets its own toast and sends
     * nothing.
     */
    private void save() {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn())
                saveOnline();
            else
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each TextView-based line's text is stored under its label, so two lines with the same label
     * leave only the later value. A JSONException stops the collection part way, but the request
     * is still sent with whatever was gathered. The answers go as form parameters: the view uid
     * plus the JSON object as a string.
     */
    public void saveOnline() {
        // The object is final so that the anonymous getParams override can read it when Volley
        // builds the body.
        final JSONObject data = new JSONObject();
        try {
            for (FormLine line : form.lines) {
                if (line.valueView instanceof TextView)
                    data.put(line.label, ((TextView) line.valueView).getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        strReq = new StringRequest(Request.Method.POST, Utility.URL_APP_FORM_SUBMIT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_FORM, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean(Utility.TAG_SUCCESS)) {
                        filled = true;
                        if (!json.isNull(Utility.TAG_MESSAGE))
                            Toast.makeText(getContext(), json.getString(Utility.TAG_MESSAGE), Toast.LENGTH_LONG).show();
                        // RESULT_OK tells the activity that opened this screen that a submission
                        // was stored.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMsg = json.getString(Utility.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_FORM, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    Log.i(TAG, new String(response.data));
                }
                // Every Volley error is reported as a connection error, including HTTP error
                // statuses that carry a body.
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getBearerHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_VIEW_UID, formViewUid);
                params.put(TAG_FORM_DATA, data.toString());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_FORM);
    }

    /**
     * These headers are shared by all three Volley requests: a JSON Accept header, the stored
     * bearer token and the preferred language.
     */
    private Map<String, String> getBearerHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("Accept", "application/json");
        params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
        params.put("Accept-Language", prefManager.getLanguage());
        return params;
    }

    /**
     * selectedTextView is read now and handed to the task, so a later change to the field does not
     * redirect where the uploaded file name is written.
     */
    private void uploadFile(Uri fileUri) {
        if (Utility.isOnline(getActivity())) {
            pDialog.setMessage(getString(R.string.form_view_upload_file));
            if (!pDialog.isShowing())
                pDialog.show();
            new UploadFileTask(getActivity().getContentResolver(), selectedTextView).execute(fileUri);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The task sends one chosen file as a hand-built multipart POST over HttpURLConnection on a
     * background thread. The token and language are read from preferences in the constructor, on
     * the calling thread. Here the token travels as a form field, not as an Authorization header.
     */
    private class UploadFileTask extends AsyncTask<Uri, Void, String> {
        private final ContentResolver resolver;
        private final TextView fileText;
        private final String token;
        private final String language;

        UploadFileTask(ContentResolver resolver, TextView fileText) {
            this.resolver = resolver;
            this.fileText = fileText;
            this.token = prefManager.getUserToken();
            this.language = prefManager.getLanguage();
        }

        @Override
        protected String doInBackground(Uri... uris) {
            Uri uri = uris[0];
            // getType may return null, and that choice decides both the endpoint and whether a
            // file_type part is sent.
            String mimeType = resolver.getType(uri);
            String fileName = uri.getLastPathSegment();
            // The provider's display name replaces the URI's last path segment when the cursor has
            // a non-null first row; otherwise the path segment stays as the name.
            Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && !cursor.isNull(0))
                    fileName = cursor.getString(0);
                cursor.close();
            }

            String lineEnd = "\r\n";
            // The boundary is derived from the current time, which makes it differ between
            // uploads.
            String boundary = "form" + System.currentTimeMillis();
            String boundaryLine = "--" + boundary + lineEnd;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(mimeType != null
                        ? Utility.URL_FORM_UPLOAD_FILE_TYPE : Utility.URL_FORM_UPLOAD_FILE).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                // The text fields are written before the file part, each preceded by the same
                // boundary line.
                Utility.putParams(request, lineEnd, boundaryLine, Utility.TAG_TOKEN, token);
                Utility.putParams(request, lineEnd, boundaryLine, Utility.TAG_HL, language);
                if (mimeType != null)
                    Utility.putParams(request, lineEnd, boundaryLine, TAG_FILE_TYPE, mimeType);
                request.writeBytes(boundaryLine);
                // The file name goes into the part header exactly as obtained, inside double
                // quotes.
                request.writeBytes("Content-Disposition: form-data; name=\"" + TAG_FILE + "\"; filename=\"" + fileName + "\"" + lineEnd);
                request.writeBytes(lineEnd);
                InputStream input = resolver.openInputStream(uri);
                byte[] buffer = new byte[8192];
                int count;
                // The file is copied in 8 KB chunks, so it is never held in memory all at once.
                while ((count = input.read(buffer)) != -1)
                    request.write(buffer, 0, count);
                input.close();
                request.writeBytes(lineEnd);
                // The closing delimiter is the boundary with a trailing double dash, which ends
                // the multipart body.
                request.writeBytes("--" + boundary + "--" + lineEnd);
                request.flush();
                request.close();

                // For status 400 and above the error stream is read instead, so a server's JSON
                // error body still reaches onPostExecute.
                InputStream responseStream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                while ((count = responseStream.read(buffer)) != -1)
                    output.write(buffer, 0, count);
                responseStream.close();
                connection.disconnect();
                // A null return below marks an IOException; any HTTP response, error statuses
                // included, comes back as a decoded string.
                return output.toString("UTF-8");
            } catch (IOException e) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_FORM_FILE, Utility.TAG_LOG_ERROR, e.getMessage()));
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            if (pDialog.isShowing())
                pDialog.dismiss();

            if (response == null) {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }

            Log.d(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_FORM_FILE, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject json = new JSONObject(response);
                // This endpoint marks failure with an error flag rather than the success flag the
                // Volley endpoints use. On success the server's file value replaces the text
                // view's content, and any validation error on it is cleared.
                if (!json.getBoolean(Utility.TAG_ERROR)) {
                    fileText.setText(json.getString(TAG_FILE));
                    fileText.setError(null);
                } else {
                    String errorMsg = json.getString(Utility.TAG_ERROR_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_FORM_FILE, Utility.TAG_LOG_ERROR, errorMsg));
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the latest Volley request is cancelled; a running UploadFileTask is left to finish.
     */
    @Override
    public void onStop() {
        if (strReq != null)
            strReq.cancel();
        super.onStop();
    }

    /**
     * The holder caches the two views the fragment updates: the toolbar title from the activity
     * and the container that setLines fills.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final LinearLayout linesLayout;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            linesLayout = view.findViewById(R.id.form_view_lines);
        }
    }
}
