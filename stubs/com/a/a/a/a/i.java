// Licence-server stand-in for the licence library's checker: every check is refused. a(m) answers
// the callback's b with the not-licensed code 561, posted to the main thread as the library
// answers; a() ends the check, dropping an answer not yet delivered.
package com.a.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class i {
    public static final int NOT_LICENSED = 561;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public i(Context context, t policy, String publicKey) {
    }

    public void a(final m callback) {
        handler.post(new Runnable() {
            public void run() {
                callback.b(NOT_LICENSED);
            }
        });
    }

    public void a() {
        handler.removeCallbacksAndMessages(null);
    }
}
