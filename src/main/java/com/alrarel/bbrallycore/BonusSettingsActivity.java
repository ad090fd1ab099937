/*
 * Shows three spinners for frame rate, gravity and wireframe, each filled from a string-array
 * resource, and preselects the values passed in the launching intent's extras under the keys
 * framerate, gravity and wireframe. Spinner changes and the OK button are handled by listener
 * objects that receive this activity. The back key closes the screen with RESULT_CANCELED.
 */
package com.alrarel.bbrallycore;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.swarmconnect.SwarmActivity;

public class BonusSettingsActivity extends SwarmActivity {
	
	/**
	 * The string fields keep these defaults only when the intent carries no extras at all.
	 */
	Spinner frameRateSpinner = null;
	String frameRate = "limited";
		
	Spinner gravitySpinner = null;
	String gravity = "Earth";
		
	Spinner wireframeSpinner = null;
	String wireframe = "off";
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.bonus_settings);
		
		setTitle("Bonus Settings");
		
		frameRateSpinner = (Spinner) findViewById(ResourceIds.frame_rate_spinner);
		ArrayAdapter<CharSequence> frameRateAdapter = ArrayAdapter.createFromResource(
		        this, ArrayIds.frame_rates_array, android.R.layout.simple_spinner_item);
		frameRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		frameRateSpinner.setAdapter(frameRateAdapter);
		frameRateSpinner.setOnItemSelectedListener(new FrameRateSelectListener(this));
		
		gravitySpinner = (Spinner) findViewById(ResourceIds.user_gravity_spinner);
		ArrayAdapter<CharSequence> gravityAdapter = ArrayAdapter.createFromResource(
		        this, ArrayIds.gravities_array, android.R.layout.simple_spinner_item);
		gravityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		gravitySpinner.setAdapter(gravityAdapter);
		gravitySpinner.setOnItemSelectedListener(new GravitySelectListener(this));
		
		wireframeSpinner = (Spinner) findViewById(ResourceIds.wireframe_spinner);
		ArrayAdapter<CharSequence> wireframeAdapter = ArrayAdapter.createFromResource(
		        this, ArrayIds.on_off_array, android.R.layout.simple_spinner_item);
		wireframeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		wireframeSpinner.setAdapter(wireframeAdapter);
		wireframeSpinner.setOnItemSelectedListener(new WireframeSelectListener(this));
		
		Bundle extras = getIntent().getExtras();
		if( extras != null )
		{
			// Each field takes whatever string sits under its key, so a missing key gives null
			// rather than the default.
			frameRate = extras.getString("framerate");
			gravity = extras.getString("gravity");
			wireframe = extras.getString("wireframe");
			
			// getPosition matches the text against the adapter's resource items, so an extra must
			// equal an entry exactly to be preselected; the listeners are already attached and may
			// see these selections.
			frameRateSpinner.setSelection(frameRateAdapter.getPosition(frameRate));
			gravitySpinner.setSelection(gravityAdapter.getPosition(gravity));
			wireframeSpinner.setSelection(wireframeAdapter.getPosition(wireframe));
		}
		else
		{
			Log.e("BBRally", "extras not found in prefs");
		}
		
		Button confirmButton = (Button)findViewById(ResourceIds.bonus_settings_ok);
		
		confirmButton.setOnClickListener(
			    new BonusSaveClickListener(this)
			    );
	}
	
	/**
	 * Only the back key is consumed: it returns an empty extras bundle with RESULT_CANCELED and
	 * finishes, while every other key returns false without calling the superclass.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{		
		boolean result = false;
		
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			Bundle bundle = new Bundle();

			Intent mIntent = new Intent();
			mIntent.putExtras(bundle);
			setResult(RESULT_CANCELED, mIntent);
			finish();
			
			result = true;
		}
		
		return result;
	}
}
