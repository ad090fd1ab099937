package com.alrarel.bbrallycore;

import android.view.View;
import android.widget.AdapterView;

public class GravitySelectListener implements AdapterView.OnItemSelectedListener {
    final BonusSettingsActivity activity;

    public GravitySelectListener(BonusSettingsActivity activity) {
        this.activity = activity;
    }

    /**
     * Stores the item's toString(), so gravity holds display text rather than an index.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        activity.gravity = parent.getItemAtPosition(pos).toString();
    }

    /**
     * Leaves gravity at its last value.
     */
    public void onNothingSelected(AdapterView parent) {
      // Do nothing.
    }
}
