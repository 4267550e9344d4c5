/*
 * The app admin's endpoints on the stand-in: the app's sales (account/sales_admin_view.php) and an admin's steps on a
 * courier order's driver (ordersell/admin_driver_done.php, admin_driver_cancel.php; the other ordersell/admin_*
 * calls are PartnerApi's), the supervisor's balance report and its further pages (myapp/view_balance_report.php,
 * view_balance_report_transaction.php) and a broadcast to the app's users (REST broadcast, with its image first sent
 * to message/upload_broadcast_image.php). A broadcast is stored as one message from the app to each user it reaches.
 *
 * Tables: users (admin_status 0 none / 1 customer service / 2 supervisor; driver_status and partner_status 2 =
 * approved driver / seller; balance), apps (admin_balance: what the app itself holds), orders (OrderApi's shape),
 * balances {user, creation_date, note, category, amount, currency}, messages (MessageApi's shape), files.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;
import java.util.List;

public final class AdminApi {

    /** Transactions per page of the balance report. */
    static final int PAGE_SIZE = 2;

    static final int ADMIN_SUPERVISOR = 2;

    /** Broadcast audiences, as the app's spinner numbers them. */
    static final int TO_ALL = 0;
    static final int TO_DRIVERS = 1;
    static final int TO_CUSTOMERS = 2;
    static final int TO_SELLERS = 3;

    private static final String NOT_ADMIN = "Anda bukan admin aplikasi ini";
    private static final String NO_ORDER = "Pesanan tidak ditemukan";

    private AdminApi() {
    }

    static void register(Server server) {
        server.on("api/v3/account/sales_admin_view.php", r -> {
            if (!isAdmin(r.user())) {
                return Api.error(NOT_ADMIN);
            }
            List<JSONObject> orders = r.store.all("orders", o -> o.optString("app_view_uid").equals(r.param("appuid"))
                    && o.optInt("category") != 4 && o.optInt("category") != 5);
            orders.sort((a, b) -> b.optString("creation_date").compareTo(a.optString("creation_date")));
            JSONArray rows = new JSONArray();
            for (JSONObject order : orders) {
                JSONObject detail = OrderApi.detail(r.store, order);
                JSONObject row = new JSONObject();
                for (String key : new String[]{"unique_id", "creation_date", "order_no", "order_status", "supplier_icon",
                        "customer_name", "category", "partner_view_uid", "partner_name"}) {
                    row.put(key, detail.get(key));
                }
                rows.put(row);
            }
            return Api.ok(new JSONObject().put("order", rows));
        });
        server.on("api/v3/ordersell/admin_driver_done.php", r -> {
            JSONObject order = drivenOrder(r);
            if (order == null) {
                return driverRefusal(r);
            }
            order.put("driver_done", DriverApi.DONE_FINISHED).put("status", OrderApi.STATUS_RECEIVED)
                    .put("receive_date", Api.now());
            JSONObject driver = r.store.find("users", "view_uid", order.getString("driver"));
            driver.put("driver_order_finish", driver.optInt("driver_order_finish") + 1);
            return Api.ok(new JSONObject().put("message", "Pesanan diselesaikan"));
        });
        server.on("api/v3/ordersell/admin_driver_cancel.php", r -> {
            JSONObject order = drivenOrder(r);
            if (order == null) {
                return driverRefusal(r);
            }
            String driver = order.getString("driver");
            JSONArray others = new JSONArray();
            JSONArray offers = order.optJSONArray("driver_offers");
            for (int i = 0; offers != null && i < offers.length(); i++) {
                if (!driver.equals(offers.getString(i))) {
                    others.put(offers.getString(i));
                }
            }
            order.put("driver", JSONObject.NULL).put("driver_done", DriverApi.DONE_TAKEN).put("driver_offers", others);
            return Api.ok(new JSONObject().put("message", "Kurir dibatalkan"));
        });

        server.on("api/v3/myapp/view_balance_report.php", r -> balanceReport(r, 1, true));
        server.on("api/v3/myapp/view_balance_report_transaction.php", r -> balanceReport(r, r.intParam("currentPage", 0) + 1, false));

        server.on("api/v3/message/upload_broadcast_image.php", r -> {
            JSONObject user = r.user();
            if (!isAdmin(user)) {
                return Api.error(NOT_ADMIN);
            }
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(r.param("image"));
            } catch (IllegalArgumentException e) {
                bytes = new byte[0];
            }
            if (bytes.length == 0) {
                return Api.error("Gambar tidak valid");
            }
            String type = r.param("image_type").isEmpty() ? "jpg" : r.param("image_type");
            String uid = "file-" + r.store.nextId();
            r.store.insert("files", new JSONObject().put("view_uid", uid).put("folder", "messageimage")
                    .put("user", user.get("view_uid")).put("name", uid + "." + type).put("type", "image/" + type)
                    .put("size", bytes.length));
            return Api.ok(new JSONObject().put("message", SocialApi.base(r) + "www/api/messageimage/" + uid + "." + type));
        });
        server.on("api/broadcast", r -> {
            JSONObject sender = r.bearerUser();
            JSONObject app = r.store.find("apps", "view_uid", r.param("view_uid"));
            int type = r.intParam("type", -1);
            int format = r.intParam("format", -1);
            if (!isAdmin(sender) || app == null) {
                return Api.failure(sender == null ? SocialApi.SIGN_IN : NOT_ADMIN);
            }
            if (type < TO_ALL || type > TO_SELLERS || (format != 0 && format != 1)) {
                return Api.failure("Penerima atau format tidak valid");
            }
            if (r.param("content").trim().isEmpty()) {
                return Api.failure("Pesan tidak boleh kosong");
            }
            int sent = 0;
            for (JSONObject user : audience(r.store, type)) {
                if (user.getString("view_uid").equals(sender.getString("view_uid"))) {
                    continue;
                }
                r.store.insert("messages", new JSONObject().put("view_uid", "m-" + r.store.nextId())
                        .put("from_type", 1).put("from_view_uid", app.get("view_uid"))
                        .put("to_type", 0).put("to_view_uid", user.get("view_uid"))
                        .put("type", format).put("content", r.param("content").trim())
                        .put("creation_date", Api.now()).put("read", 0).put("removed_by", new JSONArray()));
                sent++;
            }
            return Api.success(new JSONObject().put("sent", sent));
        });
    }

    private static boolean isAdmin(JSONObject user) {
        return user != null && user.optInt("admin_status") > 0;
    }

    /** The users a broadcast of the given audience reaches. */
    private static List<JSONObject> audience(Store store, int type) throws JSONException {
        return store.all("users", u -> {
            boolean driver = u.optInt("driver_status") == 2;
            boolean seller = u.optInt("partner_status") == 2;
            return type == TO_ALL || (type == TO_DRIVERS && driver) || (type == TO_SELLERS && seller)
                    || (type == TO_CUSTOMERS && !driver && !seller);
        });
    }

    /** The order named by unique_id when an admin asks and a driver has it, else null. */
    private static JSONObject drivenOrder(Server.Request r) throws JSONException {
        JSONObject order = r.store.find("orders", "unique_id", r.param("unique_id"));
        int status = order == null ? -1 : order.optInt("status");
        return isAdmin(r.user()) && order != null && !order.isNull("driver") && status >= 0 && status < OrderApi.STATUS_RECEIVED
                ? order : null;
    }

    private static JSONObject driverRefusal(Server.Request r) throws JSONException {
        if (!isAdmin(r.user())) {
            return Api.error(r.user() == null ? SocialApi.SIGN_IN : NOT_ADMIN);
        }
        return Api.error(r.store.find("orders", "unique_id", r.param("unique_id")) == null ? NO_ORDER
                : "Pesanan ini tidak sedang diantar kurir");
    }

    /** One page of the supervisor's balance report: the app's totals and the users' balance transactions, newest first. */
    private static JSONObject balanceReport(Server.Request r, int page, boolean totals) throws JSONException {
        JSONObject user = r.user();
        JSONObject app = r.store.find("apps", "view_uid", r.param("view_uid"));
        if (user == null || user.optInt("admin_status") != ADMIN_SUPERVISOR) {
            return Api.error(user == null ? SocialApi.SIGN_IN : "Hanya supervisor yang dapat melihat laporan saldo");
        }
        if (app == null) {
            return Api.error("Aplikasi tidak ditemukan");
        }
        List<JSONObject> rows = r.store.all("balances", b -> true);
        rows.sort((a, b) -> b.optString("creation_date").compareTo(a.optString("creation_date")));
        int numPage = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JSONArray balance = new JSONArray();
        for (JSONObject row : rows.subList(Math.min(rows.size(), (page - 1) * PAGE_SIZE), Math.min(rows.size(), page * PAGE_SIZE))) {
            JSONObject owner = r.store.find("users", "view_uid", row.optString("user"));
            balance.put(new JSONObject(row.toString()).put("username", owner == null ? JSONObject.NULL : owner.get("username")));
        }
        JSONObject result = new JSONObject().put("balance", balance).put("currentPage", page).put("numPage", numPage);
        if (totals) {
            long users = 0;
            for (JSONObject u : r.store.all("users", u -> true)) {
                users += u.optLong("balance");
            }
            long admin = app.optLong("admin_balance");
            result.put("app_name", app.get("name")).put("currency", app.optString("currency", "Rp"))
                    .put("total", admin + users).put("admin", admin).put("users", users);
        }
        return Api.ok(new JSONObject().put("result", result));
    }
}
