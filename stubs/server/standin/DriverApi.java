/*
 * Driver mode on the stand-in: the user's driver record (rtd account/driver_view.php), the app's vehicle types
 * (REST app/courierIcon/all), signing up as a driver (REST user/driver/register) and leaving (account/driver_cancel.php),
 * going on or off duty (account/driver_update.php, driver_update_order.php), the driver's position
 * (rtd account/driver_update_location_v2.php), the jobs offered to the driver and the driver's history
 * (account/driver_waiting_view.php, driver_history_view.php), and the driver's steps on a job: view it, accept it,
 * reach the origin, carry it, finish it, drop it, adjust its price (order/view_detail_driver.php, confirm_driver.php,
 * driver_process.php, driver_done.php, driver_cancel.php, driver_adjust_price.php). A job is the buyer's own order
 * record (OrderApi's shape), so the buyer's order follows each step.
 *
 * Tables read: users (driver_status 0 none / 1 applied / 2 approved, driver_model, driver_license_plate, driver_types,
 * driver_type, driver_order (on duty), driver_auto_accept, driver_lat, driver_lng, driver_order_finish), apps
 * (driver_auto_accept_flag, driver_register_form_flag, driver_register_form_view_uid, update_location_duration),
 * courier_icons (app_view_uid, courrier_type, name, icon, operator), orders (driver_offers: the drivers a job is
 * offered to; driver: who took it; driver_done 0 taken / 1 at the origin / 2 on the way / 3 done; driver_adjust_flag,
 * driver_adjust_price, driver_adjust_note, total_order: the price before the driver's adjustment).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class DriverApi {

    static final int DRIVER_APPLIED = 1;
    static final int DRIVER_APPROVED = 2;

    static final int DONE_TAKEN = 0;
    static final int DONE_CARRYING = 2;
    static final int DONE_FINISHED = 3;

    private static final String SIGN_IN = "Silakan masuk terlebih dahulu";
    private static final String NOT_DRIVER = "Anda belum terdaftar sebagai kurir";
    private static final String NO_JOB = "Pesanan tidak ditemukan";

    private DriverApi() {
    }

    static void register(Server server) {
        server.on("api/v3/account/driver_view.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SIGN_IN);
            }
            JSONObject app = app(r);
            List<JSONObject> active = activeJobs(r.store, user);
            JSONArray orders = new JSONArray();
            for (JSONObject job : active) {
                orders.put(new JSONObject().put("unique_id", job.get("unique_id")).put("order_no", job.opt("order_no")));
            }
            JSONObject account = new JSONObject()
                    .put("photo", user.opt("photo")).put("username", user.get("username")).put("name", user.get("name"))
                    .put("email", user.opt("email")).put("phone", user.opt("phone")).put("bio", user.opt("bio"))
                    .put("subscribe", user.optInt("subscribe"))
                    .put("driver_status", user.optInt("driver_status"))
                    .put("driver_license_plate", user.opt("driver_license_plate"))
                    .put("driver_model", user.opt("driver_model"))
                    .put("driver_type", user.optInt("driver_type"))
                    .put("types", user.optJSONArray("driver_types") == null ? new JSONArray() : user.getJSONArray("driver_types"))
                    .put("driver_order", user.optInt("driver_order"))
                    .put("driver_auto_accept", user.optInt("driver_auto_accept"))
                    .put("driver_auto_accept_flag", app.optInt("driver_auto_accept_flag"))
                    .put("order", orders.length() == 0 ? JSONObject.NULL : orders.get(0))
                    .put("orders", orders);
            return Api.ok(new JSONObject().put("account", account)
                    .put("driver_register_form_flag", app.optInt("driver_register_form_flag"))
                    .put("driver_register_form_view_uid", app.opt("driver_register_form_view_uid")));
        });
        server.on("api/app/courierIcon/all", r -> {
            if (r.bearerUser() == null) {
                return Api.failure(SIGN_IN);
            }
            JSONArray icons = new JSONArray();
            for (JSONObject icon : r.store.all("courier_icons", i -> r.param("view_uid").equals(i.optString("app_view_uid")))) {
                icons.put(new JSONObject().put("courrier_type", icon.getInt("courrier_type")).put("name", icon.get("name"))
                        .put("icon", icon.opt("icon")).put("operator", icon.opt("operator")));
            }
            return Api.success(icons);
        });
        server.on("api/user/driver/register", r -> {
            JSONObject user = r.bearerUser();
            if (user == null) {
                return Api.failure(SIGN_IN);
            }
            if (user.optInt("driver_status") != 0) {
                return Api.failure("Anda sudah mendaftar sebagai kurir");
            }
            String plate = r.param("driver_license_plate").trim();
            String model = r.param("driver_model").trim();
            JSONArray types = new JSONArray();
            for (String type : r.param("driver_types").split(",")) {
                if (!type.trim().isEmpty()) {
                    types.put(Integer.parseInt(type.trim()));
                }
            }
            if (plate.isEmpty() || model.isEmpty() || types.length() == 0) {
                return Api.failure("Lengkapi kendaraan, model dan plat nomor");
            }
            user.put("driver_status", DRIVER_APPLIED).put("driver_license_plate", plate).put("driver_model", model)
                    .put("driver_types", types).put("driver_type", types.getInt(0)).put("driver_order", 0)
                    .put("driver_auto_accept", 0);
            putPosition(r, user);
            return Api.success(null).put("message", "Pendaftaran terkirim, tunggu persetujuan admin");
        });
        server.on("api/v3/account/driver_cancel.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SIGN_IN);
            }
            if (user.optInt("driver_status") == 0) {
                return Api.error(NOT_DRIVER);
            }
            if (!activeJobs(r.store, user).isEmpty()) {
                return Api.error("Selesaikan pesanan yang sedang berjalan terlebih dahulu");
            }
            user.put("driver_status", 0).put("driver_order", 0).put("driver_auto_accept", 0);
            return Api.ok(new JSONObject().put("message", "Anda tidak lagi terdaftar sebagai kurir"));
        });
        server.on("api/v3/account/driver_update.php", r -> {
            JSONObject driver = approvedDriver(r);
            if (driver == null) {
                return refusal(r);
            }
            boolean autoAccept = app(r).optInt("driver_auto_accept_flag") == 1 && "1".equals(r.param("driver_auto_accept"));
            driver.put("driver_order", "1".equals(r.param("driver_order")) ? 1 : 0).put("driver_auto_accept", autoAccept ? 1 : 0);
            return Api.ok(new JSONObject().put("message", driver.getInt("driver_order") == 1
                    ? "Anda sekarang siap menerima pesanan" : "Anda tidak menerima pesanan"));
        });
        server.on("api/v3/account/driver_update_order.php", r -> {
            JSONObject driver = approvedDriver(r);
            if (driver == null) {
                return refusal(r);
            }
            driver.put("driver_order", "1".equals(r.param("driver_order")) ? 1 : 0);
            putPosition(r, driver);
            return Api.ok(new JSONObject().put("message", "Data kurir disimpan").put("result", position(driver)));
        });
        server.on("api/v3/account/driver_update_location_v2.php", r -> {
            JSONObject driver = approvedDriver(r);
            if (driver == null) {
                return refusal(r);
            }
            putPosition(r, driver);
            return Api.ok(new JSONObject().put("result", position(driver))
                    .put("check_duration", app(r).optInt("update_location_duration", 30)));
        });
        server.on("api/v3/account/driver_waiting_view.php", r -> {
            JSONObject driver = approvedDriver(r);
            if (driver == null) {
                return refusal(r);
            }
            return Api.ok(new JSONObject().put("order", rows(r.store,
                    r.store.all("orders", o -> offeredTo(o, driver)))));
        });
        server.on("api/v3/account/driver_history_view.php", r -> {
            JSONObject driver = approvedDriver(r);
            if (driver == null) {
                return refusal(r);
            }
            List<JSONObject> jobs = r.store.all("orders", o -> driver.optString("view_uid").equals(o.optString("driver")));
            jobs.sort((a, b) -> b.optString("creation_date").compareTo(a.optString("creation_date")));
            return Api.ok(new JSONObject().put("order", rows(r.store, jobs)));
        });

        server.on("api/v3/order/view_detail_driver.php", r -> {
            JSONObject driver = approvedDriver(r);
            JSONObject job = r.store.find("orders", "unique_id", r.param("unique_id"));
            if (driver == null || job == null) {
                return driver == null ? refusal(r) : Api.error(NO_JOB);
            }
            boolean mine = driver.optString("view_uid").equals(job.optString("driver"));
            return Api.ok(new JSONObject().put("order", mine || offeredTo(job, driver) ? detail(r.store, job) : JSONObject.NULL));
        });
        server.on("api/v3/order/confirm_driver.php", r -> {
            JSONObject driver = approvedDriver(r);
            JSONObject job = r.store.find("orders", "unique_id", r.param("unique_id"));
            if (driver == null || job == null) {
                return driver == null ? refusal(r) : Api.error(NO_JOB);
            }
            if (!offeredTo(job, driver)) {
                return Api.error("Pesanan sudah diambil kurir lain");
            }
            job.put("driver", driver.get("view_uid")).put("driver_done", DONE_TAKEN).put("driver_accept_date", Api.now());
            return Api.ok(new JSONObject().put("order", detail(r.store, job)));
        });
        server.on("api/v3/order/driver_process.php", r -> {
            JSONObject job = myJob(r);
            if (job == null) {
                return refusal(r);
            }
            int step = r.intParam("driver_status", -1);
            if (step != job.optInt("driver_done") + 1 || step > DONE_CARRYING) {
                return Api.error("Langkah pesanan tidak sesuai");
            }
            job.put("driver_done", step);
            return Api.ok(new JSONObject().put("order", detail(r.store, job)));
        });
        server.on("api/v3/order/driver_done.php", r -> {
            JSONObject job = myJob(r);
            if (job == null) {
                return refusal(r);
            }
            if (job.optInt("driver_done") != DONE_CARRYING) {
                return Api.error("Pesanan belum diantar");
            }
            job.put("driver_done", DONE_FINISHED).put("status", OrderApi.STATUS_RECEIVED).put("receive_date", Api.now());
            JSONObject driver = r.user();
            driver.put("driver_order_finish", driver.optInt("driver_order_finish") + 1);
            return Api.ok(new JSONObject().put("order", detail(r.store, job)));
        });
        server.on("api/v3/order/driver_cancel.php", r -> {
            JSONObject job = myJob(r);
            if (job == null) {
                return refusal(r);
            }
            String driver = job.getString("driver");
            JSONArray others = new JSONArray();
            JSONArray offers = job.optJSONArray("driver_offers");
            for (int i = 0; offers != null && i < offers.length(); i++) {
                if (!driver.equals(offers.getString(i))) {
                    others.put(offers.getString(i));
                }
            }
            job.put("driver", JSONObject.NULL).put("driver_done", DONE_TAKEN).put("driver_offers", others)
                    .put("driver_adjust_price", 0).put("driver_adjust_note", JSONObject.NULL);
            job.put("total_price", job.optLong("total_order", job.optLong("total_price")));
            return Api.ok(new JSONObject().put("order", detail(r.store, job)));
        });
        server.on("api/v3/order/driver_adjust_price.php", r -> {
            JSONObject job = myJob(r);
            if (job == null) {
                return refusal(r);
            }
            if (job.optInt("driver_adjust_flag") != 1) {
                return Api.error("Harga pesanan ini tidak dapat diubah");
            }
            int value = r.intParam("value", -1);
            int type = r.intParam("type", -1);
            long before = job.optLong("total_order", detail(r.store, job).getLong("total_price"));
            if (value < 0 || (type != 0 && type != 1)) {
                return Api.error("Nilai tidak valid");
            }
            if (type == 1 && value > before) {
                return Api.error("Potongan melebihi total pesanan");
            }
            int adjust = type == 0 ? value : -value;
            job.put("total_order", before).put("driver_adjust_price", adjust)
                    .put("driver_adjust_note", r.param("note")).put("total_price", before + adjust);
            return Api.ok(new JSONObject().put("order", detail(r.store, job)));
        });
    }

    /** A job as the driver's order screen reads it: the buyer's order detail with the driver's fields. */
    private static JSONObject detail(Store store, JSONObject job) throws JSONException {
        JSONObject detail = OrderApi.detail(store, job);
        detail.put("driver_done", job.optInt("driver_done"));
        detail.put("driver_adjust_flag", job.optInt("driver_adjust_flag"));
        detail.put("driver_adjust_price", job.optLong("driver_adjust_price"));
        detail.put("total_order", job.optLong("total_order", detail.getLong("total_price")));
        detail.remove("driver_offers");
        return detail;
    }

    /** Jobs as the waiting and history lists read them. */
    private static JSONArray rows(Store store, List<JSONObject> jobs) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject job : jobs) {
            JSONObject detail = OrderApi.detail(store, job);
            JSONObject row = new JSONObject();
            for (String key : new String[]{"unique_id", "creation_date", "order_no", "order_status", "supplier_icon",
                    "supplier_name", "total_price", "currency"}) {
                row.put(key, detail.get(key));
            }
            rows.put(row);
        }
        return rows;
    }

    /** A new job that the buyer's driver search offered to this driver, not taken by anyone yet. */
    private static boolean offeredTo(JSONObject job, JSONObject driver) {
        JSONArray offers = job.optJSONArray("driver_offers");
        boolean offered = false;
        for (int i = 0; offers != null && i < offers.length(); i++) {
            offered |= driver.optString("view_uid").equals(offers.optString(i));
        }
        return offered && job.isNull("driver") && job.optInt("status") == OrderApi.STATUS_NEW;
    }

    /** The driver's jobs not finished yet. */
    private static List<JSONObject> activeJobs(Store store, JSONObject user) throws JSONException {
        return store.all("orders", o -> user.optString("view_uid").equals(o.optString("driver"))
                && o.optInt("status") == OrderApi.STATUS_NEW);
    }

    /** The signed-in driver's unfinished job named by unique_id, or null. */
    private static JSONObject myJob(Server.Request r) throws JSONException {
        JSONObject driver = approvedDriver(r);
        if (driver == null) {
            return null;
        }
        return r.store.first("orders", o -> o.optString("unique_id").equals(r.param("unique_id"))
                && driver.optString("view_uid").equals(o.optString("driver")) && o.optInt("status") == OrderApi.STATUS_NEW);
    }

    private static JSONObject approvedDriver(Server.Request r) throws JSONException {
        JSONObject user = r.user();
        return user != null && user.optInt("driver_status") == DRIVER_APPROVED ? user : null;
    }

    private static JSONObject refusal(Server.Request r) throws JSONException {
        JSONObject user = r.user();
        return Api.error(user == null ? SIGN_IN : user.optInt("driver_status") != DRIVER_APPROVED ? NOT_DRIVER : NO_JOB);
    }

    private static JSONObject app(Server.Request r) throws JSONException {
        JSONObject app = r.store.find("apps", "view_uid", r.param("appuid"));
        return app == null ? r.store.table("apps").getJSONObject(0) : app;
    }

    private static void putPosition(Server.Request r, JSONObject driver) throws JSONException {
        if (!r.param("driver_lat").isEmpty() && !r.param("driver_lng").isEmpty()) {
            driver.put("driver_lat", Double.parseDouble(r.param("driver_lat")))
                    .put("driver_lng", Double.parseDouble(r.param("driver_lng")));
        }
    }

    private static JSONObject position(JSONObject driver) throws JSONException {
        return new JSONObject().put("account", new JSONObject()
                .put("driver_lat", driver.opt("driver_lat")).put("driver_lng", driver.opt("driver_lng")));
    }
}
