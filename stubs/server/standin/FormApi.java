/*
 * Form endpoints of the stand-in: a form with its lines (REST form/{uid}), the signed-in user's answers to it
 * (REST form/submit/view/{uid}), sending the answers (REST form/submit: view_uid, data = JSON of label -> value) and
 * the file a file line takes, uploaded first (storage form/upload_file.php, upload_file_type.php; the answer's file is
 * the stored name, downloaded later under api/form/).
 * Tables: forms {view_uid, app_view_uid, name, lines [{view_uid, label, hint, type (0 short text, 1 long text, 2 date,
 * 3 number, 4 file), required}]}, form_submits {_id, form, user, data, creation_date}, files (see MessageApi).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FormApi {

    private FormApi() {
    }

    static void register(Server server) {
        server.on("api/form/", r -> {
            JSONObject form = r.store.find("forms", "view_uid", r.tail());
            return form == null ? Api.failure("Formulir tidak ditemukan") : Api.success(new JSONObject(form.toString()));
        });

        server.on("api/form/submit/view/", r -> {
            JSONObject user = r.bearerUser();
            if (user == null) {
                return Api.failure(SocialApi.SIGN_IN);
            }
            JSONObject submit = submitOf(r.store, r.tail(), user);
            return Api.success(submit == null ? null : new JSONObject().put("_id", submit.get("_id"))
                    .put("user", new JSONObject().put("name", user.get("name"))).put("data", submit.get("data")));
        });

        server.on("api/form/submit", r -> {
            JSONObject user = r.bearerUser();
            if (user == null) {
                return Api.failure(SocialApi.SIGN_IN);
            }
            JSONObject form = r.store.find("forms", "view_uid", r.param("view_uid"));
            if (form == null) {
                return Api.failure("Formulir tidak ditemukan");
            }
            if (submitOf(r.store, form.getString("view_uid"), user) != null) {
                return Api.failure("Anda sudah mengisi formulir ini");
            }
            JSONObject data;
            try {
                data = new JSONObject(r.param("data"));
            } catch (JSONException e) {
                return Api.failure("Isian formulir tidak terbaca");
            }
            JSONArray lines = form.getJSONArray("lines");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                if (line.optInt("required") == 1 && data.optString(line.getString("label")).trim().isEmpty()) {
                    return Api.failure(line.optString("hint") + " wajib diisi");
                }
            }
            r.store.insert("form_submits", new JSONObject().put("_id", "fs-" + r.store.nextId())
                    .put("form", form.get("view_uid")).put("user", user.get("view_uid")).put("data", data)
                    .put("creation_date", Api.now()));
            return Api.success(null).put("message", "Terima kasih, " + form.getString("name") + " sudah terkirim");
        });

        Server.Handler uploadFile = r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SocialApi.SIGN_IN);
            }
            JSONObject file = SocialApi.storeFile(r, user, "form");
            return file == null ? Api.error("Berkas tidak ditemukan")
                    : Api.ok(new JSONObject().put("file", file.get("view_uid") + "-" + file.get("name")));
        };
        server.on("api/v3/form/upload_file.php", uploadFile);
        server.on("api/v3/form/upload_file_type.php", uploadFile);
    }

    private static JSONObject submitOf(Store store, String formUid, JSONObject user) throws JSONException {
        String userUid = user.getString("view_uid");
        return store.first("form_submits", s -> formUid.equals(s.optString("form")) && userUid.equals(s.optString("user")));
    }
}
