/*
 * Shows a long toast with a fixed message when run, so it can be posted through a Handler to run
 * on the main thread.
 */
package com.alrarel.bbrallypro;

import android.widget.Toast;

class ToastRunnable implements Runnable {
    final BBRallyProActivity activity;

    private final BBRallyProActivity context;

    private final String message;

    ToastRunnable(BBRallyProActivity activity,
                 BBRallyProActivity context, String message) {
        this.activity = activity;
        this.context = context;
        this.message = message;
    }

    public void run() {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
