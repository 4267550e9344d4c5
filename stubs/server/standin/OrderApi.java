/*
 * A buyer's orders on the stand-in: my orders (account/shopping_view.php), an order's detail (order/view_detail.php),
 * receiving and cancelling it (order/receive.php, order/cancel.php), waiting for a driver (order/driver_find.php,
 * rtd account/check_order.php), the live positions on a courier order (rtd basic/location_update_order.php), the
 * shipment's tracks (order/view_track.php), a review with its images (order/give_review.php,
 * order/upload_review_image.php; stored in table reviews, so item/review.php shows it on each item of the order) and
 * a complaint with its images (order/give_complain.php, order/upload_complain_image.php; table complaints).
 *
 * A stored order (table orders): unique_id, order_no, app_view_uid, user (buyer's view_uid), partner (the selling
 * partner's view_uid, or null when the app itself sells), status, category, payment_type, creation_date, currency,
 * lines [{item, title, image, price, quantity, category, origin_/destination_ address, lat, lng, distance}], subtotal,
 * freight_charge, total_price, the destination (full_name, address, phone_number, province_name, city_name,
 * district_name), use_expedition, expedition, service, waybill, tracks, note, reviewed; on courier orders driver_flag,
 * driver_offers (the drivers on duty it was offered to), driver (the driver's view_uid once one takes it),
 * driver_customer_cancel, customer_lat, customer_lng. A complaint: view_uid, order, user, note, images[5], creation_date.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;
import java.util.List;

public final class OrderApi {

    /** Seconds the app waits between its checks of a courier order. */
    static final int CHECK_DURATION = 5;

    static final int STATUS_NEW = 0;
    static final int STATUS_WAITING_PAYMENT = 1;
    static final int STATUS_SENT = 3;
    static final int STATUS_RECEIVED = 4;
    static final int STATUS_CUSTOMER_CANCELED = -2;

    private static final int IMAGES = 5;

    private OrderApi() {
    }

    static void register(Server server) {
        server.on("api/v3/account/shopping_view.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error("Silakan masuk terlebih dahulu");
            }
            List<JSONObject> orders = r.store.all("orders", o -> user.optString("view_uid").equals(o.optString("user")));
            orders.sort((a, b) -> creationDate(b).compareTo(creationDate(a)));
            JSONArray list = new JSONArray();
            for (JSONObject order : orders) {
                JSONObject detail = detail(r.store, order);
                JSONObject row = new JSONObject();
                for (String key : new String[]{"unique_id", "creation_date", "order_no", "order_status", "supplier_icon",
                        "supplier_name", "category"}) {
                    row.put(key, detail.get(key));
                }
                list.put(row);
            }
            return Api.ok(new JSONObject().put("order", list));
        });
        server.on("api/v3/order/view_detail.php", r -> {
            JSONObject order = buyersOrder(r);
            return order == null ? refusal(r) : Api.ok(new JSONObject().put("order", detail(r.store, order)));
        });
        server.on("api/v3/order/receive.php", r -> {
            JSONObject order = buyersOrder(r);
            if (order == null) {
                return refusal(r);
            }
            if (order.optInt("status") != STATUS_SENT) {
                return Api.error("Hanya pesanan yang sudah dikirim yang dapat diterima");
            }
            order.put("status", STATUS_RECEIVED).put("receive_date", Api.now());
            return Api.ok(new JSONObject().put("order", detail(r.store, order)));
        });
        server.on("api/v3/order/cancel.php", r -> {
            JSONObject order = buyersOrder(r);
            if (order == null) {
                return refusal(r);
            }
            int status = order.optInt("status");
            boolean driverKeepsIt = !order.isNull("driver") && order.optInt("driver_customer_cancel", 1) != 1;
            if ((status != STATUS_NEW && status != STATUS_WAITING_PAYMENT) || driverKeepsIt) {
                return Api.error("Pesanan tidak dapat dibatalkan");
            }
            order.put("status", STATUS_CUSTOMER_CANCELED);
            return Api.ok(new JSONObject().put("order", detail(r.store, order)));
        });
        server.on("api/v3/order/driver_find.php", r -> {
            JSONObject order = buyersOrder(r);
            if (order == null) {
                return refusal(r);
            }
            if (!isCourier(order) || order.optInt("status") != STATUS_NEW || !order.isNull("driver")) {
                return Api.error("Pesanan ini tidak mencari kurir");
            }
            JSONArray offered = new JSONArray();
            for (JSONObject driver : r.store.all("users", u -> u.optInt("driver_status") == 2 && u.optInt("driver_order") == 1)) {
                offered.put(driver.getString("view_uid"));
            }
            if (offered.length() == 0) {
                return Api.error("Belum ada kurir yang tersedia");
            }
            order.put("driver_offers", offered);
            return Api.ok(new JSONObject().put("check_duration", CHECK_DURATION));
        });
        server.on("api/v3/account/check_order.php", r -> {
            JSONObject order = buyersOrder(r);
            if (order == null) {
                return refusal(r);
            }
            boolean assigned = !order.isNull("driver");
            JSONObject answer = new JSONObject().put("driver_assigned_flag", assigned ? 1 : 0);
            if (!assigned && order.optInt("status") == STATUS_NEW) {
                answer.put("check_duration", CHECK_DURATION);
            }
            return Api.ok(answer);
        });
        server.on("api/v3/basic/location_update_order.php", r -> {
            JSONObject user = r.user();
            JSONObject order = r.store.find("orders", "unique_id", r.param("order_unique_id"));
            if (user == null || order == null || !user.optString("view_uid").equals(order.optString("user"))) {
                return user == null ? Api.error("Silakan masuk terlebih dahulu") : Api.error("Pesanan tidak ditemukan");
            }
            order.put("customer_lat", Double.parseDouble(r.param("lat"))).put("customer_lng", Double.parseDouble(r.param("lng")));
            JSONObject driver = r.store.find("users", "view_uid", order.optString("driver"));
            JSONObject item = courierItem(r.store, order);
            JSONObject positions = new JSONObject()
                    .put("driver_lat", driver == null ? JSONObject.NULL : driver.opt("driver_lat"))
                    .put("driver_lng", driver == null ? JSONObject.NULL : driver.opt("driver_lng"))
                    .put("courrier_type", item == null ? 0 : item.optInt("courrier_type"))
                    .put("customer_lat", order.get("customer_lat")).put("customer_lng", order.get("customer_lng"))
                    .put("driver_assigned_flag", driver == null ? 0 : 1);
            return Api.ok(new JSONObject().put("order", positions).put("check_duration", CHECK_DURATION));
        });
        server.on("api/v3/order/view_track.php", r -> {
            JSONObject order = buyersOrder(r);
            if (order == null) {
                return refusal(r);
            }
            if (order.optInt("use_expedition") != 1 || text(order, "waybill", "").isEmpty()) {
                return Api.error("Nomor resi belum tersedia");
            }
            return Api.ok(new JSONObject().put("order", new JSONObject()
                    .put("waybill", order.get("waybill")).put("service", order.opt("service"))
                    .put("expedition", order.opt("expedition"))
                    .put("tracks", order.optJSONArray("tracks") == null ? new JSONArray() : order.getJSONArray("tracks"))));
        });
        server.on("api/v3/order/give_review.php", r -> {
            JSONObject order = buyersOrder(r);
            if (order == null) {
                return refusal(r);
            }
            if (reviewFlag(order) != 1) {
                return Api.error("Pesanan ini tidak dapat diulas");
            }
            int rating = r.intParam("rating", 0);
            if (rating < 1 || rating > 5) {
                return Api.error("Pilih bintang 1 sampai 5");
            }
            JSONObject user = r.user();
            for (String itemUid : itemsOf(r.store, order)) {
                JSONObject review = new JSONObject().put("view_uid", r.store.newUid()).put("item", itemUid)
                        .put("user", user.get("view_uid")).put("name", user.get("name")).put("photo", user.opt("photo"))
                        .put("rating", rating).put("comment", r.param("note")).put("order", order.get("unique_id"));
                for (int i = 0; i < IMAGES; i++) {
                    review.put(imageKey(i), JSONObject.NULL);
                }
                r.store.insert("reviews", review);
            }
            order.put("reviewed", 1);
            return Api.ok();
        });
        server.on("api/v3/order/upload_review_image.php", r -> {
            JSONObject order = buyersOrder(r);
            if (order == null) {
                return refusal(r);
            }
            String uid = order.getString("unique_id");
            List<JSONObject> reviews = r.store.all("reviews", v -> uid.equals(v.optString("order")));
            String name = imageName(r, "review-" + uid);
            if (reviews.isEmpty() || name == null) {
                return Api.error(reviews.isEmpty() ? "Ulasan tidak ditemukan" : "Gambar tidak valid");
            }
            for (JSONObject review : reviews) {
                review.put(imageKey(r.intParam("position", -1)), name);
            }
            return Api.ok(new JSONObject().put("image", name));
        });
        server.on("api/v3/order/give_complain.php", r -> {
            JSONObject order = buyersOrder(r);
            if (order == null) {
                return refusal(r);
            }
            if (r.param("note").trim().isEmpty()) {
                return Api.error("Tulis keluhan Anda");
            }
            JSONArray images = new JSONArray();
            for (int i = 0; i < IMAGES; i++) {
                images.put(JSONObject.NULL);
            }
            JSONObject complaint = r.store.insert("complaints", new JSONObject().put("view_uid", r.store.newUid())
                    .put("order", order.get("unique_id")).put("user", order.get("user")).put("note", r.param("note"))
                    .put("images", images).put("creation_date", Api.now()));
            return Api.ok(new JSONObject().put("view_uid", complaint.get("view_uid")));
        });
        server.on("api/v3/order/upload_complain_image.php", r -> {
            JSONObject order = buyersOrder(r);
            if (order == null) {
                return refusal(r);
            }
            JSONObject complaint = r.store.first("complaints", c -> c.optString("view_uid").equals(r.param("view_uid"))
                    && c.optString("order").equals(order.optString("unique_id")));
            String name = imageName(r, "complain-" + r.param("view_uid"));
            if (complaint == null || name == null) {
                return Api.error(complaint == null ? "Keluhan tidak ditemukan" : "Gambar tidak valid");
            }
            complaint.getJSONArray("images").put(r.intParam("position", -1), name);
            return Api.ok(new JSONObject().put("image", name));
        });
    }

    /** The order named by unique_id if the signed-in user bought it, else null. */
    private static JSONObject buyersOrder(Server.Request r) throws JSONException {
        JSONObject user = r.user();
        JSONObject order = r.store.find("orders", "unique_id", r.param("unique_id"));
        return user != null && order != null && user.optString("view_uid").equals(order.optString("user")) ? order : null;
    }

    private static JSONObject refusal(Server.Request r) throws JSONException {
        return r.user() == null ? Api.error("Silakan masuk terlebih dahulu") : Api.error("Pesanan tidak ditemukan");
    }

    /** An order as the app's Order model reads it on the detail screens. */
    static JSONObject detail(Store store, JSONObject order) throws JSONException {
        JSONObject app = store.find("apps", "view_uid", order.optString("app_view_uid"));
        if (app == null) {
            app = store.table("apps").getJSONObject(0);
        }
        JSONObject partner = store.find("partners", "view_uid", order.optString("partner"));
        JSONObject seller = partner == null ? null : store.find("users", "view_uid", partner.optString("user"));
        JSONObject buyer = store.find("users", "view_uid", order.optString("user"));
        JSONObject driver = store.find("users", "view_uid", order.optString("driver"));
        JSONObject courier = courierItem(store, order);
        String currency = text(order, "currency", text(app, "currency", "Rp"));

        JSONObject detail = new JSONObject(order.toString());
        detail.remove("status");
        detail.remove("user");
        detail.remove("partner");
        detail.remove("driver");

        JSONArray lines = new JSONArray();
        long subtotal = 0;
        JSONArray stored = order.optJSONArray("lines") == null ? new JSONArray() : order.getJSONArray("lines");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject line = new JSONObject(stored.getJSONObject(i).toString());
            JSONObject item = store.find("items", "view_uid", line.optString("item"));
            line.put("title", text(line, "title", item == null ? "" : item.optString("title")));
            line.put("image", text(line, "image", item == null ? "" : item.optString("image")));
            line.put("currency", text(line, "currency", currency));
            line.put("price", line.optLong("price")).put("quantity", line.optInt("quantity", 1));
            subtotal += line.getLong("price") * line.getInt("quantity");
            lines.put(line);
        }
        detail.put("lines", lines);
        detail.put("order_no", text(order, "order_no", order.getString("unique_id")));
        detail.put("order_status", order.optInt("status"));
        detail.put("creation_date", creationDate(order));
        detail.put("currency", currency);
        detail.put("subtotal", order.optLong("subtotal", subtotal));
        detail.put("freight_charge", order.optLong("freight_charge"));
        detail.put("total_price", order.optLong("total_price", detail.getLong("subtotal") + detail.getLong("freight_charge")));
        detail.put("note", text(order, "note", ""));
        detail.put("review_flag", reviewFlag(order));

        detail.put("supplier_view_uid", app.get("view_uid"));
        detail.put("supplier_name", partner != null ? partner.get("name") : app.get("name"));
        detail.put("supplier_icon", seller != null ? seller.opt("photo") : app.opt("icon"));
        detail.put("partner_view_uid", seller != null ? seller.get("view_uid") : JSONObject.NULL);
        detail.put("partner_name", partner != null ? partner.get("name") : JSONObject.NULL);

        detail.put("customer_view_uid", order.opt("user"));
        detail.put("customer_name", buyer == null ? JSONObject.NULL : buyer.opt("name"));
        detail.put("customer_username", buyer == null ? JSONObject.NULL : buyer.opt("username"));
        detail.put("customer_image", buyer == null ? JSONObject.NULL : buyer.opt("photo"));

        detail.put("driver_flag", order.optInt("driver_flag", isCourier(order) ? 1 : 0));
        detail.put("driver_customer_cancel", order.optInt("driver_customer_cancel", 1));
        detail.put("driver_operator", courier == null ? JSONObject.NULL : courier.opt("courrier_operator"));
        detail.put("driver_icon", courier == null ? JSONObject.NULL : courier.opt("courrier_icon"));
        detail.put("driver_assigned", driver == null ? JSONObject.NULL : driver.get("view_uid"));
        if (driver != null) {
            detail.put("driver", new JSONObject().put("view_uid", driver.get("view_uid")).put("name", driver.opt("name"))
                    .put("photo", driver.opt("photo")).put("phone", driver.opt("phone"))
                    .put("driver_model", driver.opt("driver_model"))
                    .put("driver_license_plate", driver.opt("driver_license_plate"))
                    .put("driver_type", driver.optInt("driver_type")));
        }
        return detail;
    }

    /** 1 when the buyer may review the order: received, not reviewed yet, and it holds items. */
    private static int reviewFlag(JSONObject order) {
        JSONArray lines = order.optJSONArray("lines");
        boolean hasItems = false;
        for (int i = 0; lines != null && i < lines.length(); i++) {
            hasItems |= !text(lines.optJSONObject(i), "item", "").isEmpty();
        }
        return order.optInt("status") == STATUS_RECEIVED && order.optInt("reviewed") == 0 && hasItems ? 1 : 0;
    }

    private static List<String> itemsOf(Store store, JSONObject order) throws JSONException {
        List<String> items = new java.util.ArrayList<>();
        JSONArray lines = order.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            String uid = text(lines.getJSONObject(i), "item", "");
            if (store.find("items", "view_uid", uid) != null && !items.contains(uid)) {
                items.add(uid);
            }
        }
        return items;
    }

    private static boolean isCourier(JSONObject order) {
        int category = order.optInt("category");
        return category == 2 || category == 3;
    }

    /** The courier item (type 3) among the order's lines, or null. */
    private static JSONObject courierItem(Store store, JSONObject order) throws JSONException {
        JSONArray lines = order.optJSONArray("lines");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject item = store.find("items", "view_uid", lines.getJSONObject(i).optString("item"));
            if (item != null && item.optInt("type") == 3) {
                return item;
            }
        }
        return null;
    }

    /** The file name an uploaded Base64 image is kept under, or null if the request holds no image. */
    private static String imageName(Server.Request r, String prefix) {
        int position = r.intParam("position", -1);
        try {
            if (position < 0 || position >= IMAGES || Base64.getMimeDecoder().decode(r.param("image")).length == 0) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return prefix + "-" + (position + 1) + "." + r.param("image_type");
    }

    /** A review's image field for an upload position: image, image2, ... image5. */
    private static String imageKey(int position) {
        return position == 0 ? "image" : "image" + (position + 1);
    }

    private static String creationDate(JSONObject order) {
        return text(order, "creation_date", "2000-01-01 00:00:00");
    }

    /** A text field, or the fallback where the record has none. */
    private static String text(JSONObject record, String key, String fallback) {
        return record.isNull(key) ? fallback : record.optString(key);
    }
}
