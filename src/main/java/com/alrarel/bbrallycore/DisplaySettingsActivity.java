/*
 * Lets the user pick a control layout and a camera from two spinners backed by string-array
 * resources, preselecting the values passed in the intent extras under layout and camera.
 * Selection and confirm handling live in listener objects given this activity, and the back key
 * cancels with RESULT_CANCELED.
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

public class DisplaySettingsActivity extends SwarmActivity
{
	/**
	 * The defaults apply only when no extras arrive; with extras, each field takes the string
	 * under its key, which is null if that key is absent.
	 */
	Spinner layoutSpinner = null;
	String layout = "Left Reversed";
	
	Spinner cameraSpinner = null;
	String camera = "3rd Person";
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.display_settings);
		
		setTitle("Display Settings");
		
		layoutSpinner = (Spinner) findViewById(ResourceIds.layout_spinner);
		ArrayAdapter<CharSequence> layoutAdapter = ArrayAdapter.createFromResource(
		        this, ArrayIds.layouts_array, android.R.layout.simple_spinner_item);
		layoutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		layoutSpinner.setAdapter(layoutAdapter);
		layoutSpinner.setOnItemSelectedListener(new LayoutSelectionListener(this));
		
		cameraSpinner = (Spinner) findViewById(ResourceIds.camera_spinner);
		ArrayAdapter<CharSequence> cameraAdapter = ArrayAdapter.createFromResource(
		        this, ArrayIds.cameras_array, android.R.layout.simple_spinner_item);
		cameraAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cameraSpinner.setAdapter(cameraAdapter);
		cameraSpinner.setOnItemSelectedListener(new CameraSelectionListener(this));
		
		Bundle extras = getIntent().getExtras();
		if( extras != null )
		{
			layout = extras.getString("layout");
			camera = extras.getString("camera");
			
			// getPosition looks the extra's text up among the adapter items, so only an exact
			// match to a resource entry is preselected.
			layoutSpinner.setSelection(layoutAdapter.getPosition(layout));
			cameraSpinner.setSelection(cameraAdapter.getPosition(camera));
		}
		else
		{
			Log.e("BBRally", "extras not found in prefs");
		}
		
		Button confirmButton = (Button)findViewById(ResourceIds.display_settings_ok);
		
		confirmButton.setOnClickListener(
			    new ConfirmClickListener(this)
			    );
	}
	
	/**
	 * Back consumes the key, sets an empty result bundle and finishes; other keys are left
	 * unhandled by returning false.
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
