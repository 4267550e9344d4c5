/*
 * Gathers the app's shared static helpers in one class. Endpoint URLs are built from a few host
 * bases while the class loads. Intent extra keys and request codes sit next to lookups that turn
 * numeric order codes into string resources. Theme color helpers read stored preferences, and
 * image, date, device and WebView helpers follow. CTAOnClick dispatches call-to-action buttons:
 * most types start a screen or an external app directly, while the balance and registration types
 * may post to the profile endpoint through the app's Volley queue and finish the action in the
 * response callback. The static field _account carries the profile from that click handler into
 * its callback. The color helpers build a new PrefManager on each call, so a changed preference
 * takes effect on the next call.
 */
package com.milalia.gondesselaludihati.hlp;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.act.AcAct;
import com.milalia.gondesselaludihati.act.ap.SearchAct;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.act.cart.CartHeaderAct;
import com.milalia.gondesselaludihati.act.driver.DriverInfoActivity;
import com.milalia.gondesselaludihati.act.driver.DriverRegisterActivity;
import com.milalia.gondesselaludihati.act.form.FormViewActivity;
import com.milalia.gondesselaludihati.act.item.ItemViewActivity;
import com.milalia.gondesselaludihati.act.main.NearMeAct;
import com.milalia.gondesselaludihati.act.msg.MessageConversationActivity;
import com.milalia.gondesselaludihati.act.partner.PartnerInfoActivity;
import com.milalia.gondesselaludihati.frg.app.SearchProductFragment;
import com.milalia.gondesselaludihati.frg.at.AccountSettingShipmentFragment;
import com.milalia.gondesselaludihati.frg.at.AccountSettingPasswordFragment;
import com.milalia.gondesselaludihati.frg.driver.DriverInfoDashboardFragment;
import com.milalia.gondesselaludihati.frg.driver.DriverInfoHistoryFragment;
import com.milalia.gondesselaludihati.frg.driver.DriverInfoWaitingFragment;
import com.milalia.gondesselaludihati.model.Account;
import com.milalia.gondesselaludihati.model.CTAButton;
import com.milalia.gondesselaludihati.widget.dialog.BalanceTopupDialog;
import com.milalia.gondesselaludihati.widget.dialog.BalanceWithdrawDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static field initializers run top to bottom when the class first loads, so each URL or extra key
 * may only use base constants declared above it; a forward reference would still read null at that
 * moment and yield a string starting with "null". The nested enums tie resource ids to numeric
 * codes, palette colors or tab fragments.
 */
public class Utility
{
    /**
     * Log tag taken from the simple class name; the profile and partner request callbacks use it,
     * while the token request logs under the tag its caller supplies.
     */
    private static final String TAG                             = Utility.class.getSimpleName();

    /**
     * Format for the Authorization header value: formatting it with a token yields "Bearer "
     * followed by that token, to go under the HEADERS_AUTHORIZATION name.
     */
    public static final String  HEADERS_AUTHORIZATION_BEARER    = "Bearer %s";
    public static final String  HEADERS_AUTHORIZATION           = "Authorization";
    public static final String  HEADERS_ACCEPT                  = "Accept";
    public static final String  HEADERS_ACCEPT_LANGUAGE         = "Accept-Language";
    public static final String  HEADERS_ACCEPT_APPLICATION_JSON = "application/json";
    /**
     * Joins a base and one path segment with a slash: formatting with "a" and "b" gives "a/b", so
     * neither part should carry its own slash at the join.
     */
    public static final String  URL_GET_WITH_PARAMS             = "%s/%s";

    // notification channel
    public static final String  CHANNEL_ID                      = "CUSTOM_NOTIFICATION";
    /**
     * Each channel has an id, a display name and a description, and the driver and partner triples
     * below follow the same pattern. A channel id is the kind of value
     * isNotificationChannelEnabled looks up.
     */
    public static final String  CHANNEL_NAME                    = "Custom Notification";
    public static final String  CHANNEL_DESCRIPTION             = "Custom Channel";
    public static final String  CHANNEL_DRIVER_ID               = "CUSTOM_DRIVER_NOTIFICATION";
    public static final String  CHANNEL_DRIVER_NAME             = "Custom DRIVER Notification";
    public static final String  CHANNEL_DRIVER_DESCRIPTION      = "Custom DRIVER Channel";
    public static final String  CHANNEL_PARTNER_ID              = "CUSTOM_PARTNER_NOTIFICATION";
    public static final String  CHANNEL_PARTNER_NAME            = "Custom PARTNER Notification";
    public static final String  CHANNEL_PARTNER_DESCRIPTION     = "Custom PARTNER Channel";

    /**
     * Request codes for startActivityForResult and permission requests. They are public and not
     * final, so an assignment anywhere changes the value for every reader. All stay below 65536,
     * the limit FragmentActivity enforces on request codes. CTAOnClick passes REQUEST_LOGIN both
     * when opening the login screen and when opening the account screen.
     */
    public static       int     REQUEST_LOGIN                           = 1;
    public static       int     REQUEST_MY_LIST_CREATE                  = 120;
    public static       int     REQUEST_MY_LIST_UPDATE                  = 121;
    public static       int     REQUEST_MY_LIST_PLACE_SELECT_ORIGIN     = 127;
    public static       int     REQUEST_ITEM_DISCUSSION_ADD             = 130;
    public static       int     REQUEST_ITEM_DISCUSSION_CHILD_ADD       = 131;
    public static       int     REQUEST_ITEM_VIEW                       = 135;
    public static       int     REQUEST_CART_UPDATE_ADDRESS             = 140;
    public static       int     REQUEST_CART_GET_COURRIER               = 141;
    public static       int     REQUEST_ORDER_GIVE_REVIEW               = 150;
    public static       int     REQUEST_ORDER_DETAIL                    = 153;
    public static       int     REQUEST_ORDER_FIND                      = 154;
    public static       int     REQUEST_ORDER_SELL_SUBMIT_WAYBILL       = 160;
    public static       int     REQUEST_ORDER_SELL_DONE                 = 161;
    public static       int     REQUEST_ORDER_SELL_REJECT               = 162;
    public static       int     REQUEST_ORDER_SELL_DETAIL               = 153;
    public static       int     REQUEST_ACCOUNT_PROFILE_UPDATE          = 170;
    public static       int     REQUEST_ACCOUNT_VERIFY_EMAIL            = 171;
    public static       int     REQUEST_ACCOUNT_SETTING_UPDATE          = 172;
    public static       int     REQUEST_ACCOUNT_REFERRAL                = 173;
    public static       int     REQUEST_ACCOUNT_REFERRAL_LIST           = 174;
    public static       int     REQUEST_ACCOUNT_VERIFY_PHONE            = 172;
    public static       int     REQUEST_READ_MESSAGE                    = 180;
    public static       int     REQUEST_READ_MESSAGE_ATTACH             = 181;
    public static       int     REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING     = 200;
    public static       int     REQUEST_ACCOUNT_VIEW_ORDER_DISCUSSION   = 215;
    /**
     * Permission request codes; the grant result comes back to onRequestPermissionsResult with the
     * same code, so the handler must switch on these values.
     */
    public static       int     REQUEST_PERMISSION_LOCATION             = 220;
    public static       int     REQUEST_PERMISSION_PHONE_STATE          = 221;
    public static       int     REQUEST_PERMISSION_LOCATION_ONMAPREADY  = 222;
    public static       int     REQUEST_PERMISSION_READ_EXTERNAL_STORAGE= 223;
    public static       int     REQUEST_PERMISSION_FOREGROUND_SERVICE   = 224;
    public static       int     REQUEST_DRIVER_REGISTER_DETAIL          = 230;
    public static       int     REQUEST_PARTNER_VIEW_PRODUCT_CREATE     = 235;
    public static       int     REQUEST_PARTNER_VIEW_PRODUCT_UPDATE     = 236;
    public static       int     REQUEST_PARTNER_VIEW_ORDER_SALES        = 237;
    public static       int     REQUEST_PARTNER_VIEW_ORDER_BALANCE      = 238;
    public static       int     REQUEST_MY_LIST_COURRIER_PRICE_CREATE   = 240;
    public static       int     REQUEST_MY_LIST_COURRIER_PRICE_UPDATE   = 241;
    public static       int     REQUEST_MY_LIST_COURRIER_SERVICE_CREATE = 245;
    public static       int     REQUEST_MY_LIST_COURRIER_SERVICE_UPDATE = 246;
    public static       int     REQUEST_MY_LIST_PRODUCT_VARIANT_CREATE  = 250;
    public static       int     REQUEST_MY_LIST_PRODUCT_VARIANT_UPDATE  = 251;
    public static       int     REQUEST_SEARCH_NEAR_ME                  = 255;
    public static       int     REQUEST_MY_DISCOUNT_CREATE              = 260;
    public static       int     REQUEST_MY_DISCOUNT_UPDATE              = 261;
    public static       int     REQUEST_ADMIN_VIEW_ORDER_SALES          = 290;
    public static       int     REQUEST_NEED_PIN                        = 300;
    public static       int     REQUEST_NEED_VERIFIED_PHONE             = 301;
    public static       int     REQUEST_READ_FORM_ATTACH                = 320;

    public static String        RESULT_PIN_CODE             = "PIN_CODE";
    public static String        RESULT_MENU_VIEW_UID        = "MENU_VIEW_UID";

    /**
     * Reply keys and form field names. In this class TAG_ERROR, TAG_ERROR_MESSAGE and TAG_MESSAGE
     * are read from server replies, while TAG_TOKEN, TAG_HL and TAG_APPUID name the form fields of
     * the profile and partner requests. TAG_LOG_RESPONSE and TAG_LOG_ERROR only label log lines.
     */
    public static String        TAG_MESSAGE                 = "message";
    public static String        TAG_ERROR                   = "error";
    public static String        TAG_ERROR_MESSAGE           = "error_msg";
    public static String        TAG_SUCCESS                 = "success";
    public static String        TAG_LOG_RESPONSE            = "RESPONSE";
    public static String        TAG_LOG_ERROR               = "ERROR";
    public static String        TAG_HL                      = "hl";
    public static String        TAG_PLACE_NAME              = "place_name";
    public static String        TAG_PLACE_LNG               = "place_lng";
    public static String        TAG_PLACE_LAT               = "place_lat";
    public static String        TAG_APPUID                  = "appuid";
    public static String        TAG_APPTYPE                 = "apptype";
    public static String        TAG_TOKEN                   = "token";
    public static String        TAG_CROP_IMAGE              = "crop_image";
    public static String        TAG_DATA                    = "data";

    /**
     * Action strings for broadcasts; a sender and its receivers only meet when both use exactly
     * the same string.
     */
    public static String        BROADCAST_FILTER_MESSAGE        = "message_broadcast";
    public static String        BROADCAST_FILTER_ORDER          = "order_detail";
    public static String        BROADCAST_FILTER_ORDER_SELL     = "order_sell_detail";
    public static String        BROADCAST_FILTER_DRIVER_FIND    = "driver_find";
    public static String        TAG_FIREBASE_TOPIC          = "jgjk";

    /**
     * Compared with equals, by getStringImage against the caller's type and by saveImage against
     * the file extension; the match is case-sensitive, so "PNG" selects JPEG in both.
     */
    public static String        IMAGE_TYPE_PNG              = "png";

    public static String        TAG_FIREBASE_TYPE           = "firebase_type";
    public static String        FIREBASE_TYPE               = "1";

    /**
     * Number of star views setRating draws on every call, whatever the rating.
     */
    public static final int     STAR_LENGTH                 = 5;

    /**
     * Account shared by CTAOnClick and the profile callback. CTAOnClick overwrites it with its
     * argument on every call, and loadAccountProfileOnline replaces it with the fetched profile
     * before opening a dialog. Being static, it outlives the screen that set it.
     */
    private static Account _account;

    /** The address of one of the backend's hosts: as written, unless the `server.base` setting points elsewhere. */
    private static String host(String url, String name) {
        // Runs during class loading, because every URL field below calls host in its initializer;
        // the property is read once, so setting it later changes no URL.
        String base = System.getProperty("server.base");
        // With the property set, the name and a slash are appended to the base as given, so the
        // base must end with its own separator: base "X/" and name "www" give "X/www/". Without
        // it, the built-in address comes back unchanged.
        return base == null ? url : base + name + "/";
    }

    /**
     * Five host bases: main, link, app, rtd and storage. Each API root below is a base plus a
     * fixed path; URL_SERVER_API is the main base plus "api/v3/", and URL_SERVER_API_SRC is the
     * same base plus "api/".
     */
    private static String        URL_SERVER              = host("https://www.appbuilder.example/", "www");
    private static String        URL_SERVER_API          = URL_SERVER + "api/v3/";
    private static String        URL_SERVER_REBORN       = host("https://link.appbuilder.example/", "link");
    private static String        URL_SERVER_API_SRC      = URL_SERVER + "api/";
    private static String        URL_SERVER_APP_API      = host("https://app.appbuilder.example/", "app") + "api/";

    /**
     * Root for the few endpoints that must go to the rtd host instead of the main API root; see
     * the driver location, driver view, check order and location update URLs.
     */
    private static String        URL_SERVER_RTD_API      = host("https://rtd.appbuilder.example/", "rtd") + "api/v3/";

    /**
     * Storage host: the message and form file uploads use its "api/v3/" root, and
     * URL_SERVER_STORAGE_FORM uses its "api/" root.
     */
    private static String               URL_SERVER_STORAGE              = host("https://storage.appbuilder.example/", "storage");
    private static String               URL_SERVER_STORAGE_API_SRC      = URL_SERVER_STORAGE + "api/";
    private static String               URL_SERVER_STORAGE_API          = URL_SERVER_STORAGE + "api/v3/";

    /**
     * Policy and terms pages sit on the link host, not on an API root.
     */
    public static  String               URL_SERVER_POLICY       = URL_SERVER_REBORN + "pcy";
    public static  String               URL_SERVER_TERM         = URL_SERVER_REBORN + "trm";

    /**
     * Image prefixes, each ending with a slash so a file name can be appended directly;
     * URL_REFERENCE_JGJK is the exception, a complete file address.
     */
    public static String URL_USER_PHOTO         = URL_SERVER_API_SRC + "userphoto/";
    public static String URL_APP_ICON           = URL_SERVER_API_SRC + "appicon/";
    public static String URL_APP_IMAGE          = URL_SERVER_API_SRC + "appimage/";
    public static String URL_APP_SPLASH         = URL_SERVER_API_SRC + "appsplash/";
    public static String URL_APP_POPUP          = URL_SERVER_API_SRC + "apppopup/";
    public static String URL_APP_SLIDER          = URL_SERVER_API_SRC + "appslider/";
    public static String URL_REFERENCE_JGJK     = URL_SERVER_API_SRC + "reference/logo.png";
    public static String URL_COMP_ICON          = URL_SERVER_API_SRC + "compicon/";
    public static String URL_COMP_BACKGROUND    = URL_SERVER_API_SRC + "compbackground/";
    public static String URL_ITEM_IMAGE         = URL_SERVER_API_SRC + "listimage/";
    public static String URL_APP_DRIVER_ICON    = URL_SERVER_API_SRC + "appdrivericon/";
    public static String URL_REVIEW_IMAGE       = URL_SERVER_API_SRC + "reviewimage/";

    public static String URL_SERVER_STORAGE_FORM = URL_SERVER_STORAGE_API_SRC + "form/";

    /**
     * Endpoints on the main API root, each a path ending in ".php" under "api/v3/"; changing
     * URL_SERVER_API moves them all at once.
     */
    public static String URL_REGISTER                                   = URL_SERVER_API + "basic/register.php";
    public static String URL_LOGIN                                      = URL_SERVER_API + "basic/login.php";
    public static String URL_LOGOUT                                     = URL_SERVER_API + "basic/logout.php";
    public static String URL_LOGOUT_ALL                                 = URL_SERVER_API + "basic/logout_all.php";
    public static String URL_FORGOT                                     = URL_SERVER_API + "basic/forgot.php";
    public static String URL_RESET_CHECK                                = URL_SERVER_API + "basic/reset_check.php";
    public static String URL_RESET                                      = URL_SERVER_API + "basic/reset.php";
    public static String URL_VERIFY_EMAIL                               = URL_SERVER_API + "basic/verify_email.php";
    public static String URL_VERIFY_EMAIL_VALIDATE                      = URL_SERVER_API + "basic/verify_email_validate.php";

    public static String URL_VIEW_PROVINCE                              = URL_SERVER_API + "rajaongkir/get_province.php";
    public static String URL_VIEW_CITY                                  = URL_SERVER_API + "rajaongkir/get_city.php";
    public static String URL_VIEW_DISTRICT                              = URL_SERVER_API + "rajaongkir/get_district.php";
    public static String URL_VIEW_EXPEDITION                            = URL_SERVER_API + "rajaongkir/get_expedition.php";
    public static String URL_VIEW_EXPEDITION_COURRIER                   = URL_SERVER_API + "rajaongkir/get_expedition_courrier.php";
    public static String URL_VIEW_EXPEDITION_TYPE                       = URL_SERVER_API + "rajaongkir/get_expedition_type.php";
    public static String URL_MY_USER_ADDRESS_VIEW                       = URL_SERVER_API + "myuser/view_address.php";
    public static String URL_MY_USER_ADDRESS_UPDATE                     = URL_SERVER_API + "myuser/update_address.php";

    public static String URL_ITEM_VIEW                                  = URL_SERVER_API + "item/view.php";
    public static String URL_ITEM_VIEW_DRIVER                           = URL_SERVER_API + "item/view_driver.php";
    public static String URL_ITEM_VIEW_DIRECTION                        = URL_SERVER_API + "item/view_direction.php";
    public static String URL_ITEM_VIEW_CHILDREN                         = URL_SERVER_API + "item/view_children.php";
    public static String URL_ITEM_LIKE                                  = URL_SERVER_API + "item/like.php";
    public static String URL_ITEM_ADD_CART                              = URL_SERVER_API + "item/add_cart.php";
    public static String URL_ITEM_ADD_CART_VARIANT                      = URL_SERVER_API + "item/add_cart_variant.php";
    public static String URL_ITEM_ADD_BULK_CART                         = URL_SERVER_API + "item/add_bulk_cart.php";
    public static String URL_ITEM_REVIEW                                = URL_SERVER_API + "item/review.php";

    public static String URL_MESSAGE_CONVERSATION_SEND                  = URL_SERVER_API + "message/send.php";
    public static String URL_MESSAGE_CONVERSATION_SEND_BROADCAST        = URL_SERVER_API + "message/send_broadcast.php";
    public static String URL_MESSAGE_CONVERSATION_SEND_BROADCAST_IMAGE  = URL_SERVER_API + "message/send_broadcast_image.php";
    public static String URL_MESSAGE_CONVERSATION_UPLOAD_BROADCAST_IMAGE= URL_SERVER_API + "message/upload_broadcast_image.php";
    public static String URL_MESSAGE_CONVERSATION_UPLOAD_IMAGE          = URL_SERVER_API + "message/upload_image.php";
    /**
     * Unlike the other message endpoints, the two file uploads go to the storage host's root.
     */
    public static String URL_MESSAGE_CONVERSATION_UPLOAD_FILE           = URL_SERVER_STORAGE_API + "message/upload_file.php";
    public static String URL_MESSAGE_CONVERSATION_UPLOAD_FILE_TYPE      = URL_SERVER_STORAGE_API + "message/upload_file_type.php";
    public static String URL_MESSAGE_REMOVE_MESSAGE_HEADER              = URL_SERVER_API + "message/remove_message_header.php";
    public static String URL_MESSAGE_REMOVE_MESSAGE                     = URL_SERVER_API + "message/remove_message.php";

    /**
     * Form file uploads also go to the storage host, next to the message uploads.
     */
    public static String URL_FORM_UPLOAD_FILE                         = URL_SERVER_STORAGE_API + "form/upload_file.php";
    public static String URL_FORM_UPLOAD_FILE_TYPE                    = URL_SERVER_STORAGE_API + "form/upload_file_type.php";

    public static String URL_CART_HEADER                                = URL_SERVER_API + "cart/header.php";
    public static String URL_CART_VIEW                                  = URL_SERVER_API + "cart/view.php";
    public static String URL_CART_VIEW_APP                              = URL_SERVER_API + "cart/view_app.php";
    public static String URL_CART_VIEW_ADDRESS                          = URL_SERVER_API + "cart/view_address.php";
    public static String URL_CART_DELETE                                = URL_SERVER_API + "cart/delete.php";
    public static String URL_CART_CHECKOUT                              = URL_SERVER_API + "cart/checkout.php";
    public static String URL_CART_PAYMENT_TYPE                          = URL_SERVER_API + "cart/payment_type.php";
    public static String URL_CART_VIEW_ITEM                             = URL_SERVER_API + "cart/view_item.php";
    public static String URL_CART_CHECK_DISCOUNT                        = URL_SERVER_API + "cart/check_discount.php";

    public static String URL_APP_VIEW                                   = URL_SERVER_API + "app/view.php";
    public static String URL_APP_CHECK_REVIEW                           = URL_SERVER_API + "app/check_review.php";
    public static String URL_APP_VIEW_DRIVER                            = URL_SERVER_API + "app/view_driver.php";
    public static String URL_APP_VIEW_LIST                              = URL_SERVER_API + "app/view_list.php";

    public static String URL_ORDER_CHECKOUT                             = URL_SERVER_API + "order/checkout.php";
    public static String URL_ORDER_DRIVER_FIND                          = URL_SERVER_API + "order/driver_find.php";

    public static String URL_ITEM_DISCUSSION                            = URL_SERVER_API + "item/discussion.php";
    public static String URL_ITEM_DISCUSSION_ADD                        = URL_SERVER_API + "item/discussion_add.php";
    public static String URL_ITEM_DISCUSSION_CHILD                      = URL_SERVER_API + "item/discussion_child.php";
    public static String URL_ITEM_DISCUSSION_CHILD_ADD                  = URL_SERVER_API + "item/discussion_child_add.php";

    public static String URL_MESSAGE_CONVERSATION_GET                   = URL_SERVER_API + "message/get.php";
    public static String URL_ORDER_CHECKOUT_SERVICE                     = URL_SERVER_API + "order/checkout_service.php";
    public static String URL_ORDER_CHECKOUT_PPOB                        = URL_SERVER_API + "order/checkout_ppob.php";
    public static String URL_ORDER_VIEW_CHECKOUT                        = URL_SERVER_API + "order/view_checkout.php";
    public static String URL_ORDER_VIEW_CHECK_PAYMENT                   = URL_SERVER_API + "order/view_check_payment.php";
    public static String URL_ORDER_VIEW_ACCEPTED_PAYMENT                = URL_SERVER_API + "order/view_accepted_payment.php";
    public static String URL_ORDER_VIEW_DETAIL                          = URL_SERVER_API + "order/view_detail.php";
    public static String URL_ORDER_VIEW_DETAIL_DRIVER                   = URL_SERVER_API + "order/view_detail_driver.php";
    public static String URL_ORDER_CONFIRM_PAYMENT                      = URL_SERVER_API + "order/confirm_payment.php";
    public static String URL_ORDER_VIEW_DETAIL_PAYMENT                  = URL_SERVER_API + "order/view_detail_payment.php";
    public static String URL_ORDER_VIEW_TRACK                           = URL_SERVER_API + "order/view_track.php";
    public static String URL_ORDER_RECEIVE                              = URL_SERVER_API + "order/receive.php";
    public static String URL_ORDER_CANCEL                               = URL_SERVER_API + "order/cancel.php";
    public static String URL_ORDER_CONFIRM_DRIVER                       = URL_SERVER_API + "order/confirm_driver.php";
    public static String URL_ORDER_DRIVER_CANCEL                        = URL_SERVER_API + "order/driver_cancel.php";
    public static String URL_ORDER_DRIVER_DONE                          = URL_SERVER_API + "order/driver_done.php";
    public static String URL_ORDER_DRIVER_PROCESS                       = URL_SERVER_API + "order/driver_process.php";
    public static String URL_ORDER_DRIVER_ADJUST_PRICE                  = URL_SERVER_API + "order/driver_adjust_price.php";

    public static String URL_ORDER_GIVE_REVIEW                          = URL_SERVER_API + "order/give_review.php";
    public static String URL_ORDER_GIVE_COMPLAIN                        = URL_SERVER_API + "order/give_complain.php";
    public static String URL_ORDER_UPLOAD_REVIEW_IMAGE                  = URL_SERVER_API + "order/upload_review_image.php";
    public static String URL_ORDER_UPLOAD_COMPLAIN_IMAGE                = URL_SERVER_API + "order/upload_complain_image.php";

    public static String URL_ORDER_CHECKOUT_COURRIER                    = URL_SERVER_API + "order/checkout_courrier.php";
    public static String URL_ORDER_CHECKOUT_TOPUP                       = URL_SERVER_API + "order/checkout_topup.php";
    public static String URL_ORDER_CHECKOUT_WITHDRAW                    = URL_SERVER_API + "order/checkout_withdraw.php";

    public static String URL_ACCOUNT_PROFILE                            = URL_SERVER_API + "account/profile.php";
    public static String URL_ACCOUNT_PROFILE_VIEW                       = URL_SERVER_API + "account/profile_view.php";
    public static String URL_ACCOUNT_PROFILE_UPDATE                     = URL_SERVER_API + "account/profile_update.php";
    public static String URL_ACCOUNT_SETTING_PASSWORD_UPDATE            = URL_SERVER_API + "account/password_update.php";
    public static String URL_ACCOUNT_SHOPPING_VIEW                      = URL_SERVER_API + "account/shopping_view.php";
    public static String URL_ACCOUNT_BALANCE_VIEW                       = URL_SERVER_API + "account/balance_view.php";
    public static String URL_ACCOUNT_PROFILE_UPLOAD_PHOTO               = URL_SERVER_API + "account/upload_photo.php";
    public static String URL_ACCOUNT_SETTING_SHIPMENT_VIEW              = URL_SERVER_API + "account/shipment_view.php";
    public static String URL_ACCOUNT_SETTING_SHIPMENT_UPDATE            = URL_SERVER_API + "account/shipment_update.php";
    public static String URL_ACCOUNT_SETTING_PASSWORD_VIEW              = URL_SERVER_API + "account/password_view.php";
    public static String URL_ACCOUNT_DISCUSSION_VIEW                    = URL_SERVER_API + "account/discussion_view.php";
    public static String URL_ACCOUNT_DRIVER_UPDATE                      = URL_SERVER_API + "account/driver_update.php";
    public static String URL_ACCOUNT_DRIVER_CANCEL                      = URL_SERVER_API + "account/driver_cancel.php";
    public static String URL_ACCOUNT_DRIVER_UPDATE_ORDER                = URL_SERVER_API + "account/driver_update_order.php";
    /**
     * These three driver and order-check endpoints use the rtd root while their neighbours stay on
     * the main API root.
     */
    public static String URL_ACCOUNT_DRIVER_UPDATE_LOCATION             = URL_SERVER_RTD_API + "account/driver_update_location_v2.php";
    public static String URL_ACCOUNT_DRIVER_VIEW                        = URL_SERVER_RTD_API + "account/driver_view.php";
    public static String URL_ACCOUNT_CHECK_ORDER                        = URL_SERVER_RTD_API + "account/check_order.php";
    public static String URL_ACCOUNT_DRIVER_WAITING_VIEW                = URL_SERVER_API + "account/driver_waiting_view.php";
    public static String URL_ACCOUNT_DRIVER_HISTORY_VIEW                = URL_SERVER_API + "account/driver_history_view.php";
    public static String URL_ACCOUNT_PARTNER_VIEW                       = URL_SERVER_API + "account/partner_view.php";
    public static String URL_ACCOUNT_PARTNER_UPDATE                     = URL_SERVER_API + "account/partner_update.php";
    public static String URL_ACCOUNT_PARTNER_CANCEL                     = URL_SERVER_API + "account/partner_cancel.php";
    public static String URL_ACCOUNT_PARTNER_UPDATE_ORDER               = URL_SERVER_API + "account/partner_update_order.php";

    public static String URL_PARTNER_VIEW_PRODUCT                       = URL_SERVER_API + "partner/view_product.php";
    public static String URL_PARTNER_VIEW                               = URL_SERVER_API + "partner/view.php";
    public static String URL_PARTNER_VIEW_CHILDREN                      = URL_SERVER_API + "partner/view_children.php";
    public static String URL_PARTNER_VIEW_COMPONENT_PRODUCT             = URL_SERVER_API + "partner/view_component_product.php";
    public static String URL_PARTNER_VIEW_COMPONENT_SUBMENU             = URL_SERVER_API + "partner/view_component_submenu.php";
    public static String URL_PARTNER_VIEW_SALES                         = URL_SERVER_API + "partner/view_sales.php";
    public static String URL_PARTNER_IMAGE_DELETE                       = URL_SERVER_API + "partner/image_delete.php";
    public static String URL_PARTNER_INFO                               = URL_SERVER_API + "partner/view_info.php";
    public static String URL_PARTNER_DELETE                             = URL_SERVER_API + "partner/delete.php";
    public static String URL_PARTNER_UPLOAD_IMAGE                       = URL_SERVER_API + "partner/upload_image.php";
    public static String URL_PARTNER_CREATE_PRODUCT                     = URL_SERVER_API + "partner/create_product.php";
    public static String URL_PARTNER_CREATE_SERVICE                     = URL_SERVER_API + "partner/create_service.php";
    public static String URL_PARTNER_CREATE_BLOG                        = URL_SERVER_API + "partner/create_blog.php";
    public static String URL_PARTNER_CREATE_PLACE                       = URL_SERVER_API + "partner/create_place.php";
    public static String URL_PARTNER_CREATE_PPOB                        = URL_SERVER_API + "partner/create_ppob.php";
    public static String URL_PARTNER_UPDATE_PRODUCT                     = URL_SERVER_API + "partner/update_product.php";
    public static String URL_PARTNER_UPDATE_SERVICE                     = URL_SERVER_API + "partner/update_service.php";
    public static String URL_PARTNER_UPDATE_BLOG                        = URL_SERVER_API + "partner/update_blog.php";
    public static String URL_PARTNER_UPDATE_PLACE                       = URL_SERVER_API + "partner/update_place.php";
    public static String URL_PARTNER_UPDATE_PPOB                        = URL_SERVER_API + "partner/update_ppob.php";
    public static String URL_PARTNER_PRODUCT_VARIANT_CREATE             = URL_SERVER_API + "partner/product_variant_create.php";
    public static String URL_PARTNER_PRODUCT_VARIANT_UPDATE             = URL_SERVER_API + "partner/product_variant_update.php";
    public static String URL_PARTNER_PRODUCT_VARIANT_DELETE             = URL_SERVER_API + "partner/product_variant_delete.php";

    public static String URL_ADMIN_VIEW_SALES                           = URL_SERVER_API + "account/sales_admin_view.php";

    public static String URL_ORDER_SELL_PARTNER_VIEW_DETAIL             = URL_SERVER_API + "ordersell/partner_view_detail.php";
    public static String URL_ORDER_SELL_PARTNER_VIEW_DETAIL_PAYMENT     = URL_SERVER_API + "ordersell/partner_view_detail_payment.php";
    public static String URL_ORDER_SELL_PARTNER_GIVE_COMPLAIN           = URL_SERVER_API + "ordersell/partner_give_complain.php";
    public static String URL_ORDER_SELL_PARTNER_UPLOAD_COMPLAIN_IMAGE   = URL_SERVER_API + "ordersell/partner_upload_complain_image.php";
    public static String URL_ORDER_SELL_PARTNER_REJECT                  = URL_SERVER_API + "ordersell/partner_reject.php";
    public static String URL_ORDER_SELL_PARTNER_ACCEPT_ORDER            = URL_SERVER_API + "ordersell/partner_accept_order.php";
    public static String URL_ORDER_SELL_PARTNER_CONFIRM_PAYMENT_ORDER   = URL_SERVER_API + "ordersell/partner_confirm_payment_order.php";
    public static String URL_ORDER_SELL_PARTNER_SUBMIT_WAYBILL          = URL_SERVER_API + "ordersell/partner_submit_waybill.php";
    public static String URL_ORDER_SELL_PARTNER_VIEW_TRACK              = URL_SERVER_API + "ordersell/partner_view_track.php";
    public static String URL_ORDER_SELL_PARTNER_DONE                    = URL_SERVER_API + "ordersell/partner_done.php";

    public static String URL_ORDER_SELL_ADMIN_VIEW_DETAIL               = URL_SERVER_API + "ordersell/admin_view_detail.php";
    public static String URL_ORDER_SELL_ADMIN_VIEW_DETAIL_PAYMENT       = URL_SERVER_API + "ordersell/admin_view_detail_payment.php";
    public static String URL_ORDER_SELL_ADMIN_REJECT                    = URL_SERVER_API + "ordersell/admin_reject.php";
    public static String URL_ORDER_SELL_ADMIN_DRIVER_DONE               = URL_SERVER_API + "ordersell/admin_driver_done.php";
    public static String URL_ORDER_SELL_ADMIN_DRIVER_CANCEL             = URL_SERVER_API + "ordersell/admin_driver_cancel.php";
    public static String URL_ORDER_SELL_ADMIN_ACCEPT_ORDER              = URL_SERVER_API + "ordersell/admin_accept_order.php";
    public static String URL_ORDER_SELL_ADMIN_CONFIRM_PAYMENT_ORDER     = URL_SERVER_API + "ordersell/admin_confirm_payment_order.php";

    public static String URL_FIREBASE_REFRESH_TOKEN = URL_SERVER_API + "basic/firebase_refresh_token.php";
    public static String URL_GET_MESSAGE            = URL_SERVER_API + "basic/get_message_header.php";
    public static String URL_GET_MESSAGE_UNREAD     = URL_SERVER_API + "basic/get_message_header_unread.php";
    /**
     * Forgot-password page on the link host; it ends with a slash so a path segment can follow.
     */
    public static String URL_WEB_FORGOT_PASSWORD    = URL_SERVER_REBORN + "fgt/";

    public static String URL_SEARCH_PRODUCT_APP     = URL_SERVER_API + "search/product_app.php";
    public static String URL_SEARCH_NEAR_ME_APP     = URL_SERVER_API + "search/near_me_app.php";

    public static String URL_OPEN_ORDER     = URL_SERVER_API + "basic/open_order.php";
    public static String URL_LOCATION_UPDATE_ORDER     = URL_SERVER_RTD_API + "basic/location_update_order.php";

    public static String URL_MY_APP_VIEW_BALANCE_REPORT     = URL_SERVER_API + "myapp/view_balance_report.php";
    public static String URL_MY_APP_VIEW_BALANCE_REPORT_TRANSACTION     = URL_SERVER_API + "myapp/view_balance_report_transaction.php";

    /**
     * Ends with an open query parameter, so the caller must append the view uid directly;
     * URL_EXCHANGE_REWARD below ends the same way with its own parameter.
     */
    public static String URL_APP_COURRIER_ICON_VIEW_ALL         = URL_SERVER_APP_API + "app/courierIcon/all?view_uid=";
    /**
     * Endpoints on the app host use path-style names without ".php", unlike those on the main API
     * root.
     */
    public static String URL_APP_CHANGE_EMAIL                   = URL_SERVER_APP_API + "changeEmail";
    public static String URL_LOGIN_TOKEN                        = URL_SERVER_APP_API + "loginToken";
    public static String URL_VERIFY_TOKEN                       = URL_SERVER_APP_API + "verifyToken";
    public static String URL_APP_NOTIFICATIONS                  = URL_SERVER_APP_API + "notifications";
    public static String URL_APP_PARTNER_DISCOUNT               = URL_SERVER_APP_API + "partner/discount";

    public static String URL_APP_ADMIN_MESSAGE                  = URL_SERVER_APP_API + "appMessage";
    public static String URL_APP_ADMIN_GET_MESSAGE              = URL_SERVER_APP_API + "adminMessage";
    public static String URL_APP_ADMIN_SEND_MESSAGE             = URL_SERVER_APP_API + "sendMessageAdmin";

    public static String URL_APP_USER_MESSAGE                   = URL_SERVER_APP_API + "user/message";
    public static String URL_APP_USER_MESSAGE_SHOW              = URL_SERVER_APP_API + "user/message/show";
    public static String URL_APP_USER_MESSAGE_SEND              = URL_SERVER_APP_API + "user/message/send";
    public static String URL_APP_USER_MESSAGE_IMAGE_SEND        = URL_SERVER_APP_API + "user/message/image/send";

    public static String URL_APP_ADMIN_SEND_IMAGE               = URL_SERVER_APP_API + "sendPicturesAdmin";

    public static String URL_APP_LIST_SEARCH                    = URL_SERVER_APP_API + "list/search";

    public static String URL_APP_APP_VIEW                          = URL_SERVER_APP_API + "app";

    public static String URL_APP_CREATE_PIN                          = URL_SERVER_APP_API + "user/createPin";

    public static String URL_APP_UPDATE_PIN                          = URL_SERVER_APP_API + "user/updatePin";

    public static String URL_APP_FORM                       = URL_SERVER_APP_API + "form";

    public static String URL_APP_FORM_SUBMIT                = URL_SERVER_APP_API + "form/submit";

    public static String URL_APP_FORM_SUBMIT_VIEW           = URL_SERVER_APP_API + "form/submit/view";

    public static String URL_APP_SMS_REQUEST_CODE           = URL_SERVER_APP_API + "sms/requestCode";

    public static String URL_APP_SMS_VERIFY           = URL_SERVER_APP_API + "sms/verify";

    public static String URL_APP_MISSCALL_VERIFY           = URL_SERVER_APP_API + "sms/verify";

    public static String URL_APP_SMS_VALIDATE_NUMBER               = URL_SERVER_APP_API + "sms/validateNumber";

    public static String URL_APP_BROADCAST               = URL_SERVER_APP_API + "broadcast";

    public static String URL_APP_ORDER_PAYMENT_API_CHECK = URL_SERVER_APP_API + "order/paymentApi/check";

    /**
     * Ends with a slash so a further path segment can be appended.
     */
    public static String URL_AUTH = URL_SERVER_APP_API + "app/auth/";

    public static String URL_USER_DRIVER_REGISTER = URL_SERVER_APP_API + "user/driver/register";

    public static String URL_ACCOUNT_PROFILE_NEW = URL_SERVER_APP_API + "profile";

    public static String URL_ACCOUNT_EXCHANGE_REWARD = URL_SERVER_APP_API + "app/rewards";

    public static String URL_EXCHANGE_REWARD = URL_SERVER_APP_API + "customer/points/exchange?unique_id=";

    public static String URL_LIST_REFERRAL = URL_SERVER_APP_API + "appreferral";

    /**
     * Format with four arguments in this order: origin latitude, origin longitude, destination
     * latitude, destination longitude; values 1, 2, 3 and 4 give origin=1,2 and destination=3,4.
     * openMapUrl can open the resulting address.
     */
    public static String URL_MAP_DIRECTIONS = "https://www.google.com/maps/dir/?api=1&origin=%s,%s&destination=%s,%s";

    /**
     * Regular expression for order numbers: "JJ" followed by at least seven digits, so "JJ1234567"
     * matches and "JJ123456" does not.
     */
    public static String PATTERN_ORDER_NO           = "JJ\\d{7,}";
    /**
     * The formatted prefix is placed into the expression unescaped: prefix "AB" gives AB followed
     * by seven or more digits, but a prefix holding symbols such as "." or "+" changes what
     * matches.
     */
    public static String PATTERN_ORDER_NO_CUSTOM    = "%s\\d{7,}";
    public static String PATTERN_LINK_VIEW          = "https://link.appbuilder.example/p/";
    public static String PATTERN_COMPONENT_VIEW     = "https://link.appbuilder.example/m/";
    public static String PATTERN_FORM_VIEW          = "https://link.appbuilder.example/f/";

    /**
     * PATTERN_ACTION_VIEW is a prefix of every other PATTERN_ACTION_ string, so a startsWith test
     * against it also accepts all of them; test the specific prefixes first when they must be told
     * apart.
     */
    public static String PATTERN_ACTION_VIEW = "https://link.appbuilder.example/act/";
    public static String PATTERN_ACTION_ADMIN = "https://link.appbuilder.example/act/admin";
    public static String PATTERN_ACTION_TOPUP = "https://link.appbuilder.example/act/topup";
    public static String PATTERN_ACTION_WITHDRAW = "https://link.appbuilder.example/act/withdraw";
    public static String PATTERN_ACTION_NEARME = "https://link.appbuilder.example/act/nearme";
    public static String PATTERN_ACTION_CART = "https://link.appbuilder.example/act/cart";
    public static String PATTERN_ACTION_ACCOUNT = "https://link.appbuilder.example/act/account";
    public static String PATTERN_ACTION_SEARCH = "https://link.appbuilder.example/act/search";
    public static String PATTERN_ACTION_REGISTER_DRIVER = "https://link.appbuilder.example/act/driver";
    public static String PATTERN_ACTION_REGISTER_PARTNER = "https://link.appbuilder.example/act/partner";

    /**
     * Package-style prefix for every extra key below; it is declared before them because their
     * initializers read it while the class loads.
     */
    private static String EXTRA_BASE = "com.milalia.gondesselaludihati";

    /**
     * Intent extra keys. CTAOnClick sets the list view id, form id, search query, search label and
     * message from/to keys with them, and the receiving screen must read the same key and value
     * type.
     */
    public static String EXTRA_SELECTED_APP_VIEW_ID               = EXTRA_BASE + ".selected_app_view_id";
    public static String EXTRA_SELECTED_DISCSUSSION_VIEW_ID      = EXTRA_BASE + ".selected_discussion_view_id";
    public static String EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID     = EXTRA_BASE + ".selected_message_from_view_id";
    public static String EXTRA_SELECTED_MESSAGE_FROM_TYPE        = EXTRA_BASE + ".selected_message_from_type";
    public static String EXTRA_SELECTED_MESSAGE_TO_VIEW_ID       = EXTRA_BASE + ".selected_message_to_view_id";
    public static String EXTRA_SELECTED_MESSAGE_TO_TYPE          = EXTRA_BASE + ".selected_message_to_type";
    public static String EXTRA_SELECTED_MESSAGE_ADMIN_FLAG        = EXTRA_BASE + ".selected_message_admin_flag";
    public static String EXTRA_SELECTED_MESSAGE_CONTENT        = EXTRA_BASE + ".selected_message_content";
    public static String EXTRA_SELECTED_ORDER_ID                  = EXTRA_BASE + ".selected_order_id";
    public static String EXTRA_SELECTED_ORDER_ADMIN_FLAG          = EXTRA_BASE + ".selected_order_admin_flag";
    public static String EXTRA_SELECTED_ORDER_DRIVER_FIND         = EXTRA_BASE + ".selected_driver_find";
    public static String EXTRA_SELECTED_DRIVER_DURATION           = EXTRA_BASE + ".selected_driver_duration";
    public static String EXTRA_SELECTED_DRIVER_AUTO_ACCEPT        = EXTRA_BASE + ".selected_driver_auto_accept";
    public static String EXTRA_SELECTED_NOTIFICATION_START        = EXTRA_BASE + ".selected_notification_start";
    public static String EXTRA_SELECTED_NOTIFICATION_ID           = EXTRA_BASE + ".selected_notification_id";
    public static String EXTRA_DRIVER_FLAG                        = EXTRA_BASE + ".driver_flag";
    public static String EXTRA_PARTNER_FLAG                        = EXTRA_BASE + ".partner_flag";
    public static String EXTRA_SELECTED_LIST_ORIGIN_PROVINCE      = EXTRA_BASE + ".selected_list_origin_province";
    public static String EXTRA_SELECTED_LIST_ORIGIN_CITY          = EXTRA_BASE + ".selected_list_origin_city";
    public static String EXTRA_SELECTED_LIST_ORIGIN_DISTRICT      = EXTRA_BASE + ".selected_list_origin_district";
    public static String EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT = EXTRA_BASE + ".selected_list_origin_name_district";
    public static String EXTRA_SELECTED_LIST_VIEW_ID              = EXTRA_BASE + ".selected_list_view_id";
    public static String EXTRA_SELECTED_LIST_PARENT_ID            = EXTRA_BASE + ".selected_list_parent_id";
    public static String EXTRA_SELECTED_LIST_PARTNER_ID           = EXTRA_BASE + ".selected_list_partner_id";
    public static String EXTRA_SELECTED_LIST_PARENT_NAME          = EXTRA_BASE + ".selected_list_parent_name";
    public static String EXTRA_SELECTED_LIST_COURRIER_FLAG        = EXTRA_BASE + ".selected_list_courrier_flag";
    public static String EXTRA_SELECTED_APP_CODENAME              = EXTRA_BASE + ".selected_app_codename";
    public static String EXTRA_SELECTED_LIST_NUMBER_ID            = EXTRA_BASE + ".selected_list_number_id";
    public static String EXTRA_SEARCH_QUERY                       = EXTRA_BASE + ".search_query";
    public static String EXTRA_SEARCH_LABEL                       = EXTRA_BASE + ".search_label";
    public static String EXTRA_URL                                = EXTRA_BASE + ".url";
    public static String EXTRA_SELECTED_COMPONENT_ID              = EXTRA_BASE + ".selected_component_id";
    public static String EXTRA_SELECTED_LIST_ID                   = EXTRA_BASE + ".selected_list_id";
    public static String EXTRA_SELECTED_COMPONENT_NAME            = EXTRA_BASE + ".selected_component_name";
    public static String EXTRA_SELECTED_APP_USE_QUANTITY          = EXTRA_BASE + ".app_use_quantity";
    public static String EXTRA_SELECTED_LIST_COURRIER_PRICE_ID    = EXTRA_BASE + ".selected_list_courrier_price_id";
    public static String EXTRA_SELECTED_LIST_COURRIER_PRICE_GREATER_THAN   = EXTRA_BASE + ".selected_list_courrier_price_greater_than";
    public static String EXTRA_SELECTED_LIST_COURRIER_PRICE_PRICE    = EXTRA_BASE + ".selected_list_courrier_price_price";
    public static String EXTRA_SELECTED_LIST_COURRIER_SERVICE_ID                   = EXTRA_BASE + ".selected_list_courrier_service_id";
    public static String EXTRA_SELECTED_LIST_COURRIER_SERVICE_NAME                 = EXTRA_BASE + ".selected_list_courrier_service_name";
    public static String EXTRA_SELECTED_LIST_COURRIER_SERVICE_PRICE                = EXTRA_BASE + ".selected_list_courrier_service_price";
    public static String EXTRA_SELECTED_LIST_COURRIER_SERVICE_REQUIRED             = EXTRA_BASE + ".selected_list_courrier_service_required";
    public static String EXTRA_SELECTED_LIST_COURRIER_SERVICE_MAX_QTY              = EXTRA_BASE + ".selected_list_courrier_service_max_qty";
    public static String EXTRA_SELECTED_LIST_PRODUCT_VARIANT_ID                    = EXTRA_BASE + ".selected_list_product_variant_id";
    public static String EXTRA_SELECTED_LIST_PRODUCT_VARIANT_NAME                  = EXTRA_BASE + ".selected_list_product_variant_name";
    public static String EXTRA_SELECTED_LIST_PRODUCT_VARIANT_PRICE                 = EXTRA_BASE + ".selected_list_product_variant_price";
    public static String EXTRA_SELECTED_LIST_PRODUCT_VARIANT_QUANTITY              = EXTRA_BASE + ".selected_list_product_variant_quantity";
    public static String EXTRA_SELECTED_DISCOUNT_ID               = EXTRA_BASE + ".selected_discount_id";
    public static String EXTRA_SELECTED_FORM_ID                   = EXTRA_BASE + ".selected_form_id";
    public static String EXTRA_SELECTED_LINK_VIEW_OPEN            = EXTRA_BASE + ".link_view_open";
    public static String EXTRA_SELECTED_EMAIL                     = EXTRA_BASE + ".selected_email";
    public static String EXTRA_SELECTED_TOKEN                = EXTRA_BASE + ".selected_token";
    public static String EXTRA_SELECTED_TYPE                = EXTRA_BASE + ".selected_type";
    public static String EXTRA_SELECTED_USERNAME                = EXTRA_BASE + ".selected_username";

    /**
     * Private keys: TAG_BEARER_TOKEN and TAG_PROFILE are read from replies, TAG_ACCESS_TOKEN and
     * TAG_PARTNER_STATUS are sent as form fields, the two form-flag keys are read from the partner
     * reply, and the remaining ones tag requests in the queue and in the log. TAG_BEARER_TOKEN
     * holds the same text as TAG_TOKEN but serves as a reply key.
     */
    private static final String TAG_BEARER_TOKEN                    = "token";
    private static final String TAG_PROFILE                    = "profile";
    private static final String TAG_ACCESS_TOKEN                    = "access_token";
    private static final String TAG_BALANCE_TOPUP                       = "balance_topup";
    private static final String TAG_BALANCE_WITHDRAW                     = "balance_withdraw";
    private static final String TAG_UPDATE_ACCOUNT_PARTNER              = "update_account_partner";
    private static final String TAG_PARTNER_STATUS                      = "partner_status";
    private static final String TAG_PARTNER_REGISTER_FORM_FLAG          = "partner_register_form_flag";
    private static final String TAG_PARTNER_REGISTER_FORM_VIEW_UID      = "partner_register_form_view_uid";
    private static final String TAG_LOAD_ACCOUNT_PROFILE                = "load_account_profile";
    private static final String TAG_LOAD_BEARER_TOKEN                   = "load_bearer_token";

    // smart webview
    static boolean  ASWP_JSCRIPT    = SmartWebView.ASWP_JSCRIPT,
            ASWP_MULFILE    = SmartWebView.ASWP_MULFILE,
            ASWP_LOCATION   = SmartWebView.ASWP_LOCATION,
            ASWP_RATINGS    = SmartWebView.ASWP_RATINGS,
            ASWP_PBAR       = SmartWebView.ASWP_PBAR,
            ASWP_ZOOM       = false,
            ASWP_SFORM      = SmartWebView.ASWP_SFORM,
            ASWP_OFFLINE    = SmartWebView.ASWP_OFFLINE,
            ASWP_EXTURL     = SmartWebView.ASWP_EXTURL;

    /**
     * True only when an active network exists and reports itself connected; with no active
     * network, getActiveNetworkInfo returns null and the result is false.
     */
    public static boolean isOnline(Activity activity)
    {
        ConnectivityManager  connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo         = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Same check taking a plain Context; the profile, partner and token helpers below use this
     * overload.
     */
    public static boolean isOnline(Context context)
    {
        ConnectivityManager  connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo         = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Compresses at quality 100, as PNG when imageType equals "png" exactly and as JPEG for any
     * other value, then Base64-encodes the bytes with DEFAULT flags, which wrap the output into
     * lines. The receiving side must accept those line breaks.
     */
    public static String getStringImage(Bitmap bitmap, String imageType)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (imageType.equals(IMAGE_TYPE_PNG))
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        else
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

        byte[] imageByte = byteArrayOutputStream.toByteArray();
        // Encodes the whole compressed byte array in memory, so a large bitmap yields a string
        // about a third larger than its compressed size.
        return Base64.encodeToString(imageByte, Base64.DEFAULT);
    }

    /**
     * Removes all children first, so a second call replaces the earlier stars instead of appending
     * five more.
     */
    public static void setRating(Activity activity, LinearLayout ratingLayout, int rating)
    {
        ratingLayout.removeAllViews();
        // One LayoutParams object is shared by every star, so all get the same width, height and
        // end margin from the dimension resources.
        LinearLayout.LayoutParams layoutStar = new LinearLayout.LayoutParams(activity.getResources().getDimensionPixelSize(R.dimen.item_view_rating_star_width),
                activity.getResources().getDimensionPixelSize(R.dimen.item_view_rating_star_height));
        layoutStar.setMargins(0, 0, activity.getResources().getDimensionPixelSize(R.dimen.item_view_rating_star_margin_end), 0);
        // The first rating stars are filled and the rest transparent: rating 3 gives three filled
        // and two empty, 0 or less gives none filled, and 6 or more gives all five filled.
        for (int i = 1; i <= STAR_LENGTH; i++)
        {
            ImageView star = new ImageView(activity);
            star.setScaleType(ImageView.ScaleType.FIT_CENTER);
            star.setLayoutParams(layoutStar);
            if (i <= rating) star.setImageResource(R.drawable.star);
            else star.setImageResource(R.drawable.star_transparant);
            ratingLayout.addView(star);
        }
    }


    /**
     * Inflates the popup layout, shows it as a drop-down anchored to view and offset by x and y
     * pixels, then fills in title and message; the returned window lets the caller dismiss it.
     */
    public static PopupWindow showPopup(Activity activity, View view, String title, String message, int x, int y)
    {
        LayoutInflater    inflater    = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View              layout      = inflater.inflate(R.layout.popup, (ViewGroup) activity.findViewById(R.id.popup));
        PopupWindow       popup       = new PopupWindow(activity);
        popup.setContentView(layout);
        popup.setFocusable(true);
        // Width comes from a fixed dimension resource, so long messages wrap inside it.
        popup.setWidth(activity.getResources().getDimensionPixelSize(R.dimen.popup_basic_width));
        // Gives the window a non-null background from a 1x1 bitmap, which older platform versions
        // need before a touch outside closes a focusable popup.
        popup.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        // Falls back to the dimension resource while no height has been set on the window.
        if (popup.getHeight() == 0) popup.setHeight(activity.getResources().getDimensionPixelSize(R.dimen.popup_basic_height));
        popup.showAsDropDown(view, x, y);
        // Texts are filled after showing; the content view is already attached, so they appear
        // without showing the window again.
        TextView  text    = layout.findViewById(R.id.popup_title);
        text.setText(title);
        text  = layout.findViewById(R.id.popup_message);
        text.setText(message);
        return popup;
    }

    /**
     * Spans only the first occurrence of key: text "Read the terms" with key "terms" gives the
     * range 9 to 14. If key is absent, indexOf returns -1 and setSpan rejects the range with an
     * exception, so the caller must ensure key occurs.
     */
    public static void applySpan(SpannableString spannableString, String key, ClickableSpan clickableSpan)
    {
        int start   = spannableString.toString().indexOf(key);
        spannableString.setSpan(clickableSpan, start, start + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // Opens a Google Maps link in the Maps app, else in any app that takes it; with none, nothing opens
    public static void openMapUrl(Context context, String url) {
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mapIntent.setPackage("com.google.android.apps.maps");
        try {
            context.startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            // Clearing the package turns the same intent back into an implicit one that any app
            // handling the view action may take.
            mapIntent.setPackage(null);
            try {
                context.startActivity(mapIntent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    //
    // start check valid ~ return true if valid
    //
    public static final boolean isValidUrl(CharSequence target)
    {
        // Null gives false; matches() rather than find() is used, so the whole text must fit
        // Patterns.WEB_URL and a URL embedded in other words fails.
        if (target == null) return false;
        else return Patterns.WEB_URL.matcher(target).matches();
    }

    public static final boolean isValidPhone(CharSequence target)
    {
        // Requires a leading plus before the platform phone pattern: "+1234567890" can pass while
        // "01234567" fails on the first character. The length check runs before charAt, so an
        // empty string returns false instead of throwing.
        if (target == null) return false;
        else if (target.length() == 0) return false;
        else if (target.charAt(0) != '+') return false;
        else return Patterns.PHONE.matcher(target).matches();
    }

    /**
     * Hides the keyboard only when some view has focus, using that view's window token; with no
     * focused view the call does nothing.
     */
    public static void HideSoftKeyboard(Activity activity)
    {
        View focus = activity.getCurrentFocus();
        if (focus != null)
        {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
    //
    // end check valid ~ return true if valid
    //

    public static boolean isValidEmail(CharSequence target) {
        // Null gives false; otherwise the whole text must fit Patterns.EMAIL_ADDRESS.
        if (target == null) return false;
        else return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    /**
     * The order status helpers below share one code table: each of 0 to 4, -1 to -4 and -99
     * selects the string resource whose name ends with the matching suffix, such as 3 for
     * "_supplier_send" and -99 for "_customer_waiting_process_payment", and any other value
     * selects the "_null" resource. The helpers differ only in the resource prefix, so a new code
     * needs a case in each of them.
     */
    public static String getOrderStatus(int status, Context context)
    {
        String result;
        switch (status) {
            case 0:
                result= context.getResources().getString(R.string.order_status_waiting_supplier_confirmation);
                break;
            case 1:
                result= context.getResources().getString(R.string.order_status_supplier_confirm);
                break;
            case 2:
                result= context.getResources().getString(R.string.order_status_customer_confirm);
                break;
            case 3:
                result= context.getResources().getString(R.string.order_status_supplier_send);
                break;
            case 4:
                result= context.getResources().getString(R.string.order_status_customer_received);
                break;
            case -1:
                result= context.getResources().getString(R.string.order_status_supplier_rejected);
                break;
            case -2:
                result= context.getResources().getString(R.string.order_status_customer_canceled);
                break;
            case -3:
                result= context.getResources().getString(R.string.order_status_supplier_canceled);
                break;
            case -4:
                result= context.getResources().getString(R.string.order_status_customer_not_received);
                break;
            case -99:
                result= context.getResources().getString(R.string.order_status_customer_waiting_process_payment);
                break;
            default:
                result= context.getResources().getString(R.string.order_status_null);
                break;
        }
        return result;
    }

    /**
     * Same code table as getOrderStatus, choosing the order_status_title_ resources.
     */
    public static String getOrderStatusTitle(int status, Context context)
    {
        String result;
        switch (status) {
            case 0:
                result= context.getResources().getString(R.string.order_status_title_waiting_supplier_confirmation);
                break;
            case 1:
                result= context.getResources().getString(R.string.order_status_title_supplier_confirm);
                break;
            case 2:
                result= context.getResources().getString(R.string.order_status_title_customer_confirm);
                break;
            case 3:
                result= context.getResources().getString(R.string.order_status_title_supplier_send);
                break;
            case 4:
                result= context.getResources().getString(R.string.order_status_title_customer_received);
                break;
            case -1:
                result= context.getResources().getString(R.string.order_status_title_supplier_rejected);
                break;
            case -2:
                result= context.getResources().getString(R.string.order_status_title_customer_canceled);
                break;
            case -3:
                result= context.getResources().getString(R.string.order_status_title_supplier_canceled);
                break;
            case -4:
                result= context.getResources().getString(R.string.order_status_title_customer_not_received);
                break;
            case -99:
                result= context.getResources().getString(R.string.order_status_title_customer_waiting_process_payment);
                break;
            default:
                result= context.getResources().getString(R.string.order_status_title_null);
                break;
        }
        return result;
    }

    /**
     * Same code table, choosing the order_status_header_ resources.
     */
    public static String getOrderStatusHeader(int status, Context context)
    {
        String result;
        switch (status) {
            case 0:
                result= context.getResources().getString(R.string.order_status_header_waiting_supplier_confirmation);
                break;
            case 1:
                result= context.getResources().getString(R.string.order_status_header_supplier_confirm);
                break;
            case 2:
                result= context.getResources().getString(R.string.order_status_header_customer_confirm);
                break;
            case 3:
                result= context.getResources().getString(R.string.order_status_header_supplier_send);
                break;
            case 4:
                result= context.getResources().getString(R.string.order_status_header_customer_received);
                break;
            case -1:
                result= context.getResources().getString(R.string.order_status_header_supplier_rejected);
                break;
            case -2:
                result= context.getResources().getString(R.string.order_status_header_customer_canceled);
                break;
            case -3:
                result= context.getResources().getString(R.string.order_status_header_supplier_canceled);
                break;
            case -4:
                result= context.getResources().getString(R.string.order_status_header_customer_not_received);
                break;
            case -99:
                result= context.getResources().getString(R.string.order_status_header_customer_waiting_process_payment);
                break;
            default:
                result= context.getResources().getString(R.string.order_status_header_null);
                break;
        }
        return result;
    }

    /**
     * Driver progress text for codes 0 to 3, each resource used as a format that receives
     * supplierName. Code 2 picks the work text when courrierCategoryFlag is 1 and the send text
     * for any other flag. Any other code returns the order_status_header_null text without
     * formatting.
     */
    public static String getOrderStatusDriver(int status, Context context, String supplierName, int courrierCategoryFlag)
    {
        String result;
        switch (status) {
            case 0:
                result= String.format(context.getResources().getString(R.string.order_detail_driver_go_to_origin), supplierName);
                break;
            case 1:
                result= String.format(context.getResources().getString(R.string.order_detail_driver_reach_origin), supplierName);
                break;
            case 2:
                if (courrierCategoryFlag == 1) result= String.format(context.getResources().getString(R.string.order_detail_driver_work), supplierName);
                else result= String.format(context.getResources().getString(R.string.order_detail_driver_send), supplierName);
                break;
            case 3:
                result= String.format(context.getResources().getString(R.string.order_detail_driver_done), supplierName);
                break;
            default:
                result= context.getResources().getString(R.string.order_status_header_null);
                break;
        }
        return result;
    }

    /**
     * Same code table for sell orders, choosing the order_sell_status_ resources.
     */
    public static String getOrderSellStatus(int status, Context context)
    {
        String result;
        switch (status) {
            case 0:
                result= context.getResources().getString(R.string.order_sell_status_waiting_supplier_confirmation);
                break;
            case 1:
                result= context.getResources().getString(R.string.order_sell_status_supplier_confirm);
                break;
            case 2:
                result= context.getResources().getString(R.string.order_sell_status_customer_confirm);
                break;
            case 3:
                result= context.getResources().getString(R.string.order_sell_status_supplier_send);
                break;
            case 4:
                result= context.getResources().getString(R.string.order_sell_status_customer_received);
                break;
            case -1:
                result= context.getResources().getString(R.string.order_sell_status_supplier_rejected);
                break;
            case -2:
                result= context.getResources().getString(R.string.order_sell_status_customer_canceled);
                break;
            case -3:
                result= context.getResources().getString(R.string.order_sell_status_supplier_canceled);
                break;
            case -4:
                result= context.getResources().getString(R.string.order_sell_status_customer_not_received);
                break;
            case -99:
                result= context.getResources().getString(R.string.order_sell_status_customer_waiting_process_payment);
                break;
            default:
                result= context.getResources().getString(R.string.order_sell_status_null);
                break;
        }
        return result;
    }

    /**
     * Same code table, choosing the order_sell_status_title_ resources.
     */
    public static String getOrderSellStatusTitle(int status, Context context)
    {
        String result;
        switch (status) {
            case 0:
                result= context.getResources().getString(R.string.order_sell_status_title_waiting_supplier_confirmation);
                break;
            case 1:
                result= context.getResources().getString(R.string.order_sell_status_title_supplier_confirm);
                break;
            case 2:
                result= context.getResources().getString(R.string.order_sell_status_title_customer_confirm);
                break;
            case 3:
                result= context.getResources().getString(R.string.order_sell_status_title_supplier_send);
                break;
            case 4:
                result= context.getResources().getString(R.string.order_sell_status_title_customer_received);
                break;
            case -1:
                result= context.getResources().getString(R.string.order_sell_status_title_supplier_rejected);
                break;
            case -2:
                result= context.getResources().getString(R.string.order_sell_status_title_customer_canceled);
                break;
            case -3:
                result= context.getResources().getString(R.string.order_sell_status_title_supplier_canceled);
                break;
            case -4:
                result= context.getResources().getString(R.string.order_sell_status_title_customer_not_received);
                break;
            case -99:
                result= context.getResources().getString(R.string.order_sell_status_title_customer_waiting_process_payment);
                break;
            default:
                result= context.getResources().getString(R.string.order_sell_status_title_null);
                break;
        }
        return result;
    }

    /**
     * Same code table, choosing the order_sell_status_header_ resources.
     */
    public static String getOrderSellStatusHeader(int status, Context context)
    {
        String result;
        switch (status) {
            case 0:
                result= context.getResources().getString(R.string.order_sell_status_header_waiting_supplier_confirmation);
                break;
            case 1:
                result= context.getResources().getString(R.string.order_sell_status_header_supplier_confirm);
                break;
            case 2:
                result= context.getResources().getString(R.string.order_sell_status_header_customer_confirm);
                break;
            case 3:
                result= context.getResources().getString(R.string.order_sell_status_header_supplier_send);
                break;
            case 4:
                result= context.getResources().getString(R.string.order_sell_status_header_customer_received);
                break;
            case -1:
                result= context.getResources().getString(R.string.order_sell_status_header_supplier_rejected);
                break;
            case -2:
                result= context.getResources().getString(R.string.order_sell_status_header_customer_canceled);
                break;
            case -3:
                result= context.getResources().getString(R.string.order_sell_status_header_supplier_canceled);
                break;
            case -4:
                result= context.getResources().getString(R.string.order_sell_status_header_customer_not_received);
                break;
            case -99:
                result= context.getResources().getString(R.string.order_sell_status_header_customer_waiting_process_payment);
                break;
            default:
                result= context.getResources().getString(R.string.order_sell_status_header_null);
                break;
        }
        return result;
    }

    /**
     * Same code table, choosing the order_sell_status_detail_ resources.
     */
    public static String getOrderSellStatusDetail(int status, Context context)
    {
        String result;
        switch (status) {
            case 0:
                result= context.getResources().getString(R.string.order_sell_status_detail_waiting_supplier_confirmation);
                break;
            case 1:
                result= context.getResources().getString(R.string.order_sell_status_detail_supplier_confirm);
                break;
            case 2:
                result= context.getResources().getString(R.string.order_sell_status_detail_customer_confirm);
                break;
            case 3:
                result= context.getResources().getString(R.string.order_sell_status_detail_supplier_send);
                break;
            case 4:
                result= context.getResources().getString(R.string.order_sell_status_detail_customer_received);
                break;
            case -1:
                result= context.getResources().getString(R.string.order_sell_status_detail_supplier_rejected);
                break;
            case -2:
                result= context.getResources().getString(R.string.order_sell_status_detail_customer_canceled);
                break;
            case -3:
                result= context.getResources().getString(R.string.order_sell_status_detail_supplier_canceled);
                break;
            case -4:
                result= context.getResources().getString(R.string.order_sell_status_detail_customer_not_received);
                break;
            case -99:
                result= context.getResources().getString(R.string.order_sell_status_detail_customer_waiting_process_payment);
                break;
            default:
                result= context.getResources().getString(R.string.order_sell_status_detail_null);
                break;
        }
        return result;
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" timestamp in the device time zone, shifts it with
     * plusTimeZone and returns a relative phrase from DateUtils with minute resolution, so a
     * moment three hours back reads as three hours ago in the device language.
     */
    public static String getFriendlyDayString(String getTime, Context context)
    {
        Date date = null;
        // A new formatter per call keeps SimpleDateFormat, which holds parsing state, from being
        // shared between threads.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = dateFormat.parse(getTime);
        } catch (ParseException ex) {
            Log.e("DateTime", "Parsing ISO8601 datetime failed", ex);
        }

        // Applies the same hour shift as the other date helpers before the time is compared with
        // the device clock.
        date = plusTimeZone(date);
        long when = date.getTime();
        long now = System.currentTimeMillis();
        long minMs = DateUtils.MINUTE_IN_MILLIS;    // 1 minute
        CharSequence ago =
                DateUtils.getRelativeTimeSpanString(when, now, minMs);
        return ago.toString();
    }

    /**
     * Same code table as getOrderStatus, choosing the order_status_detail_ resources.
     */
    public static String getOrderStatusDetail(int status, Context context)
    {
        String result;
        switch (status) {
            case 0:
                result= context.getResources().getString(R.string.order_status_detail_waiting_supplier_confirmation);
                break;
            case 1:
                result= context.getResources().getString(R.string.order_status_detail_supplier_confirm);
                break;
            case 2:
                result= context.getResources().getString(R.string.order_status_detail_customer_confirm);
                break;
            case 3:
                result= context.getResources().getString(R.string.order_status_detail_supplier_send);
                break;
            case 4:
                result= context.getResources().getString(R.string.order_status_detail_customer_received);
                break;
            case -1:
                result= context.getResources().getString(R.string.order_status_detail_supplier_rejected);
                break;
            case -2:
                result= context.getResources().getString(R.string.order_status_detail_customer_canceled);
                break;
            case -3:
                result= context.getResources().getString(R.string.order_status_detail_supplier_canceled);
                break;
            case -4:
                result= context.getResources().getString(R.string.order_status_detail_customer_not_received);
                break;
            case -99:
                result= context.getResources().getString(R.string.order_status_detail_customer_waiting_process_payment);
                break;
            default:
                result= context.getResources().getString(R.string.order_status_detail_null);
                break;
        }
        return result;
    }

    /**
     * True only when Integer.parseInt accepts the whole string: "42" and "-7" pass, while "4.2",
     * "" and "2147483648", which lies beyond the int range, fail; null also gives false.
     */
    public static boolean isInteger(String string){
        try {
            Integer.parseInt(string);
        }catch(NumberFormatException nFE){
            return false;
        }catch(NullPointerException nPE){
            return false;
        }
        return true;
    }

    /**
     * Same parse and shift as getFriendlyDayString, then shows the time as "HH:mm" when the
     * shifted moment falls on today's calendar day and month/day as "MM/dd" otherwise. A moment
     * late yesterday therefore shows month/day even when it is only minutes old.
     */
    public static String getFriendlyTimeString(String getTime)
    {
        String result;

        Date date = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = dateFormat.parse(getTime);
        } catch (ParseException ex) {
            Log.e("DateTime", "Parsing ISO8601 datetime failed", ex);
        }

        date = plusTimeZone(date);

        long mills = date.getTime();
        long now = System.currentTimeMillis();

        Date nowDate = new Date(now);
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
        SimpleDateFormat sdfMonth = new SimpleDateFormat("MM/dd", Locale.getDefault());

        // Day equality is tested by formatting both moments as yyyyMMdd in the device zone and
        // comparing the strings.
        if (sdfDate.format(nowDate).equals(sdfDate.format(date))) {
            result = sdfTime.format(mills);
        } else {
            result = sdfMonth.format(mills);
        }

        return result;
    }

    /**
     * Same parse and shift, then reformats without seconds: a time part of 14:05:59 becomes 14:05,
     * dropped rather than rounded.
     */
    public static String getDateInTimezoneString(String getTime)
    {
        Date date = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = dateFormat.parse(getTime);
        } catch (ParseException ex) {
            Log.e("DateTime", "Parsing ISO8601 datetime failed", ex);
        }

        date = plusTimeZone(date);

        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(date);
    }

    /**
     * Adds the device's raw offset in whole hours minus 7 hours. At UTC+7 nothing changes, at
     * UTC+9 two hours are added, and at UTC+0 seven hours are subtracted. originalDate must not be
     * null, since Calendar.setTime throws on null.
     */
    public static Date plusTimeZone(Date originalDate)
    {
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset();
        // getRawOffset leaves out daylight saving, and TimeUnit.convert truncates, so a UTC+5:30
        // device counts as 5 hours and its dates move back 2 hours.
        long hours = TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS);
        Calendar cal = Calendar.getInstance();
        cal.setTime(originalDate);
        cal.add(Calendar.HOUR, (int) hours - 7);
        return cal.getTime();
    }

    /**
     * Glide options: the loading drawable shows while the image loads and not_found replaces it on
     * failure.
     */
    public static RequestOptions defaultRequestOptions()
    {
        return new RequestOptions().placeholder(R.drawable.loading).error(R.drawable.not_found);
    }

    /**
     * Same placeholders, plus a center crop that fills the target view and cuts off the overflow.
     */
    public static RequestOptions centerCropRequestOptions()
    {
        return new RequestOptions().centerCrop().placeholder(R.drawable.loading).error(R.drawable.not_found);
    }

    /**
     * Scales red, green and blue each to 80 percent with rounding and keeps alpha: channels 200,
     * 100 and 255 become 160, 80 and 204.
     */
    public static int darkenColor(int color)
    {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = Math.round(red * 0.80f); // Make sure that values are kept as integers, rounding.
        green = Math.round(green * 0.80f);
        blue = Math.round(blue * 0.80f);

        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    /**
     * Picks the theme color. The stored custom color is used only when the custom flag is 1 and
     * the layout is premium; in every other case the stored layout_color indexes AppColorTabEnum
     * by ordinal, so it must lie between 0 and 4 or values() throws
     * ArrayIndexOutOfBoundsException. Flag 1 without premium and layout_color 1 gives app_blue.
     */
    public static int getColorByPref(Context context)
    {
        int generatedColor;
        PrefManager prefManager         = new PrefManager(context);
        int layout_color                = prefManager.getLayoutColor();
        int layout_color_custom_flag    = prefManager.getLayoutColorCustomFlag();
        int layout_color_custom         = prefManager.getLayoutColorCustom();
        boolean layout_premium_flag     = prefManager.getLayoutPremiumFlag();

        if (layout_color_custom_flag == 1)
        {
            // this color pick from custom
            if (layout_premium_flag) generatedColor = layout_color_custom;
            else generatedColor = ContextCompat.getColor(context, AppColorTabEnum.values()[layout_color].getColorId());
        }
        else
        {
            // use color pick
            generatedColor = ContextCompat.getColor(context, AppColorTabEnum.values()[layout_color].getColorId());
        }
        return generatedColor;
    }

    /**
     * Premium layouts get the stored font color; all others get white.
     */
    public static int getColorFontByPref(Context context)
    {
        int generatedColor;
        PrefManager prefManager         = new PrefManager(context);
        int layout_color_font         = prefManager.getLayoutColorFont();
        boolean layout_premium_flag     = prefManager.getLayoutPremiumFlag();

        // this color pick from custom
        if (layout_premium_flag) generatedColor = layout_color_font;
        else generatedColor = Color.WHITE;

        return generatedColor;
    }

    /**
     * Paints the background with the theme color and, for text views, the text with the font color
     * so it stays readable against it.
     */
    public static void changeBackgroundColor(Context context, View view)
    {
        view.setBackgroundColor(getColorByPref(context));
        // Button and CheckBox both extend TextView, so the TextView test alone already covers them
        // and the cast always holds inside this branch.
        if (view instanceof TextView || view instanceof Button || view instanceof CheckBox)
        {
            changeTextColorFont(context, (TextView) view);
        }
    }

    /**
     * Tints the enabled state with the theme color; below Lollipop, where setBackgroundTintList is
     * unavailable, the call does nothing.
     */
    public static void changeBackgroundTintColor(Context context, View view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // set background tint for the enabled state
            ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled,}
                },
                new int[] {getColorByPref(context)}
            );
            view.setBackgroundTintList(colorStateList);
            view.invalidate();
        }
    }

    /**
     * Colors the text with the theme color; with the icon-color preference on, it also fills the
     * background with the font color, giving theme-colored text on a font-colored background.
     */
    public static void changeTextColor(Context context, TextView textView)
    {
        textView.setTextColor(getColorByPref(context));
        PrefManager prefManager         = new PrefManager(context);
        boolean layout_color_icon     = prefManager.getLayoutColorIcon();
        if (layout_color_icon)
        {
            changeBackgroundColorFont(context, textView);
        }
    }

    /**
     * Two exclusive entries: disabled buttons get black and enabled ones the theme color. Below
     * Lollipop nothing changes.
     */
    public static void changeButtonTintColor(Context context, CompoundButton cb)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // set checkbox tint color clicked state
            ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled,}, //disabled
                        new int[]{android.R.attr.state_enabled,}   //enabled
                },
                new int[] {
                        Color.BLACK, //disabled
                        getColorByPref(context) //enabled
                }
            );
            cb.setButtonTintList(colorStateList);//set the color tint list
            cb.invalidate();
        }
    }

    /**
     * Background showing the theme color while selected and the selector_default color in every
     * other state; see makeSelector.
     */
    public static void changeBackgroundSelectorColor(Context context, View view)
    {
        view.setBackground(makeSelector(getColorByPref(context), ContextCompat.getColor(context, R.color.selector_default)));
    }

    /**
     * Fills the background with the font color from getColorFontByPref.
     */
    public static void changeBackgroundColorFont(Context context, View view)
    {
        view.setBackgroundColor(getColorFontByPref(context));
    }

    /**
     * Font-color counterpart of changeBackgroundTintColor, also only from Lollipop on.
     */
    public static void changeBackgroundTintColorFont(Context context, View view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // set background tint for the enabled state
            ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled,}
                },
                new int[] {getColorFontByPref(context)}
            );
            view.setBackgroundTintList(colorStateList);
            view.invalidate();
        }
    }

    /**
     * Sets the text to the font color from getColorFontByPref.
     */
    public static void changeTextColorFont(Context context, TextView textView)
    {
        textView.setTextColor(getColorFontByPref(context));
    }

    /**
     * Font-color counterpart of changeButtonTintColor: black when disabled, font color when
     * enabled.
     */
    public static void changeButtonTintColorFont(Context context, CompoundButton cb)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // set checkbox tint color clicked state
            ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled,}, //disabled
                        new int[]{android.R.attr.state_enabled,}   //enabled
                },
                new int[] {
                        Color.BLACK, //disabled
                        getColorFontByPref(context) //enabled
                }
            );
            cb.setButtonTintList(colorStateList);//set the color tint list
            cb.invalidate();
        }
    }

    /**
     * StateListDrawable uses the first entry whose state set matches, and an empty set matches
     * every state, so the selected entry must be added before it; reversing the two calls would
     * show whiteColor always.
     */
    public static StateListDrawable makeSelector(int primaryColor, int whiteColor) {
        StateListDrawable res = new StateListDrawable();
        res.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(primaryColor));
        res.addState(new int[]{}, new ColorDrawable(whiteColor));
        return res;
    }

    /**
     * Scales 0-100 alpha to 0-255 alpha.
     */
    public static int scaleToAlphaInt(int alpha) {
        // Integer division truncates: 50 gives 12750 / 100 = 127, 100 gives 255 and 0 gives 0;
        // inputs above 100 give values above 255.
        return (alpha * 255) / 100;
    }

    /**
     * Saves the bitmap in a folder under the public Pictures directory, asks the media scanner to
     * index the file and shows a toast. Without storage permission it shows the permission toast
     * instead; the permission check may itself prompt the user, and the save must then be started
     * again.
     */
    public static void saveImage(Context context, Bitmap bitmap, String fileName)
    {
        // The folder name is the app name in upper case with each run of whitespace replaced by
        // one underscore, so "My Shop" becomes "MY_SHOP".
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/"
                + context.getString(R.string.app_name).replaceAll("\\s+", "_").toUpperCase());
        if (isStoragePermissionGranted(context))
        {
            // exists() is tried first so an existing folder is reused; mkdirs creates missing
            // parents and returns false when it cannot, which leads to the failure toast.
            boolean directoryReady = directory.exists() || directory.mkdirs();
            if (directoryReady)
            {
                // Slashes in fileName become dashes so the name cannot point into a subfolder:
                // "a/b.png" is saved as "a-b.png".
                File file = new File(directory, fileName.replaceAll("/", "-"));
                String filePath = file.getAbsolutePath();
                try
                {
                    OutputStream outputStream = new FileOutputStream(file);
                    // The format follows the text after the last dot: "x.png" gives PNG, while
                    // "x.jpg", "x.PNG" and a name without a dot give JPEG. dotIndex must be above
                    // 0, so ".png" alone has an empty extension and is written as JPEG.
                    int dotIndex = fileName.lastIndexOf('.');
                    String extension = dotIndex > 0 ? fileName.substring(dotIndex + 1) : "";
                    if (extension.equals(IMAGE_TYPE_PNG))
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    else
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    outputStream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // The scan request lets gallery apps see the new file without waiting for a full
                // media scan.
                galleryAddPic(context, filePath);
                Toast.makeText(context, context.getString(R.string.list_download_success), Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(context, context.getString(R.string.list_download_failed), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(context, context.getString(R.string.list_download_failed_permission), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Biases place autocomplete toward a box 0.15 degrees each way around latLng: latitude 10.0
     * and longitude 20.0 give corners (9.85, 19.85) and (10.15, 20.15).
     */
    public static void setLocationBias(AutocompleteSupportFragment fragment, LatLng latLng)
    {
        fragment.setLocationBias(RectangularBounds.newInstance(
                new LatLng(latLng.latitude - 0.15, latLng.longitude - 0.15),
                new LatLng(latLng.latitude + 0.15, latLng.longitude + 0.15)));
    }

    /**
     * Broadcasts a media scan request for the file, addressed by its file URI.
     */
    private static void galleryAddPic(Context context, String filePath)
    {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(new File(filePath)));
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Reverse-geocodes to the first address line of the first result, or null when there is no
     * result or an IOException occurs. getFromLocation blocks while it looks the address up, so
     * the call belongs off the main thread.
     */
    public static String getAddress(Activity activity, double latitude, double longitude)
    {
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        try
        {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            // Only one result is requested, so index 0 is the sole candidate whenever the list is
            // not empty.
            return addresses.size() > 0 ? addresses.get(0).getAddressLine(0) : null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shrinks to fit inside maxWidth by maxHeight while keeping the aspect ratio: 2000x1000 into
     * 800x800 gives scale min(0.4, 0.8) = 0.4, so 800x400. A bitmap already inside the box has
     * scale 1 or more and comes back as the same object.
     */
    public static Bitmap getBitmapByMax(Bitmap bitmap, int maxWidth, int maxHeight)
    {
        double width = bitmap.getWidth();
        double height = bitmap.getHeight();
        double scale = Math.min(maxWidth / width, maxHeight / height);
        // only shrink, never enlarge
        if (scale < 1.0)
        {
            // Casting to int truncates, so 333.9 pixels become 333 and the result never exceeds
            // the box.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * scale), (int) (height * scale), true);
        }
        return bitmap;
    }

    /**
     * Scales to exactly width by height whenever either side is larger than the target, without
     * keeping the aspect ratio: 2000x1000 with target 800x800 gives 800x800. A bitmap within both
     * limits comes back unchanged; the else-if only tests height when the width already fits.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height)
    {
        if (bitmap.getWidth() > width)
        {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        else if (bitmap.getHeight() > height)
        {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    /**
     * Reads the DRM framework's device id for the scheme UUID and returns it as lowercase hex. Any
     * failure, including a device without that scheme, returns eight dashes; below API 18, where
     * MediaDrm is not available, it returns seven dashes, so the two fallbacks differ.
     */
    public static String getUniqueID()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // Widevine DRM scheme
            UUID widevineUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
            try
            {
                // The MediaDrm instance is not closed here; it is created only to read one
                // property.
                return byteArrayToHex(new MediaDrm(widevineUuid).getPropertyByteArray("deviceUniqueId"));
            }
            catch (Exception e)
            {
                return "--------";
            }
        }
        return "-------";
    }

    /**
     * Two lowercase hex digits per byte, twice the input length in all; %02x prints a negative
     * byte as its unsigned value, so the bytes 10 and -1 give "0aff".
     */
    private static String byteArrayToHex(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * A dialog's buttons exist only after it has been shown, and getButton returns null before
     * that, so the coloring happens inside the show listener.
     */
    public static DialogInterface.OnShowListener getDefaultOnShowListener(final Context context, final AlertDialog dialog)
    {
        return new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                Utility.changeBackgroundColor(context, dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
                Utility.changeBackgroundColor(context, dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            }
        };
    }

    /**
     * Palette colors chosen by ordinal from the stored layout_color preference in getColorByPref;
     * type repeats the ordinal 0 to 4. Reordering or inserting constants changes which color a
     * stored index selects.
     */
    public static enum AppColorTabEnum
    {
        RED(0, R.color.app_red, R.color.app_red_selected),
        BLUE(1, R.color.app_blue, R.color.app_blue_selected),
        GREEN(2, R.color.app_green, R.color.app_green_selected),
        YELLOW(3, R.color.app_yellow, R.color.app_yellow_selected),
        PURPLE(4, R.color.app_purple, R.color.app_purple_selected);

        private int type;
        private int colorId;
        private int selectedColorId;

        private AppColorTabEnum(int type, int colorId, int selectedColorId)
        {
            this.type = type;
            this.colorId = colorId;
            this.selectedColorId = selectedColorId;
        }

        public int getType()
        {
            return type;
        }

        public int getColorId()
        {
            return colorId;
        }

        public int getSelectedColorId()
        {
            return selectedColorId;
        }
    }

    /**
     * Search tabs, each tied to a SearchProductFragment built with argument 0 to 3. The fragments
     * are created once, when the enum class initializes, so getFragment returns the same instance
     * on every call for the life of the process.
     */
    public static enum SearchTabEnum
    {
        POPULAR(R.string.menu_tab_search_popular, SearchProductFragment.newInstance(0)),
        LATEST(R.string.menu_tab_search_latest, SearchProductFragment.newInstance(1)),
        CHEAPEST(R.string.menu_tab_search_cheapest, SearchProductFragment.newInstance(2)),
        MOST_EXPENSIVE(R.string.menu_tab_search_most_expensive, SearchProductFragment.newInstance(3));

        private int titleId;
        private Fragment fragment;

        private SearchTabEnum(int titleId, Fragment fragment)
        {
            this.titleId = titleId;
            this.fragment = fragment;
        }

        public int getTitleId()
        {
            return titleId;
        }

        public Fragment getFragment()
        {
            return fragment;
        }
    }

    /**
     * Same pattern: two tab fragments created once at class initialization and handed to every
     * caller.
     */
    public static enum AccountSettingTabEnum
    {
        SHIPMENT(R.string.menu_tab_account_setting_shipment, AccountSettingShipmentFragment.newInstance()),
        PASSWORD(R.string.menu_tab_account_setting_password, AccountSettingPasswordFragment.newInstance());

        private int titleId;
        private Fragment fragment;

        private AccountSettingTabEnum(int titleId, Fragment fragment)
        {
            this.titleId = titleId;
            this.fragment = fragment;
        }

        public int getTitleId()
        {
            return titleId;
        }

        public Fragment getFragment()
        {
            return fragment;
        }
    }

    /**
     * Driver tabs with title, icon and a fragment that is likewise created once at class
     * initialization and shared.
     */
    public static enum DriverInfoTabEnum
    {
        REGISTER(R.string.driver_info_tab_information, R.drawable.ic_driver_location, DriverInfoDashboardFragment.newInstance()),
        WAITING(R.string.driver_info_tab_waiting, R.drawable.ic_driver_waiting, DriverInfoWaitingFragment.newInstance()),
        HISTORY(R.string.driver_info_tab_history, R.drawable.ic_driver_dones, DriverInfoHistoryFragment.newInstance());

        private int titleId;
        private int iconId;
        private Fragment fragment;

        private DriverInfoTabEnum(int titleId, int iconId, Fragment fragment)
        {
            this.titleId = titleId;
            this.iconId = iconId;
            this.fragment = fragment;
        }

        public int getTitleId()
        {
            return titleId;
        }

        public int getIconId()
        {
            return iconId;
        }

        public Fragment getFragment()
        {
            return fragment;
        }
    }

    /**
     * Top-level item categories: title resource, numeric category id from 39 to 54, and the
     * ordered subcategories listed under it. Ordinals start at 0 and differ from the ids, so
     * lookups by id must go through getCategoryId.
     */
    public static enum ItemCategoryEnum
    {
        FASHION_WOMEN(R.string.ca_fashion_women, 39, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.FASHION_WOMEN_TOPS,
                ItemSubCategoryEnum.FASHION_WOMEN_PANTS,
                ItemSubCategoryEnum.FASHION_WOMEN_DRESS,
                ItemSubCategoryEnum.FASHION_WOMEN_OVERALL,
                ItemSubCategoryEnum.FASHION_WOMEN_BAG,
                ItemSubCategoryEnum.FASHION_WOMEN_SHOES,
                ItemSubCategoryEnum.FASHION_WOMEN_WATCHES,
                ItemSubCategoryEnum.FASHION_WOMEN_GLASSES,
                ItemSubCategoryEnum.FASHION_WOMEN_ACCESSORIES,
                ItemSubCategoryEnum.FASHION_WOMEN_BATIK,
                ItemSubCategoryEnum.FASHION_WOMEN_MUSLIM,
                ItemSubCategoryEnum.FASHION_WOMEN_MATERNITY,
                ItemSubCategoryEnum.FASHION_WOMEN_SPORTS,
                ItemSubCategoryEnum.FASHION_WOMEN_UNDERWEAR
        }),
        FASHION_MEN(R.string.ca_fashion_men, 40, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.FASHION_MEN_TOPS,
                ItemSubCategoryEnum.FASHION_MEN_PANTS,
                ItemSubCategoryEnum.FASHION_MEN_FORMAL,
                ItemSubCategoryEnum.FASHION_MEN_BAG,
                ItemSubCategoryEnum.FASHION_MEN_SHOES,
                ItemSubCategoryEnum.FASHION_MEN_WATCHES,
                ItemSubCategoryEnum.FASHION_MEN_GLASSES,
                ItemSubCategoryEnum.FASHION_MEN_ACCESSORIES,
                ItemSubCategoryEnum.FASHION_MEN_BATIK,
                ItemSubCategoryEnum.FASHION_MEN_MUSLIM,
                ItemSubCategoryEnum.FASHION_MEN_SPORTS,
                ItemSubCategoryEnum.FASHION_MEN_UNDERWEAR
        }),
        BEAUTY(R.string.ca_beauty, 41, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.BEAUTY_MAKE_UP,
                ItemSubCategoryEnum.BEAUTY_FACIAL_CARE,
                ItemSubCategoryEnum.BEAUTY_BODY_CARE,
                ItemSubCategoryEnum.BEAUTY_HAIR_CARE,
                ItemSubCategoryEnum.BEAUTY_NAIL_CARE,
                ItemSubCategoryEnum.BEAUTY_MEN_CARE,
                ItemSubCategoryEnum.BEAUTY_PERFUME
        }),
        HEALTH(R.string.ca_health, 42, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.HEALTH_MEDICINE,
                ItemSubCategoryEnum.HEALTH_VITAMIN,
                ItemSubCategoryEnum.HEALTH_DIET,
                ItemSubCategoryEnum.HEALTH_MEDICAL,
                ItemSubCategoryEnum.HEALTH_OTHER
        }),
        HANDPHONE(R.string.ca_handphone, 43, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.HANDPHONE_SMARTPHONE,
                ItemSubCategoryEnum.HANDPHONE_PHONE,
                ItemSubCategoryEnum.HANDPHONE_ACCESSORIES,
                ItemSubCategoryEnum.HANDPHONE_TABLET,
                ItemSubCategoryEnum.HANDPHONE_BATTERIES,
                ItemSubCategoryEnum.HANDPHONE_CHARGER,
                ItemSubCategoryEnum.HANDPHONE_POWER_BANK
        }),
        COMPUTER(R.string.ca_computer, 44, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.COMPUTER_COMPUTER,
                ItemSubCategoryEnum.COMPUTER_LAPTOP,
                ItemSubCategoryEnum.COMPUTER_COMPONENT,
                ItemSubCategoryEnum.COMPUTER_ACCESSORIES,
                ItemSubCategoryEnum.COMPUTER_NETWORK,
                ItemSubCategoryEnum.COMPUTER_PRINTER,
                ItemSubCategoryEnum.COMPUTER_PRINTER_INK,
                ItemSubCategoryEnum.COMPUTER_FAX,
                ItemSubCategoryEnum.COMPUTER_PROJECTOR,
                ItemSubCategoryEnum.COMPUTER_MODEM,
                ItemSubCategoryEnum.COMPUTER_HARDISK,
                ItemSubCategoryEnum.COMPUTER_SOFTWARE
        }),
        CAMERA(R.string.ca_camera, 45, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.CAMERA_ANALOG,
                ItemSubCategoryEnum.CAMERA_DIGITAL,
                ItemSubCategoryEnum.CAMERA_INSTANT,
                ItemSubCategoryEnum.CAMERA_VIDEO,
                ItemSubCategoryEnum.CAMERA_LENS,
                ItemSubCategoryEnum.CAMERA_FLASH,
                ItemSubCategoryEnum.CAMERA_BATTERIES,
                ItemSubCategoryEnum.CAMERA_ACCESSORIES,
                ItemSubCategoryEnum.CAMERA_BAG
        }),
        ELECTRONICS(R.string.ca_electronics, 46, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.ELECTRONICS_TV,
                ItemSubCategoryEnum.ELECTRONICS_AUDIO_VIDEO,
                ItemSubCategoryEnum.ELECTRONICS_LAUNDRY,
                ItemSubCategoryEnum.ELECTRONICS_FREEZER,
                ItemSubCategoryEnum.ELECTRONICS_AC,
                ItemSubCategoryEnum.ELECTRONICS_KITCHEN,
                ItemSubCategoryEnum.ELECTRONICS_OTHER
        }),
        BABY_AND_KIDS(R.string.ca_baby_and_kids, 47, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.BABY_AND_KIDS_BOY_CLOTHES,
                ItemSubCategoryEnum.BABY_AND_KIDS_GIRL_CLOTHES,
                ItemSubCategoryEnum.BABY_AND_KIDS_BABY_CLOTHES,
                ItemSubCategoryEnum.BABY_AND_KIDS_BOY_SHOES,
                ItemSubCategoryEnum.BABY_AND_KIDS_GIRL_SHOES,
                ItemSubCategoryEnum.BABY_AND_KIDS_BABY_SHOES,
                ItemSubCategoryEnum.BABY_AND_KIDS_BOY_ACCESSORIES,
                ItemSubCategoryEnum.BABY_AND_KIDS_GIRL_ACCESSORIES,
                ItemSubCategoryEnum.BABY_AND_KIDS_TOOLS,
                ItemSubCategoryEnum.BABY_AND_KIDS_BABY_CARE,
                ItemSubCategoryEnum.BABY_AND_KIDS_TOYS,
                ItemSubCategoryEnum.BABY_AND_KIDS_DIAPER
        }),
        FOOD_AND_DRINK(R.string.ca_food_and_drink, 48, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.FOOD_AND_DRINK_FAST_FOOD,
                ItemSubCategoryEnum.FOOD_AND_DRINK_CANNED,
                ItemSubCategoryEnum.FOOD_AND_DRINK_SNACK,
                ItemSubCategoryEnum.FOOD_AND_DRINK_DRINK,
                ItemSubCategoryEnum.FOOD_AND_DRINK_ADULT_MILK,
                ItemSubCategoryEnum.FOOD_AND_DRINK_CHILDREN_MILK,
                ItemSubCategoryEnum.FOOD_AND_DRINK_COFFE_TEA,
                ItemSubCategoryEnum.FOOD_AND_DRINK_FAST_DRINK,
                ItemSubCategoryEnum.FOOD_AND_DRINK_INGREDIENTS,
                ItemSubCategoryEnum.FOOD_AND_DRINK_SEASONING,
                ItemSubCategoryEnum.FOOD_AND_DRINK_COMPLEMENTARY
        }),
        HOME(R.string.ca_home, 49, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.HOME_FURNITURE,
                ItemSubCategoryEnum.HOME_HOME_CARE,
                ItemSubCategoryEnum.HOME_TOOLS,
                ItemSubCategoryEnum.HOME_BED,
                ItemSubCategoryEnum.HOME_BATH,
                ItemSubCategoryEnum.HOME_KITCHEN,
                ItemSubCategoryEnum.HOME_DINING,
                ItemSubCategoryEnum.HOME_GARDEN,
                ItemSubCategoryEnum.HOME_DECORATION
        }),
        SPORT(R.string.ca_sport, 50, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.SPORT_FITNESS,
                ItemSubCategoryEnum.SPORT_TOOLS,
                ItemSubCategoryEnum.SPORT_ACCESSORIES
        }),
        AUTOMOTIVE(R.string.ca_automotive, 51, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.AUTOMOTIVE_CAR,
                ItemSubCategoryEnum.AUTOMOTIVE_MOTORCYCLE,
                ItemSubCategoryEnum.AUTOMOTIVE_OIL,
                ItemSubCategoryEnum.AUTOMOTIVE_MAINTENANCE,
                ItemSubCategoryEnum.AUTOMOTIVE_CAR_ACCESSORIES,
                ItemSubCategoryEnum.AUTOMOTIVE_MOTORCYCLE_ACCESSORIES,
                ItemSubCategoryEnum.AUTOMOTIVE_WHEEL
        }),
        OFFICE_AND_STATIONARY(R.string.ca_office_and_stationary, 52, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.OFFICE_AND_STATIONARY_STATIONARY,
                ItemSubCategoryEnum.OFFICE_AND_STATIONARY_DRAWING,
                ItemSubCategoryEnum.OFFICE_AND_STATIONARY_PAPER,
                ItemSubCategoryEnum.OFFICE_AND_STATIONARY_MAILING,
                ItemSubCategoryEnum.OFFICE_AND_STATIONARY_MAP,
                ItemSubCategoryEnum.OFFICE_AND_STATIONARY_OFFICE
        }),
        HOBBY(R.string.ca_hobby, 53, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.HOBBY_BOOK,
                ItemSubCategoryEnum.HOBBY_MUSIC,
                ItemSubCategoryEnum.HOBBY_GAME,
                ItemSubCategoryEnum.HOBBY_COLLECTION,
                ItemSubCategoryEnum.HOBBY_TOYS,
                ItemSubCategoryEnum.HOBBY_PET,
                ItemSubCategoryEnum.HOBBY_OTHER
        }),
        SERVICE(R.string.ca_service, 54, new ItemSubCategoryEnum[]{
                ItemSubCategoryEnum.SERVICE_RESTAURANT,
                ItemSubCategoryEnum.SERVICE_HOTEL,
                ItemSubCategoryEnum.SERVICE_REPAIR,
                ItemSubCategoryEnum.SERVICE_WASH,
                ItemSubCategoryEnum.SERVICE_SPA,
                ItemSubCategoryEnum.SERVICE_SALON_MUA,
                ItemSubCategoryEnum.SERVICE_KARAOKE,
                ItemSubCategoryEnum.SERVICE_HEALTH,
                ItemSubCategoryEnum.SERVICE_CLEANING,
                ItemSubCategoryEnum.SERVICE_COURSE,
                ItemSubCategoryEnum.SERVICE_PHOTOGRAPHY,
                ItemSubCategoryEnum.SERVICE_FREELANCER,
                ItemSubCategoryEnum.SERVICE_OTHER
        });

        private int titleId;
        private int categoryId;
        /**
         * getItemSubCategory returns this array itself, so a caller that writes into it changes
         * the category for every later reader.
         */
        private ItemSubCategoryEnum[] itemSubCategory;

        private ItemCategoryEnum(int titleId, int categoryId, ItemSubCategoryEnum[] itemSubCategory)
        {
            this.titleId = titleId;
            this.categoryId = categoryId;
            this.itemSubCategory = itemSubCategory;
        }

        public int getTitleId()
        {
            return titleId;
        }

        public int getCategoryId()
        {
            return categoryId;
        }

        public ItemSubCategoryEnum[] getItemSubCategory()
        {
            return itemSubCategory;
        }
    }

    /**
     * Subcategory ids run from 55 to 197 but are not contiguous, for example 91 is followed by 93,
     * so convert with getSubCategoryId rather than by arithmetic on ordinals or neighbouring ids.
     */
    public static enum ItemSubCategoryEnum
    {
        // Fashion Women
        FASHION_WOMEN_TOPS(R.string.ca_fashion_women_tops, 55),
        FASHION_WOMEN_PANTS(R.string.ca_fashion_women_pants, 56),
        FASHION_WOMEN_DRESS(R.string.ca_fashion_women_dress, 57),
        FASHION_WOMEN_OVERALL(R.string.ca_fashion_women_overall, 58),
        FASHION_WOMEN_BAG(R.string.ca_fashion_women_bag, 59),
        FASHION_WOMEN_SHOES(R.string.ca_fashion_women_shoes, 60),
        FASHION_WOMEN_WATCHES(R.string.ca_fashion_women_watches, 61),
        FASHION_WOMEN_GLASSES(R.string.ca_fashion_women_glasses, 62),
        FASHION_WOMEN_ACCESSORIES(R.string.ca_fashion_women_accessories, 63),
        FASHION_WOMEN_BATIK(R.string.ca_fashion_women_batik, 64),
        FASHION_WOMEN_MUSLIM(R.string.ca_fashion_women_muslim, 65),
        FASHION_WOMEN_MATERNITY(R.string.ca_fashion_women_maternity, 66),
        FASHION_WOMEN_SPORTS(R.string.ca_fashion_women_sports, 67),
        FASHION_WOMEN_UNDERWEAR(R.string.ca_fashion_women_underwear, 68),
        // Fashion Men
        FASHION_MEN_TOPS(R.string.ca_fashion_men_tops, 69),
        FASHION_MEN_PANTS(R.string.ca_fashion_men_pants, 70),
        FASHION_MEN_FORMAL(R.string.ca_fashion_men_formal, 71),
        FASHION_MEN_BAG(R.string.ca_fashion_men_bag, 72),
        FASHION_MEN_SHOES(R.string.ca_fashion_men_shoes, 73),
        FASHION_MEN_WATCHES(R.string.ca_fashion_men_watches, 74),
        FASHION_MEN_GLASSES(R.string.ca_fashion_men_glasses, 75),
        FASHION_MEN_ACCESSORIES(R.string.ca_fashion_men_accessories, 76),
        FASHION_MEN_BATIK(R.string.ca_fashion_men_batik, 77),
        FASHION_MEN_MUSLIM(R.string.ca_fashion_men_muslim, 78),
        FASHION_MEN_SPORTS(R.string.ca_fashion_men_sports, 79),
        FASHION_MEN_UNDERWEAR(R.string.ca_fashion_men_underwear, 80),
        // Beauty
        BEAUTY_MAKE_UP(R.string.ca_beauty_make_up, 81),
        BEAUTY_FACIAL_CARE(R.string.ca_beauty_facial_care, 82),
        BEAUTY_BODY_CARE(R.string.ca_beauty_body_care, 83),
        BEAUTY_HAIR_CARE(R.string.ca_beauty_hair_care, 84),
        BEAUTY_NAIL_CARE(R.string.ca_beauty_nail_care, 85),
        BEAUTY_MEN_CARE(R.string.ca_beauty_men_care, 86),
        BEAUTY_PERFUME(R.string.ca_beauty_perfume, 87),
        // Health
        HEALTH_MEDICINE(R.string.ca_health_medicine, 88),
        HEALTH_VITAMIN(R.string.ca_health_vitamin, 89),
        HEALTH_DIET(R.string.ca_health_diet, 90),
        HEALTH_MEDICAL(R.string.ca_health_medical, 91),
        HEALTH_OTHER(R.string.ca_health_other, 93),
        // Handphone
        HANDPHONE_SMARTPHONE(R.string.ca_handphone_smartphone, 94),
        HANDPHONE_PHONE(R.string.ca_handphone_phone, 95),
        HANDPHONE_ACCESSORIES(R.string.ca_handphone_accessories, 96),
        HANDPHONE_TABLET(R.string.ca_handphone_tablet, 97),
        HANDPHONE_BATTERIES(R.string.ca_handphone_batteries, 98),
        HANDPHONE_CHARGER(R.string.ca_handphone_charger, 99),
        HANDPHONE_POWER_BANK(R.string.ca_handphone_power_bank, 100),
        // Computer
        COMPUTER_COMPUTER(R.string.ca_computer_computer, 101),
        COMPUTER_LAPTOP(R.string.ca_computer_laptop, 102),
        COMPUTER_COMPONENT(R.string.ca_computer_component, 103),
        COMPUTER_ACCESSORIES(R.string.ca_computer_accessories, 104),
        COMPUTER_NETWORK(R.string.ca_computer_network, 105),
        COMPUTER_PRINTER(R.string.ca_computer_printer, 106),
        COMPUTER_PRINTER_INK(R.string.ca_computer_printer_ink, 107),
        COMPUTER_FAX(R.string.ca_computer_fax, 108),
        COMPUTER_PROJECTOR(R.string.ca_computer_projector, 109),
        COMPUTER_MODEM(R.string.ca_computer_modem, 110),
        COMPUTER_HARDISK(R.string.ca_computer_hardisk, 111),
        COMPUTER_SOFTWARE(R.string.ca_computer_software, 112),
        // Camera
        CAMERA_ANALOG(R.string.ca_camera_analog, 113),
        CAMERA_DIGITAL(R.string.ca_camera_digital, 114),
        CAMERA_INSTANT(R.string.ca_camera_instant, 115),
        CAMERA_VIDEO(R.string.ca_camera_video, 116),
        CAMERA_LENS(R.string.ca_camera_lens, 117),
        CAMERA_FLASH(R.string.ca_camera_flash, 118),
        CAMERA_BATTERIES(R.string.ca_camera_batteries, 119),
        CAMERA_ACCESSORIES(R.string.ca_camera_accessories, 120),
        CAMERA_BAG(R.string.ca_camera_bag, 121),
        // Electronics
        ELECTRONICS_TV(R.string.ca_electronics_tv, 122),
        ELECTRONICS_AUDIO_VIDEO(R.string.ca_electronics_audio_video, 123),
        ELECTRONICS_LAUNDRY(R.string.ca_electronics_laundry, 124),
        ELECTRONICS_FREEZER(R.string.ca_electronics_freezer, 125),
        ELECTRONICS_AC(R.string.ca_electronics_ac, 126),
        ELECTRONICS_KITCHEN(R.string.ca_electronics_kitchen, 127),
        ELECTRONICS_OTHER(R.string.ca_electronics_other, 128),
        // Baby and Kids
        BABY_AND_KIDS_BOY_CLOTHES(R.string.ca_baby_and_kids_boy_clothes, 129),
        BABY_AND_KIDS_GIRL_CLOTHES(R.string.ca_baby_and_kids_girl_clothes, 130),
        BABY_AND_KIDS_BABY_CLOTHES(R.string.ca_baby_and_kids_baby_clothes, 131),
        BABY_AND_KIDS_BOY_SHOES(R.string.ca_baby_and_kids_boy_shoes, 132),
        BABY_AND_KIDS_GIRL_SHOES(R.string.ca_baby_and_kids_girl_shoes, 133),
        BABY_AND_KIDS_BABY_SHOES(R.string.ca_baby_and_kids_baby_shoes, 134),
        BABY_AND_KIDS_BOY_ACCESSORIES(R.string.ca_baby_and_kids_boy_accessories, 135),
        BABY_AND_KIDS_GIRL_ACCESSORIES(R.string.ca_baby_and_kids_girl_accessories, 136),
        BABY_AND_KIDS_TOOLS(R.string.ca_baby_and_kids_tools, 137),
        BABY_AND_KIDS_BABY_CARE(R.string.ca_baby_and_kids_baby_care, 138),
        BABY_AND_KIDS_TOYS(R.string.ca_baby_and_kids_toys, 139),
        BABY_AND_KIDS_DIAPER(R.string.ca_baby_and_kids_diaper, 140),
        // Food And Drink
        FOOD_AND_DRINK_FAST_FOOD(R.string.ca_food_and_drink_fast_food, 141),
        FOOD_AND_DRINK_CANNED(R.string.ca_food_and_drink_canned, 142),
        FOOD_AND_DRINK_SNACK(R.string.ca_food_and_drink_snack, 143),
        FOOD_AND_DRINK_DRINK(R.string.ca_food_and_drink_drink, 144),
        FOOD_AND_DRINK_ADULT_MILK(R.string.ca_food_and_drink_adult_milk, 145),
        FOOD_AND_DRINK_CHILDREN_MILK(R.string.ca_food_and_drink_children_milk, 146),
        FOOD_AND_DRINK_COFFE_TEA(R.string.ca_food_and_drink_coffe_tea, 147),
        FOOD_AND_DRINK_FAST_DRINK(R.string.ca_food_and_drink_fast_drink, 148),
        FOOD_AND_DRINK_INGREDIENTS(R.string.ca_food_and_drink_ingredients, 149),
        FOOD_AND_DRINK_SEASONING(R.string.ca_food_and_drink_seasoning, 150),
        FOOD_AND_DRINK_COMPLEMENTARY(R.string.ca_food_and_drink_complementary, 151),
        // Home
        HOME_FURNITURE(R.string.ca_home_furniture, 152),
        HOME_HOME_CARE(R.string.ca_home_home_care, 153),
        HOME_TOOLS(R.string.ca_home_tools, 154),
        HOME_BED(R.string.ca_home_bed, 155),
        HOME_BATH(R.string.ca_home_bath, 156),
        HOME_KITCHEN(R.string.ca_home_kitchen, 157),
        HOME_DINING(R.string.ca_home_dining, 158),
        HOME_GARDEN(R.string.ca_home_garden, 159),
        HOME_DECORATION(R.string.ca_home_decoration, 161),
        // Sport
        SPORT_FITNESS(R.string.ca_sport_fitness, 162),
        SPORT_TOOLS(R.string.ca_sport_tools, 163),
        SPORT_ACCESSORIES(R.string.ca_sport_accessories, 164),
        // Automotive
        AUTOMOTIVE_CAR(R.string.ca_automotive_car, 165),
        AUTOMOTIVE_MOTORCYCLE(R.string.ca_automotive_motorcycle, 166),
        AUTOMOTIVE_OIL(R.string.ca_automotive_oil, 167),
        AUTOMOTIVE_MAINTENANCE(R.string.ca_automotive_maintenance, 168),
        AUTOMOTIVE_CAR_ACCESSORIES(R.string.ca_automotive_car_accessories, 169),
        AUTOMOTIVE_MOTORCYCLE_ACCESSORIES(R.string.ca_automotive_motorcycle_accessories, 170),
        AUTOMOTIVE_WHEEL(R.string.ca_automotive_wheel, 171),
        // Office and Stationary
        OFFICE_AND_STATIONARY_STATIONARY(R.string.ca_office_and_stationary_stationary, 172),
        OFFICE_AND_STATIONARY_DRAWING(R.string.ca_office_and_stationary_drawing, 173),
        OFFICE_AND_STATIONARY_PAPER(R.string.ca_office_and_stationary_paper, 174),
        OFFICE_AND_STATIONARY_MAILING(R.string.ca_office_and_stationary_mailing, 175),
        OFFICE_AND_STATIONARY_MAP(R.string.ca_office_and_stationary_map, 176),
        OFFICE_AND_STATIONARY_OFFICE(R.string.ca_office_and_stationary_office, 177),
        // Hobby
        HOBBY_BOOK(R.string.ca_hobby_book, 178),
        HOBBY_MUSIC(R.string.ca_hobby_music, 179),
        HOBBY_GAME(R.string.ca_hobby_game, 180),
        HOBBY_COLLECTION(R.string.ca_hobby_collection, 181),
        HOBBY_TOYS(R.string.ca_hobby_toys, 182),
        HOBBY_PET(R.string.ca_hobby_pet, 183),
        HOBBY_OTHER(R.string.ca_hobby_other, 184),
        // Service
        SERVICE_RESTAURANT(R.string.ca_service_restaurant, 185),
        SERVICE_HOTEL(R.string.ca_service_hotel, 186),
        SERVICE_REPAIR(R.string.ca_service_repair, 187),
        SERVICE_WASH(R.string.ca_service_wash, 188),
        SERVICE_SPA(R.string.ca_service_spa, 189),
        SERVICE_SALON_MUA(R.string.ca_service_salon_mua, 190),
        SERVICE_KARAOKE(R.string.ca_service_karaoke, 191),
        SERVICE_HEALTH(R.string.ca_service_health, 192),
        SERVICE_CLEANING(R.string.ca_service_cleaning, 193),
        SERVICE_COURSE(R.string.ca_service_course, 194),
        SERVICE_PHOTOGRAPHY(R.string.ca_service_photography, 195),
        SERVICE_FREELANCER(R.string.ca_service_freelancer, 196),
        SERVICE_OTHER(R.string.ca_service_other, 197);

        private int titleId;
        private int subCategoryId;

        private ItemSubCategoryEnum(int titleId, int subCategoryId)
        {
            this.titleId = titleId;
            this.subCategoryId = subCategoryId;
        }

        public int getTitleId()
        {
            return titleId;
        }

        public int getSubCategoryId()
        {
            return subCategoryId;
        }
    }

    /**
     * Titles for the tabs of the user's own listings, in the order values() returns them.
     */
    public static enum MyListTabEnum
    {
        PRODUCT(R.string.menu_tab_my_list_product),
        SERVICE(R.string.menu_tab_my_list_service),
        BLOG(R.string.menu_tab_my_list_blog),
        PLACE(R.string.menu_tab_my_list_place),
        PPOB(R.string.menu_tab_my_list_ppob);

        private int titleId;

        private MyListTabEnum(int titleId)
        {
            this.titleId = titleId;
        }

        public int getTitleId()
        {
            return titleId;
        }
    }

    /**
     * Titles for the component list styles, in declaration order as values() returns them.
     */
    public static enum MyComponentListStyleEnum
    {
        LIST(R.string.my_component_list_style_list),
        GRID(R.string.my_component_list_style_grid),
        GRID_INFO(R.string.my_component_list_style_grid_info),
        GRID_SPACE(R.string.my_component_list_style_grid_space),
        LIST_DETAIL(R.string.my_component_list_style_list_detail);

        private int titleId;

        private MyComponentListStyleEnum(int titleId)
        {
            this.titleId = titleId;
        }

        public int getTitleId()
        {
            return titleId;
        }
    }


    /**
     * Runs the action of a call-to-action button: the branches test cta.type in turn and at most
     * one runs. cta.value holds the target, such as a number, handle, link or id, and label and
     * description add text. Branches that cast context to Activity need an Activity context, and
     * the balance and registration types may fetch the profile through loadAccountProfile first.
     */
    public static void CTAOnClick(Context context, CTAButton cta, PrefManager prefManager, StringRequest strReq, Account account)
    {
        // Stores the caller's account first so the topup and withdraw branches can use it at once;
        // a null account sends them through the profile request instead.
        _account = account;
        if (cta.type == CTAButton.TYPE_WA) // whatsapp
        {
            try
            {
                String phoneNumber = cta.value;
                PackageManager packageManager = context.getPackageManager();
                Intent i = new Intent(Intent.ACTION_VIEW);
                String appPackageName = "com.whatsapp";

                // The number goes into the query unencoded; setPackage pins the intent to the
                // messaging app, and a null resolveActivity means that app is missing, which shows
                // a toast instead of starting anything.
                String url   = "https://api.whatsapp.com/send?phone="+ phoneNumber;
                i.setPackage(appPackageName);
                i.setData(Uri.parse(url));
                if (i.resolveActivity(packageManager) != null)
                {
                    context.startActivity(i);
                }
                else
                {
                    Toast.makeText(context, "Kamu belum memiliki WhatsApp", Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(context, "Kamu belum memiliki WhatsApp", Toast.LENGTH_LONG).show();
            }
        }
        else if (cta.type == CTAButton.TYPE_LINE) // Line
        {
            // Builds an address in the app's own scheme from the handle and parses it as an intent
            // URI.
            String uri ="line://ti/p/~" + cta.value;
            Intent intent = null;
            try {
                intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            context.startActivity(intent);
        }
        else if (cta.type == CTAButton.TYPE_PHONE) // Phone call
        {
            Intent browserIntent = new Intent(Intent.ACTION_DIAL); //Action dial doesn't need permission from the user
            // The tel: URI opens the dialer with the number filled in, leaving the call to the
            // user.
            browserIntent.setData(Uri.parse("tel:" + cta.value));
            context.startActivity(browserIntent);
        }
        else if (cta.type == CTAButton.TYPE_EMAIL) // email
        {
            // The address and the subject, taken from cta.description, are each URI-encoded; the
            // chooser lists matching mail apps, and with none the toast appears.
            Intent email = new Intent(Intent.ACTION_SENDTO);
            email.setData(Uri.parse("mailto:"
                    + Uri.encode(cta.value)
                    + "?subject=" + Uri.encode(cta.description)
            ));
            try
            {
                context.startActivity(Intent.createChooser(email, context.getString(R.string.my_component_cta_email_chooser)));
            }
            catch (ActivityNotFoundException e)
            {
                Toast.makeText(context, "Belum ada aplikasi untuk kirim E-mail.", Toast.LENGTH_SHORT).show();
            }
        }
        else if (cta.type == CTAButton.TYPE_FACEBOOK) // facebook
        {
            // With the app installed and enabled, the web address is wrapped in the app's own
            // scheme link. An installed but disabled app keeps the web address, and a missing app,
            // signalled by NameNotFoundException, uses the web address as well.
            String url = "https://www.facebook.com/" + cta.value;
            Intent facebookIntent = null;
            Uri uri = Uri.parse(url);
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                if (applicationInfo.enabled) uri = Uri.parse("fb://facewebmodal/f?href=" + url);
                facebookIntent = new Intent(Intent.ACTION_VIEW, uri);
            } catch (PackageManager.NameNotFoundException ignored) {
                facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); // Using publicly available url
            }
            context.startActivity(facebookIntent);
        }
        else if (cta.type == CTAButton.TYPE_TWITTER) // twitter
        {
            // getPackageInfo throws when the app is absent, which selects the browser address;
            // only the app intent gets FLAG_ACTIVITY_NEW_TASK.
            String screen_name = cta.value;
            Intent intent;
            try {
                // get the Twitter app if possible
                context.getPackageManager().getPackageInfo("com.twitter.android", 0);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + screen_name));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e) {
                // no Twitter app, revert to browser
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + screen_name));
            }
            context.startActivity(intent);
        }
        else if (cta.type == CTAButton.TYPE_INSTAGRAM) // instagram
        {
            // The "_u" form is offered to the app package first; when no activity handles it, the
            // plain profile address opens without a package.
            String instaname = cta.value;
            Uri uri = Uri.parse("http://instagram.com/_u/" + instaname);
            Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
            instagramIntent.setPackage("com.instagram.android");
            try {
                context.startActivity(instagramIntent);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://instagram.com/" + instaname)));
            }
        }
        else if (cta.type == CTAButton.TYPE_LINK) // link
        {
            // Only text that isValidUrl accepts is opened; anything else gets the wrong-format
            // toast.
            String link = cta.value;

            if (isValidUrl(link)) {
                Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                context.startActivity(linkIntent);
            } else {
                Toast.makeText(context, context.getString(R.string.wrong_url_format), Toast.LENGTH_SHORT).show();
            }
        }
        else if (cta.type == CTAButton.TYPE_TOPUP) // balance topup
        {
            // Requires a login; with an account at hand the topup dialog opens at once, otherwise
            // the profile is fetched and the dialog opens from the callback.
            if (prefManager.isLoggedIn())
            {
                if (_account != null)
                {
                    BalanceTopupDialog dialog  = new BalanceTopupDialog();
                    dialog.setAccount(_account);
                    dialog.setStrReq(strReq);
                    dialog.setPrefManager(prefManager);
                    dialog.setContext(context);
                    // Shown only when context is an AppCompatActivity, as the fragment manager
                    // comes from it. The style set right after still applies, because show only
                    // commits a fragment transaction that runs later, before the dialog is
                    // created.
                    if (context instanceof AppCompatActivity) dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), TAG_BALANCE_TOPUP);
                    dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
                }
                else
                {
                    loadAccountProfile(context, prefManager, strReq, cta);
                }
            }
            else
            {
                Toast.makeText(context, context.getString(R.string.need_login_view), Toast.LENGTH_SHORT).show();
            }
        }
        else if (cta.type == CTAButton.TYPE_WITHDRAW) // balance withdraw
        {
            // Same flow as topup, with the withdraw dialog and its tag.
            if (prefManager.isLoggedIn())
            {
                if (_account != null)
                {
                    BalanceWithdrawDialog dialog  = new BalanceWithdrawDialog();
                    dialog.setAccount(_account);
                    dialog.setStrReq(strReq);
                    dialog.setPrefManager(prefManager);
                    dialog.setContext(context);
                    if (context instanceof AppCompatActivity) dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), TAG_BALANCE_WITHDRAW);
                    dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
                }
                else
                {
                    loadAccountProfile(context, prefManager, strReq, cta);
                }
            }
            else
            {
                Toast.makeText(context, context.getString(R.string.need_login_view), Toast.LENGTH_SHORT).show();
            }
        }
        else if (cta.type == CTAButton.TYPE_MESSAGE) // admin chat
        {
            // Opens a conversation addressed to this app's view uid from the string resources; the
            // from type 2 and to type 1 are passed to the conversation screen as they are.
            if (prefManager.isLoggedIn())
            {
                Intent intent     = new Intent(context, MessageConversationActivity.class);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_TYPE, 1);
                intent.putExtra(Utility.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, context.getString(R.string.app_view_uid));
                context.startActivity(intent);
            }
            else
            {
                Toast.makeText(context, context.getString(R.string.need_login_view), Toast.LENGTH_SHORT).show();
            }
        }
        else if (cta.type == CTAButton.TYPE_PRODUCT) // item open
        {
            Intent intent = new Intent(context, ItemViewActivity.class);
            // Takes the text after the last tilde as the id: "shop~123" gives "123"; with no
            // tilde, lastIndexOf returns -1 and substring(0) keeps the whole value.
            intent.putExtra(Utility.EXTRA_SELECTED_LIST_VIEW_ID, cta.value.substring(cta.value.lastIndexOf("~") + 1));
            context.startActivity(intent);
        }
        else if (cta.type == CTAButton.TYPE_NEAR_ME) // nearme open
        {
            Intent intent = new Intent(context, NearMeAct.class);
            if (cta.label != null) intent.putExtra(Utility.EXTRA_SEARCH_LABEL, cta.label);
            context.startActivity(intent);
        }
        else if (cta.type == CTAButton.TYPE_CART) // cart open
        {
            // The cart requires a login; otherwise a toast shows and the login screen opens for a
            // result with REQUEST_LOGIN, which the calling activity receives in onActivityResult.
            if (prefManager.isLoggedIn()) context.startActivity(new Intent(context, CartHeaderAct.class));
            else
            {
                Toast.makeText(context, context.getString(R.string.need_login_view), Toast.LENGTH_SHORT).show();
                Intent intent     = new Intent(context, LgnAct.class);
                ((Activity) context).startActivityForResult(intent, Utility.REQUEST_LOGIN);
            }
        }
        else if (cta.type == CTAButton.TYPE_ACCOUNT) // account
        {
            // Both branches use REQUEST_LOGIN, so the returned code alone does not tell the caller
            // whether the account or the login screen finished.
            if (prefManager.isLoggedIn())
            {
                Intent intent = new Intent(context, AcAct.class);
                ((Activity) context).startActivityForResult(intent, Utility.REQUEST_LOGIN);
            }
            else
            {
                Intent intent = new Intent(context, LgnAct.class);
                ((Activity) context).startActivityForResult(intent, Utility.REQUEST_LOGIN);
            }
        }
        else if (cta.type == CTAButton.TYPE_SEARCH) // search open
        {
            // Query and label are added only when non-null, so the search screen must cope with
            // either one missing.
            Intent intent = new Intent(context, SearchAct.class);
            if (cta.value != null) intent.putExtra(Utility.EXTRA_SEARCH_QUERY, cta.value);
            if (cta.label != null) intent.putExtra(Utility.EXTRA_SEARCH_LABEL, cta.label);
            ((Activity) context).startActivity(intent);
        }
        else if (cta.type == CTAButton.TYPE_REGISTER_DRIVER) // register as driver
        {
            // Whether the driver screen, a waiting message or registration follows depends on the
            // profile, so a logged-in user always triggers the profile request; a logged-out user
            // goes to login.
            if (prefManager.isLoggedIn())
            {
                loadAccountProfile(context, prefManager, strReq, cta);
            }
            else
            {
                Intent intent = new Intent(context, LgnAct.class);
                ((Activity) context).startActivityForResult(intent, Utility.REQUEST_LOGIN);
            }
        }
        else if (cta.type == CTAButton.TYPE_REGISTER_PARTNER) // register as partner
        {
            // Same decision path for partners: logged in means a profile request, logged out means
            // the login screen.
            if (prefManager.isLoggedIn())
            {
                loadAccountProfile(context, prefManager, strReq, cta);
            }
            else
            {
                Intent intent = new Intent(context, LgnAct.class);
                ((Activity) context).startActivityForResult(intent, Utility.REQUEST_LOGIN);
            }
        }
        else if (cta.type == CTAButton.TYPE_FORM) // form open
        {
            Intent intent = new Intent(context, FormViewActivity.class);
            // Same tilde parsing as the product branch, here for the form id.
            intent.putExtra(Utility.EXTRA_SELECTED_FORM_ID, cta.value.substring(cta.value.lastIndexOf("~") + 1));
            context.startActivity(intent);
        }
    }

    /**
     * Does nothing when offline or logged out, and the user sees no message in either case.
     */
    private static void loadAccountProfile(Context context, PrefManager prefManager, StringRequest strReq, CTAButton cta)
    {
        if (isOnline(context) && prefManager.isLoggedIn())
        {
            loadAccountProfileOnline(context, prefManager, strReq, strReq, cta);
        }
    }

    /**
     * Posts token, language and app uid to the profile endpoint. On a reply whose error field is
     * false it replaces _account with the parsed profile and completes the action chosen in
     * CTAOnClick; Volley delivers the listener on the main thread, so it may open dialogs and
     * activities. Error replies and network failures are only logged, so the user sees nothing.
     */
    private static void loadAccountProfileOnline(final Context context, final PrefManager prefManager, final StringRequest strReq, final StringRequest strReq2, final CTAButton cta)
    {
        StringRequest profileRequest = new StringRequest(Request.Method.POST, URL_ACCOUNT_PROFILE, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_ACCOUNT_PROFILE, TAG_LOG_RESPONSE, response));
                try
                {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when the error field is missing or not a
                    // boolean, which ends in the catch below without any action.
                    boolean error = jObj.getBoolean(TAG_ERROR);

                    // Check for error node in json
                    if (!error)
                    {
                        JSONObject profile = jObj.getJSONObject(TAG_PROFILE);

                        _account                          = new Account(profile, 8);

                        if (cta.type == CTAButton.TYPE_TOPUP) // balance topup
                        {
                            BalanceTopupDialog dialog  = new BalanceTopupDialog();
                            dialog.setAccount(_account);
                            dialog.setStrReq(strReq);
                            dialog.setPrefManager(prefManager);
                            dialog.setContext(context);
                            if (context instanceof AppCompatActivity) dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), TAG_BALANCE_TOPUP);
                            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
                        }
                        else if (cta.type == CTAButton.TYPE_WITHDRAW) // balance withdraw
                        {
                            BalanceWithdrawDialog dialog  = new BalanceWithdrawDialog();
                            dialog.setAccount(_account);
                            dialog.setStrReq(strReq);
                            dialog.setPrefManager(prefManager);
                            dialog.setContext(context);
                            if (context instanceof AppCompatActivity) dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), TAG_BALANCE_WITHDRAW);
                            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
                        }
                        else if (cta.type == CTAButton.TYPE_REGISTER_DRIVER) // register as driver
                        {
                            // Only on a premium layout do status 2 open the driver info screen and
                            // status 1 show the waiting toast; any other status, or any
                            // non-premium layout, opens driver registration.
                            if (_account.driver_status == 2 && prefManager.getLayoutPremiumFlag())
                            {
                                // join as driver is approved then direct to driver info
                                Intent intent = new Intent(context, DriverInfoActivity.class);
                                ((Activity) context).startActivity(intent);
                            }
                            else if (_account.driver_status == 1 && prefManager.getLayoutPremiumFlag())
                            {
                                Toast.makeText(context, context.getString(R.string.account_driver_register_wait), Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Intent intent = new Intent(context, DriverRegisterActivity.class);
                                ((Activity) context).startActivity(intent);
                            }
                        }
                        else if (cta.type == CTAButton.TYPE_REGISTER_PARTNER) // register as partner
                        {
                            // Partner info opens when the partner status is 2 or the partner-all
                            // preference is 1, and only on a premium layout. Status 1 on a premium
                            // layout shows the waiting toast, and everything else asks for
                            // confirmation before registering.
                            if ((_account.partner_status == 2 || prefManager.getPartnerAllFlag() == 1) && prefManager.getLayoutPremiumFlag())
                            {
                                Intent intent = new Intent(context, PartnerInfoActivity.class);
                                ((Activity) context).startActivity(intent);
                            }
                            else if (_account.partner_status == 1 && prefManager.getLayoutPremiumFlag())
                            {
                                Toast.makeText(context, context.getString(R.string.account_partner_register_wait), Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                AlertDialog dialog = new AlertDialog.Builder(context)
                                        .setTitle(context.getString(R.string.account_partner_register_confirmation_title))
                                        .setMessage(context.getString(R.string.account_partner_register_confirmation_message))
                                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                savePartner(context, prefManager, strReq, 1, null); // 1 is register, submit application and wait approval from admin
                                            }
                                        })
                                        .setNegativeButton(context.getString(R.string.cancel), null).create();
                                // Colors the dialog buttons once they exist; see
                                // getDefaultOnShowListener.
                                dialog.setOnShowListener(Utility.getDefaultOnShowListener(context, dialog));
                                dialog.show();
                            }
                        }
                    }
                    else
                    {
                        // Get the error message
                        String errorMsg = jObj.getString(TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ACCOUNT_PROFILE, TAG_LOG_ERROR, errorMsg));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ACCOUNT_PROFILE, TAG_LOG_ERROR, error.getMessage()));
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_APPUID, context.getString(R.string.app_view_uid));
                return params;
            }
        };

        // Queued under the load_account_profile tag, so requests can be cancelled through the
        // queue by that tag.
        AppController.getInstance().addToRequestQueue(profileRequest, TAG_LOAD_ACCOUNT_PROFILE);
    }

    /**
     * Connectivity is checked before login, so an offline user gets the connection toast even when
     * logged out.
     */
    private static void savePartner(Context context, PrefManager prefManager, StringRequest strReq, int status, Button item)
    {
        if (isOnline(context))
        {
            if (prefManager.isLoggedIn())
            {
                savePartnerOnline(context, prefManager, strReq, status, item);
            }
            else
            {
                Toast.makeText(context, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(context, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Posts partner_status together with token, language and app uid. On success it shows any
     * server message, opens the registration form when partner_register_form_flag is 1, and
     * finishes the calling activity, so context must be an Activity. On an error reply it shows
     * error_msg. The view passed as item is re-enabled after every reply, parsed or not, and after
     * network errors.
     */
    public static void savePartnerOnline(final Context context, final PrefManager prefManager, final StringRequest strReq, final int status, final Button item)
    {
        StringRequest partnerRequest = new StringRequest(Request.Method.POST, URL_ACCOUNT_PARTNER_UPDATE, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER, TAG_LOG_RESPONSE, response));
                try
                {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(TAG_ERROR);

                    // Check for error node in json
                    if (!error)
                    {
                        int partner_register_form_flag  = 0;
                        String partner_register_form_view_uid = null;

                        // Missing or null fields keep the defaults 0 and null, so the form opens
                        // only when the flag is present and exactly 1.
                        if (!jObj.isNull(TAG_PARTNER_REGISTER_FORM_FLAG)) partner_register_form_flag                 = jObj.getInt(TAG_PARTNER_REGISTER_FORM_FLAG);
                        if (!jObj.isNull(TAG_PARTNER_REGISTER_FORM_VIEW_UID)) partner_register_form_view_uid     = jObj.getString(TAG_PARTNER_REGISTER_FORM_VIEW_UID);

                        // A null or absent message shows no toast; any other text is shown as
                        // sent.
                        if (!jObj.isNull(TAG_MESSAGE))
                        {
                            String message = jObj.getString(TAG_MESSAGE);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }

                        if (partner_register_form_flag == 1)
                        {
                            Intent intent     = new Intent(context, FormViewActivity.class);
                            intent.putExtra(Utility.EXTRA_SELECTED_FORM_ID, partner_register_form_view_uid);
                            context.startActivity(intent);
                        }

                        ((Activity) context).finish();
                    }
                    else
                    {
                        // Get the error message
                        String errorMsg = jObj.getString(TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER, TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // Runs after the try/catch, so a malformed reply also re-enables the view.
                if (item != null)
                    item.setEnabled(true);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER, TAG_LOG_ERROR, error.getMessage()));
                if (item != null)
                    item.setEnabled(true);
            }
        })

        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                // The status travels as its decimal text; savePartner's confirmation path sends
                // "1".
                params.put(TAG_PARTNER_STATUS, String.valueOf(status));
                params.put(TAG_APPUID, context.getString(R.string.app_view_uid));
                return params;
            }
        };

        // Queued under the update_account_partner tag, so it can be cancelled through the queue by
        // that tag.
        AppController.getInstance().addToRequestQueue(partnerRequest, TAG_UPDATE_ACCOUNT_PARTNER);
    }


    /**
     * Same request and reply handling as savePartnerOnline; the only difference is that a
     * LinearLayout is the view re-enabled afterwards.
     */
    public static void savePartnerNewOnline(final Context context, final PrefManager prefManager, final StringRequest strReq, final int status, final LinearLayout item)
    {
        StringRequest partnerRequest = new StringRequest(Request.Method.POST, URL_ACCOUNT_PARTNER_UPDATE, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER, TAG_LOG_RESPONSE, response));
                try
                {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(TAG_ERROR);

                    // Check for error node in json
                    if (!error)
                    {
                        int partner_register_form_flag  = 0;
                        String partner_register_form_view_uid = null;

                        if (!jObj.isNull(TAG_PARTNER_REGISTER_FORM_FLAG)) partner_register_form_flag                 = jObj.getInt(TAG_PARTNER_REGISTER_FORM_FLAG);
                        if (!jObj.isNull(TAG_PARTNER_REGISTER_FORM_VIEW_UID)) partner_register_form_view_uid     = jObj.getString(TAG_PARTNER_REGISTER_FORM_VIEW_UID);

                        if (!jObj.isNull(TAG_MESSAGE))
                        {
                            String message = jObj.getString(TAG_MESSAGE);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }

                        if (partner_register_form_flag == 1)
                        {
                            Intent intent     = new Intent(context, FormViewActivity.class);
                            intent.putExtra(Utility.EXTRA_SELECTED_FORM_ID, partner_register_form_view_uid);
                            context.startActivity(intent);
                        }

                        ((Activity) context).finish();
                    }
                    else
                    {
                        // Get the error message
                        String errorMsg = jObj.getString(TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER, TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                if (item != null)
                    item.setEnabled(true);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_PARTNER, TAG_LOG_ERROR, error.getMessage()));
                if (item != null)
                    item.setEnabled(true);
            }
        })

        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_PARTNER_STATUS, String.valueOf(status));
                params.put(TAG_APPUID, context.getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(partnerRequest, TAG_UPDATE_ACCOUNT_PARTNER);
    }

    /**
     * Applies shared settings and a download handler to a WebView. The ASWP flags read here are
     * copied from SmartWebView when this class loads, except zoom, which is fixed to false, so
     * zoom controls are built in while zoom support stays off.
     */
    public static void setSmartWebViewCommon(final Context context, WebView wv)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are allowed for this view only from Lollipop on, where the call
            // exists.
            cookieManager.setAcceptThirdPartyCookies(wv, true);
        }

        WebSettings webSettings = wv.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(ASWP_ZOOM);
        // JavaScript is set from ASWP_JSCRIPT only when ASWP_OFFLINE is false; in offline mode the
        // call is skipped and the WebView keeps its default, which has JavaScript off.
        if (!ASWP_OFFLINE) webSettings.setJavaScriptEnabled(ASWP_JSCRIPT);
        webSettings.setSaveFormData(ASWP_SFORM);
        webSettings.setGeolocationEnabled(ASWP_LOCATION);
        // File URLs may be loaded, but scripts running from file URLs may read neither other files
        // nor web content.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Replaces the whole user agent, so pages loaded in this view send only "customapp"; the
        // download handler below forwards whatever user agent the WebView reports for the
        // download.
        webSettings.setUserAgentString("customapp");

        // set download listener
        wv.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                //for downloading directly through download manager
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // The system DownloadManager gets the page's MIME type, cookies and user agent, so
                // the server sees the same session as the page did.
                request.setMimeType(mimetype);
                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(context.getString(R.string.dl_downloading));
                // The file name is guessed from the URL, Content-Disposition and MIME type; the
                // same guess names the file in the public Downloads folder, and a notification
                // stays when it completes.
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype)); //Download Destination
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // The request is built before the check; if permission is missing, the check may
                // prompt the user and this download is dropped, so the user must start it again
                // after granting.
                if (isStoragePermissionGranted(context))
                {
                    dm.enqueue(request);
                    Toast.makeText(context, context.getString(R.string.dl_downloading2), Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(context, context.getString(R.string.list_download_failed_permission), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Hardware layers from KitKat on; Lollipop and later also set mixed content to
        // compatibility mode, which lets some insecure subresources load on secure pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Hides the vertical scroll bar only; scrolling itself still works.
        wv.setVerticalScrollBarEnabled(false);
    }

    /**
     * Writes one text field of a multipart/form-data body: the boundary line as given, the
     * Content-Disposition header naming key, an empty line, the value, and lineEnd. boundaryLine
     * must already end with its own line break, because the header follows it directly. With
     * lineEnd CRLF, key "k" and value "abc", the part reads the boundary, then
     * Content-Disposition: form-data; name="k", an empty line, abc and CRLF.
     */
    public static void putParams(final DataOutputStream request, final String lineEnd, final String boundaryLine, final String key, final String value)
    {
        try
        {
            // writeBytes keeps only the low 8 bits of each char, so characters beyond Latin-1 in
            // key or value are altered on the wire.
            request.writeBytes(boundaryLine);
            request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
            request.writeBytes(lineEnd);
            request.writeBytes(value);
            request.writeBytes(lineEnd);
        }
        catch (IOException e)
        {
            // An IOException is printed and not rethrown, so the caller carries on writing the
            // rest of the body.
            e.printStackTrace();
        }
    }

    // notification channel for android O
    public static boolean isNotificationChannelEnabled(Context context, String channelId)
    {
        // On Android O and later an empty id gives false, an unknown channel gives true, and an
        // existing channel counts as enabled unless its importance is NONE. Earlier versions have
        // no channels and report the app-wide notification setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (!TextUtils.isEmpty(channelId))
            {
                NotificationManager manager     = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel     = manager.getNotificationChannel(channelId);
                if (channel != null)
                {
                    return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                }
                return true;
            }
            return false;
        }
        else
        {
            // pre-O devices have no channels, use the app-wide notification setting
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the fully qualified class name with each running service the system reports and
        // stops at the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Below API 23, permissions are granted at install time, so the answer is true. From 23 on, a
     * missing grant starts the permission request with code 1 and returns false at once, before
     * the user answers, so the caller must try again later; context must be an Activity for that
     * cast.
     */
    public static boolean isStoragePermissionGranted(Context context)
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }
            else
            {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * KitKat and later read LOCATION_MODE and count anything but OFF as enabled, with a missing
     * setting giving false. Older versions count any non-empty list of allowed providers as
     * enabled.
     */
    public static boolean isLocationEnabled(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            try
            {
                return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            }
            catch (Settings.SettingNotFoundException e)
            {
                e.printStackTrace();
                return false;
            }
        }
        return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
    }

    /**
     * Fetches a bearer token only when online; offline, nothing happens and the activity stays
     * open even with finishOk set.
     */
    public static void loadBearerToken(Activity activity, PrefManager prefManager, StringRequest strReq, String logTag, boolean finishOk)
    {
        if (isOnline(activity))
        {
            loadBearerTokenOnline(activity, prefManager, strReq, logTag, finishOk);
        }
    }

    /**
     * Exchanges the stored user token, sent as access_token, for a bearer token that is saved in
     * preferences when the reply has a non-null token field. With finishOk the activity closes
     * with RESULT_OK after any reply, including one without a token or one that fails to parse; a
     * network error only logs and leaves the activity open.
     */
    private static void loadBearerTokenOnline(final Activity activity, final PrefManager prefManager, final StringRequest strReq, final String logTag, final boolean finishOk)
    {
        StringRequest tokenRequest = new StringRequest(Request.Method.POST, URL_LOGIN_TOKEN, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // the response carries the bearer token, so it is not written to the log
                Log.d(logTag, String.format("[%s][%s] %s", TAG_LOAD_BEARER_TOKEN, TAG_LOG_RESPONSE, "response received"));
                try
                {
                    JSONObject jObj = new JSONObject(response);
                    // A null or missing token field leaves the previously stored bearer token in
                    // place.
                    if (!jObj.isNull(TAG_BEARER_TOKEN))
                    {
                        prefManager.setBearerToken(jObj.getString(TAG_BEARER_TOKEN));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                if (finishOk)
                {
                    activity.setResult(Activity.RESULT_OK, null);
                    activity.finish();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.e(logTag, String.format("[%s][%s] %s", TAG_LOAD_BEARER_TOKEN, TAG_LOG_ERROR, error.getMessage()));
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put(TAG_ACCESS_TOKEN, prefManager.getUserToken());
                return params;
            }
        };

        // Queued under the load_bearer_token tag, so pending token requests can be cancelled
        // through the queue by that tag.
        AppController.getInstance().addToRequestQueue(tokenRequest, TAG_LOAD_BEARER_TOKEN);
    }
}
