/*
 * Holds one sector's triangle index list, read from a shared buffer as a count followed by that
 * many shorts.
 */
package com.alrarel.bbrallycore;

import java.nio.ShortBuffer;

public class Sector
{
	short mNumTriInds = 0;
	short[] mTriInds = null;
	
	public void clear()
	{
		mTriInds = null;
	}
	
	public void load(ShortBuffer shortBuf)
	{
		mNumTriInds = shortBuf.get();
		mTriInds = new short[mNumTriInds];
		shortBuf.get(mTriInds, 0, mNumTriInds);
	}	
}
