/*
 * Item discussion endpoints of the stand-in: an item's threads (item/discussion.php), starting one
 * (discussion_add.php), a thread with its comments (discussion_child.php) and commenting on it
 * (discussion_child_add.php). Table discussions: {view_uid, item, parent (null for a thread), user, name, photo,
 * type (0 user, 1 the app: an admin writes as the app), comment, creation_date}.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class DiscussionApi {

    private DiscussionApi() {
    }

    static void register(Server server) {
        server.on("api/v3/item/discussion.php", r -> {
            JSONObject item = r.store.find("items", "view_uid", r.param("view_uid"));
            if (item == null) {
                return Api.error("Item tidak ditemukan");
            }
            String itemUid = item.getString("view_uid");
            List<JSONObject> threads = dated(r.store.all("discussions",
                    d -> itemUid.equals(d.optString("item")) && d.isNull("parent")));
            Collections.reverse(threads); // newest first
            return Api.ok(new JSONObject().put("discussion",
                    new JSONObject().put("view_uid", itemUid).put("discussions", rows(threads))));
        });

        server.on("api/v3/item/discussion_add.php", r -> {
            JSONObject item = r.store.find("items", "view_uid", r.param("view_uid"));
            return add(r, item == null ? null : item.getString("view_uid"), null);
        });

        server.on("api/v3/item/discussion_child.php", r -> {
            JSONObject thread = thread(r);
            if (thread == null) {
                return Api.error("Diskusi tidak ditemukan");
            }
            String threadUid = thread.getString("view_uid");
            List<JSONObject> comments = dated(r.store.all("discussions", d -> threadUid.equals(d.optString("parent"))));
            return Api.ok(new JSONObject().put("discussion", row(thread).put("discussions", rows(comments))));
        });

        server.on("api/v3/item/discussion_child_add.php", r -> {
            JSONObject thread = thread(r);
            return add(r, thread == null ? null : thread.getString("item"), thread);
        });
    }

    /** The thread named by discussion_view_uid, if it belongs to the item named by view_uid. */
    private static JSONObject thread(Server.Request r) throws JSONException {
        JSONObject thread = r.store.find("discussions", "view_uid", r.param("discussion_view_uid"));
        return thread != null && thread.isNull("parent") && thread.optString("item").equals(r.param("view_uid"))
                ? thread : null;
    }

    /** Stores the signed-in user's comment as a new thread of the item, or under the given thread. */
    private static JSONObject add(Server.Request r, String itemUid, JSONObject thread) throws JSONException {
        JSONObject user = r.user();
        if (user == null) {
            return Api.error(SocialApi.SIGN_IN);
        }
        if (itemUid == null) {
            return Api.error(r.param("discussion_view_uid").isEmpty() ? "Item tidak ditemukan" : "Diskusi tidak ditemukan");
        }
        String comment = r.param("comment").trim();
        if (comment.isEmpty()) {
            return Api.error("Komentar tidak boleh kosong");
        }
        boolean admin = user.optInt("admin_status") > 0;
        JSONObject app = admin ? r.store.find("items", "view_uid", itemUid) : null;
        app = app == null ? null : r.store.find("apps", "view_uid", app.optString("app_view_uid"));
        JSONObject discussion = new JSONObject().put("view_uid", "d-" + r.store.nextId()).put("item", itemUid)
                .put("parent", thread == null ? JSONObject.NULL : thread.get("view_uid"))
                .put("user", user.get("view_uid"))
                .put("name", app != null ? app.get("name") : user.get("name"))
                .put("photo", app != null ? SocialApi.value(app, "icon") : SocialApi.value(user, "photo"))
                .put("type", app != null ? 1 : 0)
                .put("comment", comment).put("creation_date", Api.now());
        r.store.insert("discussions", discussion);
        return Api.ok(new JSONObject().put("discussion", row(discussion)));
    }

    private static List<JSONObject> dated(List<JSONObject> discussions) {
        discussions.sort(Comparator.comparing(d -> d.optString("creation_date")));
        return discussions;
    }

    private static JSONArray rows(List<JSONObject> discussions) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject discussion : discussions) {
            rows.put(row(discussion));
        }
        return rows;
    }

    /** A discussion as the app's Discussion model reads it. */
    private static JSONObject row(JSONObject discussion) throws JSONException {
        return new JSONObject().put("view_uid", discussion.get("view_uid"))
                .put("photo", SocialApi.value(discussion, "photo")).put("name", SocialApi.value(discussion, "name"))
                .put("comment", SocialApi.value(discussion, "comment")).put("type", discussion.optInt("type"))
                .put("creation_date", SocialApi.value(discussion, "creation_date"));
    }
}
