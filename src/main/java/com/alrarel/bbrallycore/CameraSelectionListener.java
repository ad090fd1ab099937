/*
 * Copies the chosen camera name into the settings activity, where it stays until the settings are
 * confirmed.
 */
package com.alrarel.bbrallycore;

import android.view.View;
import android.widget.AdapterView;

public class CameraSelectionListener implements AdapterView.OnItemSelectedListener {
    final DisplaySettingsActivity activity;

    public CameraSelectionListener(DisplaySettingsActivity activity) {
        this.activity = activity;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Keeps the string form of the item. When nothing is selected, the old value stays.
        activity.camera = parent.getItemAtPosition(pos).toString();
    }

    public void onNothingSelected(AdapterView parent) {
      // Do nothing.
    }
}
