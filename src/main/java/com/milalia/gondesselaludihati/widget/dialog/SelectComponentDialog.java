/*
 * Lets the user choose a component for an item in a MyListFormFragment. On creation it fetches the
 * component list with a POST, fills the list when the reply arrives, and on a tap copies the
 * chosen component onto the item. The tap handler also sets the item's change_menu flag, asks the
 * fragment to reload its submenu list and dismisses. The caller must call init before showing the
 * dialog. Offline or logged-out states show a toast; server and parse errors are only logged.
 */
package com.milalia.gondesselaludihati.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.adpt.mylist.SelectComponentAdapter;
import com.milalia.gondesselaludihati.frg.mylist.MyListFormFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Component;
import com.milalia.gondesselaludihati.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectComponentDialog extends DialogFragment {
    private final static String TAG = SelectComponentDialog.class.getSimpleName();
    /**
     * Volley queue tag and log label for the component request.
     */
    private static final String TAG_LOAD_LIST_COMPONENT = "load_list_component";
    /**
     * Reply key holding the component array; a null value leaves the list empty.
     */
    private final static String TAG_COMPONENT = "component";

    private ListView componentList;

    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Stays null until a successful reply arrives; the tap handler indexes into it.
     */
    private ArrayList<Component> components;
    private Item item;
    private MyListFormFragment fragment;

    /**
     * Must be called before showing: prefManager is needed for the login check and request
     * parameters, and item and fragment receive the selection.
     */
    public void init(StringRequest strReq, PrefManager prefManager, Item item, MyListFormFragment fragment){
        this.strReq = strReq;
        this.prefManager = prefManager;
        this.item = item;
        this.fragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Brought back by the system without its owner: close it
        if (fragment == null) {
            dismiss();
            return null;
        }
        // Inflate the dialog layout
        View rootView = inflater.inflate(R.layout.dialog_select_component, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //Init View
        componentList = rootView.findViewById(R.id.component_list);

        //Load list view
        loadListComponent();

        //Add OnItemClickListener
        componentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Position maps directly into components because the adapter is built from the same
            // list.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Set result data
                item.component_view_uid = components.get(position).view_uid;
                item.component_name = components.get(position).name;
                // The chosen uid and name are written before the fragment reloads, so
                // loadListSubmenu sees the new component.
                item.change_menu = true;
                fragment.loadListSubmenu();

                dismiss();
            }
        });
        return rootView;
    }

    private void loadListComponent(){
        // Checks connectivity first, then login; either failure shows a toast and no request is
        // sent.
        if(Utility.isOnline(getActivity())){
            if(prefManager.isLoggedIn()){
                loadListComponentOnline();
            }else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadListComponentOnline(){
        //Start request
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_VIEW_COMPONENT_PRODUCT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",TAG_LOAD_LIST_COMPONENT, Utility.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    // A successful reply with a null component entry leaves the list empty and
                    // shows nothing.
                    if (!error) {
                        if(!jObj.isNull(TAG_COMPONENT)){
                            components = Component.fromJsonPartnerProductView(jObj.getJSONArray(TAG_COMPONENT));
                            loadComponent();
                        }

                    } else {
                        // The server's message goes only to the log; the user is not told.
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s",TAG_LOAD_LIST_COMPONENT, Utility.TAG_LOG_ERROR, errorMsg));
                    }
                } catch (JSONException e) {
                    // Malformed JSON is printed and the list stays empty.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",TAG_LOAD_LIST_COMPONENT, Utility.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL,prefManager.getLanguage());
                params.put(Utility.TAG_APPUID,getString(R.string.app_view_uid));

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_LIST_COMPONENT);
    }

    /**
     * Replaces the adapter on each call. The null guard keeps an unset list from reaching the
     * adapter.
     */
    private void loadComponent(){
        if(components != null){
            componentList.setAdapter(new SelectComponentAdapter(getActivity(), R.layout.list_select_component, components));
        }
    }

}
