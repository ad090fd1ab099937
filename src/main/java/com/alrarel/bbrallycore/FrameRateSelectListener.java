package com.alrarel.bbrallycore;

import android.view.View;
import android.widget.AdapterView;

public class FrameRateSelectListener implements AdapterView.OnItemSelectedListener {
    final BonusSettingsActivity activity;

    public FrameRateSelectListener(BonusSettingsActivity activity) {
        this.activity = activity;
    }

    /**
     * Stores the item's toString(), so frameRate holds display text rather than an index.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        activity.frameRate = parent.getItemAtPosition(pos).toString();
    }

    /**
     * Leaves frameRate at its last value.
     */
    public void onNothingSelected(AdapterView parent) {
      // Do nothing.
    }
}
