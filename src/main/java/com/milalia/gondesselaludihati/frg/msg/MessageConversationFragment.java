/*
 * Shows a paged thread of messages between two parties read from the host activity's intent, and
 * lets the user send text, a cropped image or any file, and delete their own messages. The api
 * mode chosen in init sets the endpoints, HTTP method, headers and response shape. Conversation
 * mode posts token forms and reads Utility.TAG_ERROR, while the two app modes send bearer headers
 * and read Utility.TAG_SUCCESS, with paging under Utility.TAG_DATA. Page 1 replaces the list and
 * scrolls to the end, and reaching the top loads the next page. An image upload is followed, in
 * conversation mode, by an image message, and a file streamed by a background task is followed by
 * a file message. Volley requests are kept in strReq, which onStop cancels.
 */
package com.milalia.gondesselaludihati.frg.msg;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.main.ImageAct;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Message;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageConversationFragment extends Fragment {
    private static final String TAG = MessageConversationFragment.class.getSimpleName();

    /**
     * Request tags used for the Volley queue and as log prefixes.
     */
    private static final String TAG_VIEW_MESSAGE = "view_message";
    private static final String TAG_SEND_MESSAGE = "send_message";
    private static final String TAG_SEND_IMAGE = "send_image";
    private static final String TAG_UPLOAD_FILE = "upload_message_file";
    private static final String TAG_REMOVE_MESSAGE = "remove_message";

    /**
     * Parameter names shared by the send, view and upload requests.
     */
    private static final String TAG_FROM_TYPE = "from_type";
    private static final String TAG_FROM_VIEW_UID = "from_view_uid";
    private static final String TAG_TO_TYPE = "to_type";
    private static final String TAG_TO_VIEW_UID = "to_view_uid";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_TYPE = "type";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_FILE = "file";
    private static final String TAG_FILE_TYPE = "file_type";
    private static final String TAG_PAGE = "page";
    private static final String TAG_MESSAGES = "messages";
    /**
     * Paging keys at the top level of a conversation-mode response.
     */
    private static final String TAG_CURRENT_PAGE = "currentPage";
    private static final String TAG_NUM_PAGE = "numPage";
    /**
     * Paging keys inside the Utility.TAG_DATA object of an app-mode response.
     */
    private static final String TAG_DATA_CURRENT_PAGE = "current_page";
    private static final String TAG_DATA_LAST_PAGE = "last_page";

    // the user writing to an app, the app admin answering, and two users writing to each other
    private static final int API_USER = 0;
    /**
     * Chosen only when the intent's admin flag is 1, whatever the recipient type is.
     */
    private static final int API_ADMIN = 1;
    /**
     * Used when the admin flag is not set and the recipient is not Message.TYPE_APP.
     */
    private static final int API_CONVERSATION = 2;

    /**
     * The party values come from the intent once in init and are sent with every party request.
     * fromViewUid may be null, in which case it is left out.
     */
    private int fromType;
    private String fromViewUid;
    private int toType;
    private String toViewUid;
    private int api;

    private ArrayList<Message> messages;
    private MessageAdapter adapter;
    /**
     * The last page loaded and the page count the server reported. Both are 0 before the first
     * response, and refreshMessage sets them back to 0.
     */
    private int currentPage;
    private int numPage;
    /**
     * True while a page request is in flight, so repeated scroll callbacks do not start duplicate
     * loads. Both the response and the error listener clear it.
     */
    private boolean loading;

    private View rootView;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Every Volley request overwrites this field, so onStop cancels only the newest one.
     */
    private StringRequest strReq;
    /**
     * Not cancelable, so the user cannot dismiss it while an upload is running; only hideDialog
     * closes it.
     */
    private ProgressDialog pDialog;

    public MessageConversationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view, adapter and listeners are rebuilt on each call, and init reloads page 1.
        rootView = inflater.inflate(R.layout.fragment_message_conversation, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());
        pDialog = new ProgressDialog(getActivity());
        pDialog.setCancelable(false);

        // Reads the host activity's intent. When the extras are missing, the sender defaults to
        // Message.TYPE_LOGIN_USER and the recipient to Message.TYPE_APP.
        Intent intent = getActivity().getIntent();
        fromType = intent.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, Message.TYPE_LOGIN_USER);
        fromViewUid = intent.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID);
        toType = intent.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, Message.TYPE_APP);
        toViewUid = intent.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID);
        // Optional text passed in by the caller is placed in the input box but not sent.
        String content = intent.getStringExtra(Utility.EXTRA_SELECTED_MESSAGE_CONTENT);
        if (content != null)
            viewHolder.messageText.setText(content);

        // The admin flag is checked first, so an admin thread uses the admin endpoints even when
        // toType is Message.TYPE_APP.
        if (intent.getIntExtra(Utility.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 0) == 1)
            api = API_ADMIN;
        else if (toType == Message.TYPE_APP)
            api = API_USER;
        else
            api = API_CONVERSATION;

        viewHolder.toolbarText.setText(getString(R.string.message_conversation_title));

        messages = new ArrayList<>();
        // The adapter is backed by the same list that setMessages changes, so notifyDataSetChanged
        // is enough to redraw.
        adapter = new MessageAdapter(getContext(), R.layout.list_message_conversation, messages);
        viewHolder.messageList.setAdapter(adapter);
        viewHolder.messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more only when the top row is visible, the list is not empty, no load is
                // running and pages remain. For example, currentPage 1 and numPage 3 request page
                // 2. The count check keeps layout-time scroll events from firing before the first
                // page arrives.
                if (firstVisibleItem == 0 && totalItemCount > 0 && !loading && currentPage < numPage)
                    viewMessage();
            }
        });

        viewHolder.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank input sends nothing; otherwise the trimmed text is what is sent.
                String text = viewHolder.messageText.getText().toString().trim();
                if (text.length() > 0)
                    sendMessage(text, Message.MSG_MESSAGE);
            }
        });

        viewHolder.imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started for this fragment, so the crop result is delivered to its
                // onActivityResult.
                CropImage.activity().start(getContext(), MessageConversationFragment.this);
            }
        });

        viewHolder.fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepts any MIME type that can be opened as a stream; the result comes back
                // under Utility.REQUEST_READ_MESSAGE_ATTACH.
                Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                fileIntent.setType("*/*");
                startActivityForResult(fileIntent, Utility.REQUEST_READ_MESSAGE_ATTACH);
            }
        });

        Utility.changeBackgroundColor(getContext(), viewHolder.sendButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.imageButton);
        Utility.changeBackgroundColor(getContext(), viewHolder.fileButton);

        // Each view creation starts again from page 1.
        refreshMessage();
    }

    /**
     * Setting currentPage to 0 makes viewMessage ask for page 1, which clears the list before
     * filling it. Sends call this to show the new message.
     */
    public void refreshMessage() {
        currentPage = 0;
        numPage = 0;
        viewMessage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished crop returns a URI to upload, and a crop error is only logged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                sendImage(result.getUri());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(Utility.TAG_CROP_IMAGE, error.getMessage());
            }
        } else if (requestCode == Utility.REQUEST_READ_MESSAGE_ATTACH && resultCode == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            // Only a successful pick that carries a URI is uploaded; a cancelled picker is
            // ignored.
            sendFile(data.getData());
        }
    }

    /**
     * Returns a new map on each call, so callers can add their own keys safely. The token and
     * language are included only in conversation mode. The sender uid is left out when null, while
     * the recipient uid is always put.
     */
    private Map<String, String> getPartyParams() {
        Map<String, String> params = new HashMap<>();
        if (api == API_CONVERSATION) {
            params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
            params.put(Utility.TAG_HL, prefManager.getLanguage());
        }
        params.put(TAG_FROM_TYPE, String.valueOf(fromType));
        if (fromViewUid != null)
            params.put(TAG_FROM_VIEW_UID, fromViewUid);
        params.put(TAG_TO_TYPE, String.valueOf(toType));
        params.put(TAG_TO_VIEW_UID, toViewUid);
        return params;
    }

    /**
     * Headers for the two app modes: JSON accept, the stored bearer token and the language.
     */
    private Map<String, String> getBearerHeaders() {
        Map<String, String> params = new HashMap<>();
        params.put("Accept", "application/json");
        params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
        params.put("Accept-Language", prefManager.getLanguage());
        return params;
    }

    /**
     * Conversation mode succeeds when the error flag is false, while the app modes read a success
     * flag. A missing key throws, and callers catch it.
     */
    private boolean isSuccess(JSONObject json) throws JSONException {
        return api == API_CONVERSATION ? !json.getBoolean(Utility.TAG_ERROR) : json.getBoolean(Utility.TAG_SUCCESS);
    }

    /**
     * Picks the error-message key that matches the response shape of the current mode.
     */
    private String getErrorMessage(JSONObject json) throws JSONException {
        return json.getString(api == API_CONVERSATION ? Utility.TAG_ERROR_MESSAGE : Utility.TAG_MESSAGE);
    }

    /**
     * Shared by all requests. It clears loading, hides the dialog and enables the send button
     * again, so any failure unlocks the screen. When the server sent a body, it is logged as well.
     */
    private Response.ErrorListener getErrorListener(final String tag) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                hideDialog();
                viewHolder.sendButton.setEnabled(true);
                Log.e(TAG, String.format("[%s][%s] %s", tag, Utility.TAG_LOG_ERROR, error.getMessage()));
                if (error.networkResponse != null && error.networkResponse.data != null)
                    Log.i(TAG, new String(error.networkResponse.data));
            }
        };
    }

    /**
     * Asks for the page after the last one loaded: page 1 after refreshMessage, then 2, 3 and so
     * on.
     */
    private void viewMessage() {
        if (Utility.isOnline(getActivity()))
            viewMessageOnline(currentPage + 1);
        else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * loading is set before the request is built, so scrolling cannot queue a second load.
     * Conversation mode POSTs a form body. The app modes switch to GET, encode the party values
     * and the page into the query string, and use the admin or the user URL.
     */
    private void viewMessageOnline(final int page) {
        loading = true;

        int method = Request.Method.POST;
        String url = Utility.URL_MESSAGE_CONVERSATION_GET;
        if (api != API_CONVERSATION) {
            method = Request.Method.GET;
            Uri.Builder builder = Uri.parse(api == API_ADMIN ? Utility.URL_APP_ADMIN_GET_MESSAGE : Utility.URL_APP_USER_MESSAGE_SHOW).buildUpon();
            for (Map.Entry<String, String> param : getPartyParams().entrySet())
                builder.appendQueryParameter(param.getKey(), param.getValue());
            builder.appendQueryParameter(TAG_PAGE, String.valueOf(page));
            url = builder.build().toString();
        }

        strReq = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cleared first, so a response that fails to parse still allows the next load.
                loading = false;
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MESSAGE, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject json = new JSONObject(response);
                    if (isSuccess(json)) {
                        JSONArray list;
                        if (api == API_CONVERSATION) {
                            // The server's own page numbers replace the local ones, so the scroll
                            // check uses what the server reports.
                            currentPage = json.getInt(TAG_CURRENT_PAGE);
                            numPage = json.getInt(TAG_NUM_PAGE);
                            list = json.getJSONArray(TAG_MESSAGES);
                        } else {
                            // App modes nest both the paging numbers and the message array inside
                            // the data object.
                            JSONObject data = json.getJSONObject(Utility.TAG_DATA);
                            currentPage = data.getInt(TAG_DATA_CURRENT_PAGE);
                            numPage = data.getInt(TAG_DATA_LAST_PAGE);
                            list = data.getJSONArray(Utility.TAG_DATA);
                        }
                        // The requested page is passed on, not the one the server returned, to
                        // decide between clearing and appending.
                        setMessages(list, page);
                    } else {
                        String errorMsg = getErrorMessage(json);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MESSAGE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, getErrorListener(TAG_VIEW_MESSAGE)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Conversation mode keeps Volley's default headers; the app modes need the bearer
                // headers.
                return api == API_CONVERSATION ? super.getHeaders() : getBearerHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = getPartyParams();
                // Conversation mode reads the page from the form body under TAG_CURRENT_PAGE.
                params.put(TAG_CURRENT_PAGE, String.valueOf(page));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MESSAGE);
    }

    /**
     * Page 1 clears the list and selects the last row. For a later page, it selects the index
     * equal to the number of rows just added. For example, 20 rows before and 35 after gives
     * position 15, which keeps the view on the message that was on top before the load.
     */
    private void setMessages(JSONArray list, int page) {
        if (page == 1)
            messages.clear();
        int count = messages.size();
        Message.fromJsonMessageConversation(list, messages);
        adapter.notifyDataSetChanged();

        if (page == 1)
            viewHolder.messageList.setSelection(messages.size() - 1);
        else
            viewHolder.messageList.setSelection(messages.size() - count);
    }

    /**
     * Used for typed text and also to post the value returned by an image or file upload. The send
     * button stays disabled until the response or the error listener enables it again.
     */
    private void sendMessage(final String content, final int type) {
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        viewHolder.sendButton.setEnabled(false);

        // Each mode has its own send endpoint; the admin mode is checked only after conversation
        // mode.
        String url = api == API_CONVERSATION ? Utility.URL_MESSAGE_CONVERSATION_SEND
                : api == API_ADMIN ? Utility.URL_APP_ADMIN_SEND_MESSAGE : Utility.URL_APP_USER_MESSAGE_SEND;

        strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                viewHolder.sendButton.setEnabled(true);
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SEND_MESSAGE, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject json = new JSONObject(response);
                    if (isSuccess(json)) {
                        // Only a text send clears the input box, so text typed during an image or
                        // file send is kept.
                        if (type == Message.MSG_MESSAGE)
                            viewHolder.messageText.setText("");
                        refreshMessage();
                    } else {
                        String errorMsg = getErrorMessage(json);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SEND_MESSAGE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, getErrorListener(TAG_SEND_MESSAGE)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return api == API_CONVERSATION ? super.getHeaders() : getBearerHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = getPartyParams();
                params.put(TAG_CONTENT, content);
                params.put(TAG_TYPE, String.valueOf(type));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_SEND_MESSAGE);
    }

    /**
     * Shows the blocking dialog during the upload; the response or the error listener hides it.
     */
    private void sendImage(final Uri photoUri) {
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        pDialog.setMessage(getString(R.string.upload_image));
        showDialog();

        // Each mode has its own image endpoint.
        String url = api == API_CONVERSATION ? Utility.URL_MESSAGE_CONVERSATION_UPLOAD_IMAGE
                : api == API_ADMIN ? Utility.URL_APP_ADMIN_SEND_IMAGE : Utility.URL_APP_USER_MESSAGE_IMAGE_SEND;

        strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideDialog();
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SEND_IMAGE, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject json = new JSONObject(response);
                    if (isSuccess(json)) {
                        // In conversation mode the upload response carries a value under
                        // Utility.TAG_MESSAGE, which is then sent as an image message. The app
                        // modes only reload the thread.
                        if (api == API_CONVERSATION)
                            sendMessage(json.getString(Utility.TAG_MESSAGE), Message.MSG_IMAGE);
                        else
                            refreshMessage();
                    } else {
                        String errorMsg = getErrorMessage(json);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SEND_IMAGE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, getErrorListener(TAG_SEND_IMAGE)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return api == API_CONVERSATION ? super.getHeaders() : getBearerHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                // The image type is the file extension taken from the URI path.
                String imageType = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(photoUri.getPath())).toString());
                Bitmap bitmap = null;
                try {
                    // Decoding and scaling to the max width and height resources happen here, when
                    // Volley builds the body, not when the request is created.
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoUri);
                    bitmap = Utility.getBitmapByMax(bitmap, getResources().getInteger(R.integer.message_photo_max_width),
                            getResources().getInteger(R.integer.message_photo_max_height));
                } catch (IOException e) {
                    // If decoding fails, bitmap stays null and is still passed to
                    // Utility.getStringImage.
                    e.printStackTrace();
                }

                Map<String, String> params;
                // Conversation-mode image uploads send only the token and language; the app modes
                // send the party values with the image.
                if (api == API_CONVERSATION) {
                    params = new HashMap<>();
                    params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                    params.put(Utility.TAG_HL, prefManager.getLanguage());
                } else {
                    params = getPartyParams();
                }
                params.put(TAG_IMAGE, Utility.getStringImage(bitmap, imageType));
                params.put(TAG_IMAGE_TYPE, imageType);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueueLong(strReq, TAG_SEND_IMAGE);
    }

    /**
     * The upload runs on an AsyncTask. Its onPostExecute hides the dialog and, on success, sends
     * the file message.
     */
    private void sendFile(Uri fileUri) {
        if (Utility.isOnline(getActivity())) {
            pDialog.setMessage(getString(R.string.message_conversation_upload_file));
            showDialog();
            new UploadFileTask(getActivity().getContentResolver()).execute(fileUri);
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts one file as multipart form data with HttpURLConnection, outside Volley, so onStop does
     * not cancel it. The token and language are read in the constructor, on the calling thread.
     * doInBackground returns the response text, or null when an IOException occurs.
     */
    private class UploadFileTask extends AsyncTask<Uri, Void, String> {
        private final ContentResolver resolver;
        private final String token;
        private final String language;

        UploadFileTask(ContentResolver resolver) {
            this.resolver = resolver;
            this.token = prefManager.getUserToken();
            this.language = prefManager.getLanguage();
        }

        @Override
        protected String doInBackground(Uri... uris) {
            Uri uri = uris[0];
            String mimeType = resolver.getType(uri);
            // The last path segment is only the fallback name; the provider's DISPLAY_NAME
            // replaces it when present.
            String fileName = uri.getLastPathSegment();
            Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && !cursor.isNull(0))
                    fileName = cursor.getString(0);
                cursor.close();
            }

            String lineEnd = "\r\n";
            // The boundary is built from the current time, so each upload uses a different
            // separator.
            String boundary = "message" + System.currentTimeMillis();
            String boundaryLine = "--" + boundary + lineEnd;
            try {
                // The endpoint depends on whether the resolver knew the MIME type; when it did,
                // the type is also sent as its own part.
                HttpURLConnection connection = (HttpURLConnection) new URL(mimeType != null
                        ? Utility.URL_MESSAGE_CONVERSATION_UPLOAD_FILE_TYPE : Utility.URL_MESSAGE_CONVERSATION_UPLOAD_FILE).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                // The text parts are written before the file part, in this order: token, language,
                // then the optional type.
                Utility.putParams(request, lineEnd, boundaryLine, Utility.TAG_TOKEN, token);
                Utility.putParams(request, lineEnd, boundaryLine, Utility.TAG_HL, language);
                if (mimeType != null)
                    Utility.putParams(request, lineEnd, boundaryLine, TAG_FILE_TYPE, mimeType);
                // The file part opens with its boundary and its disposition header, then a blank
                // line, then the raw bytes.
                request.writeBytes(boundaryLine);
                request.writeBytes("Content-Disposition: form-data; name=\"" + TAG_FILE + "\"; filename=\"" + fileName + "\"" + lineEnd);
                request.writeBytes(lineEnd);
                InputStream input = resolver.openInputStream(uri);
                byte[] buffer = new byte[8192];
                int count;
                // Copies the content in 8 KB chunks, so the whole file is never held in memory.
                while ((count = input.read(buffer)) != -1)
                    request.write(buffer, 0, count);
                input.close();
                request.writeBytes(lineEnd);
                // The closing boundary ends with two dashes, which ends the multipart body.
                request.writeBytes("--" + boundary + "--" + lineEnd);
                request.flush();
                request.close();

                // Status 400 and above is read from the error stream, so a JSON error body can
                // still be parsed in onPostExecute.
                InputStream responseStream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                while ((count = responseStream.read(buffer)) != -1)
                    output.write(buffer, 0, count);
                responseStream.close();
                connection.disconnect();
                return output.toString("UTF-8");
            } catch (IOException e) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_FILE, Utility.TAG_LOG_ERROR, e.getMessage()));
                // null tells onPostExecute to show the connection error instead of parsing.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            hideDialog();

            if (response == null) {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                return;
            }

            Log.d(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_FILE, Utility.TAG_LOG_RESPONSE, response));
            try {
                JSONObject json = new JSONObject(response);
                // The upload response is always read in the conversation shape, whatever the api
                // mode is.
                if (!json.getBoolean(Utility.TAG_ERROR)) {
                    // The value returned under TAG_FILE becomes the content of a file message,
                    // which sendMessage posts and then reloads.
                    sendMessage(json.getString(TAG_FILE), Message.MSG_FILE);
                } else {
                    String errorMsg = json.getString(Utility.TAG_ERROR_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_UPLOAD_FILE, Utility.TAG_LOG_ERROR, errorMsg));
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses token-based form parameters in every mode. On success it removes the row from the local
     * list without reloading.
     */
    private void removeMessage(final Message message) {
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        strReq = new StringRequest(Request.Method.POST, Utility.URL_MESSAGE_REMOVE_MESSAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_REMOVE_MESSAGE, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean(Utility.TAG_ERROR)) {
                        // ArrayList.remove(Object) removes the first element equal to this
                        // message.
                        messages.remove(message);
                        adapter.notifyDataSetChanged();
                    } else {
                        String errorMsg = json.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_REMOVE_MESSAGE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, getErrorListener(TAG_REMOVE_MESSAGE)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, message.view_uid);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_REMOVE_MESSAGE);
    }

    /**
     * The file keeps the last path segment of the URL as both its title and its name in the public
     * Downloads folder. It is queued only when storage permission is granted.
     */
    private void downloadFile(String url) {
        String fileName = Uri.parse(url).getLastPathSegment();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setDescription(getString(R.string.dl_downloading));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        if (Utility.isStoragePermissionGranted(getContext())) {
            ((DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            Toast.makeText(getContext(), getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.list_download_failed_permission), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The isShowing checks make showDialog and hideDialog safe to call more than once.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public void onStop() {
        // Volley does not deliver callbacks for a cancelled request, so the dialog and the send
        // button are reset here instead.
        if (strReq != null) {
            strReq.cancel();
            hideDialog();
            viewHolder.sendButton.setEnabled(true);
        }
        super.onStop();
    }

    /**
     * Builds one row per message: own messages are right-aligned in theme colours, and the others
     * are left-aligned on white. Images load through Glide, and files show their name.
     */
    private class MessageAdapter extends ArrayAdapter<Message> {
        private final int resource;

        MessageAdapter(Context context, int resource, ArrayList<Message> messages) {
            super(context, resource, messages);
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated only when there is none to reuse; recycled rows keep
            // their RowHolder in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
                convertView.setTag(new RowHolder(convertView));
            }
            RowHolder holder = (RowHolder) convertView.getTag();
            final Message message = getItem(position);

            if (message.role == Message.ROLE_FROM) {
                holder.rowLayout.setGravity(Gravity.END);
                Utility.changeBackgroundColor(getContext(), holder.bubbleLayout);
                Utility.changeTextColorFont(getContext(), holder.contentText);
            } else {
                holder.rowLayout.setGravity(Gravity.START);
                holder.bubbleLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
                holder.contentText.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            }

            // Every branch sets both views' visibility, because recycled rows may come from the
            // other message type.
            if (message.type == Message.MSG_IMAGE) {
                holder.contentText.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                Glide.with(getContext()).load(message.content).apply(Utility.defaultRequestOptions()).into(holder.image);
            } else {
                holder.image.setVisibility(View.GONE);
                holder.contentText.setVisibility(View.VISIBLE);
                // A file message shows only the last path segment of its URL.
                holder.contentText.setText(message.type == Message.MSG_FILE
                        ? Uri.parse(message.content).getLastPathSegment() : message.content);
            }
            holder.dateText.setText(message.creation_date != null ? Utility.getFriendlyTimeString(message.creation_date) : "");

            // A new listener is set on each bind, so a recycled row acts on its current message.
            // Images open in ImageAct, files ask before downloading, and text does nothing.
            holder.bubbleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (message.type == Message.MSG_IMAGE) {
                        Intent intent = new Intent(getContext(), ImageAct.class);
                        intent.putExtra(Utility.EXTRA_URL, message.content);
                        startActivity(intent);
                    } else if (message.type == Message.MSG_FILE) {
                        AlertDialog dialog = new AlertDialog.Builder(getContext())
                                .setTitle(getString(R.string.message_conversation_attach_download_confirmation_title))
                                .setMessage(getString(R.string.message_conversation_attach_download_confirmation_message))
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        downloadFile(message.content);
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), null)
                                .create();
                        dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
                        dialog.show();
                    }
                }
            });

            holder.bubbleLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Only the user's own messages that have a view_uid can be removed. Returning
                    // false lets the long press go unhandled.
                    if (message.role != Message.ROLE_FROM || message.view_uid == null)
                        return false;

                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.message_conversation_remove_title))
                            .setMessage(getString(R.string.message_conversation_remove_message))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    removeMessage(message);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create();
                    dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
                    dialog.show();
                    return true;
                }
            });

            return convertView;
        }
    }

    private static class RowHolder {
        /**
         * Row widgets looked up once for each inflated row and kept in its tag.
         */
        final LinearLayout rowLayout;
        final LinearLayout bubbleLayout;
        final TextView contentText;
        final ImageView image;
        final TextView dateText;

        RowHolder(View view) {
            rowLayout = view.findViewById(R.id.message_row);
            bubbleLayout = view.findViewById(R.id.message_bubble);
            contentText = view.findViewById(R.id.message_content);
            image = view.findViewById(R.id.message_image);
            dateText = view.findViewById(R.id.message_date);
        }
    }

    /**
     * Widgets of the fragment view. The toolbar title is looked up in the host activity's layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final ListView messageList;
        public final EditText messageText;
        public final ImageButton sendButton;
        public final ImageButton imageButton;
        public final ImageButton fileButton;

        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            messageList = view.findViewById(R.id.message_list);
            messageText = view.findViewById(R.id.message_text);
            sendButton = view.findViewById(R.id.message_send);
            imageButton = view.findViewById(R.id.message_attach_image);
            fileButton = view.findViewById(R.id.message_attach_file);
        }
    }
}
