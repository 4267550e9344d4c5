/*
 * Cart, checkout and payment endpoints of the stand-in, for the signed-in buyer: adding to the cart (item/add_cart.php,
 * add_cart_variant.php, add_bulk_cart.php), the carts grouped by shop (cart/header.php) and choosing what to buy from
 * one of them (cart/checkout.php), that shop's cart (cart/view.php, view_address.php, delete.php), a service's or PPOB
 * item's one-item cart (cart/view_app.php, view_item.php), the payment types (cart/payment_type.php), a voucher
 * (cart/check_discount.php), shipping (rajaongkir/get_expedition.php, get_expedition_courrier.php,
 * get_expedition_type.php), placing the order (order/checkout.php, checkout_courrier.php, checkout_service.php,
 * checkout_ppob.php) and paying it (order/view_checkout.php, view_check_payment.php, confirm_payment.php,
 * view_accepted_payment.php, view_detail_payment.php, REST order/paymentApi/check).
 *
 * Tables: carts {unique_id, user, item, variant, qty, checked}; payment_types {id, app_view_uid, title, detail, type,
 * account_number, account_name, note}; expeditions {app_view_uid, expedition_name, type (0 courier service, 1 own
 * courier item view_uid, 2 cash on delivery), view_uid, cost}; shipping_rates {courier, service, per_kg, etd};
 * discounts {unique_id, partner (or null with app_view_uid), code, category (0 all, 1 product, 2 service, 3 PPOB),
 * payment_type (-1 all), style (0 discount, 1 cashback), type (0 amount, 1 percent), value, min_price, max_price,
 * start_date, end_date, quantity}; orders (OrderApi's shape, plus payment_type_id, confirmation_code, discount,
 * discount_code, payment_confirmed, gateway_paid); items, partners, users (address, balance), balances.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CartApi {

    static final int PAY_TRANSFER = 0;
    static final int PAY_SELLER = 1;
    static final int PAY_DIRECT = 2;
    static final int PAY_BALANCE = 3;
    static final int PAY_GATEWAY = 4;

    static final int CATEGORY_PRODUCT = 0;
    static final int CATEGORY_SERVICE = 1;
    static final int CATEGORY_COURIER = 2;
    static final int CATEGORY_PRODUCT_COURIER = 3;
    static final int CATEGORY_PPOB = 6;

    static final int STATUS_NEW = 0;
    static final int STATUS_WAITING_PAYMENT = 1;
    static final int STATUS_ACCEPTED_PAYMENT = 2;
    static final int STATUS_PROCESSING_PAYMENT = -99;

    static final int EXPEDITION_COD = 2;

    /** Days a waiting order is kept before it is rejected unpaid. */
    static final int REJECT_DAYS = 2;

    private static final String SIGN_IN = "Silakan masuk terlebih dahulu";
    private static final String NO_ORDER = "Pesanan tidak ditemukan";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private CartApi() {
    }

    /** An endpoint for the signed-in user of the `token` field. */
    private interface UserHandler {
        Object handle(Server.Request r, JSONObject user) throws Exception;
    }

    private static Server.Handler signedIn(UserHandler handler) {
        return r -> {
            JSONObject user = r.user();
            return user == null ? Api.error(SIGN_IN) : handler.handle(r, user);
        };
    }

    static void register(Server server) {
        server.on("api/v3/item/add_cart.php", signedIn((r, user) -> {
            JSONObject item = r.store.find("items", "view_uid", r.param("view_uid"));
            if (item != null && item.optInt("use_variant") == 1) {
                return Api.error("Pilih varian barang terlebih dahulu");
            }
            String refused = addRefusal(r.store, user, item, null, 1);
            return refused != null ? Api.error(refused) : added(r.store, user, item, null, 1);
        }));
        server.on("api/v3/item/add_cart_variant.php", signedIn((r, user) -> {
            JSONObject item = r.store.find("items", "view_uid", r.param("view_uid"));
            Map<JSONObject, Integer> wanted = new LinkedHashMap<>();
            JSONArray variants = new JSONArray(r.param("variant").isEmpty() ? "[]" : r.param("variant"));
            for (int i = 0; i < variants.length(); i++) {
                JSONObject chosen = variants.getJSONObject(i);
                JSONObject variant = variantOf(item, chosen.optString("variant_view_uid"));
                if (variant == null) {
                    return Api.error("Varian tidak ditemukan");
                }
                if (chosen.optInt("qty") > 0) {
                    wanted.put(variant, chosen.optInt("qty"));
                }
            }
            return addVariants(r.store, user, item, wanted);
        }));
        server.on("api/v3/item/add_bulk_cart.php", signedIn((r, user) -> {
            JSONArray rows = new JSONArray(r.param("cart").isEmpty() ? "[]" : r.param("cart"));
            Map<JSONObject, Integer> wanted = new LinkedHashMap<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject item = r.store.find("items", "view_uid", rows.getJSONObject(i).optString("view_uid"));
                if (item == null) {
                    return Api.error("Barang tidak ditemukan");
                }
                if (rows.getJSONObject(i).optInt("qty") > 0) {
                    wanted.put(item, rows.getJSONObject(i).optInt("qty"));
                }
            }
            if (wanted.isEmpty()) {
                return Api.error("Pilih jumlah barang terlebih dahulu");
            }
            for (Map.Entry<JSONObject, Integer> entry : wanted.entrySet()) {
                String refused = addRefusal(r.store, user, entry.getKey(), null, entry.getValue());
                if (refused != null) {
                    return Api.error(refused);
                }
            }
            for (Map.Entry<JSONObject, Integer> entry : wanted.entrySet()) {
                added(r.store, user, entry.getKey(), null, entry.getValue());
            }
            JSONObject first = wanted.keySet().iterator().next();
            JSONObject origin = origin(r.store, first);
            return Api.ok(new JSONObject().put("item", new JSONObject()
                    .put("app_view_uid", first.get("app_view_uid"))
                    .put("province", origin.optInt("province")).put("city", origin.optInt("city"))
                    .put("district", origin.optInt("district")).put("district_name", origin.opt("district_name"))
                    .put("parent_view_uid", first.opt("parent_view_uid"))
                    .put("partner_view_uid", first.opt("partner_view_uid"))));
        }));

        server.on("api/v3/cart/header.php", signedIn((r, user) -> {
            Map<String, JSONObject> shops = new LinkedHashMap<>();
            for (JSONObject line : linesOf(r.store, user)) {
                JSONObject item = r.store.find("items", "view_uid", line.optString("item"));
                String key = item.optString("app_view_uid") + "|" + uid(item, "partner_view_uid") + "|" + uid(item, "parent_view_uid");
                if (!shops.containsKey(key)) {
                    shops.put(key, shopOf(r.store, item).put("items", new JSONArray()));
                }
                shops.get(key).getJSONArray("items").put(lineView(r.store, line));
            }
            return Api.ok(new JSONObject().put("cart", new JSONArray(new ArrayList<>(shops.values())))
                    .put("checkout_text", JSONObject.NULL));
        }));
        server.on("api/v3/cart/checkout.php", signedIn((r, user) -> {
            JSONArray rows = new JSONArray(r.param("cart").isEmpty() ? "[]" : r.param("cart"));
            List<JSONObject> lines = new ArrayList<>();
            boolean anyChecked = false;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONObject line = lineOf(r.store, user, row.optString("cart_unique_id"));
                if (line == null) {
                    return Api.error("Barang tidak ada di keranjang");
                }
                JSONObject item = r.store.find("items", "view_uid", line.optString("item"));
                JSONObject variant = variantOf(item, uid(line, "variant"));
                boolean checked = row.optInt("checked") == 1;
                if (checked && row.optInt("qty") < 1) {
                    return Api.error("Jumlah barang tidak boleh kosong");
                }
                if (checked && item.optInt("use_quantity") == 1 && row.optInt("qty") > stock(item, variant)) {
                    return Api.error(String.format(Locale.ROOT, "Stok %s tinggal %d", title(item, variant), stock(item, variant)));
                }
                anyChecked |= checked;
                lines.add(line);
            }
            if (!anyChecked) {
                return Api.error("Pilih barang yang akan dibeli");
            }
            for (int i = 0; i < rows.length(); i++) {
                lines.get(i).put("qty", Math.max(1, rows.getJSONObject(i).optInt("qty")))
                        .put("checked", rows.getJSONObject(i).optInt("checked") == 1 ? 1 : 0);
            }
            return Api.ok();
        }));
        server.on("api/v3/cart/view.php", signedIn((r, user) -> {
            List<JSONObject> lines = shopLines(r, user);
            if (lines.isEmpty()) {
                return Api.error("Keranjang belanja kosong");
            }
            JSONObject first = r.store.find("items", "view_uid", lines.get(0).optString("item"));
            JSONObject seller = seller(r.store, first);
            JSONArray items = new JSONArray();
            for (JSONObject line : lines) {
                items.put(lineView(r.store, line));
            }
            JSONObject cart = address(user)
                    .put("items", items).put("currency", first.optString("currency", "Rp"))
                    .put("use_expedition", usesExpedition(r.store, lines) ? 1 : 0)
                    .put("use_dropship", seller.optInt("use_dropship"))
                    .put("supplier_view_uid", first.get("app_view_uid"))
                    .put("discount_flag", discountsOf(r.store, first).isEmpty() ? 0 : 1)
                    .put("note", JSONObject.NULL);
            return Api.ok(new JSONObject().put("cart", cart));
        }));
        server.on("api/v3/cart/view_address.php", signedIn((r, user) -> user.isNull("address")
                ? Api.error("Alamat pengiriman belum diisi")
                : Api.ok(new JSONObject().put("address", address(user)))));
        server.on("api/v3/cart/delete.php", signedIn((r, user) -> {
            JSONObject line = lineOf(r.store, user, r.param("cart_unique_id"));
            if (line == null) {
                return Api.error("Barang tidak ada di keranjang");
            }
            String unique = line.getString("unique_id");
            r.store.remove("carts", l -> unique.equals(l.optString("unique_id")));
            return Api.ok();
        }));
        server.on("api/v3/cart/view_app.php", signedIn((r, user) -> {
            JSONObject item = oneItemCart(r.store, r.param("item_view_uid"));
            if (item == null) {
                return Api.error("Barang tidak dapat dibeli");
            }
            return Api.ok(new JSONObject().put("cart", new JSONObject()
                    .put("discount_flag", discountsOf(r.store, item).isEmpty() ? 0 : 1)
                    .put("total_item", item.optLong("price")).put("total_price", item.optLong("price"))
                    .put("partner_view_uid", item.opt("partner_view_uid"))));
        }));
        server.on("api/v3/cart/view_item.php", r -> {
            JSONObject item = oneItemCart(r.store, r.param("item_view_uid"));
            if (item == null) {
                return Api.error("Barang tidak dapat dibeli");
            }
            return Api.ok(new JSONObject().put("item", new JSONObject().put("title", item.get("title"))
                    .put("image", item.opt("image")).put("currency", item.optString("currency", "Rp"))
                    .put("price", item.optLong("price")).put("content", item.opt("content"))));
        });
        server.on("api/v3/cart/payment_type.php", signedIn((r, user) -> {
            JSONArray types = new JSONArray();
            for (JSONObject type : paymentTypes(r.store, r.param("app_view_uid"))) {
                if (offered(type, r.param("expedition_type"))) {
                    types.put(new JSONObject().put("id", type.getInt("id")).put("title", type.get("title"))
                            .put("detail", type.opt("detail")).put("type", type.getInt("type")));
                }
            }
            return Api.ok(new JSONObject().put("payment_type", types));
        }));
        server.on("api/v3/cart/check_discount.php", signedIn((r, user) -> {
            String code = r.param("voucher_code").trim();
            if (code.isEmpty()) {
                return Api.error("Masukkan kode voucher");
            }
            JSONObject discount = discountNamed(r.store, code, nullable(r.param("partner_view_uid")), r.param("app_view_uid"));
            if (discount == null) {
                return Api.error("Kode voucher tidak ditemukan");
            }
            int paymentTypeType = r.intParam("payment_type", -1) == -1 ? -1 : r.intParam("payment_type_type", -1);
            long subtotal = r.intParam("subtotal", 0);
            String refused = voucherRefusal(discount, r.intParam("category", 0), paymentTypeType, subtotal);
            if (refused != null) {
                return Api.error(refused);
            }
            long value = discountValue(discount, subtotal);
            return Api.ok(new JSONObject().put("discount", new JSONObject()
                    .put("voucher_code", discount.get("code"))
                    .put("voucher_note", (discount.optInt("style") == 1 ? "Cashback " : "Potongan ") + money("Rp", value))
                    .put("voucher_value", discount.optInt("style") == 1 ? 0 : value)));
        }));

        server.on("api/v3/rajaongkir/get_expedition.php", signedIn((r, user) -> expeditions(r.store, r.param("app_view_uid"))));
        server.on("api/v3/rajaongkir/get_expedition_courrier.php", signedIn((r, user) -> expeditions(r.store, r.param("app_view_uid"))));
        server.on("api/v3/rajaongkir/get_expedition_type.php", signedIn((r, user) -> {
            String courier = r.param("courier");
            List<JSONObject> rates = r.store.all("shipping_rates", s -> courier.equalsIgnoreCase(s.optString("courier")));
            if (rates.isEmpty()) {
                return Api.error("Kurir tidak melayani pengiriman ini");
            }
            if (r.intParam("destination", 0) == 0) {
                return Api.error("Alamat pengiriman belum diisi");
            }
            JSONArray costs = new JSONArray();
            for (JSONObject rate : rates) {
                costs.put(new JSONObject().put("service", rate.get("service")).put("description", rate.opt("description"))
                        .put("cost", new JSONArray().put(new JSONObject()
                                .put("value", shippingCost(rate, r.intParam("weight", 0))).put("etd", rate.optString("etd")))));
            }
            return Api.ok(new JSONObject().put("expedition_type", new JSONArray()
                    .put(new JSONObject().put("code", courier).put("costs", costs))));
        }));

        server.on("api/v3/order/checkout.php", signedIn((r, user) -> checkoutProducts(r, user, false)));
        server.on("api/v3/order/checkout_courrier.php", signedIn((r, user) -> r.param("app_view_uid").isEmpty()
                ? checkoutCourier(r, user) : checkoutProducts(r, user, true)));
        server.on("api/v3/order/checkout_service.php", signedIn(CartApi::checkoutService));
        server.on("api/v3/order/checkout_ppob.php", signedIn((r, user) -> {
            JSONObject item = oneItemCart(r.store, r.param("item_view_uid"));
            if (item == null || item.optInt("type") != 5) {
                return Api.error("Produk PPOB tidak ditemukan");
            }
            return checkoutOneItem(r, user, item, CATEGORY_PPOB, new JSONObject());
        }));

        server.on("api/v3/order/view_checkout.php", signedIn((r, user) -> paymentAnswer(r, user)));
        server.on("api/v3/order/view_check_payment.php", signedIn((r, user) -> paymentAnswer(r, user)));
        server.on("api/v3/order/view_accepted_payment.php", signedIn((r, user) -> paymentAnswer(r, user)));
        server.on("api/v3/order/view_detail_payment.php", signedIn((r, user) -> paymentAnswer(r, user)));
        server.on("api/v3/order/confirm_payment.php", signedIn((r, user) -> {
            JSONObject order = buyersOrder(r.store, user, r.param("unique_id"));
            if (order == null) {
                return Api.error(NO_ORDER);
            }
            if (order.optInt("status") != STATUS_WAITING_PAYMENT) {
                return Api.error("Pesanan ini tidak menunggu pembayaran");
            }
            order.put("payment_confirmed", 1).put("payment_confirm_date", Api.now());
            return Api.ok();
        }));
        server.on("api/order/paymentApi/check", r -> {
            JSONObject user = r.bearerUser();
            if (user == null) {
                return Api.error(SIGN_IN);
            }
            JSONObject order = buyersOrder(r.store, user, r.param("unique_id"));
            if (order == null) {
                return Api.error(NO_ORDER);
            }
            if (order.optInt("status") != STATUS_PROCESSING_PAYMENT) {
                return Api.error("Pesanan ini tidak menunggu pembayaran online");
            }
            if (order.optInt("gateway_paid") != 1) {
                return Api.error("Pembayaran belum diterima");
            }
            order.put("status", STATUS_ACCEPTED_PAYMENT);
            return Api.ok(new JSONObject().put("order_status", STATUS_ACCEPTED_PAYMENT));
        });
    }

    // ---- the cart

    /** Why qty more of the item (or its variant) cannot go into the user's cart, or null. */
    private static String addRefusal(Store store, JSONObject user, JSONObject item, JSONObject variant, int qty)
            throws JSONException {
        if (item == null || item.optInt("type") != 0 || item.optInt("purchasable") != 1 || item.optInt("status", 1) != 1) {
            return "Barang tidak dapat dibeli";
        }
        JSONObject line = lineFor(store, user, item, variant);
        int stock = stock(item, variant);
        if (item.optInt("use_quantity") == 1 && (line == null ? 0 : line.optInt("qty")) + qty > stock) {
            return stock == 0 ? "Stok " + title(item, variant) + " habis"
                    : String.format(Locale.ROOT, "Stok %s tinggal %d", title(item, variant), stock);
        }
        return null;
    }

    private static JSONObject added(Store store, JSONObject user, JSONObject item, JSONObject variant, int qty)
            throws JSONException {
        JSONObject line = lineFor(store, user, item, variant);
        if (line == null) {
            store.insert("carts", new JSONObject().put("unique_id", store.newUid()).put("user", user.get("view_uid"))
                    .put("item", item.get("view_uid")).put("variant", variant == null ? JSONObject.NULL : variant.get("view_uid"))
                    .put("qty", qty).put("checked", 1));
        } else {
            line.put("qty", line.optInt("qty") + qty).put("checked", 1);
        }
        return Api.ok();
    }

    private static Object addVariants(Store store, JSONObject user, JSONObject item, Map<JSONObject, Integer> variants)
            throws JSONException {
        if (variants.isEmpty()) {
            return Api.error("Pilih jumlah varian terlebih dahulu");
        }
        for (Map.Entry<JSONObject, Integer> entry : variants.entrySet()) {
            String refused = addRefusal(store, user, item, entry.getKey(), entry.getValue());
            if (refused != null) {
                return Api.error(refused);
            }
        }
        for (Map.Entry<JSONObject, Integer> entry : variants.entrySet()) {
            added(store, user, item, entry.getKey(), entry.getValue());
        }
        return Api.ok();
    }

    /** The user's cart lines whose item still exists. */
    private static List<JSONObject> linesOf(Store store, JSONObject user) throws JSONException {
        String uid = user.getString("view_uid");
        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject line : store.all("carts", l -> uid.equals(l.optString("user")))) {
            if (store.find("items", "view_uid", line.optString("item")) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static JSONObject lineOf(Store store, JSONObject user, String unique) throws JSONException {
        for (JSONObject line : linesOf(store, user)) {
            if (line.optString("unique_id").equals(unique)) {
                return line;
            }
        }
        return null;
    }

    private static JSONObject lineFor(Store store, JSONObject user, JSONObject item, JSONObject variant)
            throws JSONException {
        String variantUid = variant == null ? "null" : variant.getString("view_uid");
        for (JSONObject line : linesOf(store, user)) {
            if (line.optString("item").equals(item.optString("view_uid")) && String.valueOf(uid(line, "variant")).equals(variantUid)) {
                return line;
            }
        }
        return null;
    }

    /** The checked lines of the shop that cart/view.php and order/checkout.php name (app, partner, parent). */
    private static List<JSONObject> shopLines(Server.Request r, JSONObject user) throws JSONException {
        String app = r.param("app_view_uid");
        String partner = nullable(r.param("partner_view_uid"));
        String parent = nullable(r.param("parent_view_uid"));
        List<JSONObject> lines = new ArrayList<>();
        for (JSONObject line : linesOf(r.store, user)) {
            JSONObject item = r.store.find("items", "view_uid", line.optString("item"));
            if (line.optInt("checked", 1) == 1 && app.equals(item.optString("app_view_uid"))
                    && String.valueOf(partner).equals(String.valueOf(uid(item, "partner_view_uid")))
                    && String.valueOf(parent).equals(String.valueOf(uid(item, "parent_view_uid")))) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** A cart line as the app's Item reads it from cart/header.php and cart/view.php. */
    private static JSONObject lineView(Store store, JSONObject line) throws JSONException {
        JSONObject item = store.find("items", "view_uid", line.optString("item"));
        JSONObject variant = variantOf(item, uid(line, "variant"));
        return new JSONObject().put("cart_unique_id", line.get("unique_id")).put("type", item.optInt("type"))
                .put("title", title(item, variant)).put("image", item.opt("image"))
                .put("currency", item.optString("currency", "Rp")).put("price", price(item, variant))
                .put("qty", line.optInt("qty")).put("max_qty", stock(item, variant)).put("weight", item.optInt("weight"))
                .put("list_view_uid", item.get("view_uid")).put("use_quantity", item.optInt("use_quantity"))
                .put("variant_view_uid", variant == null ? JSONObject.NULL : variant.get("view_uid"))
                .put("checked", line.optInt("checked", 1));
    }

    /** The shop an item is sold by, as cart/header.php names it: partner, place (parent item) or the app itself. */
    private static JSONObject shopOf(Store store, JSONObject item) throws JSONException {
        JSONObject partner = store.find("partners", "view_uid", item.optString("partner_view_uid"));
        JSONObject parent = store.find("items", "view_uid", item.optString("parent_view_uid"));
        JSONObject app = store.find("apps", "view_uid", item.optString("app_view_uid"));
        JSONObject named = partner != null ? partner : parent != null ? parent : app;
        JSONObject origin = origin(store, item);
        return new JSONObject()
                .put("supplier_name", named == null ? JSONObject.NULL : named.opt(named == parent ? "title" : "name"))
                .put("supplier_icon", named == null ? JSONObject.NULL : named.opt(named == parent ? "image" : "icon"))
                .put("supplier_view_uid", item.get("app_view_uid"))
                .put("province", origin.optInt("province")).put("city", origin.optInt("city"))
                .put("district", origin.optInt("district")).put("province_name", origin.opt("province_name"))
                .put("city_name", origin.opt("city_name")).put("district_name", origin.opt("district_name"))
                .put("parent_view_uid", item.opt("parent_view_uid")).put("partner_view_uid", item.opt("partner_view_uid"));
    }

    /** Where an item ships from: its partner's place, else its own. */
    private static JSONObject origin(Store store, JSONObject item) throws JSONException {
        JSONObject partner = store.find("partners", "view_uid", item.optString("partner_view_uid"));
        return partner != null ? partner : item;
    }

    /** The seller's record (partner, else app), which holds its switches such as use_dropship. */
    private static JSONObject seller(Store store, JSONObject item) throws JSONException {
        JSONObject partner = store.find("partners", "view_uid", item.optString("partner_view_uid"));
        JSONObject app = store.find("apps", "view_uid", item.optString("app_view_uid"));
        return partner != null ? partner : app != null ? app : new JSONObject();
    }

    /** A service or PPOB item that can be bought on its own, or null. */
    private static JSONObject oneItemCart(Store store, String uid) throws JSONException {
        JSONObject item = store.find("items", "view_uid", uid);
        boolean kind = item != null && (item.optInt("type") == 1 || item.optInt("type") == 5);
        return kind && item.optInt("purchasable") == 1 && item.optInt("status", 1) == 1 ? item : null;
    }

    private static JSONObject variantOf(JSONObject item, String variantUid) {
        JSONArray variants = item == null ? null : item.optJSONArray("list_product_variant");
        for (int i = 0; variants != null && variantUid != null && i < variants.length(); i++) {
            if (variantUid.equals(variants.optJSONObject(i).optString("view_uid"))) {
                return variants.optJSONObject(i);
            }
        }
        return null;
    }

    private static String title(JSONObject item, JSONObject variant) {
        return item.optString("title") + (variant == null ? "" : " - " + variant.optString("name"));
    }

    private static long price(JSONObject item, JSONObject variant) {
        return variant == null ? item.optLong("price") : variant.optLong("price");
    }

    private static int stock(JSONObject item, JSONObject variant) {
        return variant == null ? item.optInt("quantity") : variant.optInt("quantity");
    }

    private static boolean usesExpedition(Store store, List<JSONObject> lines) throws JSONException {
        for (JSONObject line : lines) {
            if (store.find("items", "view_uid", line.optString("item")).optInt("use_expedition") == 1) {
                return true;
            }
        }
        return false;
    }

    /** The user's delivery address in the keys of the app's Cart. */
    private static JSONObject address(JSONObject user) throws JSONException {
        JSONObject stored = user.optJSONObject("address");
        JSONObject address = new JSONObject();
        for (String key : new String[]{"full_name", "address", "phone_number", "province", "city", "district",
                "province_name", "city_name", "district_name"}) {
            address.put(key, stored == null ? JSONObject.NULL : stored.opt(key));
        }
        return address;
    }

    // ---- payment types, vouchers, shipping

    private static List<JSONObject> paymentTypes(Store store, String app) throws JSONException {
        List<JSONObject> types = store.all("payment_types", t -> app.equals(t.optString("app_view_uid")));
        return types.isEmpty() ? store.all("payment_types", t -> true) : types;
    }

    /** Cash on delivery is the only way with a COD expedition, and no way with another one. */
    private static boolean offered(JSONObject type, String expeditionType) {
        if (expeditionType.isEmpty()) {
            return true;
        }
        boolean cod = String.valueOf(EXPEDITION_COD).equals(expeditionType);
        return cod == (type.optInt("type") == PAY_DIRECT);
    }

    private static JSONObject paymentType(Store store, int id) throws JSONException {
        return store.first("payment_types", t -> t.optInt("id") == id);
    }

    private static List<JSONObject> discountsOf(Store store, JSONObject item) throws JSONException {
        String partner = uid(item, "partner_view_uid");
        String app = item.optString("app_view_uid");
        return store.all("discounts", d -> partner != null ? partner.equals(d.optString("partner"))
                : d.isNull("partner") && app.equals(d.optString("app_view_uid")));
    }

    private static JSONObject discountNamed(Store store, String code, String partner, String app) throws JSONException {
        return store.first("discounts", d -> code.equalsIgnoreCase(d.optString("code")) && (partner != null
                ? partner.equals(d.optString("partner")) : d.isNull("partner") && app.equals(d.optString("app_view_uid"))));
    }

    /** Why the voucher does not apply to an order of this category, payment type (-1 none yet) and subtotal, or null. */
    private static String voucherRefusal(JSONObject discount, int orderCategory, int paymentTypeType, long subtotal) {
        int category = orderCategory == CATEGORY_PRODUCT || orderCategory == CATEGORY_PRODUCT_COURIER ? 1
                : orderCategory == CATEGORY_SERVICE ? 2 : orderCategory == CATEGORY_PPOB ? 3 : -1;
        String today = Api.now();
        if (discount.optInt("quantity", 1) <= 0) {
            return "Kuota voucher sudah habis";
        }
        if (today.compareTo(discount.optString("start_date", "")) < 0 || today.compareTo(discount.optString("end_date", "9999")) > 0) {
            return "Voucher tidak berlaku saat ini";
        }
        if (discount.optInt("category") != 0 && discount.optInt("category") != category) {
            return "Voucher tidak berlaku untuk pesanan ini";
        }
        int paymentType = discount.optInt("payment_type", -1);
        if (paymentType >= 0 && paymentType != paymentTypeType) {
            return "Voucher tidak berlaku untuk cara pembayaran ini";
        }
        if (subtotal < discount.optLong("min_price")) {
            return "Voucher berlaku untuk belanja minimal " + money("Rp", discount.optLong("min_price"));
        }
        return null;
    }

    /** The amount the voucher is worth on the subtotal. */
    private static long discountValue(JSONObject discount, long subtotal) {
        long value = discount.optInt("type") == 1 ? subtotal * discount.optLong("value") / 100 : discount.optLong("value");
        if (discount.optLong("max_price") > 0) {
            value = Math.min(value, discount.optLong("max_price"));
        }
        return Math.min(value, subtotal);
    }

    private static JSONObject expeditions(Store store, String app) throws JSONException {
        List<JSONObject> list = store.all("expeditions", e -> app.equals(e.optString("app_view_uid")));
        JSONArray expeditions = new JSONArray();
        for (JSONObject expedition : list) {
            expeditions.put(new JSONObject().put("expedition_name", expedition.get("expedition_name"))
                    .put("type", expedition.optInt("type")).put("view_uid", expedition.opt("view_uid"))
                    .put("cost", expedition.optInt("cost")));
        }
        return Api.ok(new JSONObject().put("expedition", list.isEmpty() ? JSONObject.NULL : expeditions));
    }

    /** The rate's price for a parcel: per started kilogram, one at least. */
    private static long shippingCost(JSONObject rate, int grams) {
        return rate.optLong("per_kg") * Math.max(1, (grams + 999) / 1000);
    }

    // ---- placing orders

    /** order/checkout.php and, with a courier booked for the delivery, order/checkout_courrier.php. */
    private static Object checkoutProducts(Server.Request r, JSONObject user, boolean courier) throws JSONException {
        List<JSONObject> cartLines = shopLines(r, user);
        if (cartLines.isEmpty()) {
            return Api.error("Keranjang belanja kosong");
        }
        JSONObject first = r.store.find("items", "view_uid", cartLines.get(0).optString("item"));
        boolean shipped = usesExpedition(r.store, cartLines);
        if (shipped && user.isNull("address")) {
            return Api.error("Alamat pengiriman belum diisi");
        }
        JSONArray lines = new JSONArray();
        long subtotal = 0;
        int grams = 0;
        for (JSONObject cartLine : cartLines) {
            JSONObject item = r.store.find("items", "view_uid", cartLine.optString("item"));
            JSONObject variant = variantOf(item, uid(cartLine, "variant"));
            int qty = cartLine.optInt("qty");
            if (item.optInt("use_quantity") == 1 && qty > stock(item, variant)) {
                return Api.error(String.format(Locale.ROOT, "Stok %s tinggal %d", title(item, variant), stock(item, variant)));
            }
            lines.put(new JSONObject().put("item", item.get("view_uid"))
                    .put("variant", variant == null ? JSONObject.NULL : variant.get("view_uid"))
                    .put("title", title(item, variant)).put("image", item.opt("image")).put("price", price(item, variant))
                    .put("quantity", qty).put("category", CATEGORY_PRODUCT));
            subtotal += price(item, variant) * qty;
            grams += item.optInt("weight") * qty;
        }

        JSONObject order = new JSONObject().put("category", courier ? CATEGORY_PRODUCT_COURIER : CATEGORY_PRODUCT)
                .put("use_expedition", shipped ? 1 : 0).put("expedition", JSONObject.NULL).put("service", JSONObject.NULL)
                .put("freight_charge", 0);
        if (courier) {
            JSONObject courierItem = r.store.find("items", "view_uid", r.param("item_view_uid"));
            if (courierItem == null || courierItem.optInt("type") != 3 || r.intParam("price", -1) < 0) {
                return Api.error("Kurir tidak ditemukan");
            }
            lines.put(courierLine(r, courierItem));
            order.put("expedition", r.param("expedition")).put("service", courierItem.get("title"))
                    .put("freight_charge", r.intParam("price", 0)).put("driver_flag", 1).put("driver", JSONObject.NULL)
                    .put("driver_customer_cancel", 1);
        } else if (shipped) {
            String name = r.param("expedition");
            JSONObject expedition = r.store.first("expeditions", e -> name.equals(e.optString("expedition_name")));
            if (expedition == null) {
                return Api.error("Pilih jasa pengiriman terlebih dahulu");
            }
            long freight = expedition.optLong("cost");
            if (expedition.optInt("type") != EXPEDITION_COD) {
                String service = r.param("expedition_type");
                JSONObject rate = r.store.first("shipping_rates",
                        s -> name.equalsIgnoreCase(s.optString("courier")) && service.equals(s.optString("service")));
                if (rate == null) {
                    return Api.error("Pilih layanan pengiriman terlebih dahulu");
                }
                freight = shippingCost(rate, grams);
                order.put("service", service);
            }
            order.put("expedition", name).put("freight_charge", freight);
        }
        if (shipped || courier) {
            JSONObject address = address(user);
            for (java.util.Iterator<String> keys = address.keys(); keys.hasNext(); ) {
                String key = keys.next();
                order.put(key, address.get(key));
            }
        }
        boolean dropship = "1".equals(r.param("use_dropship_flag"));
        order.put("use_dropship_flag", dropship ? 1 : 0)
                .put("dropship_name", dropship ? r.param("dropship_name") : JSONObject.NULL)
                .put("dropship_phone", dropship ? r.param("dropship_phone") : JSONObject.NULL)
                .put("lines", lines).put("subtotal", subtotal).put("note", r.param("note"));

        List<String> cartUids = new ArrayList<>();
        for (JSONObject cartLine : cartLines) {
            cartUids.add(cartLine.getString("unique_id"));
        }
        return place(r, user, first, order, cartUids);
    }

    /** A courier booked from its own item view: the delivery on its own, paid to the driver. */
    private static Object checkoutCourier(Server.Request r, JSONObject user) throws JSONException {
        JSONObject item = r.store.find("items", "view_uid", r.param("item_view_uid"));
        if (item == null || item.optInt("type") != 3 || item.optInt("purchasable") != 1) {
            return Api.error("Kurir tidak ditemukan");
        }
        long price = r.intParam("price", -1);
        if (price < 0) {
            return Api.error("Harga pengiriman tidak sah");
        }
        JSONObject line = courierLine(r, item).put("price", price);
        JSONObject order = new JSONObject().put("category", CATEGORY_COURIER).put("lines", new JSONArray().put(line))
                .put("subtotal", price).put("freight_charge", 0).put("note", r.param("note"))
                .put("full_name", user.opt("name")).put("phone_number", user.opt("phone"))
                .put("driver_flag", 1).put("driver", JSONObject.NULL).put("driver_customer_cancel", 1)
                .put("customer_lat", r.param("customer_lat").isEmpty() ? JSONObject.NULL : r.param("customer_lat"))
                .put("customer_lng", r.param("customer_lng").isEmpty() ? JSONObject.NULL : r.param("customer_lng"));
        return place(r, user, item, order, new ArrayList<>());
    }

    private static JSONObject courierLine(Server.Request r, JSONObject item) throws JSONException {
        return new JSONObject().put("item", item.get("view_uid")).put("title", item.get("title"))
                .put("image", item.opt("image")).put("price", r.intParam("price", 0)).put("quantity", 1)
                .put("category", CATEGORY_COURIER)
                .put("origin_address", r.param("origin_address")).put("origin_lat", number(r.param("origin_lat")))
                .put("origin_lng", number(r.param("origin_lng")))
                .put("destination_address", r.param("destination_address"))
                .put("destination_lat", number(r.param("destination_lat")))
                .put("destination_lng", number(r.param("destination_lng")))
                .put("services", r.param("services").isEmpty() ? new JSONArray() : new JSONArray(r.param("services")));
    }

    /** order/checkout_service.php: a booking on a day and hour the service is open. */
    private static Object checkoutService(Server.Request r, JSONObject user) throws Exception {
        JSONObject item = oneItemCart(r.store, r.param("item_view_uid"));
        if (item == null || item.optInt("type") != 1) {
            return Api.error("Layanan tidak ditemukan");
        }
        Calendar booked = Calendar.getInstance();
        try {
            booked.setTime(new SimpleDateFormat("dd MMM yyyy", Locale.US).parse(r.param("date")));
        } catch (ParseException e) {
            return Api.error("Tanggal pemesanan tidak sah");
        }
        int hour = r.intParam("hour", -1);
        int minute = r.intParam("minute", -1);
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return Api.error("Jam pemesanan tidak sah");
        }
        booked.set(Calendar.HOUR_OF_DAY, hour);
        booked.set(Calendar.MINUTE, minute);
        if (booked.getTime().before(new Date())) {
            return Api.error("Waktu pemesanan sudah lewat");
        }
        if (item.optInt("working_hour") == 1 && !open(item, booked)) {
            return Api.error("Layanan tutup pada waktu itu");
        }
        return checkoutOneItem(r, user, item, CATEGORY_SERVICE, new JSONObject()
                .put("book_date", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(booked.getTime()))
                .put("hour", hour).put("minute", minute).put("phone_number", r.param("phone"))
                .put("full_name", user.opt("name")));
    }

    /** Whether the service's working hours (day_N, N = day of the week from Sunday = 1) hold the booked time. */
    private static boolean open(JSONObject item, Calendar booked) {
        int day = booked.get(Calendar.DAY_OF_WEEK);
        int at = booked.get(Calendar.HOUR_OF_DAY) * 60 + booked.get(Calendar.MINUTE);
        int from = item.optInt("day" + day + "_start_hour") * 60 + item.optInt("day" + day + "_start_minute");
        int to = item.optInt("day" + day + "_end_hour") * 60 + item.optInt("day" + day + "_end_minute");
        return item.optInt("day_" + day) == 1 && at >= from && at < to;
    }

    private static Object checkoutOneItem(Server.Request r, JSONObject user, JSONObject item, int category,
                                          JSONObject order) throws JSONException {
        order.put("category", category).put("use_expedition", 0).put("note", r.param("note"))
                .put("lines", new JSONArray().put(new JSONObject().put("item", item.get("view_uid"))
                        .put("title", item.get("title")).put("image", item.opt("image"))
                        .put("price", item.optLong("price")).put("quantity", 1).put("category", category)))
                .put("subtotal", item.optLong("price")).put("freight_charge", 0);
        return place(r, user, item, order, new ArrayList<>());
    }

    /**
     * Completes and stores an order for the items' seller: payment type, voucher, totals and status (bank transfer and
     * seller: waiting payment; balance: paid at once; payment gateway: processing; cash: new), then takes the stock,
     * empties the cart lines bought and answers {order: {unique_id, status}}.
     */
    private static Object place(Server.Request r, JSONObject user, JSONObject item, JSONObject order,
                                List<String> cartUids) throws JSONException {
        Store store = r.store;
        JSONObject paymentType = r.param("payment_type").isEmpty() && order.optInt("category") == CATEGORY_COURIER
                ? store.first("payment_types", t -> t.optInt("type") == PAY_DIRECT)
                : paymentType(store, r.intParam("payment_type", -1));
        if (paymentType == null) {
            return Api.error("Pilih cara pembayaran terlebih dahulu");
        }
        int payment = paymentType.optInt("type");
        long subtotal = order.optLong("subtotal");
        JSONObject discount = null;
        if (!r.param("voucher_code").trim().isEmpty()) {
            discount = discountNamed(store, r.param("voucher_code").trim(), uid(item, "partner_view_uid"),
                    item.optString("app_view_uid"));
            if (discount == null) {
                return Api.error("Kode voucher tidak ditemukan");
            }
            String refused = voucherRefusal(discount, order.optInt("category"), payment, subtotal);
            if (refused != null) {
                return Api.error(refused);
            }
        }
        long off = discount == null ? 0 : discountValue(discount, subtotal);
        boolean cashback = discount != null && discount.optInt("style") == 1;
        int id = store.nextId();
        int code = payment == PAY_TRANSFER ? 100 + id % 900 : 0;
        long total = subtotal + order.optLong("freight_charge") - (cashback ? 0 : off) + code;
        if (payment == PAY_BALANCE && user.optLong("balance") < total) {
            return Api.error("Saldo tidak cukup untuk membayar pesanan ini");
        }

        int status = payment == PAY_TRANSFER || payment == PAY_SELLER ? STATUS_WAITING_PAYMENT
                : payment == PAY_BALANCE ? STATUS_ACCEPTED_PAYMENT
                : payment == PAY_GATEWAY ? STATUS_PROCESSING_PAYMENT : STATUS_NEW;
        order.put("unique_id", store.newUid()).put("order_no", "INV/" + id)
                .put("app_view_uid", item.get("app_view_uid")).put("user", user.get("view_uid"))
                .put("partner", item.opt("partner_view_uid")).put("status", status)
                .put("payment_type", payment).put("payment_type_id", paymentType.getInt("id"))
                .put("creation_date", Api.now()).put("currency", item.optString("currency", "Rp"))
                .put("total_item", subtotal).put("discount", cashback ? 0 : off)
                .put("discount_cashback", cashback ? off : 0)
                .put("discount_code", discount == null ? JSONObject.NULL : discount.get("code"))
                .put("confirmation_code", code).put("use_confirmation_code", code > 0 ? 1 : 0)
                .put("total_price", total).put("payment_confirmed", 0);
        store.insert("orders", order);

        if (payment == PAY_BALANCE) {
            user.put("balance", user.optLong("balance") - total);
            store.insert("balances", new JSONObject().put("user", user.get("view_uid")).put("creation_date", Api.now())
                    .put("note", "Pembayaran pesanan " + order.get("order_no")).put("category", 1)
                    .put("amount", -total).put("currency", order.get("currency")));
        }
        if (discount != null) {
            discount.put("quantity", discount.optInt("quantity", 1) - 1);
        }
        JSONArray lines = order.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject bought = store.find("items", "view_uid", line.optString("item"));
            if (bought != null && line.optInt("category") == CATEGORY_PRODUCT) {
                JSONObject variant = variantOf(bought, uid(line, "variant"));
                if (bought.optInt("use_quantity") == 1) {
                    (variant != null ? variant : bought).put("quantity", stock(bought, variant) - line.optInt("quantity"));
                }
                bought.put("sold", bought.optInt("sold") + line.optInt("quantity"));
            }
        }
        store.remove("carts", l -> cartUids.contains(l.optString("unique_id")));
        return Api.ok(new JSONObject().put("order", new JSONObject()
                .put("unique_id", order.get("unique_id")).put("status", status)));
    }

    // ---- paying

    private static JSONObject buyersOrder(Store store, JSONObject user, String unique) throws JSONException {
        JSONObject order = store.find("orders", "unique_id", unique);
        return order != null && user.optString("view_uid").equals(order.optString("user")) ? order : null;
    }

    /** The order as the payment screens read it: OrderApi's detail with the totals and how to pay. */
    private static Object paymentAnswer(Server.Request r, JSONObject user) throws JSONException {
        JSONObject order = buyersOrder(r.store, user, r.param("unique_id"));
        if (order == null) {
            return Api.error(NO_ORDER);
        }
        JSONObject view = OrderApi.detail(r.store, order);
        int payment = order.optInt("payment_type");
        String app = order.optString("app_view_uid");
        JSONObject type = r.store.first("payment_types", t -> t.optInt("id") == order.optInt("payment_type_id", -1));
        if (type == null) {
            type = r.store.first("payment_types", t -> app.equals(t.optString("app_view_uid")) && t.optInt("type") == payment);
        }
        JSONObject partner = r.store.find("partners", "view_uid", order.optString("partner"));
        view.put("payment_type", payment)
                .put("bca_account_number", payment == PAY_TRANSFER && type != null ? type.opt("account_number") : JSONObject.NULL)
                .put("bca_account_name", payment == PAY_TRANSFER && type != null ? type.opt("account_name") : JSONObject.NULL)
                .put("payment_seller_note", payment != PAY_SELLER ? JSONObject.NULL
                        : partner != null && !partner.isNull("payment_note") ? partner.get("payment_note")
                        : type != null ? type.opt("note") : JSONObject.NULL)
                .put("total_item", order.optLong("total_item", view.optLong("subtotal")))
                .put("confirmation_code", order.optInt("confirmation_code"))
                .put("use_confirmation_code", order.optInt("use_confirmation_code"))
                .put("discount", order.optLong("discount")).put("discount_cashback", order.optLong("discount_cashback"))
                .put("discount_code", order.opt("discount_code"))
                .put("reject_day", REJECT_DAYS).put("reject_date", rejectDate(view.optString("creation_date")));
        return Api.ok(new JSONObject().put("order", view));
    }

    private static String rejectDate(String created) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME, Locale.ROOT);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(created));
        } catch (ParseException e) {
            return created;
        }
        calendar.add(Calendar.DAY_OF_MONTH, REJECT_DAYS);
        return format.format(calendar.getTime());
    }

    // ---- small helpers

    /** A record's text field, or null where it is empty or null. */
    private static String uid(JSONObject record, String key) {
        return record.isNull(key) || record.optString(key).isEmpty() ? null : record.optString(key);
    }

    /** A form value, or null where the app sent nothing or the text "null". */
    private static String nullable(String value) {
        return value.isEmpty() || "null".equals(value) ? null : value;
    }

    private static Object number(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return JSONObject.NULL;
        }
    }

    private static String money(String currency, long value) {
        return currency + " " + NumberFormat.getNumberInstance(new Locale("in", "ID")).format(value);
    }
}
