/*
 * Reports each license check outcome to the user as a toast or an error dialog, and skips it once
 * the activity is finishing.
 */
package com.alrarel.bbrallypro;

import com.a.a.a.a.m;
import com.alrarel.bbrallycore.GameActivity;

class LicenseCallback implements m {
    final BBRallyProActivity activity;
    /**
     * Null until assigned. It is the context handed to every toast and dialog below.
     */
    BBRallyProActivity targetActivity;

    LicenseCallback(BBRallyProActivity activity) {
        this.activity = activity;
        this.targetActivity = null;
    }

    public void a(int policyResponse) {
        if (!activity.isFinishing()) {
            activity.showToast(targetActivity, "License verified. Thank you for purchasing BBRally!");
        }
    }

    public void b(int policyResponse) {
        if (!activity.isFinishing()) {
            // Only response 291 adds a retry hint to the message.
            if (policyResponse == 291) {
                activity.showErrorDialog((GameActivity)targetActivity, "Unable to verify license: Connection error, retry.");
            } else {
                activity.showErrorDialog((GameActivity)targetActivity, "Unable to verify license");
            }
        }
    }

    public void c(int errorCode) {
        if (!activity.isFinishing()) {
            activity.showErrorDialog((GameActivity)targetActivity, "Licensing Error");
        }
    }
}
