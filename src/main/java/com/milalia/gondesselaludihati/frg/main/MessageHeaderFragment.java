package com.milalia.gondesselaludihati.frg.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.milalia.gondesselaludihati.adpt.main.MessageHeaderAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.MessageHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use the {@link MessageHeaderFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MessageHeaderFragment extends Fragment {
    private static final String TAG_VIEW_MESSAGE = "view_message";
    private static final String TAG_REMOVE_MESSAGE_HEADER = "remove_message_header";

    // JSON Node names
    private static final String TAG_CURRENT_PAGE = "currentPage";
    private static final String TAG_NUM_PAGE = "numPage";
    private static final String TAG_MESSAGES = "messages";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_FROM_TYPE = "from_type";
    private static final String TAG_FROM_VIEW_UID = "from_view_uid";
    private static final String TAG_TO_TYPE = "to_type";
    private static final String TAG_TO_VIEW_UID = "to_view_uid";

    private static final String TAG_DATA_CURRENT_PAGE = "current_page";
    private static final String TAG_DATA_LAST_PAGE = "last_page";

    private static final int FLAG_ALL = 0;
    private static final int FLAG_UNREAD = 1;

    private View rootView;

    private ArrayList<MessageHeader> messages;
    private PrefManager prefManager;
    private int currentPage;
    private int numPage;
    private int flag;

    private static final String TAG = MessageHeaderFragment.class.getSimpleName();
    private StringRequest strReq;

    private ViewHolder viewHolder;

    private Boolean isFirst = true;

    // 0 = user messages, 1 = admin messages
    public int adminFlag = 0;

    public static class ViewHolder {
        public final ListView listMessage;
        public final TextView noMessageView;
        public final ScrollView messageScroll;
        public final Button reloadButton;
        public final RelativeLayout loadingLayout;
        public final RadioGroup toggleGroup;
        public final RadioButton allButton;

        public ViewHolder(View view, Activity activity) {
            listMessage = view.findViewById(R.id.message_list);
            noMessageView = view.findViewById(R.id.no_message);
            messageScroll = view.findViewById(R.id.message_scroll);
            reloadButton = view.findViewById(R.id.reload_button);
            loadingLayout = view.findViewById(R.id.reload_loading);
            toggleGroup = view.findViewById(R.id.toggle);
            allButton = view.findViewById(R.id.all);
        }
    }

    public MessageHeaderFragment() {
        // Required empty public constructor
    }

    public static MessageHeaderFragment newInstance() {
        MessageHeaderFragment fragment = new MessageHeaderFragment();
        fragment.adminFlag = 0;
        return fragment;
    }

    public static MessageHeaderFragment newInstanceAdmin() {
        MessageHeaderFragment fragment = new MessageHeaderFragment();
        fragment.adminFlag = 1;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message_header, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        init();
        return rootView;
    }

    public void viewMessageAll() {
        viewHolder.listMessage.setAdapter(null);
        currentPage = 0;
        messages = new ArrayList<>();
        flag = FLAG_ALL;
        viewHolder.allButton.setChecked(true);
        viewMessage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Utility.REQUEST_READ_MESSAGE) {
            if (flag == FLAG_UNREAD || currentPage == 1) {
                viewHolder.listMessage.setAdapter(null);
                currentPage = 0;
                messages = new ArrayList<>();
            }
            viewMessage();
        }
        else if (requestCode == Utility.REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                viewMessage();
            }
        }
    }

    private void init() {
        currentPage = 0;
        messages = new ArrayList<MessageHeader>();
        prefManager = new PrefManager(getActivity());

        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMessage();
            }
        });
        Utility.changeTextColor(getContext(), viewHolder.reloadButton);

        viewHolder.toggleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // get selected radio button from radioGroup
                int selectedId = viewHolder.toggleGroup.getCheckedRadioButtonId();

                // find the radiobutton by returned id
                View checkedRadioButton = viewHolder.toggleGroup.findViewById(selectedId);

                int index = viewHolder.toggleGroup.indexOfChild(checkedRadioButton);
                refreshMessage(index);
            }
        });

        viewMessage();
    }

    private void viewMessage() {
        // Show no connection notification
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.no_connection_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // Check active session
        prefManager = new PrefManager(getActivity());
        if (!prefManager.isLoggedIn()) {
            // Not in active session
            Toast.makeText(getActivity(), getString(R.string.not_login_error), Toast.LENGTH_SHORT).show();
            return;
        }
        viewMessageOnline();
    }

    private void viewMessageOnline() {
        setLoadingLayout();
        if (adminFlag == 1) {
            String url = "";
            if(flag == FLAG_UNREAD) {
                url = Utility.URL_APP_ADMIN_MESSAGE  + "?unread=1&page=" + (currentPage + 1);
            }
            else {
                url = Utility.URL_APP_ADMIN_MESSAGE + "?page=" + (currentPage + 1);
            }

            strReq = new StringRequest(Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MESSAGE, Utility.TAG_LOG_RESPONSE, response));

                            try {
                                JSONObject json = new JSONObject(response);

                                boolean success = json.getBoolean(Utility.TAG_SUCCESS);

                                if(success) {
                                    if (!json.isNull(Utility.TAG_DATA)) {
                                        JSONObject meta = json.getJSONObject(Utility.TAG_DATA);
                                        currentPage = meta.getInt(TAG_DATA_CURRENT_PAGE);
                                        numPage = meta.getInt(TAG_DATA_LAST_PAGE);

                                        if (!meta.isNull(Utility.TAG_DATA)) {
                                            messages = MessageHeader.fromJsonMessageHeaderAdmin(
                                                    messages, meta.getJSONArray(Utility.TAG_DATA));
                                            loadMessages();
                                        }
                                    }
                                } else {
                                    String errorMsg = json.getString(Utility.TAG_MESSAGE);
                                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MESSAGE, Utility.TAG_LOG_ERROR, errorMsg));
                                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // JSON error
                                e.printStackTrace();
                            }

                            setReloadButton();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null && networkResponse.data != null) {
                        String jsonError = new String(networkResponse.data);
                        Log.i(TAG, jsonError);
                    }
                    viewHolder.reloadButton.setVisibility(View.VISIBLE);
                    viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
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
        } else {
            String url = "";
            if(flag == FLAG_UNREAD) {
                url = Utility.URL_APP_USER_MESSAGE  + "?hide_driver=1&unread=1&page=" + (currentPage + 1);
            }
            else {
                url = Utility.URL_APP_USER_MESSAGE + "?hide_driver=1&page=" + (currentPage + 1);
            }

            strReq = new StringRequest(Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MESSAGE, Utility.TAG_LOG_RESPONSE, response));

                            try {
                                JSONObject json = new JSONObject(response);

                                boolean success = json.getBoolean(Utility.TAG_SUCCESS);

                                if(success) {
                                    if (!json.isNull(Utility.TAG_DATA)) {
                                        JSONObject meta = json.getJSONObject(Utility.TAG_DATA);
                                        currentPage = meta.getInt(TAG_DATA_CURRENT_PAGE);
                                        numPage = meta.getInt(TAG_DATA_LAST_PAGE);

                                        if (!meta.isNull(Utility.TAG_DATA)) {
                                            messages = MessageHeader.fromJsonMessageHeaderAdmin(
                                                    messages, meta.getJSONArray(Utility.TAG_DATA));
                                            loadMessages();
                                        }
                                    }
                                } else {
                                    String errorMsg = json.getString(Utility.TAG_MESSAGE);
                                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MESSAGE, Utility.TAG_LOG_ERROR, errorMsg));
                                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // JSON error
                                e.printStackTrace();
                            }

                            setReloadButton();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null && networkResponse.data != null) {
                        String jsonError = new String(networkResponse.data);
                        Log.i(TAG, jsonError);
                    }
                    viewHolder.reloadButton.setVisibility(View.VISIBLE);
                    viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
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
        }

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MESSAGE);
    }

    @Override
    public void onStop() {
        if(strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    private void loadMessages(){
        if(messages != null && messages.size() > 0) {
            // Display scroll view
            viewHolder.messageScroll.setVisibility(View.VISIBLE);
            viewHolder.noMessageView.setVisibility(View.GONE);

            MessageHeaderAdapter messageAdapter = new MessageHeaderAdapter(getActivity(), R.layout.list_message_header, messages, this);
            viewHolder.listMessage.setAdapter(messageAdapter);
        }
        else {
            // Hide scroll view
            viewHolder.messageScroll.setVisibility(View.GONE);
            viewHolder.noMessageView.setVisibility(View.VISIBLE);

            if(flag == FLAG_UNREAD) {
                viewHolder.noMessageView.setText(getString(R.string.message_header_no_message_unread));
            }
            else {
                viewHolder.noMessageView.setText(getString(R.string.message_header_no_message));
            }
        }
    }

    public void refreshMessage(int newFlag) {
        if (flag != newFlag) {
            viewHolder.listMessage.setAdapter(null);
        }

        if (flag != newFlag || currentPage == 1) {
            flag = newFlag;
            currentPage = 0;
            messages = new ArrayList<MessageHeader>();
            viewMessage();
        }
    }

    private void setLoadingLayout() {
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
    }

    private void setReloadButton() {
        if(currentPage < numPage) {
            // More data to load
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        }
        else {
            // No more data to load
            viewHolder.reloadButton.setVisibility(View.INVISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    public void removeMessage(final int fromType, final String fromViewUid,
                              final int toType, final String toViewUid, final TextView contentText) {
        // Show no connection notification
        if (!Utility.isOnline(getActivity())) {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check active session
        if (!prefManager.isLoggedIn()) {
            // Not in active session
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if(((Activity) getContext()).isFinishing()){
            return;
        }

        removeMessageOnline(fromType, fromViewUid, toType, toViewUid, contentText);
    }

    private void removeMessageOnline(final int fromType, final String fromViewUid,
                                     final int toType, final String toViewUid, final TextView contentText) {
        strReq = new StringRequest(Request.Method.POST, Utility.URL_MESSAGE_REMOVE_MESSAGE_HEADER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_REMOVE_MESSAGE_HEADER, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject json = new JSONObject(response);

                    // Successful
                    if (!json.getBoolean(Utility.TAG_ERROR)) {
                        contentText.setText(null);
                        json.isNull(TAG_MESSAGE);
                    }
                    // Not successful
                    else {
                        String errorMsg = json.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_REMOVE_MESSAGE_HEADER, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_REMOVE_MESSAGE_HEADER, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_FROM_TYPE, String.valueOf(fromType));
                params.put(TAG_FROM_VIEW_UID, fromViewUid);
                params.put(TAG_TO_TYPE, String.valueOf(toType));
                params.put(TAG_TO_VIEW_UID, toViewUid);

                // returning parameters
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_REMOVE_MESSAGE_HEADER);
    }
}
