package com.alrarel.bbrallycore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class BonusSaveClickListener implements View.OnClickListener {
    final BonusSettingsActivity activity;

    BonusSaveClickListener(BonusSettingsActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns the chosen frame rate, gravity and wireframe to the caller under the keys
     * "framerate", "gravity" and "wireframe".
     */
    public void onClick(View v) {
        Bundle b;

        b = new Bundle();
        b.putString("framerate", activity.frameRate);
        b.putString("gravity", activity.gravity);
        b.putString("wireframe", activity.wireframe);

        Intent data = new Intent();
        data.putExtras(b);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
