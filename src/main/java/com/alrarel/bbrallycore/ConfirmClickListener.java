/*
 * Returns the chosen layout and camera to the activity that started the settings screen as an OK
 * result, then closes the screen.
 */
package com.alrarel.bbrallycore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    final DisplaySettingsActivity activity;

    ConfirmClickListener(DisplaySettingsActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        Bundle b;

        b = new Bundle();
        // Both values are whatever the selection listeners last stored.
        b.putString("layout", activity.layout);
        b.putString("camera", activity.camera);

        Intent data = new Intent();
        data.putExtras(b);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
