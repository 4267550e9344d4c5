/*
 * Runs a form for creating a blog entry with a name, a description and up to five cropped images,
 * then posts it and uploads its images. Form input and crop results are written into the shared
 * Item taken from the host activity. The request-body callbacks read their values from that Item
 * when the requests are built. On the check action, validateList gates saveList, which sends the
 * create request. Its response queues one upload per non-null image slot. uploadFlag tracks which
 * uploads are still pending, and checkCloseDialog finishes the activity with RESULT_OK once none
 * remain.
 */
package com.milalia.gondesselaludihati.frg.mylist;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.mylist.MyListActivity;
import com.milalia.gondesselaludihati.adpt.mylist.MyListImageAdapter;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListBlogCreateFragment extends MyListFragment {
	private static final String TAG = MyListBlogCreateFragment.class
			.getSimpleName();

	/**
	 * Bundle key for an int array holding the scroll view's x and y offsets, written in
	 * onSaveInstanceState and read back in onViewStateRestored.
	 */
	private final static String
			SCROLL_POSITION = "SCROLL_POSITION";

	// json tag
	private final static String
            TAG_COMPONENT_VIEW_UID = "component_view_uid",
			TAG_PARENT_VIEW_UID = "parent_view_uid",
			TAG_TITLE = "title",
            TAG_CONTENT = "content",
			TAG_APP = "app", TAG_LIST = "list", TAG_VIEW_UID = "view_uid",
			TAG_IMAGE = "image",
			TAG_IMAGE_TYPE = "image_type",
            TAG_USE_QUANTITY = "use_quantity",
			TAG_POSITION = "position";

	// webservice tag
	private final static String
			TAG_CREATE_MY_LIST_BLOG = "create_my_list_blog",
            TAG_VIEW_MY_LIST_INFO = "view_my_list_info",
			TAG_SAVE_MY_LIST_IMAGE = "save_my_list_image";

	private View rootView;
	private ViewHolder viewHolder;

	// flag to load data first time
    private boolean isFirst = true;

	/**
	 * Holds the most recently built request, whether the create request or the last image upload;
	 * onStop cancels it only while imageReqs is empty.
	 */
	private StringRequest strReq;
	private ProgressDialog pDialog;
	private PrefManager prefManager;

	/**
	 * Shared with the host activity and mutated here: title, content, imagesUri and uploadFlag are
	 * all read later by the request parameter callbacks.
	 */
	private Item item;

	private MyListImageAdapter myListImageAdapter;

	/**
	 * Slot in item.imagesUri that the next crop result is written to; set through setImageIndex
	 * before a crop is started.
	 */
	private int imageIndex;

	public MyListBlogCreateFragment() {
		super();

		// Needed for onCreateOptionsMenu to be called, which adds the check action that triggers
		// saving.
		setHasOptionsMenu(true);
	}

	public static MyListBlogCreateFragment newInstance() {
		return new MyListBlogCreateFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isFirst = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflated without attaching to the container; the fragment host attaches the returned
		// view.
		rootView = inflater.inflate(R.layout.fragment_my_list_blog,
				container, false);

		viewHolder = new ViewHolder(rootView);

		// init must run after viewHolder exists, because it attaches the adapter and text watchers
		// to the held views.
		rootView.setTag(viewHolder);

		init();

		if (isFirst) {
			isFirst = false;

			// attach image adapter to pager
			loadList();
		}

		return rootView;
	}

	@Override
	public void setImageIndex(int position) {
		imageIndex = position;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present
		if (prefManager.getLayoutColorIcon())
			inflater.inflate(R.menu.chk_black, menu);
		else
			inflater.inflate(R.menu.chk, menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only crop results are handled; other request codes fall through after the super call.
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);

			if (resultCode == Activity.RESULT_OK) {
				// Stores the cropped image's URI in the slot chosen by setImageIndex, e.g.
				// imageIndex 2 fills the third of the five slots.
				item.imagesUri[imageIndex] = result.getUri();

				// Re-setting the adapter makes the pager rebuild its pages so the new image
				// appears.
				viewHolder.imagePager.setAdapter(myListImageAdapter);

				// hide error text if first image selected
				if (imageIndex == 0) {
					viewHolder.imageErrorText.setVisibility(View.INVISIBLE);
				}

			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				Exception error = result.getError();

				Log.e(Utility.TAG_CROP_IMAGE, error.getMessage());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		if (item.getItemId() == R.id.check) {
			// Hides the keyboard first so toasts and field errors are not covered while saving.
			Utility.HideSoftKeyboard(getActivity());

			// save to online
			saveList(item);
		}

		return super.onOptionsItemSelected(item);
	}

	private void init() {
		// If the host is not a MyListActivity, item stays null, and the adapter and later form
		// steps receive that null.
		if (getActivity() instanceof MyListActivity) {
			item = ((MyListActivity) getActivity()).getItem();
		}

		prefManager = new PrefManager(getActivity());

		pDialog = new ProgressDialog(getActivity());
		pDialog.setCancelable(false);

		// The adapter is given this fragment, the current strReq, which is null at this point, and
		// prefManager.
		myListImageAdapter = new MyListImageAdapter(getContext(), item, this, strReq, prefManager);

		viewHolder.imagePager.setAdapter(myListImageAdapter);

		viewHolder.nameText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				viewHolder.nameLayout.setErrorEnabled(false);
			}
		});

		viewHolder.descriptionText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				viewHolder.descriptionErrorText.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onResume() {
		// Re-attaches the adapter each time the fragment resumes, e.g. after returning from the
		// crop screen, so the pager reflects the current image URIs.
		super.onResume();

		loadList();
	}

	private void loadList() {
		viewHolder.imagePager.setAdapter(myListImageAdapter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the scroll offsets as a two-element array, x first and then y.
		outState.putIntArray(SCROLL_POSITION, new int[] { viewHolder.scrollView.getScrollX(), viewHolder.scrollView.getScrollY()});
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState != null) {
			final int[] position = savedInstanceState.getIntArray(SCROLL_POSITION);
			if (position != null) {
				// Scrolling is posted to the view's queue so it runs after the restored views have
				// been laid out; scrolling earlier may not take effect.
				viewHolder.scrollView.post(new Runnable() {
					public void run() {
						viewHolder.scrollView.scrollTo(position[0], position[1]);
					}
				});
			}
		}
	}

	private void saveList (final android.view.MenuItem menuItem) {
		// Disables the check action to block double submission; every branch that does not send
		// the request re-enables it.
		menuItem.setEnabled(false);

		// Validation runs before the connectivity and login checks, so field errors appear even
		// when offline.
		if (validateList())
		{
			if (Utility.isOnline(getActivity())) {
				// check if user has been logged in
				if (prefManager.isLoggedIn()) {
					String name = viewHolder.nameText.getText().toString();
					String description = viewHolder.descriptionText.getText().toString();

					// Copies the form text into item because the create request's getParams reads
					// item.title and item.content, not the views.
					item.title = name;
					item.content = description;

					saveListOnline(menuItem);
				}
				else {
					Toast.makeText(getContext(), R.string.not_login_error,
							Toast.LENGTH_SHORT).show();
					menuItem.setEnabled(true);
				}
			}
			else {
				Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT)
						.show();
				menuItem.setEnabled(true);
			}
		}
		else {
			menuItem.setEnabled(true);
		}
	}

	private void saveListOnline(final android.view.MenuItem menuItem) {
		strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_CREATE_BLOG,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_BLOG,
								Utility.TAG_LOG_RESPONSE, response));

						try {
							JSONObject jObj = new JSONObject(response);
							boolean error = jObj.getBoolean(Utility.TAG_ERROR);

							// check for error node in json
							if (!error) {
								// check for list tag
								if (!jObj.isNull(TAG_LIST)) {
									JSONObject list = jObj.getJSONObject(TAG_LIST);

									String view_uid = list.getString(TAG_VIEW_UID);

									String title = list.getString(TAG_TITLE);

									// Slots 0 to 4 are marked pending when they hold an image; for
									// example, images in slots 0 and 3 queue two uploads and leave
									// three flags false.
									item.uploadFlag = new boolean[5];

									for (int i = 0; i < 5; i++) {
										if (item.imagesUri[i] != null) {
											item.uploadFlag[i] = true;

											// save image item to online
											saveListImageOnline(menuItem, view_uid, title, i);
										} else {
											item.uploadFlag[i] = false;
										}
									}

									// If no upload was queued, the dialog is not showing and this
									// finishes at once; otherwise each upload response calls it
									// again until all flags are false.
									checkCloseDialog();
								} else {
									// close fragment
									getActivity().setResult(Activity.RESULT_OK);
									getActivity().finish();
								}
							} else {
								// Error create list. Get the error message
								String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);

								Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_BLOG,
										Utility.TAG_LOG_ERROR, errorMsg));

								Toast.makeText(getContext(), errorMsg,
										Toast.LENGTH_SHORT).show();

								menuItem.setEnabled(true);
							}
						} catch (JSONException e) {
							// On malformed JSON the activity stays open and the check action is
							// re-enabled so the user can retry.
							e.printStackTrace();
							menuItem.setEnabled(true);
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_MY_LIST_BLOG,
								Utility.TAG_LOG_ERROR, error.getMessage()));

						menuItem.setEnabled(true);
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				// Posting parameters to create blog url
				Map<String, String> params = new HashMap<>();

				params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
				params.put(Utility.TAG_HL, prefManager.getLanguage());

				params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
				params.put(TAG_TITLE, item.title);
				params.put(TAG_CONTENT, item.content);

				// The parent uid is only sent when set, so the server receives no parent key for a
				// top-level entry.
				if (item.parent_view_uid != null)
					params.put(TAG_PARENT_VIEW_UID, item.parent_view_uid);

				params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
				return params;
			}
		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_MY_LIST_BLOG);
	}

	private void saveListImageOnline(final android.view.MenuItem menuItem, final String view_uid, final String name,
                                     final int position) {
		// Each upload shows the shared dialog; showDialog avoids showing it again while earlier
		// uploads are still running.
		pDialog.setMessage(getResources().getString(R.string.upload_image));
		showDialog();

		strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_UPLOAD_IMAGE,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE,
								Utility.TAG_LOG_RESPONSE, response));

						try {
							JSONObject jObj = new JSONObject(response);
							boolean error = jObj.getBoolean(Utility.TAG_ERROR);

							// check for error node in json
							if (error) {
								// Error upload image. Get the error message
								String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);

								Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE,
										Utility.TAG_LOG_ERROR, errorMsg));

								menuItem.setEnabled(true);
							}

							// set upload flag
							item.uploadFlag[position] = false;

							// close progress dialog
							checkCloseDialog();
						} catch (JSONException e) {
							e.printStackTrace();
							menuItem.setEnabled(true);

							item.uploadFlag[position] = false;

							// close progress dialog
							checkCloseDialog();
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_MY_LIST_IMAGE,
								Utility.TAG_LOG_ERROR, error.getMessage()));

						menuItem.setEnabled(true);

                        item.uploadFlag[position] = false;

						// close progress dialog
						checkCloseDialog();
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				// Posting parameters to upload image url
				File file = new File(item.imagesUri[position].getPath());
				Uri fileUri = Uri.fromFile(file);

				String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());

				Bitmap bitmap = null;

				try {
					bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), item.imagesUri[position]);
					bitmap = Utility.resizeBitmap(bitmap, getResources().getInteger(R.integer.my_list_image_max_width),
                            getResources().getInteger(R.integer.my_list_image_max_height));
				} catch (IOException e) {
					e.printStackTrace();
				}

				String image = Utility.getStringImage(bitmap, extension);

				Map<String, String> params = new HashMap<>();

				params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
				params.put(Utility.TAG_HL, prefManager.getLanguage());

				params.put(TAG_TITLE, name);
				params.put(TAG_VIEW_UID, view_uid);
				params.put(TAG_IMAGE, image);
				params.put(TAG_IMAGE_TYPE, extension);
				// The slot index is sent as the position so the server can keep the image order,
				// e.g. slot 3 posts "3".
				params.put(TAG_POSITION, String.valueOf(position));

				params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
				return params;
			}
		};

		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_MY_LIST_IMAGE);
		// Tracking each upload makes imageReqs non-empty, which stops onStop from cancelling the
		// latest upload when the user leaves.
		imageReqs.add(strReq);
	}

	/**
	 * Every field is checked even after one fails, so all errors show together; it returns false
	 * if any check fails.
	 */
	private Boolean validateList() {
		String errorText, formName;
		Boolean returnValue = true;

		String error_empty = getString(R.string.form_error_empty);
		String error_minLength = getString(R.string.form_error_min_length);

		formName = getString(R.string.my_list_form_blog_name);
		int minLengthName = getResources().getInteger(R.integer.my_list_form_name_min_length);

		if (viewHolder.nameText.length() == 0) {
			errorText = String.format(error_empty, formName);
			viewHolder.nameLayout.setError(errorText);

			returnValue = false;
		} else if (viewHolder.nameText.length() < minLengthName) {
			errorText = String.format(error_minLength, formName, minLengthName);
			viewHolder.nameLayout.setError(errorText);

			returnValue = false;
		}

		formName = getString(R.string.my_list_form_blog_description);
		int minLengthDesc = getResources().getInteger(R.integer.my_list_form_blog_description_min_length);

		if (viewHolder.descriptionText.length() == 0) {
			errorText = String.format(error_empty, formName);
			viewHolder.descriptionErrorText.setText(errorText);
			viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);

			returnValue = false;
		} else if (viewHolder.descriptionText.length() < minLengthDesc) {
			errorText = String.format(error_minLength, formName, minLengthDesc);
			viewHolder.descriptionErrorText.setText(errorText);
			viewHolder.descriptionErrorText.setVisibility(View.VISIBLE);

			returnValue = false;
		}

		// Only the first image slot is required; slots 1 to 4 may stay empty.
		if (item.imagesUri[0] == null) {
			formName = getString(R.string.my_list_form_image);
			viewHolder.imageErrorText.setVisibility(View.VISIBLE);
			viewHolder.imageErrorText.setText(String.format(error_empty, formName));

			returnValue = false;
		}

		return returnValue;
	}

	@Override
	public void onStop() {
		// Only the last built request is cancelled; once an image upload has been added to
		// imageReqs, nothing is cancelled here.
		if (strReq != null && imageReqs.isEmpty()) {
			strReq.cancel();
		}

		super.onStop();
	}

	/**
	 * Finishes the activity with RESULT_OK when no upload is pending; dialog visibility tells
	 * whether any upload was started.
	 */
	private void checkCloseDialog() {
		// close progress dialog if all image has been uploaded
		if (pDialog.isShowing()) {
			boolean finish = true;

			// Scans all five flags without stopping early; a single true flag keeps the dialog
			// open.
			for (int i = 0; i < 5; i++) {
				if (item.uploadFlag[i]) {
					finish = false;
				}
			}

			if (finish) {
				pDialog.dismiss();

				// close fragment
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		} else {
			// Reached when no upload was started, so nothing is pending and the activity closes
			// right away.
			pDialog.dismiss();

			// close fragment
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}

	private void showDialog() {
		if (!pDialog.isShowing())
			pDialog.show();
	}

	@Override
	public void onDestroy() {
        super.onDestroy();

        // Resetting here keeps the next instance's first onCreateView loading the list.
        isFirst = true;
	}

	/**
	 * Caches the form's views, which are looked up once from the inflated root and also stored as
	 * the root view's tag.
	 */
	public static class ViewHolder {
		public final ScrollView scrollView;
		public final ViewPager imagePager;
		public final TextView imageErrorText;
		public final AppCompatEditText nameText;
		public final TextInputLayout nameLayout;
		public final EditText descriptionText;
		public final TextView descriptionErrorText;

		public ViewHolder(View view) {
			scrollView = view.findViewById(R.id.scroll_view);
			imagePager = view.findViewById(R.id.image_pager);
			imageErrorText = view.findViewById(R.id.image_error);
			nameText = view.findViewById(R.id.list_name);
			nameLayout = view.findViewById(R.id.list_name_layout);
			descriptionText = view.findViewById(R.id.list_description);
			descriptionErrorText = view.findViewById(R.id.description_error);
		}
	}

}
