/*
 * Reuses the email verification screen, changing only the header text it shows.
 */
package com.milalia.gondesselaludihati.act.aut;

import com.milalia.gondesselaludihati.R;

public class VerifyChangeEmailActivity extends VerifyEmailActivity {

    @Override
    protected int getHeaderTextId() {
        return R.string.verify_change_email_header;
    }
}
