/*
 * Renders each call-to-action entry as a list row and styles the row's button according to the
 * entry's type. The button is then wired to a shared click handler. getView reuses or inflates the
 * row, binds a ViewHolder, writes the description, then walks an if-else chain on cta.type that
 * sets the button's background drawable, its label text and color, and its icon. A type that
 * matches no branch hides the button. The first seven types use fixed color resources, while the
 * later ones take their colors from a preference through Utility and pick a black or white icon
 * through PrefManager. Every click passes the entry, the PrefManager, the StringRequest given at
 * construction and a balance snapshot taken from the App to Utility.CTAOnClick.
 */
package com.milalia.gondesselaludihati.adpt.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.StringRequest;
import com.milalia.gondesselaludihati.R;
import com.milalia.gondesselaludihati.hlp.PrefManager;
import com.milalia.gondesselaludihati.hlp.Utility;
import com.milalia.gondesselaludihati.model.Account;
import com.milalia.gondesselaludihati.model.App;
import com.milalia.gondesselaludihati.model.CTAButton;

import java.util.ArrayList;

/**
 * The ArrayAdapter superclass is built without a backing list, so the rows come only from ctas,
 * and getCount below must report that list's size.
 */
public class AppCTAListAdapter extends ArrayAdapter<CTAButton> {
    private static final String TAG_BALANCE_TOPUP = "balance_topup";
    private static final String TAG_BALANCE_WITHDRAW = "balance_withdraw";

    /**
     * Used for color and string lookups and passed on to the click handler. getView inflates
     * through getContext() instead, which returns the same object that was handed to super.
     */
    private Context context;
    /**
     * Layout id inflated for each new row. The layout must contain the description,
     * cta_button_layout, call_text and image views that ViewHolder looks up.
     */
    private int resource;
    /**
     * Stored by reference, not copied, so later edits the caller makes to this list change what
     * getView and getCount read.
     */
    private ArrayList<CTAButton> ctas;
    /**
     * Created once per adapter. Its getLayoutColorIcon flag chooses between icon variants in
     * getView, and the same instance is handed to every click.
     */
    private PrefManager prefManager;
    /**
     * Supplies balance_total and currency for the Account built on each bind.
     */
    private App app;
    /**
     * Only passed on unchanged to Utility.CTAOnClick on a click; nothing in this adapter uses it
     * otherwise.
     */
    private StringRequest strReq;

    /**
     * Only context and resource go to the superclass, so ArrayAdapter's internal item list stays
     * empty and all item access goes through ctas.
     */
    public AppCTAListAdapter(Context context, int resource, ArrayList<CTAButton> ctas, App app, StringRequest strRequest) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.ctas = ctas;
        prefManager = new PrefManager(context);
        this.app = app;
        this.strReq = strRequest;
    }

    /**
     * Looks up the four child views of one row so that getView can set them through fields. If an
     * id is missing from the inflated layout, findViewById returns null and the later setter call
     * on that field throws a NullPointerException.
     */
    public static class ViewHolder {
        public final TextView descriptionText;
        public final RelativeLayout ctaButtonLayout;
        public final TextView callText;
        public final ImageView imageView;
        public ViewHolder(View view) {
            descriptionText = view.findViewById(R.id.description);
            ctaButtonLayout = view.findViewById(R.id.cta_button_layout);
            callText = view.findViewById(R.id.call_text);
            imageView = view.findViewById(R.id.image);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row from the list is reused, and a fresh one is inflated only when
        // convertView is null.
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because the list view attaches the returned row itself; parent
            // is still passed so the layout params of the row's root are resolved.
            view = LayoutInflater.from(getContext()).inflate(this.resource, parent, false);
        }
        // A holder is built and stored as the tag on every call, for reused rows as well as new
        // ones, so the four lookups run on every bind.
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        // The list only asks for positions 0 to getCount() - 1, which equals ctas.size(), so this
        // get stays in range.
        final CTAButton cta = this.ctas.get(position);

        viewHolder.descriptionText.setText(cta.description);
        // Each matched branch below follows the same steps: show the button, build a rectangular
        // GradientDrawable with a 1-pixel border and a fill, set it as the background, then set
        // the label color, text, caps and icon. A recycled row may have been hidden by the final
        // else, so every matched branch sets VISIBLE again.
        if (cta.type == CTAButton.TYPE_WA){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            // Each bind builds a new drawable, so changing one row's background does not affect
            // another row's. In the fixed-color branches the border and fill come from separate
            // _border and _background resources.
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(this.context, R.color.cta_wa_border));
            gd.setColor(ContextCompat.getColor(this.context, R.color.cta_wa_background));
            // setBackground exists only from API 16 (JELLY_BEAN), so older devices take the
            // earlier setBackgroundDrawable call with the same drawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            viewHolder.callText.setTextColor(ContextCompat.getColor(this.context, R.color.cta_wa_text));
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_wa_call));
            // setAllCaps changes only how the text is displayed, so the string resource can keep
            // its normal casing.
            viewHolder.callText.setAllCaps(true);
            viewHolder.imageView.setImageResource(R.drawable.ic_wa);
        } else if (cta.type == CTAButton.TYPE_LINE){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(this.context, R.color.cta_line_border));
            gd.setColor(ContextCompat.getColor(this.context, R.color.cta_line_background));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            viewHolder.callText.setTextColor(ContextCompat.getColor(this.context, R.color.cta_line_text));
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_line_call));
            viewHolder.callText.setAllCaps(true);
            viewHolder.imageView.setImageResource(R.drawable.ic_line_messenger);
        } else if (cta.type == CTAButton.TYPE_PHONE){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(this.context, R.color.cta_phone_border));
            gd.setColor(ContextCompat.getColor(this.context, R.color.cta_phone_background));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            viewHolder.callText.setTextColor(ContextCompat.getColor(this.context, R.color.cta_phone_text));
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_phone_call));
            viewHolder.callText.setAllCaps(true);
            viewHolder.imageView.setImageResource(R.drawable.ic_phone);
        } else if (cta.type == CTAButton.TYPE_EMAIL){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(this.context, R.color.cta_email_border));
            gd.setColor(ContextCompat.getColor(this.context, R.color.cta_email_background));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            viewHolder.callText.setTextColor(ContextCompat.getColor(this.context, R.color.cta_email_text));
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_email_call));
            viewHolder.callText.setAllCaps(true);
            viewHolder.imageView.setImageResource(R.drawable.ic_mail);
        } else if (cta.type == CTAButton.TYPE_FACEBOOK){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(this.context, R.color.cta_facebook_border));
            gd.setColor(ContextCompat.getColor(this.context, R.color.cta_facebook_background));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            viewHolder.callText.setTextColor(ContextCompat.getColor(this.context, R.color.cta_facebook_text));
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_facebook_call));
            viewHolder.callText.setAllCaps(true);
            viewHolder.imageView.setImageResource(R.drawable.ic_facebook);
        } else if (cta.type == CTAButton.TYPE_TWITTER){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(this.context, R.color.cta_twitter_border));
            gd.setColor(ContextCompat.getColor(this.context, R.color.cta_twitter_background));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            viewHolder.callText.setTextColor(ContextCompat.getColor(this.context, R.color.cta_twitter_text));
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_twitter_call));
            viewHolder.callText.setAllCaps(true);
            viewHolder.imageView.setImageResource(R.drawable.ic_twitter);
        } else if (cta.type == CTAButton.TYPE_INSTAGRAM){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, ContextCompat.getColor(this.context, R.color.cta_instagram_border));
            gd.setColor(ContextCompat.getColor(this.context, R.color.cta_instagram_background));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            viewHolder.callText.setTextColor(ContextCompat.getColor(this.context, R.color.cta_instagram_text));
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_instagram_call));
            viewHolder.callText.setAllCaps(true);
            viewHolder.imageView.setImageResource(R.drawable.ic_instagram);
        } else if (cta.type == CTAButton.TYPE_LINK){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, Utility.getColorByPref(this.context));
            gd.setColor(Utility.getColorByPref(this.context));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            // changeTextColorFont receives the TextView itself and applies its own styling to it,
            // in place of the setTextColor call used in the fixed-color branches.
            Utility.changeTextColorFont(this.context, viewHolder.callText);
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_link_call));
            viewHolder.callText.setAllCaps(true);
            // TYPE_LINK always shows ic_link and ignores the icon preference, unlike the branches
            // that follow.
            viewHolder.imageView.setImageResource(R.drawable.ic_link);
        } else if (cta.type == CTAButton.TYPE_TOPUP){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, Utility.getColorByPref(this.context));
            gd.setColor(Utility.getColorByPref(this.context));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            Utility.changeTextColorFont(this.context, viewHolder.callText);
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_topup_call));
            viewHolder.callText.setAllCaps(true);
            // When getLayoutColorIcon is true the black drawable is used, otherwise the white one.
            // The same rule repeats in each branch down to TYPE_REGISTER_PARTNER, though some of
            // them use a plain name in place of _white.
            if (prefManager.getLayoutColorIcon()){
                viewHolder.imageView.setImageResource(R.drawable.ic_topup_black);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.ic_topup_white);
            }
        } else if (cta.type == CTAButton.TYPE_WITHDRAW){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, Utility.getColorByPref(this.context));
            gd.setColor(Utility.getColorByPref(this.context));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            Utility.changeTextColorFont(this.context, viewHolder.callText);
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_withdraw_call));
            viewHolder.callText.setAllCaps(true);
            if (prefManager.getLayoutColorIcon()){
                viewHolder.imageView.setImageResource(R.drawable.ic_withdraw_black);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.ic_withdraw_white);
            }
        } else if (cta.type == CTAButton.TYPE_MESSAGE){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, Utility.getColorByPref(this.context));
            gd.setColor(Utility.getColorByPref(this.context));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            Utility.changeTextColorFont(this.context, viewHolder.callText);
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_message_call));
            viewHolder.callText.setAllCaps(true);
            if (prefManager.getLayoutColorIcon()){
                viewHolder.imageView.setImageResource(R.drawable.ic_admin_black);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.ic_admin_white);
            }
        } else if (cta.type == CTAButton.TYPE_PRODUCT){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, Utility.getColorByPref(this.context));
            gd.setColor(Utility.getColorByPref(this.context));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            Utility.changeTextColorFont(this.context, viewHolder.callText);
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_product_call));
            viewHolder.callText.setAllCaps(true);
            if (prefManager.getLayoutColorIcon()){
                viewHolder.imageView.setImageResource(R.drawable.ic_open_product_black);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.ic_open_product_white);
            }
        } else if (cta.type == CTAButton.TYPE_NEAR_ME){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, Utility.getColorByPref(this.context));
            gd.setColor(Utility.getColorByPref(this.context));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            Utility.changeTextColorFont(this.context, viewHolder.callText);
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_product_call));
            viewHolder.callText.setAllCaps(true);
            if (prefManager.getLayoutColorIcon()){
                viewHolder.imageView.setImageResource(R.drawable.ic_near_me_black);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.ic_near_me_white);
            }
        } else if (cta.type == CTAButton.TYPE_CART){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, Utility.getColorByPref(this.context));
            gd.setColor(Utility.getColorByPref(this.context));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            Utility.changeTextColorFont(this.context, viewHolder.callText);
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_cart_call));
            viewHolder.callText.setAllCaps(true);
            if (prefManager.getLayoutColorIcon()){
                viewHolder.imageView.setImageResource(R.drawable.ic_cart_black);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.ic_cart);
            }
        } else if (cta.type == CTAButton.TYPE_ACCOUNT){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, Utility.getColorByPref(this.context));
            gd.setColor(Utility.getColorByPref(this.context));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            Utility.changeTextColorFont(this.context, viewHolder.callText);
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_account_call));
            viewHolder.callText.setAllCaps(true);
            if (prefManager.getLayoutColorIcon()){
                viewHolder.imageView.setImageResource(R.drawable.ic_account_black);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.ic_account);
            }
        } else if (cta.type == CTAButton.TYPE_SEARCH){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, Utility.getColorByPref(this.context));
            gd.setColor(Utility.getColorByPref(this.context));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            Utility.changeTextColorFont(this.context, viewHolder.callText);
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_search_call));
            viewHolder.callText.setAllCaps(true);
            if (prefManager.getLayoutColorIcon()){
                viewHolder.imageView.setImageResource(R.drawable.ic_search_black);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.ic_search_white);
            }
        } else if (cta.type == CTAButton.TYPE_REGISTER_DRIVER){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, Utility.getColorByPref(this.context));
            gd.setColor(Utility.getColorByPref(this.context));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            Utility.changeTextColorFont(this.context, viewHolder.callText);
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_register_driver_call));
            viewHolder.callText.setAllCaps(true);
            if (prefManager.getLayoutColorIcon()){
                viewHolder.imageView.setImageResource(R.drawable.ic_driver_black);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.ic_driver);
            }
        } else if (cta.type == CTAButton.TYPE_REGISTER_PARTNER){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, Utility.getColorByPref(this.context));
            gd.setColor(Utility.getColorByPref(this.context));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            Utility.changeTextColorFont(this.context, viewHolder.callText);
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_register_partner_call));
            viewHolder.callText.setAllCaps(true);
            if (prefManager.getLayoutColorIcon()){
                viewHolder.imageView.setImageResource(R.drawable.ic_partner_black);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.ic_partner_white);
            }
        } else if (cta.type == CTAButton.TYPE_FORM){
            viewHolder.ctaButtonLayout.setVisibility(View.VISIBLE);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, Utility.getColorByPref(this.context));
            gd.setColor(Utility.getColorByPref(this.context));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.ctaButtonLayout.setBackgroundDrawable(gd);
            } else {
                viewHolder.ctaButtonLayout.setBackground(gd);
            }
            Utility.changeTextColorFont(this.context, viewHolder.callText);
            viewHolder.callText.setText(this.context.getString(R.string.my_component_cta_button_form));
            viewHolder.callText.setAllCaps(true);
            viewHolder.imageView.setImageResource(R.drawable.ic_form_cta);
        } else {
            // For any type not matched above, the button is hidden with GONE so it takes up no
            // space. The description text set earlier still shows.
            viewHolder.ctaButtonLayout.setVisibility(View.GONE);
        }
        // A new Account is built on each bind and filled with only balance_total and currency from
        // app. These values are read when the row is bound, not when it is clicked.
        final Account account = new Account();
        account.balance_total = app.balance_total;
        account.currency = app.currency;
        // The listener is set even when the button is hidden. It replaces any listener left from
        // the row's previous binding, so a reused row never fires the old entry's action.
        viewHolder.ctaButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the captured cta and account, together with the adapter's prefManager and
                // strReq, to Utility.CTAOnClick, which decides what the click does.
                Utility.CTAOnClick(context, cta, prefManager, strReq, account);
            }
        });
        return view;
    }

    /**
     * This override is required because the superclass was given no items and would report 0 rows.
     * An empty ctas list likewise shows no rows.
     */
    @Override
    public int getCount() {
        return ctas.size();
    }
}
