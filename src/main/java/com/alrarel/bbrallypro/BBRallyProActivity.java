package com.alrarel.bbrallypro;

import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.a.a.a.a.a_2;
import com.a.a.a.a.i;
import com.a.a.a.a.t;
import com.alrarel.bbrallycore.GameActivity;

public class BBRallyProActivity extends GameActivity {

    i licenseChecker = null;
    LicenseCallback licenseCallback = null;

    private Handler handler = null;

    /** Shows a long Toast message on the main thread. */
    public void showToast(BBRallyProActivity context, String msg) {
        ToastRunnable toastRunnable = new ToastRunnable(this,context,msg);
        handler.post(toastRunnable);
    }



    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        appendLog("Starting background license check\n");

        // Salt for the license obfuscator; replace with the application's own random bytes.
        byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };

        // The package name and this device ID are passed to a_2 together with SALT.
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        a_2 aesObfuscator = new a_2(SALT, getPackageName(), id);
        t iPolicy = new t(this, aesObfuscator);
        licenseChecker = new i(
            this, iPolicy,
            							"BASE64_PUBLIC_KEY_PLACEHOLDER"
        								   );

        // Get a handler that can be used to post to the main thread
        handler = new Handler();

        // LicenseCallback calls showToast, so handler must exist before the callback is passed to
        // licenseChecker.
        licenseCallback = new LicenseCallback(this);
        licenseCallback.targetActivity = this;
        licenseChecker.a( licenseCallback );
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        licenseChecker.a();
    }
}
