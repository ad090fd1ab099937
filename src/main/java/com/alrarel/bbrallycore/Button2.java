/*
 * A screen-rectangle button that picks one of three textures by an integer state: -1 is disabled,
 * 0 is normal and 1 is pressed. Callers set the bounds, call setState each frame, and then read
 * isPressed or wasJustReleased. setState keeps the previous state, so a change from 1 to 0 counts
 * as a release.
 */
package com.alrarel.bbrallycore;

import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

public class Button2
{
    public short mLeft = 0, mTop = 0, mRight = 0, mBottom = 0;
	private int mState = 0, mPrevState = 0;
	public int mPointerId = -1;
	
	public Texture mNormalTex = null, mPressedTex = null, mDisabledTex = null;
	
	public int mHitMargin = 0;
	
	
	
	public Button2(){ mState = 0; }
	
	
	/**
	 * Returns 1 for a point inside the bounds grown by mHitMargin on every side, edges included.
	 * For example, left 10, right 20 and margin 5 accept x from 5 to 25.
	 */
	public int hitTest(final float x, final float y)
	{		
		return ((x>=mLeft-mHitMargin && 
			     x<=mRight+mHitMargin && 
				 y>=mTop-mHitMargin && 
				 y<=mBottom+mHitMargin))?1:0;
	}
	
	
	public void clearTextures()
	{
		mNormalTex = null;
		mPressedTex = null;
		mDisabledTex = null;
	}
	
	
	public void setState(int new_state)
	{
		mPrevState = mState;
		mState = new_state;		
	}
	
	
	public void setBounds(int left, int top, int right, int bottom)
	{
		mLeft = (short)left;
		mTop = (short)top;
		mRight = (short)right;
		mBottom = (short)bottom;
	}
	
	
	public void draw(GL10 gl)
	{
		Texture to_draw = null;
		
		if(mState==-1) to_draw = mDisabledTex;
		else if(mState==0) to_draw = mNormalTex;
		else if(mState==1) to_draw = mPressedTex;
		else android.util.Log.e("BBRally", "invalid button state");
		
		if(to_draw!=null)
		{
			to_draw.drawQuad(gl, mLeft, mTop, mRight, mBottom);
		}
		else
			android.util.Log.w("BBRally", "no button texture");
	}
	
	
	public boolean isPressed()
	{
		return (mState==1);
	}
	
	
	public boolean wasJustReleased()
	{
		return (mState==0 && mPrevState==1);
	}
}
