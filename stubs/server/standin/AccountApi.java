/*
 * Account endpoints of the stand-in: the signed-in user's profile (REST profile, account/profile_view.php,
 * profile_update.php, upload_photo.php, REST changeEmail), the app's driver and partner switches for the user
 * (app/view_driver.php), the settings (account/shipment_view.php, shipment_update.php, password_view.php,
 * password_update.php), the delivery address (myuser/view_address.php, update_address.php) with the lists it is
 * picked from (rajaongkir/get_province.php, get_city.php, get_district.php), the balance orders
 * (order/checkout_topup.php, checkout_withdraw.php; the history is BrowseApi's account/balance_view.php), the users
 * who signed up with the user's referral code (REST appreferral), reward points (REST app/rewards/{uid},
 * customer/points/exchange) and the discussions the user took part in (account/discussion_view.php).
 *
 * Tables read: users (address, subscribe, language, password, customer_points, balance, referred_by, email_pending,
 * change_username), apps, provinces, cities, districts, rewards, balances, items, discussions, orders
 * (OrderApi's stored shape), photos (uploaded profile photos: name, user, type, width, height).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

public final class AccountApi {

    static final int CATEGORY_TOPUP = 4;
    static final int CATEGORY_WITHDRAW = 5;
    static final int STATUS_WAITING_PAYMENT = 1;
    static final int STATUS_WITHDRAW_PENDING = 1;

    private static final String SIGN_IN = "Silakan masuk terlebih dahulu";
    private static final String[] ADDRESS_FIELDS = {"full_name", "address", "phone_number", "province", "city",
            "district", "province_name", "city_name", "district_name"};

    private AccountApi() {
    }

    static void register(Server server) {
        server.on("api/profile", r -> {
            JSONObject user = r.bearerUser();
            return user == null ? Api.failure(SIGN_IN) : Api.success(profile(r.store, user));
        });
        server.on("api/v3/app/view_driver.php", r -> {
            JSONObject app = r.store.find("apps", "view_uid", r.param("appuid"));
            if (app == null) {
                return Api.error("Aplikasi tidak ditemukan");
            }
            JSONObject user = r.user();
            return Api.ok(new JSONObject().put("app", new JSONObject()
                    .put("driver_flag", app.optInt("driver_flag")).put("partner_flag", app.optInt("partner_flag"))
                    .put("partner_all_flag", app.optInt("partner_all_flag"))
                    .put("driver_status", user == null ? JSONObject.NULL : user.optInt("driver_status"))
                    .put("partner_status", user == null ? JSONObject.NULL : user.optInt("partner_status"))));
        });
        server.on("api/v3/account/profile_view.php", r -> {
            JSONObject user = r.user();
            return user == null ? Api.error(SIGN_IN) : Api.ok(new JSONObject().put("account", new JSONObject()
                    .put("view_uid", user.get("view_uid")).put("photo", user.opt("photo"))
                    .put("username", user.get("username")).put("name", user.get("name")).put("bio", user.opt("bio"))
                    .put("email", user.opt("email")).put("phone", user.opt("phone"))
                    .put("change_username", user.optInt("change_username")).put("subscribe", user.optInt("subscribe"))));
        });
        server.on("api/v3/account/profile_update.php", AccountApi::updateProfile);
        server.on("api/v3/account/upload_photo.php", AccountApi::uploadPhoto);
        server.on("api/changeEmail", AccountApi::changeEmail);

        server.on("api/v3/account/shipment_view.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SIGN_IN);
            }
            return Api.ok(new JSONObject().put("user_address", address(user)
                    .put("bank_account_name", user.opt("bank_account_name"))
                    .put("bank_account_number", user.opt("bank_account_number"))
                    .put("subscribe", user.optInt("subscribe"))));
        });
        server.on("api/v3/account/shipment_update.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SIGN_IN);
            }
            String refused = saveAddress(r, user);
            if (refused != null) {
                return Api.error(refused);
            }
            user.put("subscribe", "1".equals(r.param("subscribe")) ? 1 : 0);
            if (r.params.containsKey("language")) {
                user.put("language", "en".equals(r.param("language")) ? "en" : "in");
            }
            return Api.ok();
        });
        server.on("api/v3/account/password_view.php", r -> {
            JSONObject user = r.user();
            return user == null ? Api.error(SIGN_IN)
                    : Api.ok(new JSONObject().put("password_flag", user.isNull("password") ? 0 : 1));
        });
        server.on("api/v3/account/password_update.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SIGN_IN);
            }
            if (!user.isNull("password") && !user.getString("password").equals(r.param("old_password"))) {
                return Api.error("Password lama salah");
            }
            if (r.param("new_password").length() < 6) {
                return Api.error("Password baru minimal 6 karakter");
            }
            user.put("password", r.param("new_password"));
            return Api.ok(new JSONObject().put("message", "Password berhasil diubah"));
        });

        server.on("api/v3/myuser/view_address.php", r -> {
            JSONObject user = r.user();
            return user == null ? Api.error(SIGN_IN) : Api.ok(new JSONObject().put("user_address", address(user)));
        });
        server.on("api/v3/myuser/update_address.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SIGN_IN);
            }
            String refused = saveAddress(r, user);
            return refused == null ? Api.ok() : Api.error(refused);
        });
        server.on("api/v3/rajaongkir/get_province.php", r ->
                Api.ok(new JSONObject().put("province", new JSONArray(r.store.all("provinces", p -> true)))));
        server.on("api/v3/rajaongkir/get_city.php", r -> Api.ok(new JSONObject().put("city", new JSONArray(
                r.store.all("cities", c -> c.optString("province_id").equals(r.param("province")))))));
        server.on("api/v3/rajaongkir/get_district.php", r -> Api.ok(new JSONObject().put("district", new JSONArray(
                r.store.all("districts", d -> d.optString("city_id").equals(r.param("city")))))));

        server.on("api/v3/order/checkout_topup.php", r -> balanceOrder(r, CATEGORY_TOPUP));
        server.on("api/v3/order/checkout_withdraw.php", r -> balanceOrder(r, CATEGORY_WITHDRAW));

        server.on("api/appreferral", r -> {
            JSONObject user = r.bearerUser();
            if (user == null) {
                return Api.failure(SIGN_IN);
            }
            int commission = appOf(r.store).optInt("referral_commision_custom_app");
            JSONArray referred = new JSONArray();
            for (JSONObject u : r.store.all("users", u -> user.optString("view_uid").equals(u.optString("referred_by")))) {
                referred.put(new JSONObject().put("view_uid", u.get("view_uid")).put("username", u.get("username"))
                        .put("name", u.get("name")).put("photo", u.opt("photo"))
                        .put("referral_commision_custom_app", commission));
            }
            return Api.success(referred);
        });
        server.on("api/app/rewards/", r -> r.bearerUser() == null ? Api.failure(SIGN_IN) : Api.success(new JSONArray(
                r.store.all("rewards", w -> r.tail().equals(w.optString("app_view_uid"))))));
        server.on("api/customer/points/exchange", AccountApi::exchangePoints);

        server.on("api/v3/account/discussion_view.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SIGN_IN);
            }
            String uid = user.getString("view_uid");
            JSONArray threads = new JSONArray();
            for (JSONObject thread : r.store.all("discussions", d -> d.isNull("parent"))) {
                String threadUid = thread.getString("view_uid");
                boolean mine = uid.equals(thread.optString("user")) || !r.store.all("discussions",
                        d -> threadUid.equals(d.optString("parent")) && uid.equals(d.optString("user"))).isEmpty();
                JSONObject item = r.store.find("items", "view_uid", thread.optString("item"));
                if (mine && item != null) {
                    threads.put(new JSONObject().put("view_uid", threadUid).put("photo", thread.opt("photo"))
                            .put("name", thread.opt("name")).put("comment", thread.opt("comment"))
                            .put("type", thread.optInt("type")).put("creation_date", thread.opt("creation_date"))
                            .put("list_title", item.get("title")).put("list_image", item.opt("image"))
                            .put("list_view_uid", item.get("view_uid")));
                }
            }
            return Api.ok(new JSONObject().put("discussion", threads));
        });
    }

    /** The profile as the REST profile call gives it, with the app's switches and the user's counters in infos. */
    private static JSONObject profile(Store store, JSONObject user) throws JSONException {
        JSONObject app = appOf(store);
        JSONObject infos = new JSONObject()
                .put("app_name", app.get("name"))
                .put("balance", user.optLong("balance")).put("balance_flag", app.optInt("balance_flag"))
                .put("balance_customer_flag", app.optInt("balance_customer_flag"))
                .put("customer_points", user.optInt("customer_points"))
                .put("customer_points_flag", app.optInt("customer_points_flag"))
                .put("driver_points", user.optInt("driver_points")).put("driver_points_flag", app.optInt("driver_points_flag"))
                .put("driver_order_finish", user.optInt("driver_order_finish"))
                .put("driver_rating", user.optDouble("driver_rating", 0))
                .put("need_verified_email", app.optInt("need_verified_email"))
                .put("need_verified_phone", app.optInt("need_verified_phone"))
                .put("referral_flag", app.optInt("referral_flag"));
        return new JSONObject().put("view_uid", user.get("view_uid")).put("photo", user.opt("photo"))
                .put("username", user.get("username")).put("name", user.get("name")).put("phone", user.opt("phone"))
                .put("email", user.opt("email")).put("bio", user.opt("bio")).put("currency", app.optString("currency", "Rp"))
                .put("verified_email", user.optInt("verified_email")).put("verified_phone", user.optInt("verified_phone"))
                .put("driver_status", user.optInt("driver_status")).put("partner_status", user.optInt("partner_status"))
                .put("infos", infos);
    }

    /** The app of a REST call (no app id travels with it): the stand-in serves one app. */
    private static JSONObject appOf(Store store) throws JSONException {
        return store.table("apps").getJSONObject(0);
    }

    private static Object updateProfile(Server.Request r) throws JSONException {
        JSONObject user = r.user();
        if (user == null) {
            return Api.error(SIGN_IN);
        }
        String name = r.param("name").trim();
        String username = r.param("username").trim();
        if (name.isEmpty() || username.isEmpty()) {
            return Api.error("Nama dan username wajib diisi");
        }
        if (!username.equals(user.getString("username"))) {
            if (user.optInt("change_username") > 0) {
                return Api.error("Username hanya dapat diubah satu kali");
            }
            if (r.store.find("users", "username", username) != null) {
                return Api.error("Username sudah dipakai");
            }
            user.put("username", username).put("change_username", user.optInt("change_username") + 1);
        }
        // the e-mail address is changed through changeEmail, which the app calls next when it differs
        user.put("name", name).put("phone", r.param("phone"));
        return Api.ok(new JSONObject().put("account", new JSONObject()
                .put("view_uid", user.get("view_uid")).put("name", user.get("name"))));
    }

    private static Object uploadPhoto(Server.Request r) throws Exception {
        JSONObject user = r.user();
        if (user == null || !user.getString("view_uid").equals(r.param("view_uid"))) {
            return Api.error(user == null ? SIGN_IN : "Akun tidak ditemukan");
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(r.param("image"))));
        } catch (IllegalArgumentException e) {
            image = null;
        }
        if (image == null) {
            return Api.error("Gambar tidak valid");
        }
        String name = user.getString("view_uid") + "-" + r.store.nextId() + "." + r.param("image_type");
        r.store.insert("photos", new JSONObject().put("name", name).put("user", user.get("view_uid"))
                .put("type", r.param("image_type")).put("width", image.getWidth()).put("height", image.getHeight()));
        user.put("photo", name);
        return Api.ok(new JSONObject().put("photo", name));
    }

    /**
     * REST changeEmail: a verified user's new address waits in email_pending, its code mailed as AuthApi's verify_email.php
     * mails it, until verify_email_validate.php confirms the code (is_verified 1 sends the app to that screen); an
     * unverified user's address changes at once.
     */
    private static Object changeEmail(Server.Request r) throws JSONException {
        JSONObject user = r.bearerUser();
        if (user == null) {
            return Api.failure(SIGN_IN);
        }
        String email = r.param("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Api.failure("Alamat e-mail tidak valid");
        }
        if (r.store.first("users", u -> u != user && email.equalsIgnoreCase(u.optString("email"))) != null) {
            return Api.failure("E-mail sudah dipakai akun lain");
        }
        int verify = user.optInt("verified_email") == 1 ? 1 : 0;
        if (verify == 1) {
            user.put("email_pending", email).put("email_code", AuthApi.code());
        } else {
            user.put("email", email);
        }
        return Api.success(null).put("message", new JSONObject().put("is_verified", verify));
    }

    /** The user's delivery address in Address's fields (all null when none is saved yet). */
    private static JSONObject address(JSONObject user) throws JSONException {
        JSONObject saved = user.optJSONObject("address");
        JSONObject address = new JSONObject();
        for (String field : ADDRESS_FIELDS) {
            address.put(field, saved == null ? JSONObject.NULL : saved.opt(field));
        }
        return address;
    }

    /** Saves the posted address on the user with the names of its province, city and district; else why not. */
    private static String saveAddress(Server.Request r, JSONObject user) throws JSONException {
        JSONObject province = r.store.find("provinces", "province_id", r.param("province"));
        JSONObject city = r.store.first("cities", c -> c.optString("city_id").equals(r.param("city"))
                && c.optString("province_id").equals(r.param("province")));
        JSONObject district = r.store.first("districts", d -> d.optString("subdistrict_id").equals(r.param("district"))
                && d.optString("city_id").equals(r.param("city")));
        if (province == null) {
            return "Pilih provinsi";
        }
        if (city == null) {
            return "Pilih kota di provinsi " + province.getString("province");
        }
        if (district == null) {
            return "Pilih kecamatan di " + city.getString("city_name");
        }
        if (r.param("full_name").trim().isEmpty() || r.param("address").trim().isEmpty()
                || r.param("phone_number").trim().isEmpty()) {
            return "Nama, alamat dan nomor telepon wajib diisi";
        }
        user.put("address", new JSONObject().put("full_name", r.param("full_name")).put("address", r.param("address"))
                .put("phone_number", r.param("phone_number"))
                .put("province", province.getInt("province_id")).put("province_name", province.get("province"))
                .put("city", city.getInt("city_id")).put("city_name", city.get("city_name"))
                .put("district", district.getInt("subdistrict_id")).put("district_name", district.get("subdistrict_name")));
        return null;
    }

    /** A top-up (paid by transfer, then credited) or withdrawal (paid out from the balance) order of the user. */
    private static Object balanceOrder(Server.Request r, int category) throws JSONException {
        JSONObject user = r.user();
        JSONObject app = r.store.find("apps", "view_uid", r.param("appuid"));
        if (user == null || app == null) {
            return Api.error(user == null ? SIGN_IN : "Aplikasi tidak ditemukan");
        }
        long value = r.intParam("value", 0);
        if (value <= 0) {
            return Api.error("Masukkan jumlah yang benar");
        }
        if (category == CATEGORY_WITHDRAW && value > user.optLong("balance")) {
            return Api.error("Saldo tidak mencukupi");
        }
        int id = r.store.nextId();
        JSONObject order = r.store.insert("orders", new JSONObject()
                .put("unique_id", r.store.newUid()).put("order_no", "INV/" + id)
                .put("app_view_uid", app.get("view_uid")).put("user", user.get("view_uid")).put("partner", JSONObject.NULL)
                .put("status", category == CATEGORY_TOPUP ? STATUS_WAITING_PAYMENT : STATUS_WITHDRAW_PENDING)
                .put("category", category).put("payment_type", 0).put("withdrawal_flag", category == CATEGORY_WITHDRAW ? 1 : 0)
                .put("creation_date", Api.now()).put("currency", app.optString("currency", "Rp"))
                .put("lines", new JSONArray()).put("subtotal", value).put("freight_charge", 0).put("total_price", value)
                .put("note", category == CATEGORY_WITHDRAW ? r.param("note") : ""));
        return Api.ok(new JSONObject().put("order_unique_id", order.get("unique_id")));
    }

    /** REST customer/points/exchange?unique_id=: the reward's points leave the user, its value joins the balance. */
    private static Object exchangePoints(Server.Request r) throws JSONException {
        JSONObject user = r.bearerUser();
        if (user == null) {
            return Api.failure(SIGN_IN);
        }
        JSONObject reward = r.store.find("rewards", "unique_id", r.param("unique_id"));
        if (reward == null) {
            return Api.failure("Hadiah tidak ditemukan");
        }
        int points = reward.getInt("points");
        if (user.optInt("customer_points") < points) {
            return Api.failure("Poin Anda tidak cukup");
        }
        long amount = reward.getLong("reward");
        user.put("customer_points", user.optInt("customer_points") - points).put("balance", user.optLong("balance") + amount);
        r.store.insert("balances", new JSONObject().put("user", user.get("view_uid")).put("creation_date", Api.now())
                .put("note", "Tukar " + points + " poin").put("category", 0).put("amount", amount)
                .put("currency", appOf(r.store).optString("currency", "Rp")));
        return Api.success(null).put("message", points + " poin ditukar");
    }
}
