/*
 * Parses reviews from JSON: the reviewer's photo and name, an optional comment and rating, and up
 * to five image strings gathered into one list. Both modes read the same keys in the same way, so
 * the two factories differ only in the mode they pass.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Review {

    public static final int FROM_ITEM_VIEW = 0;
    public static final int FROM_ITEM_REVIEW = 1;
    /**
     * Must match the length of TAG_IMAGES, since the loops index that array from 0 to N_IMAGES -
     * 1.
     */
    public static final int N_IMAGES = 5;

    private static final String TAG_NAME = "name";
    private static final String TAG_COMMENT = "comment";
    private static final String TAG_RATING = "rating";
    private static final String TAG_PHOTO = "photo";
    private static final String[] TAG_IMAGES = new String[] {"image", "image2", "image3", "image4", "image5"};

    public String photo;
    public String name;
    public String comment;
    public int rating;
    public ArrayList<String> imagesView;

    /**
     * photo and name are read without null checks. If either is missing, the JSONException is
     * printed and imagesView is never created, so it stays null rather than empty.
     */
    public Review(JSONObject data, int where) {

        if (where == FROM_ITEM_VIEW) {
            try {
                this.photo = data.getString(TAG_PHOTO);
                this.name = data.getString(TAG_NAME);
                this.comment = !data.isNull(TAG_COMMENT) ? data.getString(TAG_COMMENT) : null;
                this.rating = !data.isNull(TAG_RATING) ? data.getInt(TAG_RATING) : 0;
                this.imagesView = new ArrayList<>();
                // Only non-null image keys are added, so the list is compact. For example, with
                // image and image3 present the list has two entries and image3 sits at index 1, so
                // an index no longer tells which key a value came from.
                for(int i = 0; i < N_IMAGES; i++) {
                    if(!data.isNull(TAG_IMAGES[i])) this.imagesView.add(data.getString(TAG_IMAGES[i]));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else if (where == FROM_ITEM_REVIEW) {
            try {
                this.photo = data.getString(TAG_PHOTO);
                this.name = data.getString(TAG_NAME);
                this.comment = !data.isNull(TAG_COMMENT) ? data.getString(TAG_COMMENT) : null;
                this.rating = !data.isNull(TAG_RATING) ? data.getInt(TAG_RATING) : 0;
                this.imagesView = new ArrayList<>();
                for(int i = 0; i < N_IMAGES; i++) {
                    if(!data.isNull(TAG_IMAGES[i])) this.imagesView.add(data.getString(TAG_IMAGES[i]));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Non-object elements are printed and skipped; the rest keep array order.
     */
    public static ArrayList<Review> fromItemView(JSONArray data) {
        ArrayList<Review> clsList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                clsList.add(new Review(data.getJSONObject(i), FROM_ITEM_VIEW));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return clsList;
    }

    /**
     * Same as fromItemView apart from the mode passed to the constructor.
     */
    public static ArrayList<Review> fromItemReview(JSONArray data) {
        ArrayList<Review> clsList = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                clsList.add(new Review(data.getJSONObject(i), FROM_ITEM_REVIEW));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return clsList;
    }
}
