/*
 * Builds Track entries, each holding a description, date and time, from a JSON response;
 * fromJsonTrack turns every object in an array into a Track parsed with FROM_TRACK.
 */
package com.milalia.gondesselaludihati.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Track {
    public static final int FROM_TRACK = 0;
    private static final String TAG_DESCRIPTION = "manifest_description";
    private static final String TAG_DATE = "manifest_date";
    private static final String TAG_TIME = "manifest_time";
    public String description, date, time;

    public Track(JSONObject jsonObject, int kind) {
        // Any kind other than FROM_TRACK leaves all three fields null; absent or JSON-null keys
        // also give null.
        if (kind == FROM_TRACK) {
            try {
                description = !jsonObject.isNull(TAG_DESCRIPTION) ? jsonObject.getString(TAG_DESCRIPTION) : null;
                date = !jsonObject.isNull(TAG_DATE) ? jsonObject.getString(TAG_DATE) : null;
                time = !jsonObject.isNull(TAG_TIME) ? jsonObject.getString(TAG_TIME) : null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //FROM_TRACK: Get all track from json objects response
    public static ArrayList<Track> fromJsonTrack(JSONArray jsonObjects) {
        ArrayList<Track> tracks = new ArrayList<>();
        // Elements that are not JSON objects are skipped after their exception is printed, so the
        // result may be shorter than the array.
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                tracks.add(new Track(jsonObjects.getJSONObject(i), FROM_TRACK));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tracks;
    }
}
