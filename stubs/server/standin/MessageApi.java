/*
 * Message endpoints of the stand-in. Inboxes: the user's (REST user/message) and the app admin's (REST appMessage).
 * Conversations, read / text sent / image sent, through three APIs as frg.msg.MessageConversationFragment picks them: a user with an app
 * (REST user/message/show, user/message/send, user/message/image/send), the app's admin with a user (REST adminMessage,
 * sendMessageAdmin, sendPicturesAdmin), and two users (legacy message/get.php, send.php, upload_image.php).
 * Files are uploaded first (storage message/upload_file.php, upload_file_type.php) and then sent as a message of type 2.
 * Removing: one message (message/remove_message.php), a whole conversation from one side (remove_message_header.php).
 *
 * Table messages: {view_uid, from_type, from_view_uid, to_type, to_view_uid, type (0 text, 1 image URL, 2 file URL),
 * content, creation_date, read (by the receiver, 1/0), removed_by (the sides that removed the conversation)}.
 * A side is written "<type>:<view_uid>", type 0 a user (a partner stands for its owner), 1 an app.
 * Uploaded images and files are kept in the files table {view_uid, folder, user, name, type, size}.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MessageApi {

    /** Messages per page of a conversation, conversations per page of an inbox. */
    static final int PAGE_SIZE = 20;
    static final int INBOX_PAGE_SIZE = 10;

    private static final String NOT_ADMIN = "Anda bukan admin aplikasi ini";
    private static final String NO_PARTY = "Penerima tidak ditemukan";

    private MessageApi() {
    }

    static void register(Server server) {
        server.on("api/user/message", r -> {
            JSONObject user = r.bearerUser();
            return user == null ? Api.failure(SocialApi.SIGN_IN) : Api.success(inbox(r, "0:" + user.getString("view_uid")));
        });
        server.on("api/appMessage", r -> {
            String app = adminSide(r, r.bearerUser());
            return app == null ? Api.failure(NOT_ADMIN) : Api.success(inbox(r, app));
        });

        server.on("api/user/message/show", r -> {
            JSONObject user = r.bearerUser();
            return user == null ? Api.failure(SocialApi.SIGN_IN) : restShow(r, "0:" + user.getString("view_uid"));
        });
        server.on("api/adminMessage", r -> {
            String app = adminSide(r, r.bearerUser());
            return app == null ? Api.failure(NOT_ADMIN) : restShow(r, app);
        });
        server.on("api/v3/message/get.php", r -> {
            JSONObject user = r.user();
            String other = party(r.store, r.intParam("to_type", -1), r.param("to_view_uid"));
            if (user == null || other == null) {
                return Api.error(user == null ? SocialApi.SIGN_IN : NO_PARTY);
            }
            JSONObject page = show(r.store, "0:" + user.getString("view_uid"), other, r.intParam("currentPage", 1));
            return Api.ok(new JSONObject().put("currentPage", page.get("current_page"))
                    .put("numPage", page.get("last_page")).put("messages", page.get("data")));
        });

        server.on("api/user/message/send", r -> {
            JSONObject user = r.bearerUser();
            return user == null ? Api.failure(SocialApi.SIGN_IN)
                    : restAnswer(send(r, "0:" + user.getString("view_uid"), r.param("content"), r.intParam("type", 0)));
        });
        server.on("api/sendMessageAdmin", r -> {
            String app = adminSide(r, r.bearerUser());
            return app == null ? Api.failure(NOT_ADMIN) : restAnswer(send(r, app, r.param("content"), r.intParam("type", 0)));
        });
        server.on("api/v3/message/send.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SocialApi.SIGN_IN);
            }
            Object sent = send(r, "0:" + user.getString("view_uid"), r.param("content"), r.intParam("type", 0));
            return sent instanceof String ? Api.error((String) sent) : Api.ok(new JSONObject().put("message", sent));
        });

        server.on("api/user/message/image/send", r -> {
            JSONObject user = r.bearerUser();
            if (user == null) {
                return Api.failure(SocialApi.SIGN_IN);
            }
            String url = storeImage(r, user);
            return restAnswer(url == null ? "Gambar tidak valid" : send(r, "0:" + user.getString("view_uid"), url, 1));
        });
        server.on("api/sendPicturesAdmin", r -> {
            JSONObject user = r.bearerUser();
            String app = adminSide(r, user);
            if (app == null) {
                return Api.failure(NOT_ADMIN);
            }
            String url = storeImage(r, user);
            return restAnswer(url == null ? "Gambar tidak valid" : send(r, app, url, 1));
        });
        server.on("api/v3/message/upload_image.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SocialApi.SIGN_IN);
            }
            String url = storeImage(r, user);
            return url == null ? Api.error("Gambar tidak valid") : Api.ok(new JSONObject().put("message", url));
        });

        Server.Handler uploadFile = r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SocialApi.SIGN_IN);
            }
            JSONObject file = SocialApi.storeFile(r, user, "messagefile");
            return file == null ? Api.error("Berkas tidak ditemukan") : Api.ok(new JSONObject().put("file",
                    SocialApi.base(r) + "storage/api/messagefile/" + file.get("view_uid") + "/" + file.get("name")));
        };
        server.on("api/v3/message/upload_file.php", uploadFile);
        server.on("api/v3/message/upload_file_type.php", uploadFile);

        server.on("api/v3/message/remove_message.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SocialApi.SIGN_IN);
            }
            JSONObject message = r.store.find("messages", "view_uid", r.param("view_uid"));
            boolean mine = message != null && (side(message, "from").equals("0:" + user.getString("view_uid"))
                    || (message.optInt("from_type") == 1 && user.optInt("admin_status") > 0));
            if (!mine) {
                return Api.error("Pesan tidak ditemukan");
            }
            r.store.remove("messages", m -> m == message);
            return Api.ok();
        });
        server.on("api/v3/message/remove_message_header.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SocialApi.SIGN_IN);
            }
            String viewer = r.intParam("from_type", 0) == 1 ? adminSide(r, user) : "0:" + user.getString("view_uid");
            String other = party(r.store, r.intParam("to_type", -1), r.param("to_view_uid"));
            List<JSONObject> messages = viewer == null || other == null ? List.of() : conversation(r.store, viewer, other);
            if (messages.isEmpty()) {
                return Api.error("Percakapan tidak ditemukan");
            }
            for (JSONObject message : messages) {
                message.getJSONArray("removed_by").put(viewer);
            }
            return Api.ok();
        });
    }

    /** The app side ("1:<uid>") that a signed-in admin speaks for: from_view_uid when it names an app, else the app. */
    private static String adminSide(Server.Request r, JSONObject user) throws JSONException {
        if (user == null || user.optInt("admin_status") == 0) {
            return null;
        }
        JSONObject app = r.store.find("apps", "view_uid", r.param("from_view_uid"));
        app = app != null ? app : r.store.first("apps", a -> true);
        return "1:" + app.getString("view_uid");
    }

    /** The side named by a type and view_uid: a user, a partner's owner or an app; null if there is none. */
    private static String party(Store store, int type, String uid) throws JSONException {
        if (type == 1) {
            return store.find("apps", "view_uid", uid) == null ? null : "1:" + uid;
        }
        if (store.find("users", "view_uid", uid) != null) {
            return "0:" + uid;
        }
        JSONObject partner = store.find("partners", "view_uid", uid);
        return partner == null ? null : "0:" + partner.getString("user");
    }

    private static String side(JSONObject message, String end) {
        return message.optInt(end + "_type") + ":" + message.optString(end + "_view_uid");
    }

    private static boolean removed(JSONObject message, String side) {
        JSONArray removedBy = message.optJSONArray("removed_by");
        for (int i = 0; removedBy != null && i < removedBy.length(); i++) {
            if (side.equals(removedBy.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** The messages between two sides that the viewer has not removed, oldest first. */
    private static List<JSONObject> conversation(Store store, String viewer, String other) throws JSONException {
        List<JSONObject> messages = store.all("messages", m -> !removed(m, viewer)
                && (side(m, "from").equals(viewer) && side(m, "to").equals(other)
                    || side(m, "from").equals(other) && side(m, "to").equals(viewer)));
        messages.sort(Comparator.comparing(m -> m.optString("creation_date")));
        return messages;
    }

    /** One page of a conversation, newest page first, as the viewer sees it; the viewer has now read it all. */
    private static JSONObject show(Store store, String viewer, String other, int page) throws JSONException {
        List<JSONObject> messages = conversation(store, viewer, other);
        Collections.reverse(messages);
        int last = Math.max(1, (messages.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int current = Math.max(1, Math.min(page, last));
        JSONArray rows = new JSONArray();
        for (JSONObject message : messages.subList((current - 1) * PAGE_SIZE, Math.min(messages.size(), current * PAGE_SIZE))) {
            rows.put(row(message, viewer));
        }
        for (JSONObject message : messages) {
            if (side(message, "to").equals(viewer)) {
                message.put("read", 1);
            }
        }
        return new JSONObject().put("current_page", current).put("last_page", last).put("data", rows);
    }

    private static JSONObject restShow(Server.Request r, String viewer) throws JSONException {
        String other = party(r.store, r.intParam("to_type", -1), r.param("to_view_uid"));
        return other == null ? Api.failure(NO_PARTY) : Api.success(show(r.store, viewer, other, r.intParam("page", 1)));
    }

    /** Stores a message from the viewer to the side named by to_type / to_view_uid; the message, or why not. */
    private static Object send(Server.Request r, String viewer, String content, int type) throws JSONException {
        String other = party(r.store, r.intParam("to_type", -1), r.param("to_view_uid"));
        if (other == null) {
            return NO_PARTY;
        }
        if (content.trim().isEmpty()) {
            return "Pesan tidak boleh kosong";
        }
        String[] from = viewer.split(":", 2);
        String[] to = other.split(":", 2);
        JSONObject message = new JSONObject().put("view_uid", "m-" + r.store.nextId())
                .put("from_type", Integer.parseInt(from[0])).put("from_view_uid", from[1])
                .put("to_type", Integer.parseInt(to[0])).put("to_view_uid", to[1])
                .put("type", type).put("content", content).put("creation_date", Api.now())
                .put("read", 0).put("removed_by", new JSONArray());
        r.store.insert("messages", message);
        return row(message, viewer);
    }

    private static JSONObject restAnswer(Object sent) throws JSONException {
        return sent instanceof String ? Api.failure((String) sent) : Api.success(sent);
    }

    /** A posted Base64 image (fields image, image_type) kept in the files table; its URL, or null if it is no image. */
    private static String storeImage(Server.Request r, JSONObject user) throws JSONException {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(r.param("image"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bytes.length == 0) {
            return null;
        }
        String type = r.param("image_type").isEmpty() ? "jpg" : r.param("image_type");
        String uid = "file-" + r.store.nextId();
        r.store.insert("files", new JSONObject().put("view_uid", uid).put("folder", "messageimage")
                .put("user", user.get("view_uid")).put("name", uid + "." + type).put("type", "image/" + type)
                .put("size", bytes.length));
        return SocialApi.base(r) + "www/api/messageimage/" + uid + "." + type;
    }

    /** A message as the app's Message model reads it; role 1 when the viewer sent it. */
    private static JSONObject row(JSONObject message, String viewer) throws JSONException {
        return new JSONObject().put("view_uid", message.get("view_uid")).put("content", message.get("content"))
                .put("type", message.optInt("type")).put("creation_date", message.get("creation_date"))
                .put("role", side(message, "from").equals(viewer) ? 1 : 0);
    }

    /** The viewer's conversations, latest first, each with the other side and its last message. */
    private static JSONObject inbox(Server.Request r, String viewer) throws JSONException {
        Map<String, List<JSONObject>> byParty = new LinkedHashMap<>();
        for (JSONObject m : r.store.all("messages", m -> side(m, "from").equals(viewer) || side(m, "to").equals(viewer))) {
            String other = side(m, "from").equals(viewer) ? side(m, "to") : side(m, "from");
            byParty.computeIfAbsent(other, k -> new ArrayList<>()).add(m);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (String other : byParty.keySet()) {
            List<JSONObject> messages = conversation(r.store, viewer, other);
            String[] to = other.split(":", 2);
            JSONObject party = r.store.find(to[0].equals("1") ? "apps" : "users", "view_uid", to[1]);
            boolean driver = !to[0].equals("1") && party != null && party.optInt("driver_status") == 2;
            long unread = messages.stream().filter(m -> side(m, "to").equals(viewer) && m.optInt("read") == 0).count();
            if (messages.isEmpty() || party == null || driver && "1".equals(r.param("hide_driver"))
                    || unread == 0 && "1".equals(r.param("unread"))) {
                continue;
            }
            JSONObject last = row(messages.get(messages.size() - 1), viewer);
            String[] from = viewer.split(":", 2);
            rows.add(new JSONObject().put("from_type", Integer.parseInt(from[0])).put("from_view_uid", from[1])
                    .put("to_type", Integer.parseInt(to[0])).put("to_view_uid", to[1])
                    .put("to_name", party.get("name"))
                    .put("to_image", SocialApi.value(party, to[0].equals("1") ? "icon" : "photo"))
                    .put("unread", unread).put("is_admin", party.optInt("admin_status") > 0 ? 1 : 0)
                    .put("message", last));
        }
        rows.sort(Comparator.comparing((JSONObject row) -> row.optJSONObject("message").optString("creation_date")).reversed());
        int lastPage = Math.max(1, (rows.size() + INBOX_PAGE_SIZE - 1) / INBOX_PAGE_SIZE);
        int current = Math.max(1, Math.min(r.intParam("page", 1), lastPage));
        return new JSONObject().put("current_page", current).put("last_page", lastPage).put("data",
                new JSONArray(rows.subList((current - 1) * INBOX_PAGE_SIZE, Math.min(rows.size(), current * INBOX_PAGE_SIZE))));
    }
}
