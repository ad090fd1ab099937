// Stand-in for the licence library's policy. The licence-server stand-in (class i) refuses every
// check, so the policy has nothing to decide.
package com.a.a.a.a;

import android.content.Context;

public class t {
    public t(Context context, a_2 obfuscator) {
    }
}
