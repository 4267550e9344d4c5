/*
 * The stand-in server's in-memory store: the JSON data file stubs/data.json, read at start and changed by the
 * requests. Each top-level key holds one kind of record (apps, users, items, carts, orders, ...).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public class Store {

    private final JSONObject data;
    private int lastId;

    public Store(JSONObject data) {
        this.data = data;
        lastId = data.optInt("last_id", 1000);
    }

    public static Store load() throws IOException, JSONException {
        Path file = Paths.get(System.getProperty("server.data", "stubs/data.json"));
        return new Store(new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
    }

    /** The records of one kind, created empty when the data file has none. */
    public JSONArray table(String name) throws JSONException {
        JSONArray table = data.optJSONArray(name);
        if (table == null) {
            table = new JSONArray();
            data.put(name, table);
        }
        return table;
    }

    public List<JSONObject> all(String table, Predicate<JSONObject> where) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = table(table);
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.optJSONObject(i);
            if (row != null && where.test(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    public JSONObject first(String table, Predicate<JSONObject> where) throws JSONException {
        List<JSONObject> rows = all(table, where);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public JSONObject find(String table, String key, Object value) throws JSONException {
        return first(table, row -> String.valueOf(value).equals(row.optString(key)));
    }

    public JSONObject insert(String table, JSONObject row) throws JSONException {
        table(table).put(row);
        return row;
    }

    public boolean remove(String table, Predicate<JSONObject> where) throws JSONException {
        JSONArray array = table(table);
        boolean removed = false;
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject row = array.optJSONObject(i);
            if (row != null && where.test(row)) {
                array.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    public int nextId() {
        return ++lastId;
    }

    public String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    public JSONObject userByToken(String token) throws JSONException {
        return userOfSession("token", token);
    }

    public JSONObject userByBearer(String bearer) throws JSONException {
        return userOfSession("bearer", bearer);
    }

    private JSONObject userOfSession(String key, String value) throws JSONException {
        if (value == null || value.isEmpty()) {
            return null;
        }
        JSONObject session = first("sessions", s -> value.equals(s.optString(key)));
        return session == null ? null : find("users", "view_uid", session.optString("user"));
    }
}
