// Stand-in for the social-gaming SDK's activity base, which no registry here serves: a plain
// Activity, so the game's screens run without the SDK.
package com.swarmconnect;

import android.app.Activity;

public class SwarmActivity extends Activity {
}
