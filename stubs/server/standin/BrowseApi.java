/*
 * Browsing endpoints of the stand-in: the app definition (app/view.php, REST app/{uid}), a list component's next
 * page (app/view_list.php), an item with its likes, reviews and children (item/view.php, like, review,
 * view_children), a courier's drivers nearby and the way to a destination (item/view_driver.php, view_direction.php),
 * and the signed-in user's profile for the HTML widget and CTA placeholders (account/balance_view.php,
 * account/profile.php). Tables read: apps, components, sliders, items, partners, users, likes, reviews.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Comparator;
import java.util.List;

public final class BrowseApi {

    /** Items per page of a list component and of a place's children. */
    static final int PAGE_SIZE = 4;

    private BrowseApi() {
    }

    static void register(Server server) {
        server.on("api/v3/app/view.php", r -> {
            JSONObject app = appView(r.store, r.param("appuid"), r.user());
            return app == null ? Api.error("Aplikasi tidak ditemukan") : Api.ok(new JSONObject().put("app", app));
        });
        server.on("api/app/", r -> {
            JSONObject app = appView(r.store, r.tail(), r.bearerUser());
            return app == null ? Api.failure("Aplikasi tidak ditemukan") : Api.success(app);
        });
        server.on("api/v3/app/view_list.php", r -> {
            JSONObject component = r.store.find("components", "view_uid", r.param("component_view_uid"));
            if (component == null) {
                return Api.error("Komponen tidak ditemukan");
            }
            List<JSONObject> items = listOf(r.store, "component_view_uid", component.getString("view_uid"));
            int page = r.intParam("currentPage", 0) + 1;
            return Api.ok(new JSONObject().put("lists", new JSONObject()
                    .put("list", page(items, page)).put("currentPage", page).put("numPage", numPage(items))));
        });
        server.on("api/v3/item/view.php", r -> {
            JSONObject item = r.store.find("items", "view_uid", r.param("view_uid"));
            if (item == null) {
                return Api.error("Item tidak ditemukan");
            }
            item.put("seen", item.optInt("seen") + 1);
            return Api.ok(new JSONObject().put("item", itemView(r.store, item, r.user())));
        });
        server.on("api/v3/item/like.php", r -> {
            JSONObject user = r.user();
            JSONObject item = r.store.find("items", "view_uid", r.param("view_uid"));
            if (user == null) {
                return Api.error("Silakan masuk terlebih dahulu");
            }
            if (item == null) {
                return Api.error("Item tidak ditemukan");
            }
            String itemUid = item.getString("view_uid");
            String userUid = user.getString("view_uid");
            r.store.remove("likes", l -> itemUid.equals(l.optString("item")) && userUid.equals(l.optString("user")));
            boolean like = "1".equals(r.param("flag_like"));
            if (like) {
                r.store.insert("likes", new JSONObject().put("item", itemUid).put("user", userUid));
            }
            return Api.ok(new JSONObject().put("flag_like", like ? 1 : 0)
                    .put("num_like", r.store.all("likes", l -> itemUid.equals(l.optString("item"))).size()));
        });
        server.on("api/v3/item/review.php", r -> {
            JSONObject item = r.store.find("items", "view_uid", r.param("view_uid"));
            if (item == null) {
                return Api.error("Item tidak ditemukan");
            }
            List<JSONObject> reviews = reviewsOf(r.store, item.getString("view_uid"));
            JSONObject review = new JSONObject().put("review_count", reviews.size()).put("review_rating", rating(reviews))
                    .put("reviews", new JSONArray(reviews));
            for (int stars = 1; stars <= 5; stars++) {
                int given = stars;
                review.put("review_" + stars, reviews.stream().filter(v -> v.optInt("rating") == given).count());
            }
            return Api.ok(new JSONObject().put("review", review));
        });
        server.on("api/v3/item/view_children.php", r -> {
            JSONObject item = r.store.find("items", "view_uid", r.param("view_uid"));
            if (item == null) {
                return Api.error("Item tidak ditemukan");
            }
            List<JSONObject> children = listOf(r.store, "parent_view_uid", item.getString("view_uid"));
            int page = r.intParam("currentPage", 0) + 1;
            return Api.ok(new JSONObject().put("list_children", page(children, page))
                    .put("currentPage", page).put("numPage", numPage(children)));
        });
        server.on("api/v3/item/view_driver.php", r -> {
            JSONObject item = r.store.find("items", "view_uid", r.param("view_uid"));
            if (item == null) {
                return Api.error("Item tidak ditemukan");
            }
            double lat = Double.parseDouble(r.param("lat"));
            double lng = Double.parseDouble(r.param("lng"));
            JSONArray drivers = new JSONArray();
            for (JSONObject driver : r.store.all("users", u -> u.optInt("driver_status") == 2 && u.has("driver_lat"))) {
                JSONArray types = driver.optJSONArray("driver_types");
                boolean drivesIt = false;
                for (int i = 0; types != null && i < types.length(); i++) {
                    drivesIt |= types.optInt(i) == item.optInt("courrier_type");
                }
                if (drivesIt && metres(lat, lng, driver.getDouble("driver_lat"), driver.getDouble("driver_lng"))
                        <= item.optInt("max_distance", 10000)) {
                    drivers.put(new JSONObject().put("driver_lat", driver.get("driver_lat")).put("driver_lng", driver.get("driver_lng")));
                }
            }
            return Api.ok(new JSONObject().put("driver", drivers));
        });
        server.on("api/v3/item/view_direction.php", r -> {
            JSONObject item = r.store.find("items", "view_uid", r.param("view_uid"));
            if (item == null) {
                return Api.error("Item tidak ditemukan");
            }
            double[] from = {Double.parseDouble(r.param("origin_lat")), Double.parseDouble(r.param("origin_lng"))};
            double[] to = {Double.parseDouble(r.param("destination_lat")), Double.parseDouble(r.param("destination_lng"))};
            int distance = (int) Math.round(metres(from[0], from[1], to[0], to[1]));
            if (distance > item.optInt("max_distance", 10000)) {
                return Api.error("Tujuan terlalu jauh");
            }
            return Api.ok(new JSONObject().put("distance_value", distance).put("distance_price", distancePrice(item, distance))
                    .put("direction", direction(from, to)));
        });
        server.on("api/v3/account/balance_view.php", r -> profileAnswer(r, "balance"));
        server.on("api/v3/account/profile.php", r -> profileAnswer(r, null));
    }

    /** The app definition as app/view.php gives it, for the signed-in user (or null), or null if there is no such app. */
    static JSONObject appView(Store store, String appUid, JSONObject user) throws JSONException {
        JSONObject stored = store.find("apps", "view_uid", appUid);
        if (stored == null) {
            return null;
        }
        JSONObject app = new JSONObject(stored.toString());
        app.put("admin_status", user == null ? 0 : user.optInt("admin_status"));
        app.put("balance_total", user == null ? 0 : user.optLong("balance"));
        app.put("user_name", user == null ? JSONObject.NULL : user.get("name"));
        app.put("user_username", user == null ? JSONObject.NULL : user.get("username"));
        app.put("user_view_uid", user == null ? JSONObject.NULL : user.get("view_uid"));

        JSONArray components = new JSONArray();
        for (JSONObject stored_ : sorted(store.all("components", c -> appUid.equals(c.optString("app_view_uid"))))) {
            JSONObject component = new JSONObject(stored_.toString());
            if (component.optInt("category") == 1) {
                List<JSONObject> items = listOf(store, "component_view_uid", component.getString("view_uid"));
                component.put("list", page(items, 1)).put("currentPage", 1).put("numPage", numPage(items))
                        .put("list_count", items.size());
            }
            components.put(component);
        }
        app.put("components", components);
        app.put("sliders", new JSONArray(sorted(store.all("sliders", s -> appUid.equals(s.optString("app_view_uid"))))));
        return app;
    }

    /** An item as item/view.php gives it: the stored record with its likes, reviews, seller and children. */
    static JSONObject itemView(Store store, JSONObject stored, JSONObject user) throws JSONException {
        JSONObject item = new JSONObject(stored.toString());
        String uid = item.getString("view_uid");
        List<JSONObject> likes = store.all("likes", l -> uid.equals(l.optString("item")));
        String userUid = user == null ? null : user.getString("view_uid");
        item.put("num_like", likes.size());
        item.put("flag_like", likes.stream().anyMatch(l -> l.optString("user").equals(userUid)) ? 1 : 0);

        List<JSONObject> reviews = reviewsOf(store, uid);
        item.put("review_count", reviews.size()).put("review_rating", rating(reviews));
        item.put("reviews", new JSONArray(reviews.subList(0, Math.min(3, reviews.size()))));
        item.put("discussion_count", store.all("discussions", d -> uid.equals(d.optString("item"))).size());

        JSONObject partner = store.find("partners", "view_uid", item.optString("partner_view_uid"));
        JSONObject app = store.find("apps", "view_uid", item.optString("app_view_uid"));
        JSONObject seller = partner != null ? store.find("users", "view_uid", partner.optString("user")) : null;
        JSONObject shown = partner != null ? partner : app;
        item.put("app_name", shown == null ? JSONObject.NULL : shown.get("name"));
        item.put("app_icon", shown == null ? JSONObject.NULL : shown.get("icon"));
        item.put("user_name", seller == null ? JSONObject.NULL : seller.get("name"));
        item.put("user_phone", seller == null ? JSONObject.NULL : seller.get("phone"));

        if (item.optInt("type") == 4) {
            List<JSONObject> children = listOf(store, "parent_view_uid", uid);
            item.put("list_children", page(children, 1)).put("currentPage", 1).put("numPage", numPage(children));
        }
        return item;
    }

    private static JSONObject profileAnswer(Server.Request r, String balanceKey) throws JSONException {
        JSONObject user = r.user();
        if (user == null) {
            return Api.error("Silakan masuk terlebih dahulu");
        }
        JSONObject app = r.store.find("apps", "view_uid", r.param("appuid"));
        JSONObject profile = new JSONObject()
                .put("view_uid", user.get("view_uid")).put("photo", user.opt("photo"))
                .put("username", user.get("username")).put("name", user.get("name"))
                .put("phone", user.opt("phone")).put("email", user.opt("email")).put("bio", user.opt("bio"))
                .put("balance_flag", 1).put("balance_total", user.optLong("balance"))
                .put("app_name", app == null ? JSONObject.NULL : app.get("name"))
                .put("currency", app == null ? "Rp" : app.optString("currency", "Rp"))
                .put("verified_email", user.optInt("verified_email")).put("need_verified_email", 0)
                .put("verified_phone", user.optInt("verified_phone")).put("need_verified_phone", 0)
                .put("driver_status", user.optInt("driver_status"))
                .put("driver_order_finish", user.optInt("driver_order_finish"))
                .put("driver_rating", user.optDouble("driver_rating", 0))
                .put("driver_points_flag", 1).put("driver_points", user.optInt("driver_points"))
                .put("partner_status", user.optInt("partner_status"));
        JSONObject answer = new JSONObject().put("profile", profile);
        if (balanceKey != null) {
            answer.put(balanceKey, new JSONArray(r.store.all("balances",
                    b -> user.optString("view_uid").equals(b.optString("user")))));
        }
        return Api.ok(answer);
    }

    /** Straight-line distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Whole kilometres started, at the price per km of the last tier (greater_than km) the distance passes. */
    static long distancePrice(JSONObject item, int metres) throws JSONException {
        long perKm = item.optLong("price");
        JSONArray tiers = item.optJSONArray("list_courrier_price");
        for (int i = 0; tiers != null && i < tiers.length(); i++) {
            if (metres > tiers.getJSONObject(i).optInt("greater_than") * 1000) {
                perKm = tiers.getJSONObject(i).optLong("price");
            }
        }
        return perKm * (long) Math.ceil(metres / 1000.0);
    }

    /** A Directions answer (routes, legs, steps, encoded polyline) for the straight way between two points. */
    private static String direction(double[] from, double[] to) throws JSONException {
        // A real Directions answer also carries a top-level status and, for each leg, distance,
        // duration and addresses, and its polyline follows roads; this one holds only routes, legs
        // and one step whose polyline joins the two points directly.
        String points = encode(from[0], 0) + encode(from[1], 0) + encode(to[0], from[0]) + encode(to[1], from[1]);
        JSONObject step = new JSONObject().put("polyline", new JSONObject().put("points", points));
        JSONObject leg = new JSONObject().put("steps", new JSONArray().put(step));
        return new JSONObject().put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))))
                .toString();
    }

    /** One coordinate of Google's encoded polyline format, relative to the previous one. */
    private static String encode(double value, double previous) {
        long delta = Math.round(value * 1e5) - Math.round(previous * 1e5);
        delta = delta < 0 ? ~(delta << 1) : delta << 1;
        StringBuilder out = new StringBuilder();
        while (delta >= 0x20) {
            out.append((char) ((0x20 | (delta & 0x1f)) + 63));
            delta >>= 5;
        }
        return out.append((char) (delta + 63)).toString();
    }

    private static List<JSONObject> listOf(Store store, String key, String value) throws JSONException {
        return sorted(store.all("items", i -> value.equals(i.optString(key)) && i.optInt("status", 1) == 1));
    }

    private static List<JSONObject> sorted(List<JSONObject> rows) {
        rows.sort(Comparator.comparingInt(row -> row.optInt("seq")));
        return rows;
    }

    private static JSONArray page(List<JSONObject> rows, int page) {
        int from = Math.min(rows.size(), Math.max(0, (page - 1) * PAGE_SIZE));
        return new JSONArray(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE)));
    }

    private static int numPage(List<JSONObject> rows) {
        return Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private static List<JSONObject> reviewsOf(Store store, String itemUid) throws JSONException {
        List<JSONObject> reviews = store.all("reviews", v -> itemUid.equals(v.optString("item")));
        java.util.Collections.reverse(reviews);
        return reviews;
    }

    private static int rating(List<JSONObject> reviews) {
        return (int) Math.round(reviews.stream().mapToInt(v -> v.optInt("rating")).average().orElse(0));
    }
}
