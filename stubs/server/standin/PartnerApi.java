/*
 * Seller (partner) mode on the stand-in. Registering and cancelling (account/partner_update.php,
 * account/partner_cancel.php) and the seller's dashboard (account/partner_view.php); the seller's listings
 * (partner/*.php: view, view_info, view_product, view_children, view_component_product, view_component_submenu,
 * create_* / update_* for product, service, blog, place and PPOB, delete, upload_image, image_delete, product variants);
 * the sales (partner/view_sales.php) and a sales order's handling by its seller or an admin (ordersell/*.php);
 * the seller's discount vouchers (REST partner/discount, partner/discount/{unique_id}).
 *
 * Tables: users, partners {view_uid, user, app_view_uid, name, icon, partner_status, ...}, items (a listing is an item
 * whose partner_view_uid is the seller's partner; a child of a place has parent_view_uid and no component), orders (the
 * shape OrderApi describes; the seller's orders have partner = its partner view_uid), complaints, and discounts
 * {unique_id, partner, app_view_uid, code, category, payment_type, style, type, value, min_price, max_price, quantity,
 * start_date, end_date}, as CartApi's cart/check_discount.php reads them: category 0 all / 1 product / 2 service /
 * 3 PPOB, payment_type -1 any or the order's, style 0 discount / 1 cashback, type 0 amount / 1 percent (max_price caps
 * a percent), quantity = uses left.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;

public final class PartnerApi {

    static final int PAGE_SIZE = 10;
    static final int INVALID_WAYBILL = 23;

    private static final String SIGN_IN = "Silakan masuk terlebih dahulu";
    private static final String NOT_SELLER = "Anda belum terdaftar sebagai penjual";
    private static final String NO_LISTING = "Produk tidak ditemukan";
    private static final String NO_ORDER = "Pesanan tidak ditemukan";
    private static final String DATE = "yyyy-MM-dd HH:mm:ss";
    private static final String[] DAYS = {"1", "2", "3", "4", "5", "6", "7"};

    private PartnerApi() {
    }

    static void register(Server server) {
        registerAccount(server);
        registerListings(server);
        registerSales(server);
        server.on("api/partner/discount", PartnerApi::discounts);
        server.on("api/partner/discount/", PartnerApi::discount);
    }

    // ---- registering as a seller ----

    private static void registerAccount(Server server) {
        server.on("api/v3/account/partner_update.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SIGN_IN);
            }
            if (r.intParam("partner_status", 0) != 1) {
                return Api.error("Status pendaftaran tidak dikenal");
            }
            if (user.optInt("partner_status") == 2) {
                return Api.error("Anda sudah terdaftar sebagai penjual");
            }
            JSONObject app = app(r);
            JSONObject partner = partnerRecord(r.store, user, app);
            user.put("partner_status", 1);
            partner.put("partner_status", 1);
            String form = app == null || app.isNull("partner_register_form_view_uid") ? null
                    : app.getString("partner_register_form_view_uid");
            return Api.ok(new JSONObject().put("message", "Pendaftaran penjual terkirim, menunggu persetujuan admin")
                    .put("partner_register_form_flag", form == null ? 0 : 1)
                    .put("partner_register_form_view_uid", form == null ? JSONObject.NULL : form));
        });
        server.on("api/v3/account/partner_cancel.php", r -> {
            JSONObject user = r.user();
            if (user == null) {
                return Api.error(SIGN_IN);
            }
            if (user.optInt("partner_status") == 0) {
                return Api.error(NOT_SELLER);
            }
            user.put("partner_status", 0);
            JSONObject partner = r.store.find("partners", "user", user.getString("view_uid"));
            if (partner != null) {
                partner.put("partner_status", 0);
            }
            return Api.ok(new JSONObject().put("message", "Anda tidak lagi terdaftar sebagai penjual"));
        });
        server.on("api/v3/account/partner_view.php", r -> {
            JSONObject partner = seller(r);
            if (partner == null) {
                return refusal(r);
            }
            JSONObject app = app(r);
            return Api.ok(new JSONObject().put("partner", partner)
                    .put("discount_flag", app != null && app.optInt("layout_premium_flag") == 1 ? 1 : 0));
        });
    }

    /** The signed-in user's partner record if the user may sell (approved, or the app lets everyone sell), else null. */
    static JSONObject seller(Server.Request r) throws JSONException {
        return seller(r.store, r.user(), app(r));
    }

    private static JSONObject seller(Store store, JSONObject user, JSONObject app) throws JSONException {
        if (user == null) {
            return null;
        }
        boolean everyone = app != null && app.optInt("partner_all_flag") == 1;
        if (user.optInt("partner_status") != 2 && !everyone) {
            return null;
        }
        return partnerRecord(store, user, app);
    }

    /** The user's partner record, made when the user has none. */
    private static JSONObject partnerRecord(Store store, JSONObject user, JSONObject app) throws JSONException {
        JSONObject partner = store.find("partners", "user", user.getString("view_uid"));
        if (partner == null) {
            partner = store.insert("partners", new JSONObject().put("view_uid", "p-" + store.newUid())
                    .put("user", user.get("view_uid")).put("app_view_uid", app == null ? JSONObject.NULL : app.get("view_uid"))
                    .put("name", user.get("name")).put("icon", user.opt("photo"))
                    .put("partner_status", user.optInt("partner_status")).put("partner_order", 1));
        }
        return partner;
    }

    private static JSONObject app(Server.Request r) throws JSONException {
        JSONObject app = r.store.find("apps", "view_uid", r.param("appuid"));
        return app != null ? app : r.store.table("apps").optJSONObject(0);
    }

    private static JSONObject refusal(Server.Request r) throws JSONException {
        return r.user() == null ? Api.error(SIGN_IN) : Api.error(NOT_SELLER);
    }

    // ---- listings ----

    private static void registerListings(Server server) {
        server.on("api/v3/partner/view_component_product.php", r -> {
            if (seller(r) == null) {
                return refusal(r);
            }
            JSONArray components = new JSONArray();
            for (JSONObject component : listComponents(r)) {
                components.put(new JSONObject().put("view_uid", component.get("view_uid")).put("name", component.get("name")));
            }
            return Api.ok(new JSONObject().put("component", components).put("info", JSONObject.NULL));
        });
        server.on("api/v3/partner/view_component_submenu.php", r -> {
            if (seller(r) == null) {
                return refusal(r);
            }
            String self = r.param("view_uid");
            JSONArray items = new JSONArray();
            for (JSONObject place : r.store.all("items", i -> i.optInt("type") == 4 && i.optInt("status", 1) == 1
                    && r.param("component_view_uid").equals(i.optString("component_view_uid"))
                    && !self.equals(i.optString("view_uid")))) {
                items.put(new JSONObject().put("view_uid", place.get("view_uid")).put("title", place.get("title")));
            }
            return Api.ok(new JSONObject().put("items", items));
        });
        server.on("api/v3/partner/view_info.php", r -> {
            if (seller(r) == null) {
                return refusal(r);
            }
            JSONObject app = app(r);
            return Api.ok(new JSONObject().put("list", new JSONObject()
                    .put("use_quantity", app == null ? 1 : app.optInt("use_quantity", 1))));
        });
        server.on("api/v3/partner/view_product.php", r -> {
            JSONObject partner = seller(r);
            if (partner == null) {
                return refusal(r);
            }
            List<JSONObject> listings = r.store.all("items", i -> partner.optString("view_uid").equals(i.optString("partner_view_uid")));
            int page = r.intParam("currentPage", 0) + 1;
            JSONArray rows = new JSONArray();
            for (JSONObject listing : page(listings, page)) {
                rows.put(new JSONObject(listing.toString()).put("component_view_uid", componentOf(r.store, listing)));
            }
            return Api.ok(new JSONObject().put("product", new JSONObject().put("item", rows)
                    .put("currentPage", page).put("numPage", numPage(listings))));
        });
        server.on("api/v3/partner/view.php", r -> {
            JSONObject listing = ownListing(r);
            return listing == null ? listingRefusal(r) : Api.ok(new JSONObject().put("list", listingView(r.store, listing)));
        });
        server.on("api/v3/partner/view_children.php", r -> {
            JSONObject listing = ownListing(r);
            if (listing == null) {
                return listingRefusal(r);
            }
            List<JSONObject> children = children(r.store, listing);
            int page = r.intParam("currentPage", 0) + 1;
            return Api.ok(new JSONObject().put("list_children", new JSONArray(page(children, page)))
                    .put("currentPage", page).put("numPage", numPage(children)));
        });
        for (String kind : new String[]{"product", "service", "blog", "place", "ppob"}) {
            server.on("api/v3/partner/create_" + kind + ".php", r -> create(r, kind));
            server.on("api/v3/partner/update_" + kind + ".php", r -> update(r, kind));
        }
        server.on("api/v3/partner/delete.php", r -> {
            JSONObject listing = ownListing(r);
            if (listing == null) {
                return listingRefusal(r);
            }
            String uid = listing.getString("view_uid");
            r.store.remove("items", i -> uid.equals(i.optString("view_uid")) || uid.equals(i.optString("parent_view_uid")));
            return Api.ok(new JSONObject().put("message", "Produk dihapus"));
        });
        server.on("api/v3/partner/upload_image.php", r -> {
            JSONObject listing = ownListing(r);
            if (listing == null) {
                return listingRefusal(r);
            }
            int position = r.intParam("position", -1);
            String name = imageName(r, listing.getString("view_uid"));
            if (name == null) {
                return Api.error("Gambar tidak valid");
            }
            listing.put(imageKey(position), name);
            return Api.ok(new JSONObject().put("image", name));
        });
        server.on("api/v3/partner/image_delete.php", r -> {
            JSONObject listing = ownListing(r);
            if (listing == null) {
                return listingRefusal(r);
            }
            int position = r.intParam("position", -1);
            if (position < 1 || position >= 5) {
                return Api.error("Gambar utama tidak dapat dihapus");
            }
            listing.put(imageKey(position), JSONObject.NULL);
            return Api.ok();
        });
        server.on("api/v3/partner/product_variant_create.php", r -> {
            JSONObject product = ownProduct(r);
            if (product == null) {
                return listingRefusal(r);
            }
            String error = variantError(r);
            if (error != null) {
                return Api.error(error);
            }
            JSONObject variant = new JSONObject().put("view_uid", "v-" + r.store.newUid());
            product.getJSONArray("list_product_variant").put(fillVariant(variant, r));
            product.put("use_variant", 1);
            return Api.ok(new JSONObject().put("variant", variant));
        });
        server.on("api/v3/partner/product_variant_update.php", r -> {
            JSONObject product = ownProduct(r);
            JSONObject variant = product == null ? null : variant(product, r.param("view_uid"));
            if (variant == null) {
                return product == null ? listingRefusal(r) : Api.error("Varian tidak ditemukan");
            }
            String error = variantError(r);
            return error != null ? Api.error(error) : Api.ok(new JSONObject().put("variant", fillVariant(variant, r)));
        });
        server.on("api/v3/partner/product_variant_delete.php", r -> {
            JSONObject product = ownProduct(r);
            JSONObject variant = product == null ? null : variant(product, r.param("view_uid"));
            if (variant == null) {
                return product == null ? listingRefusal(r) : Api.error("Varian tidak ditemukan");
            }
            JSONArray variants = product.getJSONArray("list_product_variant");
            for (int i = variants.length() - 1; i >= 0; i--) {
                if (variants.getJSONObject(i) == variant) {
                    variants.remove(i);
                }
            }
            return Api.ok();
        });
    }

    private static JSONObject create(Server.Request r, String kind) throws JSONException {
        JSONObject partner = seller(r);
        if (partner == null) {
            return refusal(r);
        }
        JSONObject component = listComponent(r, r.param("component_view_uid"));
        if (component == null) {
            return Api.error("Menu tidak ditemukan");
        }
        String error = listingError(r, kind);
        if (error != null) {
            return Api.error(error);
        }
        JSONObject parent = parent(r, component.getString("view_uid"));
        if (!r.param("parent_view_uid").isEmpty() && parent == null) {
            return Api.error("Submenu tidak ditemukan");
        }
        JSONObject app = app(r);
        JSONObject listing = newListing(r.store, app, partner, kind);
        listing.put("component_view_uid", parent == null ? component.get("view_uid") : JSONObject.NULL);
        listing.put("parent_view_uid", parent == null ? JSONObject.NULL : parent.get("view_uid"));
        fill(listing, r, kind);
        r.store.insert("items", listing);
        return Api.ok(new JSONObject().put("list", new JSONObject().put("view_uid", listing.get("view_uid"))
                .put("title", listing.get("title"))));
    }

    private static JSONObject update(Server.Request r, String kind) throws JSONException {
        JSONObject listing = ownListing(r);
        if (listing == null) {
            return listingRefusal(r);
        }
        String error = listingError(r, kind);
        if (error != null) {
            return Api.error(error);
        }
        if (r.intParam("change_component_view_uid", 0) == 1 || r.intParam("change_parent_view_uid", 0) == 1) {
            JSONObject component = listComponent(r, r.param("component_view_uid"));
            if (component == null) {
                return Api.error("Menu tidak ditemukan");
            }
            JSONObject parent = parent(r, component.getString("view_uid"));
            if (parent != null && parent.getString("view_uid").equals(listing.getString("view_uid"))) {
                return Api.error("Submenu tidak valid");
            }
            listing.put("component_view_uid", parent == null ? component.get("view_uid") : JSONObject.NULL);
            listing.put("parent_view_uid", parent == null ? JSONObject.NULL : parent.get("view_uid"));
        }
        fill(listing, r, kind);
        return Api.ok(new JSONObject().put("list", new JSONObject().put("view_uid", listing.get("view_uid"))
                .put("title", listing.get("title"))));
    }

    /** The rule a listing's fields break, or null. */
    private static String listingError(Server.Request r, String kind) {
        if (r.param("title").trim().length() < 3) {
            return "Nama minimal 3 huruf";
        }
        if (!kind.equals("blog") && r.intParam("purchasable", 0) == 1 && r.intParam("price", -1) <= 0) {
            return "Harga harus diisi";
        }
        if (kind.equals("product") && r.intParam("purchasable", 0) == 1 && r.intParam("district", -1) <= 0) {
            return "Pilih kecamatan asal pengiriman";
        }
        if (kind.equals("place") && r.intParam("set_origin_flag", 0) == 1 && r.param("origin_address").isEmpty()) {
            return "Pilih lokasi tempat";
        }
        return null;
    }

    /** Copies the request's fields of a listing of this kind into the record. */
    private static void fill(JSONObject listing, Server.Request r, String kind) throws JSONException {
        listing.put("title", r.param("title").trim()).put("content", r.param("content"));
        if (kind.equals("blog")) {
            return;
        }
        listing.put("purchasable", r.intParam("purchasable", 0)).put("price", r.intParam("price", 0));
        if (kind.equals("product")) {
            listing.put("weight", r.intParam("weight", 0)).put("quantity", r.intParam("quantity", 0))
                    .put("use_variant", r.intParam("use_variant", 0));
            int province = r.intParam("province", -1);
            int city = r.intParam("city", -1);
            int district = r.intParam("district", -1);
            if (district > 0) {
                listing.put("province", province).put("city", city).put("district", district);
                JSONObject region = r.store.find("districts", "subdistrict_id", district);
                JSONObject town = r.store.find("cities", "city_id", city);
                JSONObject state = r.store.find("provinces", "province_id", province);
                listing.put("district_name", region == null ? JSONObject.NULL : region.get("subdistrict_name"));
                listing.put("city_name", town == null ? JSONObject.NULL : town.get("city_name"));
                listing.put("province_name", state == null ? JSONObject.NULL : state.get("province"));
            }
        }
        if (kind.equals("service") || kind.equals("place")) {
            listing.put("working_hour", r.intParam("working_hour", 0)).put("by_appointment", r.intParam("by_appointment", 0));
            for (String day : DAYS) {
                if (!r.param("day_" + day).isEmpty()) {
                    listing.put("day_" + day, r.intParam("day_" + day, 0));
                    for (String key : new String[]{"start_hour", "start_minute", "end_hour", "end_minute"}) {
                        listing.put("day" + day + "_" + key, r.intParam("day" + day + "_" + key, 0));
                    }
                }
            }
        }
        if (kind.equals("place")) {
            listing.put("style", r.intParam("style", 0)).put("hide_image_flag", r.intParam("hide_image_flag", 0));
            boolean origin = r.intParam("set_origin_flag", 0) == 1;
            listing.put("set_origin_flag", origin ? 1 : 0);
            listing.put("origin_address", origin ? r.param("origin_address") : JSONObject.NULL);
            listing.put("origin_lat", origin ? coordinate(r, "origin_lat") : JSONObject.NULL);
            listing.put("origin_lng", origin ? coordinate(r, "origin_lng") : JSONObject.NULL);
        }
    }

    /** A new listing record with every field the app's Item model reads. */
    private static JSONObject newListing(Store store, JSONObject app, JSONObject partner, String kind) throws JSONException {
        int type = kind.equals("product") ? 0 : kind.equals("service") ? 1 : kind.equals("blog") ? 2 : kind.equals("place") ? 4 : 5;
        JSONObject listing = new JSONObject().put("view_uid", "i-" + store.newUid())
                .put("app_view_uid", app == null ? JSONObject.NULL : app.get("view_uid"))
                .put("partner_view_uid", partner.get("view_uid")).put("type", type)
                .put("currency", app == null ? "Rp" : app.optString("currency", "Rp"))
                .put("purchasable", 0).put("price", 0).put("min_price", 0).put("price_before_discount", 0)
                .put("discount_flag", 0).put("quantity", 0).put("max_qty", 0).put("weight", 0)
                .put("use_quantity", app == null ? 1 : app.optInt("use_quantity", 1)).put("use_expedition", type == 0 ? 1 : 0)
                .put("expedition", type == 0 ? "jne:pos" : JSONObject.NULL);
        for (String key : new String[]{"province", "city", "district", "province_name", "city_name", "district_name",
                "image", "image2", "image3", "image4", "image5", "origin_lat", "origin_lng", "origin_address",
                "destination_lat", "destination_lng", "destination_address", "courrier_operator", "courrier_icon",
                "label_search", "text_buy", "text_quantity", "close_status"}) {
            listing.put(key, JSONObject.NULL);
        }
        for (String key : new String[]{"working_hour", "by_appointment", "set_origin_flag", "set_expedition_flag",
                "set_destination_flag", "premium_flag", "courrier_type", "courrier_show_warning", "price_custom",
                "add_service", "use_variant", "style", "hide_image_flag", "hide_info_like", "hide_info",
                "hide_info_seller", "hide_info_product", "hide_info_rating", "hide_info_message", "hide_info_menu",
                "multi_flag", "multi_limit", "seen", "sold", "header", "driver_flag", "seller_rating"}) {
            listing.put(key, 0);
        }
        String uid = listing.getString("view_uid");
        return listing.put("list_product_variant", new JSONArray()).put("list_courrier_price", new JSONArray())
                .put("list_courrier_service", new JSONArray()).put("max_distance", 10000).put("status", 1)
                .put("is_open", 1).put("col_num", 3).put("seller_discussion_rate", 0).put("seller_message_rate", 0)
                .put("share", "https://link.appbuilder.example/p/" + uid).put("seq", store.nextId());
    }

    /** A listing as partner/view.php gives it, for the app's update screens. */
    private static JSONObject listingView(Store store, JSONObject listing) throws JSONException {
        JSONObject view = new JSONObject(listing.toString());
        String componentUid = componentOf(store, listing);
        JSONObject component = store.find("components", "view_uid", componentUid);
        JSONObject parent = store.find("items", "view_uid", listing.optString("parent_view_uid"));
        view.put("component_view_uid", componentUid == null ? JSONObject.NULL : componentUid);
        view.put("component_name", component == null ? JSONObject.NULL : component.get("name"));
        view.put("parent_name", parent == null ? JSONObject.NULL : parent.get("title"));
        if (listing.optInt("type") == 4) {
            List<JSONObject> children = children(store, listing);
            view.put("list_children", new JSONArray(page(children, 1))).put("currentPage", 1).put("numPage", numPage(children));
        }
        return view;
    }

    /** The listing named by view_uid if the signed-in seller owns it, else null. */
    private static JSONObject ownListing(Server.Request r) throws JSONException {
        JSONObject partner = seller(r);
        JSONObject listing = r.store.find("items", "view_uid", r.param("view_uid"));
        return partner != null && listing != null
                && partner.optString("view_uid").equals(listing.optString("partner_view_uid")) ? listing : null;
    }

    /** The product named by list_view_uid if the signed-in seller owns it, else null. */
    private static JSONObject ownProduct(Server.Request r) throws JSONException {
        JSONObject partner = seller(r);
        JSONObject product = r.store.find("items", "view_uid", r.param("list_view_uid"));
        return partner != null && product != null && product.optInt("type") == 0
                && partner.optString("view_uid").equals(product.optString("partner_view_uid")) ? product : null;
    }

    private static JSONObject listingRefusal(Server.Request r) throws JSONException {
        return seller(r) == null ? refusal(r) : Api.error(NO_LISTING);
    }

    private static String variantError(Server.Request r) {
        if (r.param("name").trim().isEmpty()) {
            return "Nama varian harus diisi";
        }
        if (r.intParam("price", -1) <= 0) {
            return "Harga varian harus diisi";
        }
        return null;
    }

    private static JSONObject fillVariant(JSONObject variant, Server.Request r) throws JSONException {
        return variant.put("name", r.param("name").trim()).put("price", r.intParam("price", 0))
                .put("quantity", r.intParam("quantity", 0));
    }

    private static JSONObject variant(JSONObject product, String uid) throws JSONException {
        JSONArray variants = product.getJSONArray("list_product_variant");
        for (int i = 0; i < variants.length(); i++) {
            if (uid.equals(variants.getJSONObject(i).optString("view_uid"))) {
                return variants.getJSONObject(i);
            }
        }
        return null;
    }

    /** The app's list components, where sellers place their listings. */
    private static List<JSONObject> listComponents(Server.Request r) throws JSONException {
        JSONObject app = app(r);
        String appUid = app == null ? "" : app.optString("view_uid");
        List<JSONObject> components = r.store.all("components", c -> c.optInt("category") == 1
                && appUid.equals(c.optString("app_view_uid")));
        components.sort((a, b) -> Integer.compare(a.optInt("seq"), b.optInt("seq")));
        return components;
    }

    private static JSONObject listComponent(Server.Request r, String uid) throws JSONException {
        for (JSONObject component : listComponents(r)) {
            if (component.optString("view_uid").equals(uid)) {
                return component;
            }
        }
        return null;
    }

    /** The sub-menu (a place in the component) named by parent_view_uid, or null. */
    private static JSONObject parent(Server.Request r, String componentUid) throws JSONException {
        JSONObject parent = r.store.find("items", "view_uid", r.param("parent_view_uid"));
        return parent != null && parent.optInt("type") == 4 && componentUid.equals(parent.optString("component_view_uid"))
                ? parent : null;
    }

    /** A listing's component: its own, or its parent place's. */
    private static String componentOf(Store store, JSONObject listing) throws JSONException {
        if (!listing.isNull("component_view_uid")) {
            return listing.getString("component_view_uid");
        }
        JSONObject parent = store.find("items", "view_uid", listing.optString("parent_view_uid"));
        return parent == null || parent.isNull("component_view_uid") ? null : parent.getString("component_view_uid");
    }

    private static List<JSONObject> children(Store store, JSONObject listing) throws JSONException {
        String uid = listing.getString("view_uid");
        return store.all("items", i -> uid.equals(i.optString("parent_view_uid")) && i.optInt("status", 1) == 1);
    }

    // ---- sales orders ----

    private static void registerSales(Server server) {
        server.on("api/v3/partner/view_sales.php", r -> {
            JSONObject partner = seller(r);
            if (partner == null) {
                return refusal(r);
            }
            List<JSONObject> orders = r.store.all("orders", o -> partner.optString("view_uid").equals(o.optString("partner")));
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
            JSONObject app = app(r);
            return Api.ok(new JSONObject().put("order", rows).put("balance", new JSONObject()
                    .put("currency", app == null ? "Rp" : app.optString("currency", "Rp"))
                    .put("total_balance", r.user().optLong("balance"))));
        });
        for (String who : new String[]{"partner", "admin"}) {
            server.on("api/v3/ordersell/" + who + "_view_detail.php", r -> {
                JSONObject order = handledOrder(r, who);
                return order == null ? orderRefusal(r, who) : Api.ok(new JSONObject().put("order", OrderApi.detail(r.store, order)));
            });
            server.on("api/v3/ordersell/" + who + "_view_detail_payment.php", r -> {
                JSONObject order = handledOrAdminsOrder(r, who);
                return order == null ? orderRefusal(r, who) : Api.ok(new JSONObject().put("order", payment(r.store, order)));
            });
            server.on("api/v3/ordersell/" + who + "_accept_order.php", r -> {
                JSONObject order = handledOrder(r, who);
                if (order == null) {
                    return orderRefusal(r, who);
                }
                if (order.optInt("status") != 0) {
                    return Api.error("Pesanan ini sudah diproses");
                }
                boolean paid = order.optInt("payment_type") == 3 || order.optInt("payment_type") == 4;
                order.put("status", paid ? 2 : 1).put("accept_date", Api.now());
                return Api.ok(new JSONObject().put("message", "Pesanan diterima"));
            });
            server.on("api/v3/ordersell/" + who + "_confirm_payment_order.php", r -> {
                JSONObject order = handledOrder(r, who);
                if (order == null) {
                    return orderRefusal(r, who);
                }
                if (order.optInt("status") != 1 || order.optInt("payment_type") != 1) {
                    return Api.error("Pesanan ini tidak menunggu pembayaran ke penjual");
                }
                order.put("status", 2).put("payment_date", Api.now());
                return Api.ok(new JSONObject().put("message", "Pembayaran dikonfirmasi"));
            });
            server.on("api/v3/ordersell/" + who + "_reject.php", r -> {
                JSONObject order = handledOrAdminsOrder(r, who);
                if (order == null) {
                    return orderRefusal(r, who);
                }
                if (r.param("note").trim().isEmpty()) {
                    return Api.error("Tulis alasan penolakan");
                }
                int status = order.optInt("status");
                if (status < 0 || status > 2) {
                    return Api.error("Pesanan ini tidak dapat ditolak");
                }
                if (order.optInt("payment_type") == 3 && status == 2) {
                    JSONObject buyer = r.store.find("users", "view_uid", order.optString("user"));
                    buyer.put("balance", buyer.optLong("balance") + OrderApi.detail(r.store, order).getLong("total_price"));
                }
                order.put("status", -1).put("reject_note", r.param("note").trim()).put("reject_date", Api.now());
                return Api.ok(new JSONObject().put("message", "Pesanan ditolak"));
            });
        }
        server.on("api/v3/ordersell/partner_submit_waybill.php", r -> {
            JSONObject order = handledOrder(r, "partner");
            if (order == null) {
                return orderRefusal(r, "partner");
            }
            if (order.optInt("status") != 2 || order.optInt("use_expedition") != 1) {
                return Api.error("Pesanan ini belum dapat dikirim");
            }
            String waybill = r.param("note").trim().toUpperCase();
            if (!waybill.matches("[A-Z0-9]{8,20}")) {
                return Api.error("Nomor resi tidak valid").put("error_code", INVALID_WAYBILL);
            }
            String[] when = Api.now().split(" ");
            JSONArray tracks = new JSONArray().put(new JSONObject()
                    .put("manifest_description", "Paket diterima " + order.optString("expedition").toUpperCase() + " dengan resi " + waybill)
                    .put("manifest_date", when[0]).put("manifest_time", when[1]));
            order.put("status", 3).put("waybill", waybill).put("tracks", tracks).put("send_date", Api.now());
            return Api.ok();
        });
        server.on("api/v3/ordersell/partner_done.php", r -> {
            JSONObject order = handledOrder(r, "partner");
            if (order == null) {
                return orderRefusal(r, "partner");
            }
            if (order.optInt("status") != 2 || order.optInt("use_expedition") == 1) {
                return Api.error("Pesanan ini belum dapat diselesaikan");
            }
            order.put("status", 3).put("send_date", Api.now());
            return Api.ok();
        });
        server.on("api/v3/ordersell/partner_view_track.php", r -> {
            JSONObject order = handledOrder(r, "partner");
            if (order == null) {
                return orderRefusal(r, "partner");
            }
            if (order.isNull("waybill") || order.optString("waybill").isEmpty()) {
                return Api.error("Nomor resi belum tersedia");
            }
            return Api.ok(new JSONObject().put("order", new JSONObject().put("waybill", order.get("waybill"))
                    .put("service", order.opt("service")).put("expedition", order.opt("expedition"))
                    .put("tracks", order.optJSONArray("tracks") == null ? new JSONArray() : order.getJSONArray("tracks"))));
        });
        server.on("api/v3/ordersell/partner_give_complain.php", r -> {
            JSONObject order = handledOrder(r, "partner");
            if (order == null) {
                return orderRefusal(r, "partner");
            }
            if (order.optInt("status") != 3 && order.optInt("status") != 4) {
                return Api.error("Keluhan hanya untuk pesanan yang sudah dikirim");
            }
            if (r.param("note").trim().isEmpty()) {
                return Api.error("Tulis keluhan Anda");
            }
            JSONArray images = new JSONArray();
            for (int i = 0; i < 5; i++) {
                images.put(JSONObject.NULL);
            }
            JSONObject complaint = r.store.insert("complaints", new JSONObject().put("view_uid", r.store.newUid())
                    .put("order", order.get("unique_id")).put("user", r.user().get("view_uid")).put("from", "partner")
                    .put("note", r.param("note").trim()).put("images", images).put("creation_date", Api.now()));
            return Api.ok(new JSONObject().put("view_uid", complaint.get("view_uid")));
        });
        server.on("api/v3/ordersell/partner_upload_complain_image.php", r -> {
            JSONObject order = handledOrder(r, "partner");
            if (order == null) {
                return orderRefusal(r, "partner");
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

    /** The order named by unique_id if the signed-in user sells it (or, for "admin", administers the app), else null. */
    private static JSONObject handledOrder(Server.Request r, String who) throws JSONException {
        JSONObject order = r.store.find("orders", "unique_id", r.param("unique_id"));
        if (order == null) {
            return null;
        }
        if (who.equals("admin")) {
            JSONObject user = r.user();
            return user != null && user.optInt("admin_status") > 0 ? order : null;
        }
        JSONObject partner = seller(r);
        return partner != null && partner.optString("view_uid").equals(order.optString("partner")) ? order : null;
    }

    /** As handledOrder; the seller's call also answers an admin of the app for any seller's order of the app. */
    private static JSONObject handledOrAdminsOrder(Server.Request r, String who) throws JSONException {
        JSONObject order = handledOrder(r, who);
        if (order == null && who.equals("partner")) {
            order = handledOrder(r, "admin");
            JSONObject app = app(r);
            if (order != null && (order.isNull("partner") || app == null
                    || !app.optString("view_uid").equals(order.optString("app_view_uid")))) {
                order = null;
            }
        }
        return order;
    }

    private static JSONObject orderRefusal(Server.Request r, String who) throws JSONException {
        if (r.user() == null) {
            return Api.error(SIGN_IN);
        }
        if (who.equals("admin") && r.user().optInt("admin_status") == 0) {
            return Api.error("Hanya admin yang dapat membuka pesanan ini");
        }
        return who.equals("partner") && seller(r) == null ? Api.error(NOT_SELLER) : Api.error(NO_ORDER);
    }

    /** An order's payment as Order.FROM_DETAIL_PAYMENT reads it. */
    private static JSONObject payment(Store store, JSONObject order) throws JSONException {
        JSONObject detail = OrderApi.detail(store, order);
        return new JSONObject().put("unique_id", detail.get("unique_id")).put("currency", detail.get("currency"))
                .put("total_item", detail.get("subtotal")).put("freight_charge", detail.get("freight_charge"))
                .put("total_price", detail.get("total_price")).put("payment_type", order.optInt("payment_type"))
                .put("use_confirmation_code", order.optInt("use_confirmation_code"))
                .put("confirmation_code", order.optInt("confirmation_code"))
                .put("discount", order.optLong("discount")).put("discount_cashback", order.optLong("discount_cashback"))
                .put("discount_code", order.isNull("discount_code") ? JSONObject.NULL : order.get("discount_code"))
                .put("driver_adjust_price", order.optLong("driver_adjust_price"));
    }

    // ---- discount vouchers (REST) ----

    private static JSONObject discounts(Server.Request r) throws JSONException {
        JSONObject partner = restSeller(r);
        if (partner == null) {
            return Api.failure(r.bearerUser() == null ? SIGN_IN : NOT_SELLER);
        }
        String partnerUid = partner.getString("view_uid");
        if (r.method.equals("POST")) {
            String error = discountError(r, null);
            if (error != null) {
                return Api.failure(error);
            }
            JSONObject discount = new JSONObject().put("unique_id", "d-" + r.store.newUid()).put("partner", partnerUid)
                    .put("app_view_uid", partner.opt("app_view_uid"));
            return Api.success(r.store.insert("discounts", fillDiscount(discount, r)));
        }
        return Api.success(new JSONArray(r.store.all("discounts", d -> partnerUid.equals(d.optString("partner")))));
    }

    private static JSONObject discount(Server.Request r) throws JSONException {
        JSONObject partner = restSeller(r);
        if (partner == null) {
            return Api.failure(r.bearerUser() == null ? SIGN_IN : NOT_SELLER);
        }
        String uid = r.tail();
        JSONObject discount = r.store.first("discounts", d -> uid.equals(d.optString("unique_id"))
                && partner.optString("view_uid").equals(d.optString("partner")));
        if (discount == null) {
            return Api.failure("Diskon tidak ditemukan");
        }
        if (r.method.equals("DELETE")) {
            r.store.remove("discounts", d -> d == discount);
            return Api.success(null);
        }
        if (r.method.equals("PUT")) {
            String error = discountError(r, uid);
            return error != null ? Api.failure(error) : Api.success(fillDiscount(discount, r));
        }
        return Api.success(discount);
    }

    /** The bearer user's partner record if the user may sell, else null. */
    private static JSONObject restSeller(Server.Request r) throws JSONException {
        return seller(r.store, r.bearerUser(), app(r));
    }

    /** The rule a voucher's fields break, or null; `self` is the voucher being changed. */
    private static String discountError(Server.Request r, String self) throws JSONException {
        String code = r.param("code").trim().toUpperCase();
        if (!code.matches("[A-Z0-9]{3,20}")) {
            return "Kode voucher 3-20 huruf atau angka";
        }
        if (r.store.first("discounts", d -> code.equals(d.optString("code")) && !d.optString("unique_id").equals(self)) != null) {
            return "Kode voucher sudah dipakai";
        }
        int value = r.intParam("value", 0);
        if (value <= 0 || (r.intParam("type", 0) == 1 && value > 100)) {
            return "Nilai diskon tidak valid";
        }
        if (r.intParam("quantity", 0) <= 0) {
            return "Jumlah voucher minimal 1";
        }
        Date start = date(r.param("start_date"));
        Date end = date(r.param("end_date"));
        if (start == null || end == null || !end.after(start)) {
            return "Tanggal berakhir harus setelah tanggal mulai";
        }
        return null;
    }

    private static JSONObject fillDiscount(JSONObject discount, Server.Request r) throws JSONException {
        return discount.put("code", r.param("code").trim().toUpperCase()).put("value", r.intParam("value", 0))
                .put("min_price", r.intParam("min_price", 0)).put("max_price", r.intParam("max_price", 0))
                .put("category", r.intParam("category", 0)).put("payment_type", r.intParam("payment_type", -1))
                .put("style", r.intParam("style", 0)).put("type", r.intParam("type", 0))
                .put("quantity", r.intParam("quantity", 0))
                .put("start_date", r.param("start_date")).put("end_date", r.param("end_date"));
    }

    // ---- helpers ----

    private static List<JSONObject> page(List<JSONObject> rows, int page) {
        int from = Math.min(rows.size(), Math.max(0, (page - 1) * PAGE_SIZE));
        return rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
    }

    private static int numPage(List<JSONObject> rows) {
        return Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** The file name an uploaded Base64 image is kept under, or null if the request holds no image. */
    private static String imageName(Server.Request r, String prefix) {
        int position = r.intParam("position", -1);
        try {
            if (position < 0 || position >= 5 || Base64.getMimeDecoder().decode(r.param("image")).length == 0) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return prefix + "-" + (position + 1) + "." + r.param("image_type");
    }

    private static Object coordinate(Server.Request r, String name) {
        try {
            return Double.parseDouble(r.param(name));
        } catch (NumberFormatException e) {
            return JSONObject.NULL;
        }
    }

    private static String imageKey(int position) {
        return position == 0 ? "image" : "image" + (position + 1);
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat(DATE).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
