package com.alrarel.bbrallycore;

import android.view.View;
import android.widget.AdapterView;

public class WireframeSelectListener implements AdapterView.OnItemSelectedListener {
    final BonusSettingsActivity activity;

    public WireframeSelectListener(BonusSettingsActivity activity) {
        this.activity = activity;
    }

    /**
     * Stores the item's toString(), so wireframe holds display text rather than an index.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        activity.wireframe = parent.getItemAtPosition(pos).toString();
    }

    /**
     * Leaves wireframe at its last value.
     */
    public void onNothingSelected(AdapterView parent) {
      // Do nothing.
    }
}
