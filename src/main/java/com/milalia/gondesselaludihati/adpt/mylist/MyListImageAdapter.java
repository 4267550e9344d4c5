/*
 * Shows an item's image slots as a horizontal pager of narrow pages for choosing, cropping and
 * deleting images. Each slot shows a local Uri when one is set and otherwise loads the remote
 * image name with Glide. Tapping a slot stores its index on the fragment and opens a cropper whose
 * result goes back to that fragment. Deleting any slot but the first clears it at once in state 0
 * of MyListActivity; in other states it asks for confirmation and posts a delete request, clearing
 * the slot only when the server reports no error. The item's images and imagesUri arrays are
 * shared with the caller and changed in place here.
 */
package com.milalia.gondesselaludihati.adpt.mylist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.act.mylist.MyListActivity;
import com.milalia.gondesselaludihati.frg.mylist.MyListFragment;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Item;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListImageAdapter extends PagerAdapter {
    private static final String TAG = MyListImageAdapter.class.getSimpleName();
    /**
     * Serves as the log prefix for delete traffic and as the request-queue tag for delete
     * requests.
     */
    private static final String TAG_MY_LIST_IMAGE_DELETE = "my_list_image_delete";
    /**
     * Keys of the POST parameters sent with a delete request.
     */
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_POSITION = "position";
    private Context context;
    private LayoutInflater inflater;
    private Item item;
    /**
     * Replaced by each new delete request, so after a delete it holds the latest request and not
     * the one passed to the constructor.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    private MyListFragment myListFragment;

    /**
     * The item's images and imagesUri arrays must have the same length, since the page count comes
     * from images and both arrays are read with the same position.
     */
    public MyListImageAdapter(Context context, Item item, MyListFragment myListFragment, StringRequest strReq, PrefManager prefManager) {
        this.context = context;
        this.item = item;
        this.myListFragment = myListFragment;
        inflater = LayoutInflater.from(context);
        this.strReq = strReq;
        this.prefManager = prefManager;
    }

    public static class ViewHolder {
        public final ImageView image;
        public final ImageButton fabDelete;

        public ViewHolder(View itemView) {
            image = itemView.findViewById(R.id.image);
            fabDelete = itemView.findViewById(R.id.delete);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        // Every slot gets a page, empty ones included, so the page count does not change when an
        // image is deleted.
        return item.images.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.list_my_list_image,container,false);

        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        final String image = item.images[position];
        Uri imageUri = item.imagesUri[position];
        // A local Uri takes precedence over the server image name; when both are null the image
        // view keeps whatever the layout gives it.
        if(imageUri != null) {
            viewHolder.image.setImageURI(imageUri);
            viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        } else if(image != null) {
            String url = Utility.URL_ITEM_IMAGE + image;
            Glide.with(context).load(url).apply(Utility.defaultRequestOptions()).into(viewHolder.image);
            viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // Hidden first so empty slots and the main image show no delete button; it is shown again
        // below only for a filled slot past position 0.
        viewHolder.fabDelete.setVisibility(View.GONE);
        // the main image at position 0 cannot be deleted
        if((imageUri != null || image != null) && position != 0) {
            viewHolder.fabDelete.setVisibility(View.VISIBLE);
            viewHolder.fabDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing unless the pager is hosted by MyListActivity.
                    if(context instanceof MyListActivity) {
                        // In state 0 (create mode, as in the tab adapter) the slot is only cleared
                        // in memory, with no request or confirmation.
                        if(((MyListActivity) context).getState() == 0) {
                            // Both arrays are cleared so the slot counts as empty for the local
                            // Uri and the remote name alike.
                            item.images[position] = null;
                            item.imagesUri[position] = null;
                            viewHolder.fabDelete.setVisibility(View.GONE);
                            viewHolder.fabDelete.setEnabled(true);
                            viewHolder.image.setImageResource(R.drawable.ic_add_pic);
                            viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        } else {
                            AlertDialog alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.my_list_delete_image_confirmation_title))
                                    .setMessage(context.getString(R.string.my_list_delete_image_confirmation_message))
                                    .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming goes through deleteImage, which checks
                                            // connectivity and login before any request is sent.
                                            deleteImage(viewHolder.fabDelete, position, viewHolder.image);
                                        }
                                    })
                                    .setNegativeButton(context.getString(R.string.no), null)
                                    .create();
                            alertDialog.setOnShowListener(Utility.getDefaultOnShowListener(context, alertDialog));
                            alertDialog.show();
                        }
                    }
                }
            });
        }

        if(position == 0) {
            viewHolder.image.setBackgroundResource(R.drawable.my_list_main_image_border);
        }

        viewHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The aspect ratio comes from integer resources, so every slot is cropped to the
                // same configured shape.
                int aspectX = context.getResources().getInteger(R.integer.my_list_image_aspect_x);
                int aspectY = context.getResources().getInteger(R.integer.my_list_image_aspect_y);
                // Set before the cropper starts so the fragment knows which slot the cropped
                // result belongs to when it returns.
                myListFragment.setImageIndex(position);
                CropImage.activity()
                        .setAspectRatio(aspectX,aspectY)
                        .start(context, myListFragment);
            }
        });

        container.addView(view,0);
        return view;
    }

    /**
     * Casts the context to Activity for the online check. When offline it shows a toast and when
     * logged out it opens the login screen; in neither case does anything get deleted or cleared.
     */
    private void deleteImage(ImageButton fabDelete, int position, ImageView image) {
        if(Utility.isOnline((Activity) context)) {
            if(prefManager.isLoggedIn()) {
                deleteImageOnline(fabDelete, position, image);
            } else {
                Intent i = new Intent(context, LgnAct.class);
                context.startActivity(i);
            }
        } else {
            Toast.makeText(context, R.string.no_connection_error,Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteImageOnline(final ImageButton fabDelete, final int position, final ImageView image) {
        // Disabled while the request runs so repeated taps send no second request; every outcome
        // below enables it again, and on success it is also hidden.
        fabDelete.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, Utility.URL_PARTNER_IMAGE_DELETE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG,String.format("[%s][%s] %s",TAG_MY_LIST_IMAGE_DELETE,Utility.TAG_LOG_RESPONSE,response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when the key is missing or not a boolean;
                    // the catch below then enables the button again and leaves the slot as it was.
                    boolean error = jObj.getBoolean(Utility.TAG_ERROR);

                    if (!error) {
                        // Done only after the server reports success, so a failed delete leaves
                        // the local arrays and the picture as they were.
                        item.images[position] = null;
                        item.imagesUri[position] = null;
                        fabDelete.setVisibility(View.GONE);
                        fabDelete.setEnabled(true);
                        image.setImageResource(R.drawable.ic_add_pic);
                        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    } else {
                        String errorMsg = jObj.getString(Utility.TAG_ERROR_MESSAGE);
                        Log.e(TAG,String.format("[%s][%s] %s",TAG_MY_LIST_IMAGE_DELETE,Utility.TAG_LOG_ERROR,errorMsg));
                        Toast.makeText(context,errorMsg,Toast.LENGTH_SHORT).show();
                        fabDelete.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    fabDelete.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,String.format("[%s][%s] %s",TAG_MY_LIST_IMAGE_DELETE,Utility.TAG_LOG_ERROR,error.getMessage()));
                fabDelete.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
                params.put(Utility.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(TAG_VIEW_UID, item.view_uid);
                // Captured when the request is built; the index sent is the slot the user
                // confirmed.
                params.put(TAG_POSITION, String.valueOf(position));
                params.put(Utility.TAG_APPUID, context.getString(R.string.app_view_uid));
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq,TAG_MY_LIST_IMAGE_DELETE);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // clear item recycle by Glide
        Glide.with(context).clear((ImageView) object);
        super.destroyItem(container, position, object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by the view object returned from instantiateItem.
        return view.equals(object);
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 38% of the pager width, so about 1/0.38 ≈ 2.6 slots are visible at once.
        return 0.38f;
    }
}
