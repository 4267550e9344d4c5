/*
 * Describes one field of a form, parsed from JSON, and builds the Android input view for it.
 * getView inflates a layout by field type and stores the value widget in valueView so the caller
 * can read it later. With no JSON value it wires input helpers, a date picker or file chooser,
 * through the FormViewFragment. Given a JSON value object, it instead fills the widget read-only
 * from the entry keyed by the field's label. For file fields with a value, the button becomes a
 * download that checks storage permission, asks for confirmation, then runs the inner AsyncTask to
 * save the file to Downloads and open it.
 */
package com.milalia.gondesselaludihati.model;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.frg.form.FormViewFragment;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormLine {

    /**
     * Source flags for the JSON constructor; their values are not the same as Form's flags of the
     * same names.
     */
    public static final int FROM_MY_APP_FORM_FORM = 0;
    public static final int FROM_FORM_VIEW = 2;

    /**
     * Field kinds read from the "type" key; getView picks a layout by these, and any other value
     * yields an empty View.
     */
    public static final int TYPE_SHORT_TEXT = 0;
    public static final int TYPE_LONG_TEXT = 1;
    public static final int TYPE_DATE = 2;
    public static final int TYPE_NUMBER = 3;
    public static final int TYPE_FILE = 4;

    public String form_unique_id = null;
    public String unique_id = null;
    public String view_uid = null;
    public String hint = null;
    public String label = null;
    /**
     * 1 marks a required field, and getView then appends " *" to the hint; any other value is
     * treated as optional.
     */
    public int required = 0;
    public boolean updated = false;
    public int type = TYPE_SHORT_TEXT;
    public int seq = 0;
    /**
     * Widget holding the field's value, set by getView. It is the edit text for text, date and
     * number kinds and the file-name TextView for files.
     */
    public View valueView = null;

    /**
     * Shared between the download confirmation handler, which creates and shows it, and
     * DownloadFileFromURL, which updates and dismisses it. It must exist before the task runs.
     */
    private ProgressDialog pDialog;
    private static final String TAG_FORM_UNIQUE_ID = "form_unique_id";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_HINT = "hint";
    private static final String TAG_LABEL = "label";
    private static final String TAG_REQUIRED = "required";
    private static final String TAG_TYPE = "type";
    private static final String TAG_SEQ = "seq";

    /**
     * Builds a line directly, without JSON; updated starts false.
     */
    public FormLine(int type, int seq) {
        this.type = type;
        this.seq = seq;
        this.updated = false;
    }

    /**
     * One line per array element, read with FROM_MY_APP_FORM_FORM. Elements that are not objects
     * are skipped after the trace prints.
     */
    public static ArrayList<FormLine> fromJsonMyAppFormForm(JSONArray jArray) {
        ArrayList<FormLine> data = new ArrayList<>();
        for(int i=0; i < jArray.length(); i++) {
            try {
                data.add(new FormLine(jArray.getJSONObject(i), FROM_MY_APP_FORM_FORM));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Same walk with FROM_FORM_VIEW, which reads view_uid and leaves form_unique_id, unique_id and
     * seq at their defaults.
     */
    public static ArrayList<FormLine> fromJsonFormView(JSONArray jArray) {
        ArrayList<FormLine> data = new ArrayList<>();
        for(int i=0; i < jArray.length(); i++) {
            try {
                data.add(new FormLine(jArray.getJSONObject(i), FROM_FORM_VIEW));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * All keys are optional: a missing type falls back to TYPE_SHORT_TEXT, and required and seq
     * fall back to 0. A getString or getInt that throws ends the try block, leaving later fields
     * at their defaults.
     */
    public FormLine(JSONObject jObj, int from) {
        try {
            if (from == FROM_MY_APP_FORM_FORM) {
                this.form_unique_id = jObj.isNull(TAG_FORM_UNIQUE_ID) ? null : jObj.getString(TAG_FORM_UNIQUE_ID);
                this.unique_id = jObj.isNull(TAG_UNIQUE_ID) ? null : jObj.getString(TAG_UNIQUE_ID);
                this.label = jObj.isNull(TAG_LABEL) ? null : jObj.getString(TAG_LABEL);
                this.hint = jObj.isNull(TAG_HINT) ? null : jObj.getString(TAG_HINT);
                this.type = jObj.isNull(TAG_TYPE) ? TYPE_SHORT_TEXT : jObj.getInt(TAG_TYPE);
                this.required = jObj.isNull(TAG_REQUIRED) ? 0 : jObj.getInt(TAG_REQUIRED);
                this.updated = false;
                this.seq = jObj.isNull(TAG_SEQ) ? 0 : jObj.getInt(TAG_SEQ);
            } else if (from == FROM_FORM_VIEW) {
                this.view_uid = jObj.isNull(TAG_VIEW_UID) ? null : jObj.getString(TAG_VIEW_UID);
                this.label = jObj.isNull(TAG_LABEL) ? null : jObj.getString(TAG_LABEL);
                this.hint = jObj.isNull(TAG_HINT) ? null : jObj.getString(TAG_HINT);
                this.type = jObj.isNull(TAG_TYPE) ? TYPE_SHORT_TEXT : jObj.getInt(TAG_TYPE);
                this.required = jObj.isNull(TAG_REQUIRED) ? 0 : jObj.getInt(TAG_REQUIRED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * jValue null means an editable entry form. Non-null means a submitted answer set is being
     * shown, and this line's label string is the key into it. Layouts are inflated with no parent,
     * so the caller attaches the returned view.
     */
    public View getView(final Context mContext, LayoutInflater mInflater, final FormViewFragment fragment, JSONObject jValue) {
        View v;
        if (this.type == TYPE_SHORT_TEXT) {
            v = mInflater.inflate(R.layout.frame_form_short_text, null);
            // Value
            final AppCompatEditText editText = v.findViewById(R.id.edit_text);
            TextInputLayout hintFrame = v.findViewById(R.id.input_layout);
            // For example, hint "Phone" with required 1 shows "Phone *".
            hintFrame.setHint(this.hint + (this.required == 1 ? " *" : ""));
            this.valueView = editText;
        } else if (this.type == TYPE_LONG_TEXT) {
            v = mInflater.inflate(R.layout.frame_form_long_text, null);
            // Value
            final AppCompatEditText editText = v.findViewById(R.id.edit_text);
            TextInputLayout hintFrame = v.findViewById(R.id.input_layout);
            hintFrame.setHint(this.hint + (this.required == 1 ? " *" : ""));
            this.valueView = editText;
        } else if (this.type == TYPE_DATE) {
            v = mInflater.inflate(R.layout.frame_form_date, null);
            // Value
            final AppCompatEditText editText = v.findViewById(R.id.edit_text);
            TextInputLayout hintFrame = v.findViewById(R.id.input_layout);
            hintFrame.setHint(this.hint + (this.required == 1 ? " *" : ""));
            // Storing the edit text on the fragment first lets the fragment's date listener know
            // which field to fill. The picker opens at the fragment's currently selected calendar
            // date.
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.setSelectedTextView(editText);
                    new DatePickerDialog(
                            mContext,
                            fragment.getDateListener(),
                            fragment.getSelectedCalendar().get(Calendar.YEAR),
                            fragment.getSelectedCalendar().get(Calendar.MONTH),
                            fragment.getSelectedCalendar().get(Calendar.DAY_OF_MONTH)).show();
                }
            });
            this.valueView = editText;
        } else if (this.type == TYPE_NUMBER) {
            v = mInflater.inflate(R.layout.frame_form_number, null);
            // Value
            final AppCompatEditText editText = v.findViewById(R.id.edit_text);
            TextInputLayout hintFrame = v.findViewById(R.id.input_layout);
            hintFrame.setHint(this.hint + (this.required == 1 ? " *" : ""));
            this.valueView = editText;
        } else if (this.type == TYPE_FILE) {
            v = mInflater.inflate(R.layout.frame_form_file, null);
            // Hint
            TextView labelText = v.findViewById(R.id.label);
            // Upload
            Button uploadButton = v.findViewById(R.id.upload);
            // The label view carries the hint text because this layout uses a plain TextView
            // rather than a TextInputLayout.
            labelText.setHint(this.hint + (this.required == 1 ? " *" : ""));

            // Value
            final TextView fileText = v.findViewById(R.id.file);
            Utility.changeBackgroundColor(mContext, uploadButton);
            this.valueView = fileText;

            try {
                if (jValue != null) {
                    // Looks up the same id as uploadButton, so this is that same button, relabeled
                    // for download.
                    Button downloadButton = v.findViewById(R.id.upload);
                    downloadButton.setText(mContext.getString(R.string.form_view_download));
                    // A missing or null answer hides the button, since there is nothing to
                    // download.
                    if (!jValue.isNull(label)) {
                        final String value = jValue.getString(label);
                        downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Permission is requested only when both read and write are
                                // denied; if either one is granted, the confirmation dialog opens.
                                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Utility.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
                                } else {
                                    AlertDialog builder = new AlertDialog.Builder(mContext)
                                            .setTitle(mContext.getString(R.string.message_conversation_attach_download_confirmation_title))
                                            .setMessage(mContext.getString(R.string.message_conversation_attach_download_confirmation_message))
                                            .setPositiveButton(mContext.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Sets a thread policy that permits all operations
                                                    // on the current thread before the download starts.
                                                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                                                    StrictMode.setThreadPolicy(policy);

                                                    // Show Loader
                                                    pDialog = new ProgressDialog(mContext);
                                                    pDialog.setMessage(mContext.getString(R.string.message_conversation_attach_download_loading));
                                                    pDialog.setIndeterminate(false);
                                                    pDialog.setMax(100);
                                                    pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                    pDialog.setCancelable(true);
                                                    pDialog.show();

                                                    // Download Process
                                                    DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL(mContext);
                                                    // The stored answer is appended to the storage base
                                                    // URL, and its last path segment becomes the saved
                                                    // file name.
                                                    downloadFileFromURL.execute(Utility.URL_SERVER_STORAGE_FORM + value);
                                                }
                                            })
                                            .setNegativeButton(mContext.getString(R.string.cancel), null)
                                            .create();
                                    builder.setOnShowListener(Utility.getDefaultOnShowListener(mContext, builder));
                                    builder.show();
                                }
                            }
                        });
                    } else {
                        downloadButton.setVisibility(View.GONE);
                    }
                } else {
                    // Without a submitted value the button opens the fragment's file chooser. It
                    // records fileText first so the fragment knows where to write the chosen file.
                    uploadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.setSelectedTextView(fileText);
                            fragment.openFileChooser();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // An unknown type yields a blank View and does not touch valueView.
            v = new View(mContext);
        }

        // When showing answers, any TextView value widget (edit texts included, since they extend
        // TextView) gets the stored answer, or "-" when it is missing, and is disabled. valueView
        // keeps whatever an earlier getView call set, so it can still match here for a blank
        // unknown type.
        if (jValue != null && this.valueView instanceof TextView) {
            try {
                ((TextView) this.valueView).setText(jValue.isNull(label) ? "-" : jValue.getString(label));
                ((TextView) this.valueView).setEnabled(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return v;
    }

    /**
     * Downloads one URL into public Downloads, publishing percentage progress to pDialog, then
     * asks the system to open the file. It is an inner class so it can reach the outer pDialog.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        private Context context;

        public DownloadFileFromURL(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            // Only f_url[0] is used.
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getting file length
                int lengthOfFile = connection.getContentLength();
                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                // Output stream to write file in the public downloads directory
                String fileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/" + f_url[0].substring(f_url[0].lastIndexOf("/") + 1);
                File file = new File(fileName);
                OutputStream output = new FileOutputStream(fileName);
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                try {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
                    String mimetype = "*/*";
                    if (extension != null) {
                        mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                    // The authority is the package name plus ".fileprovider", which must match the
                    // provider the app declares. The read-URI flag lets the viewing app open the
                    // content URI.
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mimetype);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // If building or starting the view intent throws, it falls back to opening the
                    // Downloads folder itself.
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "*/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                // Any failure in downloading or opening is only logged; onPostExecute still
                // dismisses the dialog.
                Log.e("Error: ", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Progress strings are the integer percentages built in doInBackground.
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs after doInBackground returns, whether the download succeeded or its failure was
            // logged.
            pDialog.dismiss();
        }
    }
}
