/*
 * Social endpoints of the stand-in: item search with its sort tabs (REST list/search), items near a location
 * (search/near_me_app.php), and the groups that live beside it: DiscussionApi (item discussions), MessageApi (inbox and
 * conversations) and FormApi (forms and their answers). Items carry their search labels in `label` (comma separated);
 * near me reads an item's origin_lat / origin_lng and its max_distance in metres.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SocialApi {

    static final String SIGN_IN = "Silakan masuk terlebih dahulu";

    /** Results per page of a search. */
    static final int SEARCH_PAGE_SIZE = 10;

    private SocialApi() {
    }

    static void register(Server server) {
        DiscussionApi.register(server);
        MessageApi.register(server);
        FormApi.register(server);

        server.on("api/list/search", r -> {
            List<JSONObject> items = found(r.store, r.param("app_view_uid"), r.param("param"), r.param("label"));
            int code = r.intParam("code", 0);
            if (code == 0) {
                items.sort(Comparator.comparingInt((JSONObject i) -> i.optInt("seen")).reversed());
            } else if (code == 1) {
                Collections.reverse(items); // the newest item was stored last
            } else if (code == 2) {
                items.sort(Comparator.comparingLong(i -> i.optLong("price")));
            } else {
                items.sort(Comparator.comparingLong((JSONObject i) -> i.optLong("price")).reversed());
            }
            return Api.success(page(items, r.intParam("page", 1), "data"));
        });

        server.on("api/v3/search/near_me_app.php", r -> {
            double lat;
            double lng;
            try {
                lat = Double.parseDouble(r.param("lat"));
                lng = Double.parseDouble(r.param("lng"));
            } catch (NumberFormatException e) {
                return Api.error("Lokasi tidak diketahui");
            }
            Map<String, Double> distance = new HashMap<>();
            List<JSONObject> near = new ArrayList<>();
            for (JSONObject item : found(r.store, r.param("appuid"), r.param("param"), r.param("label"))) {
                if (!item.isNull("origin_lat") && !item.isNull("origin_lng")) {
                    double metres = metres(lat, lng, item.getDouble("origin_lat"), item.getDouble("origin_lng"));
                    if (metres <= item.optInt("max_distance", 10000)) {
                        distance.put(item.getString("view_uid"), metres);
                        near.add(item);
                    }
                }
            }
            near.sort(Comparator.comparingDouble(i -> distance.get(i.optString("view_uid"))));
            JSONObject products = page(near, r.intParam("page", 1), "item");
            JSONArray rows = products.getJSONArray("item");
            for (int i = 0; i < rows.length(); i++) {
                rows.getJSONObject(i).put("distance", Math.round(distance.get(rows.getJSONObject(i).getString("view_uid"))));
            }
            return Api.ok(new JSONObject().put("products", products));
        });
    }

    /** The app's listed items whose title or content holds the text and that carry one of the labels (when given). */
    private static List<JSONObject> found(Store store, String appUid, String text, String labels) throws JSONException {
        String query = text.trim().toLowerCase(Locale.ROOT);
        List<String> wanted = labels.isBlank() ? List.of() : Arrays.asList(labels.toLowerCase(Locale.ROOT).split("\\s*,\\s*"));
        return store.all("items", i -> appUid.equals(i.optString("app_view_uid")) && i.optInt("status", 1) == 1
                && (i.optString("title").toLowerCase(Locale.ROOT).contains(query)
                    || i.optString("content").toLowerCase(Locale.ROOT).contains(query))
                && (wanted.isEmpty() || Arrays.stream(i.optString("label").toLowerCase(Locale.ROOT).split("\\s*,\\s*"))
                    .anyMatch(wanted::contains)));
    }

    /** One page of results as the app reads them: current_page, last_page and the rows under the given key. */
    private static JSONObject page(List<JSONObject> items, int page, String key) throws JSONException {
        int last = Math.max(1, (items.size() + SEARCH_PAGE_SIZE - 1) / SEARCH_PAGE_SIZE);
        int current = Math.max(1, Math.min(page, last));
        JSONArray rows = new JSONArray();
        for (JSONObject item : items.subList((current - 1) * SEARCH_PAGE_SIZE, Math.min(items.size(), current * SEARCH_PAGE_SIZE))) {
            rows.put(new JSONObject().put("view_uid", item.get("view_uid")).put("type", item.optInt("type"))
                    .put("title", item.get("title")).put("image", item.opt("image"))
                    .put("currency", item.optString("currency", "Rp")).put("price", item.optLong("price")));
        }
        return new JSONObject().put("current_page", current).put("last_page", last).put(key, rows);
    }

    /** Great-circle distance in metres. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A record's field, or JSON null when it has none (the app's models read such fields with getString). */
    static Object value(JSONObject record, String key) {
        Object value = record.opt(key);
        return value == null ? JSONObject.NULL : value;
    }

    /** The stand-in's own address as the app reached it, for the URLs of stored files. */
    static String base(Server.Request r) {
        return "http://" + r.headers.getOrDefault("host", "127.0.0.1") + "/";
    }

    /** An uploaded file part (multipart field `file`) kept in the files table; null if the request holds none. */
    static JSONObject storeFile(Server.Request r, JSONObject user, String folder) throws JSONException {
        String name = r.param("file").replaceAll("[/\\\\]", "_");
        if (name.isEmpty() || r.param("file_bytes").isEmpty()) {
            return null;
        }
        JSONObject file = new JSONObject().put("view_uid", "file-" + r.store.nextId()).put("folder", folder)
                .put("user", user.get("view_uid")).put("name", name)
                .put("type", r.param("file_type").isEmpty() ? JSONObject.NULL : r.param("file_type"))
                .put("size", Base64.getDecoder().decode(r.param("file_bytes")).length);
        return r.store.insert("files", file);
    }
}
