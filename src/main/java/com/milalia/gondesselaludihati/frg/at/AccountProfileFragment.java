/*
 * Shows the signed-in user's account screen. From it the user can edit the profile, open settings,
 * verify email or phone, log out, and register for or cancel driver and partner roles. On creation
 * it starts two independent Volley requests: a GET for the profile, whose JSON becomes an Account
 * that loadAccount draws into the ViewHolder, and a POST for app-wide driver and partner settings,
 * whose flags loadDriver turns into register or cancel entries. Every network method writes its
 * request into the shared strReq field, while profileReq and driverReq keep their own references
 * so onStop and onDestroy can cancel them. Child activities report back through onActivityResult,
 * which refetches the profile, restarts the process, or returns to the main screen after login.
 */
package com.milalia.gondesselaludihati.frg.at;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.act.act.AccountBalanceAct;
import com.milalia.gondesselaludihati.act.act.AccountExchangeRewardActivity;
import com.milalia.gondesselaludihati.act.act.AccountProfileUpdateAct;
import com.milalia.gondesselaludihati.act.act.AccountReferralActivity;
import com.milalia.gondesselaludihati.act.act.AccountSettingAct;
import com.milalia.gondesselaludihati.act.ap.AppViewActivity;
import com.milalia.gondesselaludihati.act.aut.LgnAct;
import com.milalia.gondesselaludihati.act.aut.VerifyEmailActivity;
import com.milalia.gondesselaludihati.act.aut.VerifyPhoneActivity;
import com.milalia.gondesselaludihati.act.driver.DriverRegisterActivity;
import com.milalia.gondesselaludihati.hlp.AppController;
import com.milalia.gondesselaludihati.hlp.Log;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Account;
import com.milalia.gondesselaludihati.service.LocationService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountProfileFragment extends Fragment {

  /**
   * Log tag built from the class name and passed as the first argument of every Log call in this
   * class.
   */
  private static final String TAG = AccountProfileFragment.class.getSimpleName();

  /**
   * Used both as the Volley queue tag and as the bracketed label in log lines for the profile
   * request; the logout, verify, driver-view and cancel constants play the same double role for
   * their own requests.
   */
  private static final String TAG_VIEW_ACCOUNT_PROFILE = "view_account_profile";
  private static final String TAG_LOAD_ACCOUNT_PROFILE = "load_account_profile";
  /**
   * JSON key of the object inside the profile's data that carries the referral flag; getJSONObject
   * throws when it is absent, which skips loadAccount.
   */
  private static final String TAG_INFOS = "infos";

  private static final String TAG_LOGOUT_USER = "logout_user";
  /**
   * POST parameter name for the Firebase instance token, added to the logout request only once the
   * token has arrived.
   */
  private static final String TAG_FIREBASE_TOKEN = "firebase_token";

  private static final String TAG_ACCOUNT_VERIFY_EMAIL = "account_verify_email";

  /**
   * Key in the email verification reply; an integer value of 1 sends the user on to
   * VerifyEmailActivity.
   */
  private static final String TAG_VERIFIED_EMAIL_TYPE = "verified_email_type";

  /**
   * Key inside infos whose string value must equal "1", together with the platinum layout flag,
   * for the referral entry to show.
   */
  private static final String TAG_REFERRAL_FLAG = "referral_flag";

  /**
   * Inflated layout of this fragment; viewHolder caches its child views so each findViewById
   * happens once per view creation.
   */
  private View rootView;
  private ViewHolder viewHolder;

  /**
   * Keys read from the app object of the driver-settings reply, plus the queue tags of the two
   * cancel requests.
   */
  private static final String TAG_VIEW_APP_DRIVER = "view_app_driver";
  private static final String TAG_APP = "app";
  private static final String TAG_DRIVER_FLAG = "driver_flag";
  private static final String TAG_PARTNER_FLAG = "partner_flag";
  private static final String TAG_PARTNER_ALL_FLAG = "partner_all_flag";
  private static final String TAG_DRIVER_STATUS = "driver_status";
  private static final String TAG_PARTNER_STATUS = "partner_status";
  private static final String TAG_CANCEL_ACCOUNT_DRIVER = "cancel_account_driver";
  /**
   * Copied from the driver-settings reply and read by loadDriver; they stay 0 until that reply is
   * parsed, and loadDriver treats 0 as feature off or status none, so no register or cancel entry
   * shows before it arrives.
   */
  private int app_driver_flag;
  private int app_partner_flag;
  private int app_partner_all;
  private int app_driver_status;
  private int app_partner_status;
  private static final String TAG_MESSAGE = "message";
  private static final String TAG_CANCEL_ACCOUNT_PARTNER = "cancel_account_partner";
  private static final String TAG_VIEW_UID = "view_uid";

  /**
   * Profile parsed from the last successful profile reply; null until then, and the referral click
   * handler reads its username.
   */
  private Account account;
  private PrefManager prefManager;

  /**
   * Filled asynchronously by the Firebase success callback set up in init; may still be null when
   * the user logs out.
   */
  private String firebaseToken;

  /**
   * Shared slot overwritten by every request built here, so it always points at the most recently
   * created request, which is the one onStop cancels.
   */
  private StringRequest strReq;

  /**
   * Latest profile request, cancelled before a new one is queued so only the newest profile reply
   * is drawn, and again in onStop.
   */
  private StringRequest profileReq;

  /**
   * Driver-settings request, kept apart from strReq because later requests overwrite that field;
   * it is cancelled only in onDestroy.
   */
  private StringRequest driverReq;

  /**
   * String from the profile's infos object, assigned just before loadAccount reads it in the same
   * reply handler.
   */
  private String referralFlag;

  public AccountProfileFragment() {
    //Required empty public constructor
  }

  /**
   * Takes no arguments and sets no Bundle, so everything the fragment shows comes from preferences
   * and the network calls made in init.
   */
  public static AccountProfileFragment newInstance() {
    return new AccountProfileFragment();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Profile edits and phone verification refresh the profile only when the child reports
    // RESULT_OK; a cancelled child leaves the screen as it is.
    if(requestCode == Utility.REQUEST_ACCOUNT_PROFILE_UPDATE || requestCode == Utility.REQUEST_ACCOUNT_VERIFY_PHONE) {
      if(resultCode == Activity.RESULT_OK) {
        viewAccountProfile();
      }
    } else if(requestCode == Utility.REQUEST_ACCOUNT_SETTING_UPDATE) {
      // A saved setting restarts the whole process instead of refreshing, so every screen starts
      // again with the new settings.
      if(resultCode == Activity.RESULT_OK) {
        restartApp();
      }
    } else if(requestCode == Utility.REQUEST_LOGIN) {
      // The login branch ignores resultCode: whatever the login screen returns, AppViewActivity is
      // opened and the hosting activity is closed.
      startActivity(new Intent(getContext(), AppViewActivity.class));
      getActivity().finish();
    } else if(requestCode == Utility.REQUEST_ACCOUNT_VERIFY_EMAIL) {
      // Email verification follows the same refresh-on-RESULT_OK rule as profile edits.
      if(resultCode == Activity.RESULT_OK) {
        viewAccountProfile();
      }
    }
  }

  /**
   * Restarts the app by scheduling AppViewActivity to open a moment later through AlarmManager and
   * then ending the current process; the alarm is what brings the app back after the exit.
   */
  private void restartApp() {
    Intent mStartActivity = new Intent(getContext(), AppViewActivity.class);
    // Request code of the PendingIntent; with FLAG_CANCEL_CURRENT any earlier pending intent
    // matching this code and intent is cancelled and replaced, so repeated restarts leave one
    // alarm.
    int mPendingIntentId = 112233;
    PendingIntent mPendingIntent = PendingIntent.getActivity(getContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
    AlarmManager mgr = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
    // Alarm set for now plus 100 ms; it must be registered before System.exit, because no code in
    // this process runs after that call.
    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
    // Ends the process, dropping all queued requests and in-memory state of every component.
    System.exit(0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflates without attaching; the framework adds the returned view to the container itself.
    rootView = inflater.inflate(R.layout.frg_act_prf, container, false);
    viewHolder = new ViewHolder(rootView);
    rootView.setTag(viewHolder);

    // init runs on each onCreateView, so listeners, the Firebase setup and both network requests
    // are set up again whenever the view is recreated.
    init();

    return rootView;
  }

  /**
   * Wires the click listeners, starts Firebase topic subscription and token retrieval, then starts
   * the profile and driver-settings requests. prefManager is created first because the label text
   * and every later call read it.
   */
  private void init() {
    prefManager = new PrefManager(getActivity());

    // The resource format string gets the driver wording stored in preferences, so the label
    // follows whatever name the app uses for drivers.
    viewHolder.confirmDriverLabel.setText(String.format(Locale.getDefault(), getString(R.string.account_driver_apply_new), prefManager.getTextDriver()));

    viewHolder.noConnectionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The retry button re-runs the connection check and, when online and logged in, the
        // profile request.
        viewAccountProfile();
      }
    });

    viewHolder.editProfileLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getContext(), AccountProfileUpdateAct.class);
        startActivityForResult(intent, Utility.REQUEST_ACCOUNT_PROFILE_UPDATE);
      }
    });

    viewHolder.settingLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getContext(), AccountSettingAct.class);
        startActivityForResult(intent, Utility.REQUEST_ACCOUNT_SETTING_UPDATE);
      }
    });

    viewHolder.referralLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getContext(), AccountReferralActivity.class);
        // Reads account.username at click time; account is null until the first profile reply, and
        // loadAccount, which decides whether this entry is visible, runs only after account is
        // set.
        intent.putExtra(Utility.EXTRA_SELECTED_USERNAME, account.username);
        startActivityForResult(intent, Utility.REQUEST_ACCOUNT_REFERRAL);
      }
    });

    viewHolder.logoutLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Logout goes through a confirmation dialog; the negative button has no listener and only
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.account_profile_logout_confirmation_title))
                .setMessage(getContext().getString(R.string.account_profile_logout_confirmation_message))
                .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Connectivity is checked when the user confirms, not when the dialog opened:
                    // online means server logout first, offline means local logout only.
                    if(Utility.isOnline(getActivity())) {
                      logoutUserOnline();
                    } else {
                      logoutUser();
                    }
                  }
                })
                .setNegativeButton(getContext().getString(R.string.cancel), null);

        AlertDialog dialog = builder.create();
        // Shared helper supplies the on-show behaviour used by every dialog in this class.
        dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
        dialog.show();
      }
    });

    // Subscribes to the app's Firebase topic each time init runs.
    FirebaseMessaging.getInstance().subscribeToTopic(Utility.TAG_FIREBASE_TOPIC);
    // Token retrieval is asynchronous; the listener is registered against the activity, and the
    // token is only stored for later use as a logout parameter.
    FirebaseInstanceId.getInstance().getInstanceId()
            .addOnSuccessListener(getActivity(), new OnSuccessListener<InstanceIdResult>() {
              @Override
              public void onSuccess(InstanceIdResult instanceIdResult) {
                firebaseToken = instanceIdResult.getToken();
              }
            });

    // The profile and driver requests are independent and may finish in either order; each reply
    // has its own draw method, loadAccount or loadDriver.
    viewAccountProfile();

    // The driver label is set from preferences right away, before any network reply.
    viewHolder.accountDriverLabel.setText(prefManager.getTextDriver());
    viewAppDriver();
  }

  /**
   * Local logout: clears the stored session, stops the location service if it runs, and opens the
   * login screen for a result, whose return lands in the REQUEST_LOGIN branch of onActivityResult.
   */
  private void logoutUser() {
    prefManager.setLogout();

    // Checked first so stopService is only called when the service is actually running.
    if(Utility.isMyServiceRunning(getContext(), LocationService.class)) {
      Intent intent = new Intent(getContext(), LocationService.class);
      getContext().stopService(intent);
    }

    startActivityForResult(new Intent(getActivity(), LgnAct.class), Utility.REQUEST_LOGIN);
  }

  /**
   * Informs the server before local state is cleared; the logout entry is disabled so a second
   * logout cannot be sent while this one is pending.
   */
  private void logoutUserOnline() {
    viewHolder.logoutLayout.setEnabled(false);

    strReq = new StringRequest(StringRequest.Method.POST,
            Utility.URL_LOGOUT, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        Log.d(TAG, String.format("[%s][%s] %s", TAG_LOGOUT_USER, Utility.TAG_LOG_RESPONSE, response));

        try {
          JSONObject jObj = new JSONObject(response);
          boolean error = jObj.getBoolean(Utility.TAG_ERROR);

          // Only a server-confirmed logout clears local state; an error reply re-enables the entry
          // and leaves the user signed in.
          if (!error) {
            logoutUser();
          } else {
            String errorMessage = jObj.getString(Utility.TAG_ERROR_MESSAGE);
            Log.e(TAG, String.format("[%s][%s] %s", TAG_LOGOUT_USER, Utility.TAG_LOG_ERROR, errorMessage));

            viewHolder.logoutLayout.setEnabled(true);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOGOUT_USER, Utility.TAG_LOG_ERROR, error.getMessage()));

        // A network failure likewise keeps the session and re-enables the entry so the user can
        // retry.
        viewHolder.logoutLayout.setEnabled(true);
      }
    }) {

      // Session token, language and the app view id from resources are always posted; the Firebase
      // token is added only when the asynchronous callback has already delivered it.
      @Override
      protected Map<String, String> getParams() {
        // Posting parameters to url
        Map<String, String> params = new HashMap<>();

        params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
        params.put(Utility.TAG_HL, prefManager.getLanguage());
        params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

        if (firebaseToken != null) {
          params.put(TAG_FIREBASE_TOKEN, firebaseToken);
        }

        return params;
      }
    };

    // Adding request to request queue
    AppController.getInstance().addToRequestQueue(strReq, TAG_LOGOUT_USER);
  }

  /**
   * Three outcomes: online and logged in shows the profile area and fetches fresh data; online but
   * logged out changes nothing; offline swaps the profile area for the no-connection layout with
   * its retry button.
   */
  private void viewAccountProfile() {
    if(Utility.isOnline(getActivity())) {
      if(prefManager.isLoggedIn()) {
        viewHolder.profileLayout.setVisibility(View.VISIBLE);
        viewHolder.noConnectionLayout.setVisibility(View.GONE);

        viewAccountProfileOnline();
      }
    } else {
      viewHolder.profileLayout.setVisibility(View.GONE);
      viewHolder.noConnectionLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds an authenticated GET for the profile. Cancelling the previous profileReq first means
   * that when init and then onResume both call this, only the later reply is drawn.
   */
  private void viewAccountProfileOnline() {
    if(profileReq != null) {
      profileReq.cancel();
    }
    strReq = new StringRequest(Request.Method.GET,
        Utility.URL_ACCOUNT_PROFILE_NEW, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PROFILE, Utility.TAG_LOG_RESPONSE, response));

        try {
          JSONObject jObj = new JSONObject(response);
          // success false only logs the server message; the screen keeps whatever it showed
          // before.
          boolean success = jObj.getBoolean(Utility.TAG_SUCCESS);

          if(success) {
            // A successful reply with null data closes the host activity with RESULT_OK instead of
            // drawing anything.
            if(!jObj.isNull(Utility.TAG_DATA)) {
              JSONObject data = jObj.getJSONObject(Utility.TAG_DATA);
              account = new Account(data, 0);

              // infos and its referral_flag are required: getJSONObject and getString throw when
              // either is missing, the catch prints the trace and loadAccount is not called,
              // although account has already been replaced.
              JSONObject infos = data.getJSONObject(TAG_INFOS);
              referralFlag = infos.getString(TAG_REFERRAL_FLAG);

              loadAccount();
            } else {
              getActivity().setResult(Activity.RESULT_OK);
              getActivity().finish();
            }
          } else {
            String message = jObj.getString(Utility.TAG_MESSAGE);
            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCOUNT_PROFILE, Utility.TAG_LOG_ERROR, message));
          }
        } catch(JSONException e) {
          e.printStackTrace();
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        // Only a reply body is logged; failures without one leave no trace here, and the UI is not
        // changed in either case.
        NetworkResponse networkResponse = error.networkResponse;
        if(networkResponse != null && networkResponse.data != null) {
          String jsonError = new String(networkResponse.data);
          Log.i(TAG, jsonError);
        }
      }
    }) {

      // This request sends headers instead of form parameters: a JSON accept type, a Bearer token
      // from preferences and the user's language, e.g. a stored token abc becomes "Bearer abc".
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();

        params.put("Accept", "application/json");
        params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
        params.put("Accept-Language", prefManager.getLanguage());
        return params;
      }
    };

    // Adding request to request queue
    profileReq = strReq;
    AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_PROFILE);
  }

  /**
   * Draws every profile widget from account. Each optional section is set visible or gone on every
   * call, because the method runs again on each refresh and must undo what an earlier account
   * state showed.
   */
  private void loadAccount() {
    // The account's photo path is appended directly to the base photo URL, with no separator added
    // here.
    String imageURL = Utility.URL_USER_PHOTO + account.photo;

    // Glide.with needs a context; when the fragment is detached the photo is skipped but the text
    // fields below still update.
    if(getContext() != null) {
      Glide.with(getContext())
              .asBitmap()
              .load(imageURL)
              .apply(Utility.centerCropRequestOptions())
              .into(new BitmapImageViewTarget(viewHolder.photoView) {
                @Override
                protected void setResource(Bitmap resource) {
                  if(resource != null) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    viewHolder.photoView.setImageDrawable(circularBitmapDrawable);
                  }
                }
              });
    }

    viewHolder.usernameView.setText(account.username);
    viewHolder.nameView.setText(account.name);

    viewHolder.emailValueText.setText(account.email);

    // Balance needs the balance feature on and either an approved driver (status 2) or customer
    // balance enabled, e.g. balance_flag 1, driver_status 0, balance_customer_flag 1 shows it,
    // while balance_flag 0 hides it regardless.
    if(account.balance_flag == 1 && (account.driver_status == 2 || account.balance_customer_flag == 1)) {
      viewHolder.balanceLayout.setVisibility(View.VISIBLE);
      // Currency followed by the amount with locale grouping, e.g. currency "USD" and 12500 in an
      // English locale gives "USD 12,500".
      viewHolder.balanceValueText.setText(String.format(Locale.getDefault(),
              "%s %s", account.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(account.balance)));
      Utility.changeTextColor(getContext(), viewHolder.balanceValueText);

      // The click listener is set only in the visible branch; a hidden layout keeps any earlier
      // listener but cannot be tapped.
      viewHolder.balanceLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(getContext(), AccountBalanceAct.class);
          startActivity(intent);
        }
      });
    } else {
      viewHolder.balanceLayout.setVisibility(View.GONE);
    }

    // The email button needs an unverified email and a need value of exactly 1, while the phone
    // check below accepts any need value of 1 or more.
    if(account.verified_email != 1 && account.need_verified_email == 1) {
      Utility.changeTextColorFont(getContext(), viewHolder.verifiedEmailButton);

      viewHolder.verifiedEmailButton.setVisibility(View.VISIBLE);
      viewHolder.verifiedEmailButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Asks before sending because verifyEmail starts a server request that sends an email.
          AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                  .setTitle(getString(R.string.account_profile_verified_email_send_title))
                  .setMessage(getString(R.string.account_profile_verified_email_send_message))
                  .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      verifyEmail();
                    }
                  })
                  .setNegativeButton(getString(R.string.cancel), null);

          AlertDialog dialog = builder.create();
          dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
          dialog.show();
        }
      });
    } else {
      viewHolder.verifiedEmailButton.setVisibility(View.GONE);
    }

    if(account.verified_phone != 1 && account.need_verified_phone >= 1) {
      Utility.changeTextColorFont(getContext(), viewHolder.verifiedPhoneButton);

      viewHolder.verifiedPhoneButton.setVisibility(View.VISIBLE);
      viewHolder.verifiedPhoneButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(getContext(), VerifyPhoneActivity.class);
          // Phone verification returns through onActivityResult, where RESULT_OK refetches the
          // profile.
          startActivityForResult(intent, Utility.REQUEST_ACCOUNT_VERIFY_PHONE);
        }
      });
    } else {
      viewHolder.verifiedPhoneButton.setVisibility(View.GONE);
    }

    // Driver points are hidden first and shown again only inside the approved-driver branch with
    // its points flag, so a former driver never sees stale points.
    viewHolder.driverPointsView.setVisibility(View.GONE);
    viewHolder.driverPointsLabelView.setVisibility(View.GONE);

    // Same reset-then-show pattern for customer points, shown with locale grouping when
    // customer_points_flag is 1.
    viewHolder.customerPointsLayout.setVisibility(View.GONE);
    if(account.customer_points_flag == 1) {
      viewHolder.customerPointsLayout.setVisibility(View.VISIBLE);
      viewHolder.customerPointsView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(account.customer_points));
      Utility.changeTextColor(getContext(), viewHolder.customerPointsView);

      viewHolder.customerPointsLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(getContext(), AccountExchangeRewardActivity.class);
          startActivity(intent);
        }
      });
    }

    // Status 2 is the only driver status that shows the driver section, its two line views and the
    // rating, points and finished-order figures.
    if (account.driver_status == 2) {
      // Pattern ".##" keeps at most two decimals, e.g. a rating of 4.567 is shown as "4.57".
      DecimalFormat df = new DecimalFormat(".##");

      viewHolder.driverLayout.setVisibility(View.VISIBLE);

      viewHolder.lineDriverLayout.setVisibility(View.VISIBLE);
      viewHolder.lineVerifiedLayout.setVisibility(View.VISIBLE);

      // A rating of exactly 0.0 hides both the number and the star row.
      if(account.driver_rating != 0.0) {
        viewHolder.driverRatingNumberView.setVisibility(View.VISIBLE);
        viewHolder.driverRatingLayout.setVisibility(View.VISIBLE);

        viewHolder.driverRatingNumberView.setText(String.format(Locale.getDefault(),
                getString(R.string.account_profile_driver_rating_number),
                df.format(account.driver_rating)));

        // Stars use the rating rounded to the nearest whole number, e.g. 4.567 gives 5 and 4.4
        // gives 4.
        Utility.setRating(getActivity(), viewHolder.driverRatingLayout, (int) Math.round(account.driver_rating));
      } else {
        viewHolder.driverRatingNumberView.setVisibility(View.GONE);
        viewHolder.driverRatingLayout.setVisibility(View.GONE);
      }

      if(account.driver_points_flag == 1) {
        viewHolder.driverPointsView.setVisibility(View.VISIBLE);
        viewHolder.driverPointsLabelView.setVisibility(View.VISIBLE);

        // Shown raw with String.valueOf, without the locale grouping used for customer points.
        viewHolder.driverPointsView.setText(String.valueOf(account.driver_points));
      }

      viewHolder.driverOrderFinishView.setText(String.valueOf(account.driver_order_finish));
    } else {
      viewHolder.driverLayout.setVisibility(View.GONE);
      viewHolder.lineVerifiedLayout.setVisibility(View.GONE);
      viewHolder.lineDriverLayout.setVisibility(View.GONE);
    }

    // Both the referral flag from this same profile reply and the platinum layout flag from
    // preferences must hold for the referral entry to show.
    if(referralFlag.equals("1") && prefManager.getLayoutPlatinumFlag()){
      viewHolder.referralLayout.setVisibility(View.VISIBLE);
    }else{
      viewHolder.referralLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Guards the email request: it needs a connection and a session, and disables the button until
   * the reply so repeated taps send one request; a failed guard only shows a toast and leaves the
   * button as it was.
   */
  private void verifyEmail() {
    if(Utility.isOnline(getActivity())) {
      if(prefManager.isLoggedIn()) {
        viewHolder.verifiedEmailButton.setEnabled(false);

        verifyEmailOnline();
      } else {
        Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
      }
    } else {
      Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Asks the server to send a verification email. Success hides the button; every failure path,
   * including a parse error, re-enables it.
   */
  private void verifyEmailOnline() {
    strReq = new StringRequest(StringRequest.Method.POST,
            Utility.URL_VERIFY_EMAIL, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        Log.d(TAG, String.format("[%s][%s] %s", TAG_ACCOUNT_VERIFY_EMAIL, Utility.TAG_LOG_RESPONSE, response));

        try {
          JSONObject jObj = new JSONObject(response);
          boolean error = jObj.getBoolean(Utility.TAG_ERROR);

          if (!error) {
            viewHolder.verifiedEmailButton.setVisibility(View.GONE);

            String message = jObj.getString(Utility.TAG_MESSAGE);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

            // A missing or null verified_email_type means the email is only sent; a value of 1
            // also opens VerifyEmailActivity, whose RESULT_OK refreshes the profile through
            // onActivityResult.
            if(!jObj.isNull(TAG_VERIFIED_EMAIL_TYPE) && jObj.getInt(TAG_VERIFIED_EMAIL_TYPE) == 1) {
              Intent intent = new Intent(getContext(), VerifyEmailActivity.class);
              startActivityForResult(intent, Utility.REQUEST_ACCOUNT_VERIFY_EMAIL);
            }
          } else {
            viewHolder.verifiedEmailButton.setEnabled(true);

            String errorMessage = jObj.getString(Utility.TAG_ERROR_MESSAGE);
            Log.e(TAG, String.format("[%s][%s] %s", TAG_ACCOUNT_VERIFY_EMAIL, Utility.TAG_LOG_ERROR, errorMessage));

            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
          }
        } catch (JSONException e) {
          e.printStackTrace();

          viewHolder.verifiedEmailButton.setEnabled(true);
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, String.format("[%s][%s] %s", TAG_ACCOUNT_VERIFY_EMAIL, Utility.TAG_LOG_ERROR, error.getMessage()));

        viewHolder.verifiedEmailButton.setEnabled(true);
      }
    }) {

      // Form parameters only: session token and language, with no app view id, unlike the logout
      // and cancel requests.
      @Override
      protected Map<String, String> getParams() {
        // Posting parameters to url
        Map<String, String> params = new HashMap<>();

        params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
        params.put(Utility.TAG_HL, prefManager.getLanguage());

        return params;
      }
    };

    // Adding request to request queue
    AppController.getInstance().addToRequestQueue(strReq, TAG_ACCOUNT_VERIFY_EMAIL);
  }

  /**
   * Offline only shows a toast; the driver and partner entries keep whatever loadDriver last drew.
   */
  private void viewAppDriver() {
    if(Utility.isOnline(getActivity())) {
      // Replaces the PrefManager that init created before the request parameters read it.
      prefManager = new PrefManager(getActivity());

      viewAppDriverOnline();
    } else {
      Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Fetches app-level driver and partner settings into the app_* fields and then draws them with
   * loadDriver; driverReq keeps this request so onDestroy can cancel it after strReq is
   * overwritten.
   */
  private void viewAppDriverOnline() {
    strReq = new StringRequest(Request.Method.POST,
            Utility.URL_APP_VIEW_DRIVER, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER, Utility.TAG_LOG_RESPONSE, response));

        try {
          JSONObject jObj = new JSONObject(response);
          boolean error = jObj.getBoolean(Utility.TAG_ERROR);

          if (!error) {
            if(!jObj.isNull(TAG_APP)) {
              JSONObject app = jObj.getJSONObject(TAG_APP);

              // driver_flag, partner_flag and partner_all_flag are required: getInt throws when
              // one is missing, the catch prints the trace and loadDriver is not called. The two
              // status fields fall back to 0 when null.
              app_driver_flag = app.getInt(TAG_DRIVER_FLAG);
              app_driver_status = !app.isNull(TAG_DRIVER_STATUS) ? app.getInt(TAG_DRIVER_STATUS) : 0;

              app_partner_flag = app.getInt(TAG_PARTNER_FLAG);
              app_partner_all = app.getInt(TAG_PARTNER_ALL_FLAG);
              app_partner_status = !app.isNull(TAG_PARTNER_STATUS) ? app.getInt(TAG_PARTNER_STATUS) : 0;

              loadDriver();
            } else {
              // A null app object closes the host activity with RESULT_OK.
              getActivity().setResult(Activity.RESULT_OK);
              getActivity().finish();
            }
          } else {
            String errorMessage = jObj.getString(Utility.TAG_ERROR_MESSAGE);
            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER, Utility.TAG_LOG_ERROR, errorMessage));

            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_APP_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));
      }
    }) {

      @Override
      protected Map<String, String> getParams() {
        // Posting parameters to url
        Map<String, String> params = new HashMap<>();

        // The same view id resource is posted under two parameter names.
        params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));
        params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
        params.put(Utility.TAG_HL, prefManager.getLanguage());
        params.put(TAG_VIEW_UID, getString(R.string.app_view_uid));

        return params;
      }
    };

    // Adding request to request queue
    driverReq = strReq;
    AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP_DRIVER);
  }

  /**
   * Rebuilds the driver and partner entries from the app_* fields: all four are hidden first, then
   * at most one driver entry and one partner entry is shown.
   */
  private void loadDriver() {
    viewHolder.cancelDriver.setVisibility(View.GONE);
    viewHolder.confirmDriver.setVisibility(View.GONE);

    viewHolder.cancelPartner.setVisibility(View.GONE);
    viewHolder.confirmPartner.setVisibility(View.GONE);

    // The driver section needs driver_flag 1 and at least one of: gold layout off, the driver
    // hide-main flag 0, or the app_type resource equal to 1. E.g. gold on, hide flag 1 and
    // app_type 2 hide it even with driver_flag 1.
    if((!prefManager.getLayoutGoldFlag() || prefManager.getDriverHideMainFlag() == 0 || getActivity().getResources().getInteger(R.integer.app_type) == 1) && app_driver_flag == 1) {
      // Status 0 offers registration and 2 offers cancellation; any other status shows neither
      // entry.
      if (app_driver_status == 0) {
        viewHolder.confirmDriver.setVisibility(View.VISIBLE);
        viewHolder.confirmDriver.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(getContext(), DriverRegisterActivity.class);
            startActivity(intent);
          }
        });
      } else if (app_driver_status == 2) {
        viewHolder.confirmDriver.setVisibility(View.GONE);
        viewHolder.cancelDriver.setVisibility(View.VISIBLE);

        // The cancel label gets the driver wording from preferences, like the confirm label set in
        // init.
        viewHolder.cancelDriverLabel.setText(String.format(Locale.getDefault(), getString(R.string.account_driver_cancel_new), prefManager.getTextDriver()));

        viewHolder.cancelDriver.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle(String.format(Locale.getDefault(), getContext().getString(R.string.account_driver_cancel_confirmation_title), prefManager.getTextDriver()))
                    .setMessage(String.format(Locale.getDefault(), getContext().getString(R.string.account_driver_cancel_confirmation_message), prefManager.getTextDriver()))
                    .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // cancelDriver disables the layout it receives while its request runs.
                        cancelDriver(viewHolder.cancelDriver);
                      }
                    })
                    .setNegativeButton(getContext().getString(R.string.cancel), null);

            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
            dialog.show();
          }
        });
      }
    }

    // Partner rule mirrors the driver rule with app_type 2 instead of 1, and additionally requires
    // partner_all_flag to be 0.
    if((!prefManager.getLayoutGoldFlag() || prefManager.getPartnerHideMainFlag() == 0 || getActivity().getResources().getInteger(R.integer.app_type) == 2) && app_partner_flag == 1 && app_partner_all == 0) {
      if (app_partner_status == 0) {
        viewHolder.confirmPartner.setVisibility(View.VISIBLE);
        viewHolder.confirmPartner.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getContext().getString(R.string.account_partner_register_confirmation_title));
            builder.setMessage(getContext().getString(R.string.account_partner_register_confirmation_message))
                    .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Registration is sent through savePartner with status 1.
                        savePartner(viewHolder.cancelPartner, 1);
                      }
                    })
                    .setNegativeButton(getContext().getString(R.string.cancel), null);

            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
            dialog.show();
          }
        });
      } else if (app_partner_status == 2) {
        viewHolder.confirmPartner.setVisibility(View.GONE);
        viewHolder.cancelPartner.setVisibility(View.VISIBLE);

        viewHolder.cancelPartner.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setTitle(getContext().getString(R.string.account_partner_cancel_confirmation_title))
                    .setMessage(getContext().getString(R.string.account_partner_cancel_confirmation_message))
                    .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // cancelPartner disables the layout it receives while its request runs.
                        cancelPartner(viewHolder.cancelPartner);
                      }
                    })
                    .setNegativeButton(getContext().getString(R.string.cancel), null);

            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(Utility.getDefaultOnShowListener(getContext(), dialog));
            dialog.show();
          }
        });
      }
    }
  }

  /**
   * Disables item, then hands the request to Utility.savePartnerNewOnline with the current strReq
   * and the requested status; the offline and logged-out branches re-enable item themselves, while
   * the online branch leaves that to the helper.
   */
  private void savePartner(LinearLayout item, int status) {
    item.setEnabled(false);

    if(Utility.isOnline(getActivity())) {
      if(prefManager.isLoggedIn()) {
        Utility.savePartnerNewOnline(getContext(), prefManager, strReq, status, item);
      } else {
        Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

        item.setEnabled(true);
      }
    } else {
      Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

      item.setEnabled(true);
    }
  }

  /**
   * Disables item first and re-enables it on each branch that sends no request, so a refused
   * attempt can be retried.
   */
  private void cancelPartner(LinearLayout item) {
    item.setEnabled(false);

    if(Utility.isOnline(getActivity())) {
      if(prefManager.isLoggedIn()) {
        cancelPartnerOnline(item);
      } else {
        Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

        item.setEnabled(true);
      }
    } else {
      Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

      item.setEnabled(true);
    }
  }

  /**
   * Driver counterpart of cancelPartner with the same guard and re-enable rules.
   */
  private void cancelDriver(LinearLayout item) {
    item.setEnabled(false);

    if(Utility.isOnline(getActivity())) {
      if(prefManager.isLoggedIn()) {
        cancelDriverOnline(item);
      } else {
        Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();

        item.setEnabled(true);
      }
    } else {
      Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

      item.setEnabled(true);
    }
  }

  /**
   * Posts the partner cancellation. Success shows the server message when present and closes the
   * host activity with RESULT_OK, so the screen is not redrawn in place; every failure path
   * re-enables item.
   */
  private void cancelPartnerOnline(final LinearLayout item) {
    strReq = new StringRequest(StringRequest.Method.POST,
        Utility.URL_ACCOUNT_PARTNER_CANCEL, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        Log.d(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_PARTNER, Utility.TAG_LOG_RESPONSE, response));

        try {
          JSONObject jObj = new JSONObject(response);
          boolean error = jObj.getBoolean(Utility.TAG_ERROR);

          if (!error) {
            if(!jObj.isNull(TAG_MESSAGE)) {
              String message = jObj.getString(TAG_MESSAGE);
              Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }

            // Closing with RESULT_OK hands the refresh to whatever started the host activity.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
          } else {
            String errorMessage = jObj.getString(Utility.TAG_ERROR_MESSAGE);
            Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_PARTNER, Utility.TAG_LOG_ERROR, errorMessage));

            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

            item.setEnabled(true);
          }
        } catch (JSONException e) {
          e.printStackTrace();

          item.setEnabled(true);
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_PARTNER, Utility.TAG_LOG_ERROR, error.getMessage()));

        item.setEnabled(true);
      }
    }) {

      @Override
      protected Map<String, String> getParams() {
        // Posting parameters to url
        Map<String, String> params = new HashMap<>();

        params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
        params.put(Utility.TAG_HL, prefManager.getLanguage());
        params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

        return params;
      }
    };

    // Adding request to request queue
    AppController.getInstance().addToRequestQueue(strReq, TAG_CANCEL_ACCOUNT_PARTNER);
  }

  /**
   * Driver counterpart of cancelPartnerOnline, posting to the driver cancel URL with the same
   * parameters and the same success and failure handling.
   */
  private void cancelDriverOnline(final LinearLayout item) {
    strReq = new StringRequest(StringRequest.Method.POST,
        Utility.URL_ACCOUNT_DRIVER_CANCEL, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        Log.d(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_DRIVER, Utility.TAG_LOG_RESPONSE, response));

        try {
          JSONObject jObj = new JSONObject(response);
          boolean error = jObj.getBoolean(Utility.TAG_ERROR);

          if (!error) {
            if(!jObj.isNull(TAG_MESSAGE)) {
              String message = jObj.getString(TAG_MESSAGE);
              Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }

            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
          } else {
            String errorMessage = jObj.getString(Utility.TAG_ERROR_MESSAGE);
            Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, errorMessage));

            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

            item.setEnabled(true);
          }
        } catch (JSONException e) {
          e.printStackTrace();

          item.setEnabled(true);
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_ACCOUNT_DRIVER, Utility.TAG_LOG_ERROR, error.getMessage()));

        item.setEnabled(true);
      }
    }) {

      @Override
      protected Map<String, String> getParams() {
        // Posting parameters to url
        Map<String, String> params = new HashMap<>();

        params.put(Utility.TAG_TOKEN, prefManager.getUserToken());
        params.put(Utility.TAG_HL, prefManager.getLanguage());
        params.put(Utility.TAG_APPUID, getString(R.string.app_view_uid));

        return params;
      }
    };

    // Adding request to request queue
    AppController.getInstance().addToRequestQueue(strReq, TAG_CANCEL_ACCOUNT_DRIVER);
  }

  // Saat aplikasi kembali via dari intent lain, agar selalu menampilkan data paling terbaru
  @Override
  public void onResume() {
    super.onResume();

    // Fetches the profile again but only redraws the driver and partner entries from the stored
    // app_* values, without a new driver-settings request. On first start this runs right after
    // init, so the second profile call cancels the first.
    viewAccountProfile();
    loadDriver();
  }

  @Override
  public void onStop() {
    // strReq holds only the newest request, so older requests still in flight that were built
    // through it are not cancelled here; profileReq is cancelled separately.
    if(strReq != null) {
      strReq.cancel();
    }

    if(profileReq != null) {
      profileReq.cancel();
    }

    super.onStop();
  }

  @Override
  public void onDestroy() {
    // The driver-settings request is cancelled only when the fragment is destroyed, so its reply
    // can still arrive after onStop and call loadDriver.
    if(driverReq != null) {
      driverReq.cancel();
    }
    super.onDestroy();
  }

  /**
   * Holds the child views of the profile layout, each looked up once in the constructor and kept
   * in a final field.
   */
  public static class ViewHolder {
    public final RelativeLayout driverLayout;
    public final TextView driverRatingNumberView;
    public final LinearLayout driverRatingLayout;

    public final RelativeLayout noConnectionLayout;
    public final Button noConnectionButton;

    public final RelativeLayout profileLayout;
    public final ImageView photoView;
    public final LinearLayout settingLayout;
    public final LinearLayout editProfileLayout;
    public final LinearLayout logoutLayout;

    public final TextView usernameView;
    public final TextView nameView;
    public final TextView balanceValueText;
    public final LinearLayout balanceLayout;
    public final TextView driverOrderFinishView;
    public final TextView driverOrderFinishLabelView;

    public final Button verifiedEmailButton;
    public final TextView driverPointsView;
    public final TextView driverPointsLabelView;
    public final TextView emailValueText;
    public final Button verifiedPhoneButton;
    public final TextView accountDriverLabel;
    public final LinearLayout customerPointsLayout;
    public final TextView customerPointsLabelView;
    public final TextView customerPointsView;

    /**
     * Toggled together with driverLayout in loadAccount: visible for driver status 2, gone
     * otherwise.
     */
    public final TextView lineVerifiedLayout;
    public final TextView lineDriverLayout;

    public final LinearLayout confirmDriver;
    public final LinearLayout cancelDriver;
    public final LinearLayout confirmPartner;
    public final LinearLayout cancelPartner;
    public final TextView confirmDriverLabel;
    public final TextView cancelDriverLabel;

    public final LinearLayout referralLayout;

    /**
     * findViewById returns null when an id is missing from the inflated layout, so every id used
     * here must exist in the layout inflated in onCreateView.
     */
    public ViewHolder(View view) {
      driverLayout = view.findViewById(R.id.driver_layout);
      driverRatingNumberView = view.findViewById(R.id.account_driver_rating_number);
      driverRatingLayout = view.findViewById(R.id.account_driver_rating_layout);

      noConnectionLayout = view.findViewById(R.id.no_connection_layout);
      noConnectionButton = view.findViewById(R.id.no_connection_button);

      profileLayout = view.findViewById(R.id.profile_layout);
      photoView = view.findViewById(R.id.account_photo);
      settingLayout = view.findViewById(R.id.layout_setting);
      editProfileLayout = view.findViewById(R.id.layout_edit_profile);
      logoutLayout = view.findViewById(R.id.layout_logout);

      usernameView = view.findViewById(R.id.account_username);
      nameView = view.findViewById(R.id.account_name);
      balanceValueText = view.findViewById(R.id.text_balance_value);
      balanceLayout = view.findViewById(R.id.layout_balance);
      driverOrderFinishView = view.findViewById(R.id.account_driver_order_finish);
      driverOrderFinishLabelView = view.findViewById(R.id.account_driver_order_finish_label);

      verifiedEmailButton = view.findViewById(R.id.email_verified_warning);
      driverPointsView = view.findViewById(R.id.driver_points);
      driverPointsLabelView = view.findViewById(R.id.driver_points_label);
      emailValueText = view.findViewById(R.id.text_email_value);
      verifiedPhoneButton = view.findViewById(R.id.phone_verified_warning);
      accountDriverLabel = view.findViewById(R.id.account_driver_label);
      customerPointsLayout = view.findViewById(R.id.customer_points_layout);
      customerPointsLabelView = view.findViewById(R.id.customer_points_label);
      customerPointsView = view.findViewById(R.id.customer_points);

      lineDriverLayout = view.findViewById(R.id.line_driver_layout);
      lineVerifiedLayout = view.findViewById(R.id.line_verified_layout);

      confirmDriver = view.findViewById(R.id.confirm_driver_layout);
      cancelDriver = view.findViewById(R.id.cancel_driver_layout);
      confirmPartner = view.findViewById(R.id.confirm_partner_layout);
      cancelPartner = view.findViewById(R.id.cancel_partner_layout);
      confirmDriverLabel = view.findViewById(R.id.confirm_driver_label);
      cancelDriverLabel = view.findViewById(R.id.cancel_driver_label);

      referralLayout = view.findViewById(R.id.layout_referral);
    }
  }
}
