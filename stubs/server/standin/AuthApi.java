/*
 * Sign-in endpoints of the stand-in: onboarding and referral flag (REST app/auth/{uid}), sign in and register
 * (basic/login.php, basic/register.php: each opens a session), the bearer token of a session (REST loginToken),
 * forgotten password by a code kept on the user (basic/forgot.php, reset_check.php, reset.php), e-mail verification
 * (basic/verify_email.php mails a code, verify_email_validate.php checks it and applies a pending e-mail change),
 * phone verification by SMS code or missed call (REST sms/validateNumber, sms/requestCode, sms/verify), sign out of
 * this session or of all (basic/logout.php, basic/logout_all.php) and the push token of a session
 * (basic/firebase_refresh_token.php). Tables: apps, onboards, users, sessions.
 * Fields kept on a user: reset_code, email_code, email_pending (a changed e-mail waiting for its code), phone_code,
 * phone_code_count, referred_by (view_uid of the referrer).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Comparator;
import java.util.List;
import java.util.Random;

public final class AuthApi {

    /** Verification codes asked for before the stand-in makes the user wait. */
    static final int MAX_PHONE_CODES = 3;
    /** Seconds before another phone code may be asked for. */
    static final int PHONE_WAIT_TIME = 60;
    /** The number that rings the user in a missed-call verification; its last five digits are the code. */
    static final String MISSCALL_PREFIX = "6221555";

    private static final Random RANDOM = new Random();

    private AuthApi() {
    }

    static void register(Server server) {
        server.on("api/app/auth/", r -> {
            JSONObject app = r.store.find("apps", "view_uid", r.tail());
            if (app == null) {
                return Api.failure("Aplikasi tidak ditemukan");
            }
            List<JSONObject> onboards = r.store.all("onboards", o -> app.optString("view_uid").equals(o.optString("app_view_uid")));
            onboards.sort(Comparator.comparingInt(o -> o.optInt("seq")));
            JSONArray slides = new JSONArray();
            for (JSONObject onboard : onboards) {
                slides.put(new JSONObject().put("image", onboard.get("image")).put("seq", onboard.getInt("seq")));
            }
            return Api.success(new JSONObject().put("onboards", slides).put("referral_flag", app.optInt("referral_flag")));
        });
        server.on("api/v3/basic/login.php", r -> {
            String username = r.param("username").trim();
            String password = r.param("password");
            if (username.isEmpty() || password.isEmpty()) {
                return Api.error("Username dan password harus diisi");
            }
            JSONObject user = r.store.first("users", u -> username.equalsIgnoreCase(u.optString("username"))
                    || username.equalsIgnoreCase(u.optString("email")));
            if (user == null || !password.equals(user.optString("password"))) {
                return Api.error("Username atau password salah");
            }
            return Api.ok(new JSONObject().put("token", openSession(r, user)));
        });
        server.on("api/v3/basic/register.php", r -> {
            String name = r.param("name").trim();
            String username = r.param("username").trim();
            String email = r.param("email").trim();
            String phone = r.param("phone").trim();
            String password = r.param("password");
            String referral = r.param("referral").trim();
            if (name.isEmpty() || username.isEmpty() || email.isEmpty() || phone.isEmpty() || password.isEmpty()) {
                return Api.error("Nama, username, email, telepon dan password harus diisi");
            }
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return Api.error("Email tidak valid");
            }
            if (r.store.first("users", u -> username.equalsIgnoreCase(u.optString("username"))) != null) {
                return Api.error("Username sudah dipakai");
            }
            if (r.store.first("users", u -> email.equalsIgnoreCase(u.optString("email"))) != null) {
                return Api.error("Email sudah terdaftar");
            }
            JSONObject referrer = referral.isEmpty() ? null
                    : r.store.first("users", u -> referral.equalsIgnoreCase(u.optString("username")));
            if (!referral.isEmpty() && referrer == null) {
                return Api.error("Kode referral tidak ditemukan");
            }
            JSONObject user = r.store.insert("users", new JSONObject()
                    .put("view_uid", "u-" + r.store.newUid()).put("username", username).put("name", name)
                    .put("password", password).put("email", email).put("phone", phone)
                    .put("photo", JSONObject.NULL).put("bio", JSONObject.NULL)
                    .put("verified_email", 0).put("verified_phone", 0).put("subscribe", 1)
                    .put("language", r.param("hl").isEmpty() ? "in" : r.param("hl"))
                    .put("balance", 0).put("customer_points", 0).put("driver_points", 0)
                    .put("driver_status", 0).put("partner_status", 0).put("admin_status", 0)
                    .put("address", JSONObject.NULL).put("bank_account_name", JSONObject.NULL)
                    .put("bank_account_number", JSONObject.NULL)
                    .put("referred_by", referrer == null ? JSONObject.NULL : referrer.get("view_uid")));
            return Api.ok(new JSONObject().put("token", openSession(r, user)));
        });
        server.on("api/loginToken", r -> {
            String accessToken = r.param("access_token");
            JSONObject session = accessToken.isEmpty() ? null : r.store.find("sessions", "token", accessToken);
            if (session == null) {
                return Api.failure("Token tidak valid");
            }
            if (session.optString("bearer").isEmpty()) {
                session.put("bearer", "bearer-" + r.store.newUid() + r.store.newUid());
            }
            return Api.success(null).put("token", session.getString("bearer"));
        });
        server.on("api/v3/basic/forgot.php", r -> {
            String email = r.param("email").trim();
            JSONObject user = email.isEmpty() ? null : r.store.first("users", u -> email.equalsIgnoreCase(u.optString("email")));
            if (user == null) {
                return Api.error("Email tidak terdaftar");
            }
            user.put("reset_code", code());
            return Api.ok(new JSONObject().put("message", "Kode reset password telah dikirim ke " + user.getString("email")));
        });
        server.on("api/v3/basic/reset_check.php", r -> {
            JSONObject user = userWithResetCode(r);
            return user == null ? Api.error("Kode reset salah") : Api.ok();
        });
        server.on("api/v3/basic/reset.php", r -> {
            JSONObject user = userWithResetCode(r);
            if (user == null) {
                return Api.error("Kode reset salah");
            }
            if (r.param("password").isEmpty()) {
                return Api.error("Password harus diisi");
            }
            user.put("password", r.param("password"));
            user.remove("reset_code");
            return Api.ok(new JSONObject().put("message", "Password berhasil diubah, silakan masuk"));
        });
        server.on("api/v3/basic/verify_email.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error("Silakan masuk terlebih dahulu");
            }
            if (user.optInt("verified_email") == 1 && user.isNull("email_pending")) {
                return Api.error("Email sudah terverifikasi");
            }
            user.put("email_code", code());
            String address = user.isNull("email_pending") ? user.optString("email") : user.getString("email_pending");
            JSONObject app = r.store.first("apps", a -> true);
            return Api.ok(new JSONObject().put("message", "Kode verifikasi telah dikirim ke " + address)
                    .put("verified_email_type", app == null ? 1 : app.optInt("verified_email_type", 1)));
        });
        server.on("api/v3/basic/verify_email_validate.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error("Silakan masuk terlebih dahulu");
            }
            String code = r.param("code").trim();
            if (code.isEmpty() || !code.equals(user.optString("email_code"))) {
                return Api.error("Kode verifikasi salah");
            }
            if (!user.isNull("email_pending")) {
                user.put("email", user.getString("email_pending"));
                user.remove("email_pending");
            }
            user.put("verified_email", 1);
            user.remove("email_code");
            return Api.ok(new JSONObject().put("message", "Email " + user.getString("email") + " berhasil diverifikasi"));
        });
        server.on("api/sms/validateNumber", r -> {
            JSONObject user = r.bearerUser();
            if (user == null) {
                return Api.failure("Silakan masuk terlebih dahulu");
            }
            String phone = user.optString("phone");
            return Api.success(new JSONObject().put("phone", phone)
                    .put("valid", phone.matches("(\\+62|62|0)8[0-9]{7,11}"))
                    .put("verified_type", phoneVerifiedType(r.store)));
        });
        server.on("api/sms/requestCode", r -> {
            JSONObject user = r.bearerUser();
            if (user == null) {
                return Api.failure("Silakan masuk terlebih dahulu");
            }
            if (user.optInt("verified_phone") == 1) {
                return Api.failure("Nomor telepon sudah terverifikasi");
            }
            int type = r.intParam("verified_type", phoneVerifiedType(r.store));
            int count = user.optInt("phone_code_count") + 1;
            JSONObject message = new JSONObject().put("count", count).put("wait_time", PHONE_WAIT_TIME)
                    .put("verified_type", type);
            if (count > MAX_PHONE_CODES) {
                return Api.success(null).put("message", message.put("retry", false).put("count", MAX_PHONE_CODES));
            }
            String code = code();
            user.put("phone_code", code).put("phone_code_count", count);
            message.put("retry", true);
            if (type == 1) {
                message.put("misscall_number", MISSCALL_PREFIX + code)
                        .put("verification_message", "Masukkan 5 digit terakhir nomor yang menelepon Anda");
            } else {
                message.put("verification_message", "Kode verifikasi telah dikirim lewat SMS ke " + user.optString("phone"));
            }
            return Api.success(null).put("message", message);
        });
        server.on("api/sms/verify", r -> {
            JSONObject user = r.bearerUser();
            if (user == null) {
                return Api.failure("Silakan masuk terlebih dahulu");
            }
            String pin = r.param("pin").trim();
            if (pin.isEmpty() || !pin.equals(user.optString("phone_code"))) {
                return Api.failure("Kode verifikasi salah");
            }
            user.put("verified_phone", 1);
            user.remove("phone_code");
            user.remove("phone_code_count");
            return Api.success(null).put("message", "Nomor telepon berhasil diverifikasi");
        });
        server.on("api/v3/basic/logout.php", r -> {
            String token = r.param("token");
            boolean ended = !token.isEmpty() && r.store.remove("sessions", s -> token.equals(s.optString("token")));
            return ended ? Api.ok() : Api.error("Sesi tidak ditemukan");
        });
        server.on("api/v3/basic/logout_all.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error("Sesi tidak ditemukan");
            }
            String uid = user.getString("view_uid");
            r.store.remove("sessions", s -> uid.equals(s.optString("user")));
            return Api.ok();
        });
        server.on("api/v3/basic/firebase_refresh_token.php", r -> {
            String token = r.param("token");
            JSONObject session = token.isEmpty() ? null : r.store.find("sessions", "token", token);
            if (session == null) {
                return Api.error("Sesi tidak ditemukan");
            }
            session.put("firebase_token", r.param("firebase_token"));
            return Api.ok();
        });
    }

    /** Opens a session for the user (its bearer comes later, from loginToken) and gives its token. */
    private static String openSession(Server.Request r, JSONObject user) throws JSONException {
        String token = "tok-" + r.store.newUid() + r.store.newUid();
        JSONObject session = new JSONObject().put("token", token).put("user", user.getString("view_uid"));
        if (!r.param("firebase_token").isEmpty()) {
            session.put("firebase_token", r.param("firebase_token"));
        }
        r.store.insert("sessions", session);
        return token;
    }

    private static JSONObject userWithResetCode(Server.Request r) throws JSONException {
        String email = r.param("email").trim();
        String code = r.param("code").trim();
        if (email.isEmpty() || code.isEmpty()) {
            return null;
        }
        return r.store.first("users", u -> email.equalsIgnoreCase(u.optString("email")) && code.equals(u.optString("reset_code")));
    }

    /** How phones are verified in the app: 0 by SMS code, 1 by missed call. */
    private static int phoneVerifiedType(Store store) throws JSONException {
        JSONObject app = store.first("apps", a -> true);
        return app == null ? 0 : app.optInt("verified_phone_type");
    }

    /** A five-digit code, as sent by mail, SMS or missed call. */
    static String code() {
        return String.valueOf(10000 + RANDOM.nextInt(90000));
    }
}
