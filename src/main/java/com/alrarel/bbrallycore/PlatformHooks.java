/*
 * Default platform callbacks. The lifecycle calls do nothing, the feature and readiness queries
 * return false, texture and asset lookups return null, and getAppPackage returns a fixed package
 * string. All fields and state start at zero.
 */
package com.alrarel.bbrallycore;

import javax.microedition.khronos.opengles.GL10;

/// Platform hooks; this base version does nothing.
public class PlatformHooks
{
	public int mIndexA = 0;
	public int mIndexB = 0;
	
	public void onPause(){
	}
	
	public void onStart(){
	}
	
	public void onStop(){
	}
	
	public boolean supportsFeature()
	{
		return false;
	}
	
	public boolean initGl(GL10 gl)
	{
		return false;
	}

	public boolean isReady(){
		return false;
	}
	
	public String getAppPackage(){
		return "com.alrarel.bbrallypro";
	}
	
	public Texture loadTexture(Texture[] global_texture_table, int texture_index, String file_path_in)
	{
		return null;
	}
	
	
	public void setTextures(Texture[] global_texture_table, int texture_count)
	{

	}
	
	
	public String[] getAssetNames()
	{
		return null;
	}
}
