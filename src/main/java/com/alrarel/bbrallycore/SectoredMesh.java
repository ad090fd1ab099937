/*
 * A mesh whose collision data is split into a grid of sectors on the X/Z plane. The static block
 * loads the native library and registers native IDs, and the collision queries are passed to
 * native methods. load reads the base mesh and then the sector grid from the same stream. The grid
 * helpers turn positions into flat sector indices of the form x + z * mSectorCountX. release
 * clears every sector.
 */
package com.alrarel.bbrallycore;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class SectoredMesh extends Mesh
{
	
	static{
		// make sure these classes are loaded before InitIDs runs
		new Sector();
		// Sector and SpringWheel are constructed here so both classes are loaded; the SpringWheel
		// constructor only stores the null body.
		new SpringWheel(null);
		
		// The library has to be loaded before InitIDs, because InitIDs is itself a native method.
		System.loadLibrary( "SectoredMesh" );
		InitIDs();
	}
	
	
	final public float[] mOrigin = VectorMath.zeroVector();
	final public float[] mMaxCorner = VectorMath.zeroVector();
	final public float[] mNormal = new float[3];
	Sector mSectors[] = null;
	/**
	 * One int per mesh triangle, allocated at the end of load and dropped by release.
	 */
	int mCheckedTriFlags[];
	int mCurCheckFlag = 0;
	
	/**
	 * Reused by every getSectorRange call, so each call overwrites the previous result.
	 */
	int mSectorsToCheck[] = new int[4];
	
	/**
	 * Width and depth of the whole grid, set in load as the max corner minus the origin.
	 */
	float mGridSizeX = 0;
	float mGridSizeZ = 0;

	float mBaseY = 0;
	
	short mSectorCountX = 0, mSectorCountZ = 0;
	
	
	@Override
	public int checkSpringWheel(SpringWheel wheel, float[] up)
	{
		return CheckSpringWheelNative(wheel, up);
	}
	public native int CheckSpringWheelNative(SpringWheel wheel, float[] up);


	@Override
	public int checkCollPoint(MovingBody point, float[] normal_out, float[] motion_out, float penetration_out[], float contact_out[]){
		// Gives the native test the point's previous and current positions together with the
		// output arrays.
		return CheckCollPtNative(point.previousPosition, point.position, normal_out, motion_out, penetration_out, contact_out);
	}
	private native int CheckCollPtNative(float[] position_start, float[] position_end, float[] normal_out, float[] motion_out, float penetration_out[], float contact_out[]);

	
	private static native void InitIDs();
	
	
	final public float start[] = new float[4];
	final public float end[] = new float[4];
	

	
	@Override
	public void centre()
	{
		android.util.Log.e("BBRally ERROR", "centre not defined for SectoredMesh");
	}

	
	@Override
	public void translate(float dx, float dy, float dz)
	{
		android.util.Log.e("BBRally ERROR", "moveVerts not defined for SectoredMesh");
	}
	
	
	@Override
	public void load(InputStream is, TrackLoader loader, 
			         LinkedList<Texture> textures)
			  throws IOException
	{
		loader.setStatus(1, "READING MESH");
		// The base mesh data comes first in the stream, so super.load must run before the sector
		// header is read.
		super.load(is, loader, textures);		
		
		DataInputStream dis = new DataInputStream(is); 
		
		// The header holds the sector count, then the lengths of the short index block and the
		// float block that follow.
		final int numSectors = dis.readInt();
		final int numSecIndices = dis.readInt();
		final int numSecFloats = dis.readInt();
		
		loader.setStatus(1, "READING SECTOR DATA");
		
		// A short takes 2 bytes and a float 4, so 100 indices need 200 bytes. ByteBuffer.allocate
		// is big-endian, which matches DataInputStream.
		ByteBuffer secIndexMem = ByteBuffer.allocate(numSecIndices*2);
		ByteBuffer secFloatMem = ByteBuffer.allocate(numSecFloats*4);
		
		dis.readFully(secIndexMem.array(), 0, numSecIndices*2);
		dis.readFully(secFloatMem.array(), 0, numSecFloats*4);
				
		ShortBuffer secIndexBuffer = secIndexMem.asShortBuffer();
		FloatBuffer secFloatBuffer = secFloatMem.asFloatBuffer();
		
		secIndexBuffer.rewind();
		secFloatBuffer.rewind();
		
		// The float block starts with the base height, then the origin and the max corner, three
		// floats each.
		mBaseY = secFloatBuffer.get();
		
		// The index block starts with the grid size along X and Z, followed by each sector's
		// coordinates and data.
		mSectorCountX = secIndexBuffer.get();
		mSectorCountZ = secIndexBuffer.get();
		
		secFloatBuffer.get(mOrigin, 0, 3);
		secFloatBuffer.get(mMaxCorner, 0, 3);
		
		mGridSizeX = mMaxCorner[0] - mOrigin[0];
		mGridSizeZ = mMaxCorner[2] - mOrigin[2];
		
		// Cells with no sector in the file stay null.
		mSectors = new Sector[mSectorCountX*mSectorCountZ];
		
		loader.setStatus(1, "CREATING SECTORS");
		
		
		for(int i=0; i<numSectors; i++){
			short index_x = secIndexBuffer.get();
			short index_z = secIndexBuffer.get();
			
			Sector new_sector = new Sector();
			new_sector.load(secIndexBuffer);
			// Cells are stored row by row. For example, x=2 and z=1 in a 4-wide grid is index 6.
			mSectors[index_x + (index_z * mSectorCountX)] = new_sector;
		}
		
		mCheckedTriFlags = new int[mNumTris];
		
	}
	

	@Override
	public void checkVertical(float[] low_pos, float[] high_pos, int offset)
	{
		CheckPointVerticalNative(low_pos, high_pos, offset);		
	}
	public native void CheckPointVerticalNative(float[] low_pos, float[] high_pos, int offset);


	@Override
	public void release(GL10 gl)
	{
		int sector_curs_x, sector_curs_z;
		
		// Clears each sector before dropping it, then drops both arrays and lets the base class
		// release its own data.
		for(sector_curs_x=0; sector_curs_x < mSectorCountX; sector_curs_x++){
			for(sector_curs_z=0; sector_curs_z < mSectorCountZ; sector_curs_z++){
				
				final int sectors_index = sector_curs_x + (sector_curs_z * mSectorCountX);
				
				if(mSectors[sectors_index]!=null){
					mSectors[sectors_index].clear();
					mSectors[sectors_index] = null;
				}
			}
		}
		mSectors = null;
		mCheckedTriFlags = null;
		
		super.release(gl);
	}
	
	
	
	public int getSectorIndex(final float[] pos)
	{
		// Positions outside the origin-to-max-corner box in X or Z give -1; Y is not checked.
		if(pos[0]<mOrigin[0] || pos[0]>mMaxCorner[0] || pos[2]<mOrigin[2] || pos[2]>mMaxCorner[2]){
			return -1;
		}
		
		// Scales the position to grid units. With origin 0, width 100 and 10 sectors, x=35 gives
		// 3.5, which is column 3.
		final float scaled_x = ((pos[0]-mOrigin[0]) / mGridSizeX) * mSectorCountX;
		final float scaled_z = ((pos[2]-mOrigin[2]) / mGridSizeZ) * mSectorCountZ;
		
		final int index_x = (int)scaled_x, index_z = (int)scaled_z;
		
		// A point exactly on the max corner scales to the sector count, one past the last cell, so
		// this check returns -1 for it.
		if(index_x<0||index_z<0||index_x>=mSectorCountX||index_z>=mSectorCountZ){
			return -1;
		}
		
		return index_x + mSectorCountX*index_z;
		
	}
	
	
	// Fills mSectorsToCheck with up to four sector indices, -1 where there is none.
	public void getSectorRange(final float min_corner[], final float range[])
	{
		// Only the cells under the box's four X/Z corners, from min_corner to min_corner + range,
		// are listed.
		final float scaled_x_min = ((min_corner[0]-mOrigin[0]) / mGridSizeX) * mSectorCountX;
		final float scaled_z_min = ((min_corner[2]-mOrigin[2]) / mGridSizeZ) * mSectorCountZ;

		final int index_x_min = (int)scaled_x_min, index_z_min = (int)scaled_z_min;
		
		final float scaled_x_max = ((min_corner[0]+range[0]-mOrigin[0]) / mGridSizeX) * mSectorCountX;
		final float scaled_z_max = ((min_corner[2]+range[2]-mOrigin[2]) / mGridSizeZ) * mSectorCountZ;
		
		final int index_x_max = (int)scaled_x_max, index_z_max = (int)scaled_z_max;
		
		
		mSectorsToCheck[0] = index_x_min + mSectorCountX*index_z_min;
		mSectorsToCheck[1] = index_x_max + mSectorCountX*index_z_min;
		mSectorsToCheck[2] = index_x_min + mSectorCountX*index_z_max;
		mSectorsToCheck[3] = index_x_max + mSectorCountX*index_z_max;
		
		// When both corners fall in the same column or row, the repeated slots are cleared so no
		// sector is listed twice; a box inside one cell leaves only slot 0.
		if(index_x_max==index_x_min){
			mSectorsToCheck[1] = mSectorsToCheck[3] = -1;
		}
		if(index_z_max==index_z_min){
			mSectorsToCheck[2] = mSectorsToCheck[3] = -1;
		}
		
		// Indices outside the sector array become -1, and a valid slot can still point to a null
		// sector.
		if(mSectorsToCheck[0]<0||mSectorsToCheck[0]>=mSectors.length){
			mSectorsToCheck[0] = -1;
		}
		if(mSectorsToCheck[1]<0||mSectorsToCheck[1]>=mSectors.length){
			mSectorsToCheck[1] = -1;
		}
		if(mSectorsToCheck[2]<0||mSectorsToCheck[2]>=mSectors.length){
			mSectorsToCheck[2] = -1;
		}
		if(mSectorsToCheck[3]<0||mSectorsToCheck[3]>=mSectors.length){
			mSectorsToCheck[3] = -1;
		}
	}
	
}
