/*
 * Edits an existing place-type list entry: the fragment fills a form from the Item held by its
 * host MyListActivity and lets the user change name, description, images, origin location, weekly
 * working hours and the display style of child entries. Saving runs in two phases:
 * updateListOnline posts the form fields with Volley, and when the server returns the saved list,
 * saveListImageOnline uploads each chosen image slot while item.uploadFlag tracks which uploads
 * are still pending. checkCloseDialog finishes the host activity with RESULT_OK once no flag is
 * pending and no upload failed. Child entries are fetched page by page by viewListChildrenOnline
 * and drawn by setListAdapter in the layout picked by the style spinner. Results from the image
 * cropper, the place picker and the child create and update screens arrive in onActivityResult and
 * are written into the same shared Item.
 */
package com.milalia.gondesselaludihati.frg.mylist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.main.PlacePickerAct;
import com.milalia.gondesselaludihati.act.mylist.MyListActivity;
import com.milalia.gondesselaludihati.act.mylist.MyListCreateActivity;
import com.milalia.gondesselaludihati.act.mylist.MyListUpdateActivity;
import com.milalia.gondesselaludihati.adpt.mylist.MyListImageAdapter;
import com.milalia.gondesselaludihati.adpt.mylist.WorkingHourAdapter;
import com.milalia.gondesselaludihati.adpt.mymenu.MyComponentListGridAdapter;
import com.milalia.gondesselaludihati.adpt.mymenu.MyComponentListGridInfoAdapter;
import com.milalia.gondesselaludihati.adpt.mymenu.MyComponentListGridSpaceAdapter;
import com.milalia.gondesselaludihati.adpt.mymenu.MyComponentListListAdapter;
import com.milalia.gondesselaludihati.adpt.mymenu.MyComponentListListDetailAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;
import com.milalia.gondesselaludihati.widget.ExpandableHeightGridView;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form fragment for a place entry; every edit, picked image and picked origin is written into the
 * shared Item field, which the update, delete and children requests later read, so the Item must
 * be set by init before any of them run.
 */
public class MyListPlaceUpdateFragment extends MyListFragment {
    private static final String TAG = MyListPlaceUpdateFragment.class.getSimpleName();

    /**
     * Bundle key for an int array of {scrollX, scrollY}, written in onSaveInstanceState and read
     * back in onViewStateRestored.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    // Tag based on Server side
    private static final String TAG_VIEW_UID = "view_uid", TAG_LIST = "list", TAG_COMPONENT_LIST_CURRENT_PAGE = "currentPage";
    /**
     * Parameter names for an image upload; TAG_POSITION carries the slot index 0 to 4 so the
     * server knows which image is being replaced.
     */
    private static final String TAG_POSITION = "position", TAG_IMAGE = "image", TAG_IMAGE_TYPE = "image_type";
    /**
     * TAG_PARENT_VIEW_UID is sent only when the item's change_parent flag is set and a parent uid
     * exists.
     */
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid", TAG_PARENT_VIEW_UID = "parent_view_uid";
    private static final String TAG_TITLE = "title", TAG_CONTENT = "content";
    /**
     * Index i of this array and of the four arrays below matches item.WorkingHours[i]; the update
     * request walks i from 0 to 6, so all five arrays must keep exactly seven entries in the same
     * day order.
     */
    private static final String[] TAG_DAYS = {"day_1", "day_2", "day_3", "day_4", "day_5", "day_6", "day_7"};
    /**
     * Start hour key per day, sent as String.valueOf of WorkingHours[i].startTimeHour.
     */
    private static final String[] TAG_START_HOURS = {
            "day1_start_hour", "day2_start_hour", "day3_start_hour", "day4_start_hour",
            "day5_start_hour", "day6_start_hour", "day7_start_hour"
    };
    /**
     * Start minute key per day, paired by index with TAG_START_HOURS.
     */
    private static final String[] TAG_START_MINUTES = {
            "day1_start_minute", "day2_start_minute", "day3_start_minute", "day4_start_minute",
            "day5_start_minute", "day6_start_minute", "day7_start_minute"
    };
    /**
     * End hour key per day, read from WorkingHours[i].endTimeHour.
     */
    private static final String[] TAG_END_HOURS = {
            "day1_end_hour", "day2_end_hour", "day3_end_hour", "day4_end_hour",
            "day5_end_hour", "day6_end_hour", "day7_end_hour"
    };
    /**
     * End minute key per day, read from WorkingHours[i].endTimeMinute.
     */
    private static final String[] TAG_END_MINUTES = {
            "day1_end_minute", "day2_end_minute", "day3_end_minute", "day4_end_minute",
            "day5_end_minute", "day6_end_minute", "day7_end_minute"
    };
    /**
     * Both values are booleans on the Item and are posted as "1" or "0".
     */
    private static final String
            TAG_WORKING_HOUR = "working_hour",
            TAG_BY_APPOINTMENT = "by_appointment";
    /**
     * These three origin keys are added to the update request only when set_origin_flag is true;
     * with the flag off the server receives no address or coordinates at all.
     */
    private static final String TAG_ORIGIN_ADDRESS = "origin_address", TAG_ORIGIN_LAT = "origin_lat", TAG_ORIGIN_LNG = "origin_lng";
    /**
     * Checkbox states posted as "1" or "0"; they come from hideImageFlagCheck and originFlagCheck
     * at the moment the user taps save.
     */
    private static final String TAG_HIDE_IMAGE_FLAG = "hide_image_flag", TAG_SET_ORIGIN_FLAG = "set_origin_flag";

    /**
     * Response key holding the JSON array of child entries returned by the children request.
     */
    private static final String TAG_LIST_CHILDREN = "list_children";
    private static final String TAG_PURCHASABLE = "purchasable";
    private static final String TAG_PRICE = "price";
    /**
     * Posted as the style spinner position, so the server value and the spinner order must stay
     * aligned with MyComponentListStyleEnum.
     */
    private static final String TAG_STYLE = "style";
    /**
     * Each of these is sent with the value "1" only when the matching change flag on the Item is
     * true; otherwise the key is left out of the request.
     */
    private static final String
            TAG_CHANGE_COMPONENT_VIEW_UID = "change_component_view_uid", TAG_CHANGE_PARENT_VIEW_UID = "change_parent_view_uid";

    /**
     * Each string doubles as the Volley queue tag for its request and as the first bracketed label
     * in the log lines for that request.
     */
    private static final String
            TAG_DELETE_LIST = "delete_list", TAG_UPDATE_MY_LIST_PLACE = "update_my_list_place",
            TAG_VIEW_MY_LIST_CHILDREN = "view_my_list_children", TAG_SAVE_MY_LIST_IMAGE ="save_my_list_image";

    /**
     * Views looked up once per onCreateView; every method here assumes it is set before use.
     */
    private ViewHolder viewHolder;
    /**
     * Same Item instance that the host MyListActivity returns from getItem, so changes made here
     * are visible to the host without copying.
     */
    private Item item;
    /**
     * Pager adapter for the five image slots; it receives this fragment, the Item, the current
     * strReq and prefManager when built.
     */
    private MyListImageAdapter    myListImageAdapter;
    private PrefManager prefManager;

    /**
     * Non-cancelable progress dialog shown during image uploads; checkCloseDialog uses isShowing
     * to tell whether any upload was started.
     */
    private ProgressDialog pDialog;
    /**
     * Holds only the most recently created request; each new request replaces it, so onStop can
     * cancel at most this one.
     */
    private StringRequest strReq;
    /**
     * Image slot (0 to 4) that the next crop result is written into.
     */
    private int imageIndex;

    /**
     * True until the form has been filled from the Item once; reset in onCreate and onDestroy.
     */
    private boolean isFirst = true;
    /**
     * Set by any failing image upload; when true, checkCloseDialog dismisses the dialog but keeps
     * the activity open so the user can retry.
     */
    private boolean uploadFailed;

    private View rootView;

    /**
     * The options menu holds the save (check) and delete actions, so the fragment must report it
     * has one.
     */
    public MyListPlaceUpdateFragment() {
        setHasOptionsMenu(true);
    }

    public static MyListPlaceUpdateFragment newInstance() {
        return new MyListPlaceUpdateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new fragment instance must fill the form from the Item on its first view creation.
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_list_place, container, false);
        // The holder is also stored as the root view's tag, so code holding only the root view can
        // reach the same view references.
        this.viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        // init wires listeners and reads the Item first, because loadListData and loadList both
        // dereference item and the holder views.
        init();
        // Form text is copied from the Item only on the first view creation after onCreate; later
        // view creations skip loadListData and rely on onResume calling loadList again.
        if (isFirst) {
            isFirst = false;
            loadListData();
            loadList();
        }

        return rootView;
    }

    /**
     * Records which image slot the next crop result belongs to; onActivityResult reads imageIndex
     * when CropImage returns.
     */
    @Override
    public void setImageIndex(int index) {
        this.imageIndex = index;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A true layout-colour-icon preference selects the black-icon variant of the same check
        // and delete menu.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_del_black, menu);
        } else {
            inflater.inflate(R.menu.check_del, menu);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // handle result of CropImageActivity
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // CropImage decodes its own result object from the returned intent; the error branch
            // below reads the failure from that object.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Stores the cropped file in the slot chosen earlier through setImageIndex; the
                // upload later reads this Uri.
                this.item.imagesUri[imageIndex] = result.getUri();
                // Setting the same adapter again makes the pager rebuild its pages so the new
                // image appears.
                viewHolder.imagePager.setAdapter(myListImageAdapter);
                // Slot 0 is the only one whose error text is hidden here once an image is present.
                if (imageIndex == 0) {
                    viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception exception = result.getError();
                // The crop error is only logged; the image slot keeps its previous Uri.
                Log.e(Utility.TAG_CROP_IMAGE, exception.getMessage());
            }
        } else
            if (requestCode == Utility.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN) {
            // handle result of PickerAct
            if (resultCode == Activity.RESULT_OK) {
                // Missing extras fall back to 0.0 for coordinates; the address stays whatever the
                // picker returned, and a null address later blocks saving when the origin flag is
                // on.
                item.origin_lat     = data.getDoubleExtra(Utility.TAG_PLACE_LAT, 0.0);
                item.origin_lng     = data.getDoubleExtra(Utility.TAG_PLACE_LNG, 0.0);
                item.origin_address = data.getStringExtra(Utility.TAG_PLACE_NAME);
            }
        } else if (
                (requestCode == Utility.REQUEST_MY_LIST_CREATE) || (requestCode == Utility.REQUEST_MY_LIST_UPDATE)
        ) {
            // handle result of MyListCreateActivity / MyListUpdateActivity
            if (resultCode == Activity.RESULT_OK) {
                // Resetting currentPage to 0 and clearing listChildren makes viewListChildren
                // reload children from the first page instead of merging onto a stale list after a
                // child was created or edited.
                if (item != null) {
                    // clean current list loaded
                    item.currentPage   = 0;
                    item.listChildren = new ArrayList<>();
                }
                // Runs only on RESULT_OK; a cancelled child screen leaves the loaded list
                // unchanged.
                viewListChildren();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Inside this method item is the MenuItem parameter, not the Item field, so the menu entry
        // itself is passed down to be disabled and re-enabled.
        int id = item.getItemId();

        switch (id) {
            case R.id.check:
                // The keyboard is hidden before either action so toasts and the delete dialog are
                // not covered.
                Utility.HideSoftKeyboard(getActivity());
                updateList(item);
                break;
            case R.id.delete:
                Utility.HideSoftKeyboard(getActivity());
                deleteList(item);
                break;
        }

        // Falls through to the base class for any id other than check or delete, and for those two
        // as well after handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the Item from the host, builds the progress dialog and image adapter, and attaches
     * every listener; onCreateView calls it before any data is loaded.
     */
    private void init() {
        // The Item is taken only when the host is a MyListActivity; with any other host the field
        // keeps its previous value.
        if (getActivity() instanceof MyListActivity) {
            this.item = ((MyListActivity) getActivity()).getItem();
        }

        // prefManager must exist before onCreateOptionsMenu and the request builders run, since
        // each of them reads it.
        this.prefManager = new PrefManager(getActivity());

        this.pDialog = new ProgressDialog(getActivity());
        // The dialog cannot be dismissed by the user, so it closes only through checkCloseDialog.
        this.pDialog.setCancelable(false);
        this.myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);

        viewHolder.imagePager.setAdapter(myListImageAdapter);
        // Typing in the name field clears the error that validateList set on its layout.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });
        // Same as the name field: editing the description clears its validation error.
        viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                viewHolder.descriptionLayout.setErrorEnabled(false);
            }
        });
        // Opens the place picker; its result is handled under REQUEST_MY_LIST_PLACE_SELECT_ORIGIN
        // in onActivityResult.
        viewHolder.originButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrigin();
            }
        });

        // The new child is created under this entry: its parent id and name come from this Item's
        // view_uid and title, and the result reloads children in onActivityResult.
        viewHolder.addListFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // add new list
                Intent intent = new Intent(getContext(), MyListCreateActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_COMPONENT_ID,        item.component_view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_COMPONENT_NAME,      item.component_name);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_ID,      item.view_uid);
                intent.putExtra(Utility.EXTRA_SELECTED_LIST_PARENT_NAME,    item.title);
                startActivityForResult(intent, Utility.REQUEST_MY_LIST_CREATE);
            }
        });

        // Spinner labels are built from MyComponentListStyleEnum in declaration order, so spinner
        // position i is enum value i; setListAdapter and the style parameter both depend on that
        // order.
        if (getContext() != null) {
            String[] componentListStyleSpinner = new String[Utility.MyComponentListStyleEnum.values().length];
            for (int i = 0; i < Utility.MyComponentListStyleEnum.values().length; i++) {
                componentListStyleSpinner[i] = getString(Utility.MyComponentListStyleEnum.values()[i].getTitleId());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_my_component_list_style, componentListStyleSpinner);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_my_component_list_style);
            viewHolder.styleSpinner.setAdapter(adapter);
        }
        // Changing the style redraws the children in the new layout, but only once a child list
        // has been loaded.
        viewHolder.styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if ((item != null) && (item.listChildren != null))
                    setListAdapter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Loads the next page of children; the button is shown by setReloadButton only while pages
        // remain.
        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewListChildren();
            }
        });

        // Toggling the origin checkbox shows or hides the origin and working-hour controls at
        // once.
        viewHolder.originFlagCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setOriginStatus();
            }
        });

        // Applies the checkbox's initial state to the origin views before any data is loaded.
        setOriginStatus();

        // Colours the origin button and tints the add button from app theme settings; the plus
        // icon switches to black under the same preference as the menu.
        Utility.changeTextColor(getContext(), viewHolder.originButton);
        Utility.changeBackgroundTintColor(getContext(), viewHolder.addListFab);
        if (prefManager.getLayoutColorIcon()) {
            viewHolder.addListFab.setImageResource(R.drawable.plus_black);
        }
    }

    /**
     * With the checkbox on, the origin text, picker button, origin layout and working-hour list
     * and label are visible and enabled; with it off they are removed from layout with GONE, so
     * they take no space.
     */
    private void setOriginStatus() {
        Boolean  originFlag = viewHolder.originFlagCheck.isChecked();

        if (originFlag) {
            viewHolder.originText.setVisibility(View.VISIBLE);
            viewHolder.originButton.setVisibility(View.VISIBLE);
            viewHolder.originLayout.setVisibility(View.VISIBLE);
            viewHolder.scheduleWorkingHourGroup.setVisibility(View.VISIBLE);
            viewHolder.scheduleWorkingHourLabel.setVisibility(View.VISIBLE);
        } else {
            viewHolder.originText.setVisibility(View.GONE);
            viewHolder.originButton.setVisibility(View.GONE);
            viewHolder.originLayout.setVisibility(View.GONE);
            viewHolder.scheduleWorkingHourGroup.setVisibility(View.GONE);
            viewHolder.scheduleWorkingHourLabel.setVisibility(View.GONE);
        }
        viewHolder.originText.setEnabled(originFlag);
        viewHolder.originButton.setEnabled(originFlag);
        // The origin error is cleared on every toggle, whether turning the origin on or off.
        viewHolder.originLayout.setErrorEnabled(false);
        viewHolder.scheduleWorkingHourGroup.setEnabled(originFlag);
    }

    /**
     * The working-hour list is bound to item.WorkingHours, the same seven-entry array that
     * validateList checks and updateListOnline posts.
     */
    private void setWorkingHourFrame() {
        WorkingHourAdapter adapter =
                new WorkingHourAdapter(
                        getActivity(), R.layout.frame_schedule_working_hour,
                        item.WorkingHours
                );
        viewHolder.scheduleWorkingHourGroup.setAdapter(adapter);
    }

    /**
     * Each time the fragment resumes, the spinner, working hours, origin text and child list are
     * refreshed from the Item, for example after returning from the place picker.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadList();
    }

    /**
     * Copies title, content and both checkbox flags from the Item into the form; it runs only on
     * the first view creation, so later visits keep the values the user is editing.
     */
    private void loadListData() {
        viewHolder.nameText.setText(item.title);
        viewHolder.descriptionText.setText(item.content);

        // The image adapter is rebuilt here so it uses the Item just loaded and the request field
        // as it is now.
        myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);
        viewHolder.imagePager.setAdapter(myListImageAdapter);
        // Setting the origin checkbox fires its change listener, which updates the origin view
        // visibility to match.
        viewHolder.originFlagCheck.setChecked(item.set_origin_flag);
        viewHolder.hideImageFlagCheck.setChecked(item.hide_image_flag);
    }

    /**
     * Refreshes the parts of the form that change while the fragment is in the background: style,
     * working hours, images, origin address and the child list.
     */
    private void loadList() {
        // The saved style is a spinner position; setting it fires onItemSelected, which may redraw
        // the children.
        viewHolder.styleSpinner.setSelection(item.style);
        setWorkingHourFrame();
        viewHolder.imagePager.setAdapter(myListImageAdapter);
        // The address is shown only while the origin checkbox is ticked; otherwise the text is
        // cleared, though item.origin_address itself is kept.
        if (viewHolder.originFlagCheck.isChecked())
            viewHolder.originText.setText(item.origin_address);
        else
            viewHolder.originText.setText(null);
        if ((item != null)&&(item.listChildren != null))
            setListAdapter();

        // Shows the reload button or hides it depending on the paging state of the loaded
        // children.
        setReloadButton();
    }

    /**
     * Rebuilds the child list view from item.listChildren using the layout for the selected
     * spinner position; callers check that listChildren is not null first.
     */
    public void setListAdapter() {
        // Removes the old layout first, so repeated calls leave only one child view in the frame.
        viewHolder.listFrame.removeAllViews();
        // Position 1 is a plain grid, 2 a grid with info, 3 a spaced grid, 4 a detailed list; 0
        // and any other position fall back to the plain list.
        int style = viewHolder.styleSpinner.getSelectedItemPosition();

        // Style 1: plain grid of children.
        if (style == 1) {
            LayoutInflater layoutInflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View frame_list = layoutInflater.inflate(R.layout.component_list_style_grid, null);
            viewHolder.listFrame.addView(frame_list);
            ExpandableHeightGridView grid_view = frame_list.findViewById(R.id.list_grid);
            grid_view.setExpanded(true);
            grid_view.setAdapter(
                    new MyComponentListGridAdapter(
                            getActivity(),
                            R.layout.list_my_component_list_grid,
                            item.listChildren
                    )
            );
            // Tapping a cell opens the update screen for that child; its RESULT_OK reloads
            // children from page 0.
            grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(getActivity(), MyListUpdateActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_COMPONENT_ID,    item.component_view_uid);
                    // Position i indexes straight into listChildren, so the adapter must show the
                    // children in list order.
                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_ID,         item.listChildren.get(i).view_uid);
                    startActivityForResult(intent, Utility.REQUEST_MY_LIST_UPDATE);
                }
            });
        } else if (style == 2) {
            LayoutInflater layoutInflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View frame_list = layoutInflater.inflate(R.layout.component_list_style_grid_info, null);
            viewHolder.listFrame.addView(frame_list);
            ExpandableHeightGridView grid_view = frame_list.findViewById(R.id.list_grid_info);
            grid_view.setExpanded(true);
            grid_view.setAdapter(
                    new MyComponentListGridInfoAdapter(
                            getActivity(),
                            R.layout.list_my_component_list_grid_info,
                            item.listChildren
                    )
            );
            grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(getActivity(), MyListUpdateActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_COMPONENT_ID,    item.component_view_uid);
                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_ID,         item.listChildren.get(i).view_uid);
                    startActivityForResult(intent, Utility.REQUEST_MY_LIST_UPDATE);
                }
            });
        } else if (style == 3) {
            LayoutInflater layoutInflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View frame_list = layoutInflater.inflate(R.layout.component_list_style_grid_space, null);
            viewHolder.listFrame.addView(frame_list);
            ExpandableHeightGridView grid_view = frame_list.findViewById(R.id.list_grid_space);
            grid_view.setExpanded(true);
            grid_view.setAdapter(
                    new MyComponentListGridSpaceAdapter(
                            getActivity(),
                            R.layout.list_my_component_list_grid_space,
                            item.listChildren
                    )
            );
            grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(getActivity(), MyListUpdateActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_COMPONENT_ID,    item.component_view_uid);
                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_ID,         item.listChildren.get(i).view_uid);
                    startActivityForResult(intent, Utility.REQUEST_MY_LIST_UPDATE);
                }
            });
        } else if (style == 4) {
            LayoutInflater layoutInflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View frame_list = layoutInflater.inflate(R.layout.component_list_style_list_detail, null);
            viewHolder.listFrame.addView(frame_list);
            ListView list_view = frame_list.findViewById(R.id.list);
            list_view.setAdapter(
                    new MyComponentListListDetailAdapter(
                            getActivity(),
                            R.layout.list_my_component_list_list_detail,
                            item.listChildren
                    )
            );
            list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(getActivity(), MyListUpdateActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_COMPONENT_ID,    item.component_view_uid);
                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_ID,         item.listChildren.get(i).view_uid);
                    startActivityForResult(intent, Utility.REQUEST_MY_LIST_UPDATE);
                }
            });
        } else {
            LayoutInflater layoutInflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View frame_list = layoutInflater.inflate(R.layout.component_list_style_list, null);
            viewHolder.listFrame.addView(frame_list);
            ListView list_view = frame_list.findViewById(R.id.list);
            list_view.setAdapter(
                    new MyComponentListListAdapter(
                            getActivity(),
                            R.layout.list_my_component_list_list,
                            item.listChildren
                    )
            );
            list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(getActivity(), MyListUpdateActivity.class);
                    intent.putExtra(Utility.EXTRA_SELECTED_COMPONENT_ID,    item.component_view_uid);
                    intent.putExtra(Utility.EXTRA_SELECTED_LIST_ID,         item.listChildren.get(i).view_uid);
                    startActivityForResult(intent, Utility.REQUEST_MY_LIST_UPDATE);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the scroll offsets so a recreated view can return to where the user was in the
        // long form.
        super.onSaveInstanceState(outState);

        // Save current scroll position
        outState.putIntArray(SCROLL_POSITION, new int[]{viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Force scrollview to last position
        if (savedInstanceState != null) {
            final int[] scroll_position = savedInstanceState.getIntArray(SCROLL_POSITION);
            if (scroll_position != null) {
                // The scroll is posted to the view's queue so it runs after the restored layout
                // has been measured; scrolling at once could be clamped to the content height
                // before layout.
                viewHolder.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.scrollView.scrollTo(scroll_position[0], scroll_position[1]);
                    }
                });
            }
        }
    }

    /**
     * Starts the place picker; the chosen latitude, longitude and name come back in
     * onActivityResult.
     */
    private void openOrigin() {
        Intent intent = new Intent(getContext(), PlacePickerAct.class);
        startActivityForResult(intent, Utility.REQUEST_MY_LIST_PLACE_SELECT_ORIGIN);
    }

    /**
     * Validates the form, checks connectivity and login, copies form values into the Item and
     * starts the update request; here item is the MenuItem and this.item the Item.
     */
    private void updateList(final MenuItem item) {
        // The save entry stays disabled until a request finishes or a check fails, so a second tap
        // cannot start a second update while one is pending.
        item.setEnabled(false);

        // Each failing branch below shows its reason and re-enables the save entry before
        // returning.
        if (validateList()) {
            if (Utility.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    String listName     = viewHolder.nameText.getText().toString();
                    String listDescription     = viewHolder.descriptionText.getText().toString();

                    // Form values are written into the shared Item before the request is built,
                    // because getParams reads them from the Item, not from the views.
                    this.item.title = listName;
                    this.item.content = listDescription;
                    this.item.hide_image_flag    = viewHolder.hideImageFlagCheck.isChecked();

                    this.item.set_origin_flag   = viewHolder.originFlagCheck.isChecked();
                    // The origin checkbox is on but no place was picked, so the request is not
                    // sent.
                    if (
                            this.item.set_origin_flag &&
                            (this.item.origin_address == null)
                    ) {
                        Toast.makeText(getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    } else {
                        // Only this branch leaves the save entry disabled; the request callbacks
                        // re-enable it on failure.
                        updateListOnline(item);
                    }
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        } else {
            item.setEnabled(true);
        }
    }

    /**
     * Posts the edited fields to the server; a successful response either starts the image uploads
     * or finishes the activity.
     */
    private void updateListOnline(final MenuItem item) {
        strReq = new StringRequest(
                Request.Method.POST,
                Utility.URL_PARTNER_UPDATE_PLACE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PLACE, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing or non-boolean error key throws JSONException, which is caught
                    // below and re-enables the save entry.
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    // Check for error node in json
                    if (!error) {
                        // Call the created image save method
                        if (!jObj.isNull(TAG_LIST)) {
                            // The uid and title from the server's saved list identify which entry
                            // each image upload belongs to.
                            JSONObject listObj = jObj.getJSONObject(TAG_LIST);

                            String list_uid = listObj.getString(TAG_VIEW_UID);
                            String list_title = listObj.getString(TAG_TITLE);

                            // One flag per image slot, five slots; for example Uris in slots 0 and
                            // 2 give flags true, false, true, false, false and start two uploads.
                            MyListPlaceUpdateFragment.this.item.uploadFlag = new boolean[5];
                            // Cleared before the uploads start so a failure from an earlier save
                            // attempt does not stop this one from finishing.
                            uploadFailed = false;
                            // Upload each selected image
                            for (int i = 0; i < 5; i++) {
                                if (MyListPlaceUpdateFragment.this.item.imagesUri[i] != null) {
                                    // mark uploading for this image
                                    MyListPlaceUpdateFragment.this.item.uploadFlag[i] = true;
                                    saveListImageOnline(item, list_uid, list_title, i);
                                } else {
                                    // mark do not process for this image
                                    MyListPlaceUpdateFragment.this.item.uploadFlag[i] = false;
                                }
                            }

                            // With no image selected no dialog was shown, so checkCloseDialog
                            // finishes right away; otherwise the dialog is showing and it waits
                            // for pending flags.
                            checkCloseDialog();
                        } else {
                            // finish the activity
                            getActivity().setResult(Activity.RESULT_OK);
                            // A success response without a list object is treated as done: the
                            // host returns RESULT_OK without uploading images.
                            getActivity().finish();
                        }
                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        // A server-side error is logged and shown to the user; the save entry
                        // becomes usable again.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PLACE, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // Unparseable responses only re-enable the save entry; nothing is shown to the
                    // user.
                    e.printStackTrace();
                    item.setEnabled(true);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures are logged and the save entry is re-enabled so the user
                // can retry.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_LIST_PLACE, Utility.TAG_LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params to  url
                Map<String, String> params = new HashMap<>();
                // The user token and language go with every request; both come from PrefManager.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                params.put(TAG_COMPONENT_VIEW_UID,  MyListPlaceUpdateFragment.this.item.component_view_uid);
                params.put(TAG_VIEW_UID,            MyListPlaceUpdateFragment.this.item.view_uid);
                params.put(TAG_TITLE,               MyListPlaceUpdateFragment.this.item.title);
                params.put(TAG_CONTENT,             MyListPlaceUpdateFragment.this.item.content);
                // Purchasable and price are read from the Item, not from this form, so they are
                // sent back unchanged.
                params.put(TAG_PURCHASABLE,         MyListPlaceUpdateFragment.this.item.purchasable ? "1" : "0");
                params.put(TAG_PRICE,               String.valueOf(MyListPlaceUpdateFragment.this.item.price));
                params.put(TAG_WORKING_HOUR,        MyListPlaceUpdateFragment.this.item.working_hour ? "1" : "0");
                params.put(TAG_BY_APPOINTMENT,      MyListPlaceUpdateFragment.this.item.by_appoinment ? "1" : "0");
                params.put(TAG_HIDE_IMAGE_FLAG,     MyListPlaceUpdateFragment.this.item.hide_image_flag ? "1" : "0");
                params.put(TAG_SET_ORIGIN_FLAG,     MyListPlaceUpdateFragment.this.item.set_origin_flag ? "1" : "0");
                // Origin and working hours are sent only when the origin checkbox was ticked at
                // save time.
                if (MyListPlaceUpdateFragment.this.item.set_origin_flag) {
                    params.put(TAG_ORIGIN_ADDRESS,      MyListPlaceUpdateFragment.this.item.origin_address);
                    params.put(TAG_ORIGIN_LAT,          String.valueOf(MyListPlaceUpdateFragment.this.item.origin_lat));
                    params.put(TAG_ORIGIN_LNG,          String.valueOf(MyListPlaceUpdateFragment.this.item.origin_lng));

                    // Seven days, indexed the same way as the TAG_ arrays and item.WorkingHours;
                    // each day sends a "1" or "0" check flag plus start and end hour and minute.
                    for (int i = 0; i < 7; i++) {
                        params.put(TAG_DAYS[i], MyListPlaceUpdateFragment.this.item.WorkingHours[i].dayCheck ? "1" : "0");
                        params.put(TAG_START_HOURS[i], String.valueOf(MyListPlaceUpdateFragment.this.item.WorkingHours[i].startTimeHour));
                        params.put(TAG_START_MINUTES[i], String.valueOf(MyListPlaceUpdateFragment.this.item.WorkingHours[i].startTimeMinute));
                        params.put(TAG_END_HOURS[i], String.valueOf(MyListPlaceUpdateFragment.this.item.WorkingHours[i].endTimeHour));
                        params.put(TAG_END_MINUTES[i], String.valueOf(MyListPlaceUpdateFragment.this.item.WorkingHours[i].endTimeMinute));
                    }
                }

                // Style is read from the spinner when the request is built, so it sends the
                // position selected at that moment.
                params.put(TAG_STYLE,               String.valueOf(viewHolder.styleSpinner.getSelectedItemPosition()));

                // Only a true change_menu flag adds the key; a false flag sends nothing rather
                // than "0".
                if (MyListPlaceUpdateFragment.this.item.change_menu) {
                    params.put(TAG_CHANGE_COMPONENT_VIEW_UID, "1");
                }
                // A parent change is flagged even when parent_view_uid is null; the uid itself is
                // added only when present.
                if (MyListPlaceUpdateFragment.this.item.change_parent) {
                    params.put(TAG_CHANGE_PARENT_VIEW_UID, "1");
                    if (MyListPlaceUpdateFragment.this.item.parent_view_uid != null) {
                        params.put(TAG_PARENT_VIEW_UID, MyListPlaceUpdateFragment.this.item.parent_view_uid);
                    }
                }
                // App identifier from resources, sent with every request in this fragment.
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_LIST_PLACE);
    }

    /**
     * Checks connectivity and login, then asks for confirmation; the delete request starts only
     * when the user taps yes.
     */
    private void deleteList(final MenuItem item) {
        if (Utility.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                // The cancel button has no listener, so the dialog simply closes and nothing is
                // sent.
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.my_list_delete_confirmation_title))
                        .setMessage(getString(R.string.my_list_delete_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteListOnline(item);
                            }
                        }).setNegativeButton(getString(R.string.cancel), null)
                        .create();
                // The app's show listener is attached before show so it applies when the dialog
                // appears.
                dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
                dialog.show();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the delete request for this entry; on success the host finishes with RESULT_OK, on any
     * failure the delete entry is re-enabled.
     */
    private void deleteListOnline(final MenuItem item) {
        item.setEnabled(false);
        strReq = new StringRequest(
                Request.Method.POST,
                Utility.URL_PARTNER_DELETE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, Utility.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    // Check for error node in json
                    if (!error) {
                        // The caller sees the same RESULT_OK for a delete as for an update and is
                        // expected to reload.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, Utility.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        // Server-side errors are shown to the user and the menu entry becomes
                        // usable again.
                        item.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    item.setEnabled(true);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DELETE_LIST, Utility.TAG_LOG_ERROR, error.getMessage()));
                item.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params to  url
                Map<String, String> params = new HashMap<>();
                // Only the token, language, component uid, entry uid and app uid identify what to
                // delete.
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());

                params.put(TAG_COMPONENT_VIEW_UID, MyListPlaceUpdateFragment.this.item.component_view_uid);
                params.put(TAG_VIEW_UID, MyListPlaceUpdateFragment.this.item.view_uid);
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_DELETE_LIST);
    }

    /**
     * Uploads the image in one slot for the list returned by the update; every outcome clears that
     * slot's upload flag and calls checkCloseDialog, so the dialog closes once the last upload
     * answers.
     */
    private void saveListImageOnline(final MenuItem item, final String view_uid, final String list_title, final int imageIndex) {
        pDialog.setMessage(this.getResources().getString(R.string.upload_image));
        // Shows the progress dialog if it is not already open; with several slots this runs once
        // per slot but opens it once.
        showDialog();

        strReq = new StringRequest(
                Request.Method.POST,
                Utility.URL_PARTNER_UPLOAD_IMAGE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                            // An error response still counts as finished: the flag is cleared
                            // below, but uploadFailed keeps the activity open.
                            if (error) {
                                // Get the error message
                                String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                uploadFailed = true;
                                item.setEnabled(true);
                            }
                            // mark image upload done
                            MyListPlaceUpdateFragment.this.item.uploadFlag[imageIndex] = false;
                            // The image's result is recorded by clearing its flag before checking
                            // whether all uploads have answered.
                            checkCloseDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item.setEnabled(true);
                            uploadFailed = true;
                            // mark image upload done
                            MyListPlaceUpdateFragment.this.item.uploadFlag[imageIndex] = false;
                            checkCloseDialog();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure marks the upload failed and finished, the same as a
                        // server error.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE, Utility.TAG_LOG_ERROR, error.getMessage()));
                        item.setEnabled(true);
                        uploadFailed = true;
                        // mark image upload done
                        MyListPlaceUpdateFragment.this.item.uploadFlag[imageIndex] = false;
                        checkCloseDialog();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // The file extension is taken from the Uri path and is sent as the image type and
                // passed to the encoder.
                String mediaPath = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(MyListPlaceUpdateFragment.this.item.imagesUri[imageIndex].getPath())).toString());
                Bitmap innerBitmap = null;
                try {
                    // The image is read and scaled when Volley builds the request body, so the Uri
                    // must still be readable at that point.
                    innerBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), MyListPlaceUpdateFragment.this.item.imagesUri[imageIndex]);
                    // Scaling keeps the upload within the maximum width and height set in
                    // resources.
                    innerBitmap = Utility.resizeBitmap(innerBitmap, getResources().getInteger(R.integer.my_list_image_max_width), getResources().getInteger(R.integer.my_list_image_max_height));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String innerImage =
                        Utility.getStringImage(innerBitmap, mediaPath);

                // Posting params to url
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN,       prefManager.getUserToken());
                params.put(Utility.TAG_HL,          prefManager.getLanguage());

                params.put(TAG_TITLE,       list_title);
                params.put(TAG_VIEW_UID,    view_uid);
                // The image goes as an encoded string in a form field, not as a multipart file.
                params.put(TAG_IMAGE,       innerImage);
                params.put(TAG_IMAGE_TYPE,  mediaPath);
                // The slot index tells the server which of the five image positions this file
                // fills.
                params.put(TAG_POSITION,    String.valueOf(imageIndex));

                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // Adding request to request queue
        imageReqs.add(strReq);
        // Each upload is queued under the same tag, so all image uploads share one queue tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);
    }

    /**
     * Returns true only when name and description meet their minimum lengths and, with the origin
     * on, every ticked day has valid times and an origin address is set.
     */
    private Boolean validateList() {
        String formError = getString(R.string.form_error_empty);
        String textLength = getString(R.string.form_error_min_length);
        Boolean isValid = true;

        String formName = getString(R.string.my_list_form_product_name);
        int min_list_name = getResources().getInteger(R.integer.my_list_form_name_min_length);
        // Name and description are both checked before returning, so the user sees errors on both
        // fields at once.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(formError, formName));
            isValid = false;
        } else if (viewHolder.nameText.length() < min_list_name){
            // The length message gets the field name and the minimum length as its two format
            // arguments.
            viewHolder.nameLayout.setError(String.format(textLength, formName, min_list_name));
            isValid = false;
        }

        String formDescription = getString(R.string.my_list_form_product_description);
        int min_list_description = getResources().getInteger(R.integer.my_list_form_product_description_min_length);
        if (viewHolder.descriptionText.length() == 0) {
            viewHolder.descriptionLayout.setError(String.format(formError, formDescription));
            isValid = false;
        } else if (viewHolder.descriptionText.length()< min_list_description){
            viewHolder.descriptionLayout.setError(String.format(textLength, formDescription, min_list_description));
            isValid = false;
        }

        // Working hours and origin are checked only while the origin checkbox is ticked.
        Boolean originFlag = viewHolder.originFlagCheck.isChecked();
        if (originFlag) {
            String time_from = getString(R.string.my_list_form_schedule_working_hour_start_time);
            String time_to = getString(R.string.my_list_form_schedule_working_hour_end_time);
            String formTime = getString(R.string.my_list_place_time_error);
            // Check the schedule data only when the other fields are valid
            if (isValid) {
                // Each check also requires isValid, so after the first bad value the rest are
                // skipped and only one toast appears; for example day index 2 with startTimeHour
                // -1 shows the start-time message with the third name from working_hour_days.
                for (int i = 0; i < 7; i++) {
                    // A value of -1 is rejected, as are hours above 24 and minutes above 60;
                    // unticked days are not checked at all.
                    if ((item.WorkingHours[i].dayCheck) &&
                            isValid &&
                            ((item.WorkingHours[i].startTimeHour == -1) || (item.WorkingHours[i].startTimeHour > 24))
                    ) {
                        Toast.makeText(getActivity(), String.format(formTime, time_from, getResources().getStringArray(R.array.working_hour_days)[i]) , Toast.LENGTH_SHORT).show();
                        isValid = false;
                    }
                    if ((item.WorkingHours[i].dayCheck) &&
                            isValid &&
                            ((item.WorkingHours[i].startTimeMinute == -1) || (item.WorkingHours[i].startTimeMinute > 60))
                    ) {
                        Toast.makeText(getActivity(), String.format(formTime, time_from, getResources().getStringArray(R.array.working_hour_days)[i]) , Toast.LENGTH_SHORT).show();
                        isValid = false;
                    }
                    if ((item.WorkingHours[i].dayCheck) &&
                            isValid &&
                            ((item.WorkingHours[i].endTimeHour == -1) || (item.WorkingHours[i].endTimeHour > 24))
                    ) {
                        Toast.makeText(getActivity(), String.format(formTime, time_to, getResources().getStringArray(R.array.working_hour_days)[i]) , Toast.LENGTH_SHORT).show();
                        isValid = false;
                    }
                    if ((item.WorkingHours[i].dayCheck) &&
                            isValid &&
                            ((item.WorkingHours[i].endTimeMinute == -1) || (item.WorkingHours[i].endTimeMinute > 60))
                    ) {
                        Toast.makeText(getActivity(), String.format(formTime, time_to, getResources().getStringArray(R.array.working_hour_days)[i]) , Toast.LENGTH_SHORT).show();
                        isValid = false;
                    }
                }
            }

            // A missing origin address fails validation even when all other fields passed.
            if (item.origin_address == null) {
                Toast.makeText(getContext(), R.string.my_list_form_place_origin_error, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // isValid is still true only when no field check above failed.
        return isValid;
    }

    /**
     * Loads child entries when online; offline it only shows a toast and leaves the reload button
     * as it was.
     */
    private void viewListChildren() {
        if (Utility.isOnline(getActivity())) {
            viewListChildrenOnline();
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the next page of children for this entry and merges it into the Item; the loading
     * indicator stays up until a response or error arrives.
     */
    private void viewListChildrenOnline() {
        // The loading indicator replaces the reload button while the request runs.
        setLoadingLayout();
        strReq = new StringRequest(
                Request.Method.POST,
                Utility.URL_PARTNER_VIEW_CHILDREN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_CHILDREN, Utility.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                            if (!error) {
                                if (!jObj.isNull(TAG_LIST_CHILDREN)) {
                                    // The existing list is passed with the new JSON array, and the
                                    // returned list replaces item.listChildren.
                                    item.listChildren = Item.fromJsonMyComponentList(
                                            jObj.getJSONArray(TAG_LIST_CHILDREN),
                                            item.listChildren
                                    );
                                    // The child view is redrawn only when the response carried a
                                    // child array.
                                    if ((item != null)&&(item.listChildren != null))
                                        setListAdapter();
                                }
                                // The server's page number is stored so the next request asks for
                                // the following page and setReloadButton can compare it with
                                // numPage.
                                if (!jObj.isNull(TAG_COMPONENT_LIST_CURRENT_PAGE))
                                    item.currentPage = jObj.getInt(TAG_COMPONENT_LIST_CURRENT_PAGE);
                            } else {
                                // Get the error message
                                String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_CHILDREN, Utility.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs after success, server error and parse failure alike, so the loading
                        // indicator is always replaced.
                        setReloadButton();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_LIST_CHILDREN, Utility.TAG_LOG_ERROR, error.getMessage()));
                        // A failed request also restores the reload button so the user can try
                        // again.
                        setReloadButton();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                // The current page goes with the request; the server uses it to decide which page
                // to return.
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_VIEW_UID, item.view_uid);
                if (item != null) {
                    params.put(TAG_COMPONENT_LIST_CURRENT_PAGE, String.valueOf(item.currentPage));
                }
                params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_LIST_CHILDREN);
    }

    /**
     * Only one of the reload button and the loading indicator is visible at a time.
     */
    private void setLoadingLayout() {
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the reload button while more pages remain and hides both controls otherwise.
     */
    private void setReloadButton() {
        // currentPage 1 with numPage 3 shows the button; currentPage 3 with numPage 3 hides it, as
        // does a null Item.
        if ((item != null) && (item.currentPage < item.numPage)) {
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.INVISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only strReq, the most recently created request, is cancelled here; it is left running while
     * any image slot is still uploading.
     */
    @Override
    public void onStop() {
        // image uploads keep running so that every upload flag clears and the dialog closes
        if ((strReq != null) && !isUploadingImages())
            strReq.cancel();

        super.onStop();
    }

    /**
     * True while any slot's flag is still set; false when the Item or the flag array is null, for
     * example before the first save.
     */
    private boolean isUploadingImages() {
        if ((item == null) || (item.uploadFlag == null))
            return false;
        for (boolean flag : item.uploadFlag) {
            if (flag)
                return true;
        }
        return false;
    }

    /**
     * Called after starting the uploads and after each upload response; it decides whether to
     * close the dialog and finish the host.
     */
    private void checkCloseDialog() {
        // A showing dialog means uploads were started; a hidden one means none were, so the save
        // is already complete.
        if (pDialog.isShowing()) {
            boolean allDone = true;
            for (int i = 0; i < 5; i++) {
                if (item.uploadFlag[i]) {
                    allDone = false;
                }
            }
            // With every flag cleared the dialog closes; the activity stays open if any upload
            // failed, and the save entry was already re-enabled by that failure.
            if (allDone) {
                // dismiss dialog
                pDialog.dismiss();
                // finish this activity
                if (!uploadFailed) {
                    // All uploads succeeded, so the host returns RESULT_OK.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        } else {
            // dismiss dialog
            pDialog.dismiss();
            // finish this activity
            getActivity().setResult(Activity.RESULT_OK);
            // No image uploads were started, so the host finishes straight after the field update.
            getActivity().finish();
        }
    }

    /**
     * Guards against calling show on a dialog that is already open when several uploads start in a
     * row.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Resetting isFirst means a new fragment lifecycle refills the form from the Item.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        isFirst = true;
    }

    /**
     * Looks up each view of fragment_my_list_place once, so the rest of the fragment uses these
     * fields instead of repeated findViewById calls.
     */
    public static class ViewHolder {
        public final ScrollView scrollView;
        public final ViewPager imagePager;
        public final TextView imageErrorText;
        public final AppCompatEditText nameText, descriptionText;
        public final TextInputLayout nameLayout, descriptionLayout;
        public final Button originButton;
        public final AppCompatEditText originText;
        public final TextInputLayout originLayout;
        public final FloatingActionButton addListFab;
        public final FrameLayout listFrame;
        public final Spinner styleSpinner;

        /**
         * A ListView of the seven working-hour rows, shown and hidden together with its label by
         * setOriginStatus.
         */
        public final ListView scheduleWorkingHourGroup;
        public final TextView scheduleWorkingHourLabel;

        /**
         * reloadButton and loadingLayout share a slot; setLoadingLayout and setReloadButton keep
         * at most one of them visible.
         */
        public final Button reloadButton;
        public final RelativeLayout loadingLayout;

        /**
         * originFlagCheck drives the origin section's visibility; both checkbox states are copied
         * into the Item on save.
         */
        public final CheckBox originFlagCheck, hideImageFlagCheck;


        public ViewHolder(View itemView) {
            scrollView = itemView.findViewById(R.id.scroll_view);

            imagePager = itemView.findViewById(R.id.image_pager);
            imageErrorText = itemView.findViewById(R.id.image_error);

            nameText = itemView.findViewById(R.id.list_name);
            nameLayout = itemView.findViewById(R.id.list_name_layout);

            descriptionText = itemView.findViewById(R.id.list_description);
            descriptionLayout = itemView.findViewById(R.id.list_description_layout);

            scheduleWorkingHourLabel = itemView.findViewById(R.id.list_place_schedule_working_hour_label);
            scheduleWorkingHourGroup = itemView.findViewById(R.id.list_place_schedule_working_hour_group);

            originButton = itemView.findViewById(R.id.list_origin_button);
            originText = itemView.findViewById(R.id.list_origin);
            originLayout = itemView.findViewById(R.id.list_origin_layout);

            addListFab = itemView.findViewById(R.id.list_fab);
            listFrame = itemView.findViewById(R.id.frame_list);
            styleSpinner = itemView.findViewById(R.id.component_style_spinner);

            reloadButton = itemView.findViewById(R.id.my_component_list_form_reload_button);
            loadingLayout = itemView.findViewById(R.id.my_component_list_form_reload_loading);

            originFlagCheck = itemView.findViewById(R.id.list_origin_flag);
            hideImageFlagCheck = itemView.findViewById(R.id.list_hide_image_flag);
        }
    }
}
