/*
 * Loads a triangle mesh from a binary stream and keeps it in direct, native-order buffers for
 * OpenGL ES 1.x fixed-function drawing, plus heap arrays of positions and per-triangle normals.
 * The stream holds a name length and name, a triangle count, then nine position floats, three
 * normal floats, six UV floats and twelve colour floats per triangle. No vertex is shared between
 * triangles, so load builds sequential triangle and edge indices itself and then computes bounds.
 * load must run before draw, centre, translate or calcMinMax, which all read the vertex buffer.
 */
package com.alrarel.bbrallycore;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class Mesh
{	
	/**
	 * The static scratch vector is shared by every Mesh, so translate, which uses it, must not
	 * run on two threads at once.
	 */
	static final float[] tmpVec3Offset = new float[3];
	
	/**
	 * Three floats per vertex and three vertices per triangle, so this holds mNumTris * 9 floats.
	 */
	public FloatBuffer vertices;
	public FloatBuffer vertexColours;
	public ShortBuffer triIndices;
	public ShortBuffer edgeIndices;
	public FloatBuffer texCoords;
	public int mNumTris;
	public float[] mTriNorms; 
	float minY = 0;
	float[] minBounds = VectorMath.vector(0, 0, 0); 
	float[] maxBounds = VectorMath.vector(1, 1, 1);
	/**
	 * Heap copy of the positions taken during load; centre and translate change only the direct
	 * buffer, so this array keeps the loaded positions.
	 */
	float[] mVertexArrayFast = null;
	short[] mTriArray = null;

	String textureName = "unknown";
	
	public Texture texture = null;
	
	/**
	 * Linear scan for an exact assetName match; returns null silently for a null list and logs
	 * when no entry matches.
	 */
	public static Texture findTexture(LinkedList<Texture> textures, String textureName)
    {
         Texture result = null;
         if( textures != null )
         {
              for( int i = 0; i < textures.size(); i++ )
              {
                   Texture texture = textures.get(i);
                   
                   if( texture.assetName.equals(textureName) )
                   {
                        result = texture;
                        break;
                   }
              }
              if( result == null )
                   Log.e("BBRally", "Could not find texture " + textureName);
         }
         return result;
    }
	
	
	/**
	 * Writes nothing into up and always returns 0 after logging; checkCollPoint does the same, and
	 * checkVertical only logs.
	 */
	public int checkSpringWheel(SpringWheel wheel,
								float[] up
								)
	{
		Log.e("BBRally", "mesh is checking a springwheel!");
		return 0;
	}
	
	public int checkCollPoint(MovingBody point,
							   float[] normal,
							   float[] motion,
							   float[] penetration,
							   float[] contact)
	{
		Log.e("BBRally", "mesh is checking a collpt!");
		return 0;
	}
	
	/**
	 * The first pass sums every vertex and the second subtracts the mean, with relative gets
	 * advancing the position while absolute puts at i write back to the triple just read. Example:
	 * (0,0,0), (2,0,0), (4,3,0) give capacity 9, count 3, mean (2,1,0), so the vertices become
	 * (-2,-1,0), (0,-1,0), (2,2,0).
	 */
	public void centre()
	{
		float[] average = new float[3];
		float[] tmpVert = new float[3];
		int capacity;
		
		vertices.position(0);
		capacity = vertices.capacity(); 
		
		for( int i=0; i<capacity; i+=3 )
		{
			vertices.get(tmpVert);
			
			average[0] += tmpVert[0];
			average[1] += tmpVert[1];
			average[2] += tmpVert[2];
		}
		average[0] /= capacity / 3;
		average[1] /= capacity / 3;
		average[2] /= capacity / 3;		
		
		vertices.position(0);
		for( int i=0; i<capacity; i+=3 )
		{
			vertices.get(tmpVert);
			
			tmpVert[0] -= average[0];
			tmpVert[1] -= average[1];
			tmpVert[2] -= average[2];
			
			vertices.put(i+0, tmpVert[0]);
			vertices.put(i+1, tmpVert[1]);
			vertices.put(i+2, tmpVert[2]);
		}
		vertices.position(0);

	}
	
	/**
	 * Uses the same get-then-absolute-put pattern as centre, adding the offset to each vertex
	 * through the shared scratch vector.
	 */
	public void translate(float x, float y, float z)
	{
		int capacity;
		
		vertices.position(0);
		capacity = vertices.capacity();
		for( int i=0; i<capacity; i+=3 )
		{
			vertices.get(tmpVec3Offset);
			
			tmpVec3Offset[0] += x;
			tmpVec3Offset[1] += y;
			tmpVec3Offset[2] += z;
			
			vertices.put(i+0, tmpVec3Offset[0]);
			vertices.put(i+1, tmpVec3Offset[1]);
			vertices.put(i+2, tmpVec3Offset[2]);
		}
		vertices.position(0);
	}
	
	public void load(InputStream in, TrackLoader trackLoader, LinkedList<Texture> textures)
		throws IOException
	{
		Runtime.
		getRuntime().
		gc(); 
		
		DataInputStream dis = new DataInputStream(in);
		byte[] bytes2 = new byte[2];
		dis.readFully(bytes2, 0, 2);
		
		// ByteBuffer.wrap reads big-endian, so the name length and triangle count are big-endian
		// in the stream; the name bytes are decoded with the platform default charset.
		ShortBuffer shortBuf = ByteBuffer.wrap(bytes2).asShortBuffer();
		short textureNameLength = shortBuf.get(0);
		
		byte[] bytes = new byte[textureNameLength];
		dis.readFully(bytes, 0, textureNameLength);	

		textureName = new String( bytes );
		
		texture = findTexture(textures, textureName);
		
		byte[] bytes4 = new byte[4];
		dis.readFully(bytes4, 0, 4);
		
		IntBuffer intBuf = ByteBuffer.wrap(bytes4).asIntBuffer();
		
		mNumTris = intBuf.get(0);
		
		
		///////////////////////////////////////////////
		// VERTS
		
		if( trackLoader != null )
			trackLoader.setStatus(2, "VERTICES");
		
		// Positions take 36 bytes per triangle (3 vertices x 3 floats x 4 bytes), so 100 triangles
		// need 3600 bytes, 900 floats.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect( (mNumTris * 3 * 3) * 4 );
		// The GL buffers use native order while the stream data is big-endian, so put(FloatBuffer)
		// converts value by value rather than copying raw bytes.
		byteBuffer.order(ByteOrder.nativeOrder());
		vertices = byteBuffer.asFloatBuffer();
		
		mVertexArrayFast = new float[mNumTris*9];
		
		byte[] verts = new byte[mNumTris * 3 * 3 * 4];
		dis.readFully(verts, 0, verts.length);
				
		FloatBuffer floatBuf2 = ByteBuffer.wrap(verts).asFloatBuffer();
		floatBuf2.position(0);
		
		vertices.put(floatBuf2);
		vertices.position(0);
		
		vertices.get(mVertexArrayFast);
		
		vertices.position(0);
		
		
		Runtime.
		getRuntime().
		gc();
		
		///////////////////////////////////////////////
		// TRI NORMS
		
		if( trackLoader != null )
			trackLoader.setStatus(2, "TRI NORMS");
		
		mTriNorms = new float[mNumTris*3];
		
		// Normals are one per triangle, 12 bytes each, and go straight into the heap array with no
		// direct buffer.
		verts = new byte[mNumTris * 3 * 4];
		dis.readFully(verts, 0, verts.length);
		
		floatBuf2 = ByteBuffer.wrap(verts).asFloatBuffer();
		floatBuf2.position(0);
		
		for( int i=0; i<mNumTris; i++ )
		{
			mTriNorms[(i*3)+0] = floatBuf2.get((i*3)+0);
			mTriNorms[(i*3)+1] = floatBuf2.get((i*3)+1);						
			mTriNorms[(i*3)+2] = floatBuf2.get((i*3)+2);
		}
		
		Runtime.
		getRuntime().
		gc();
		
		///////////////////////////////////////////////
		// UVS
				
		if( trackLoader != null )
			trackLoader.setStatus(2, "UVS");
		
//		Float Buffer...
		byteBuffer = ByteBuffer.allocateDirect( mNumTris * 3 * 2 * 4 );
		byteBuffer.order(ByteOrder.nativeOrder());
		texCoords = byteBuffer.asFloatBuffer();
		
		// Two UV floats per vertex give 24 bytes per triangle.
		verts = new byte[mNumTris * 3 * 2 * 4];
		dis.readFully(verts, 0, verts.length);
		
		floatBuf2 = ByteBuffer.wrap(verts).asFloatBuffer();
		floatBuf2.position(0);
		
		texCoords.put(floatBuf2);
		texCoords.position(0);
				
		Runtime.
		getRuntime().
		gc();
		
		///////////////////////////////////////////////
		// VERT COLOURS
		
		if( trackLoader != null )
			trackLoader.setStatus(2, "VERT COLOURS");
		
		// Colours are RGBA, four floats per vertex, so 48 bytes per triangle.
		byteBuffer = ByteBuffer.allocateDirect( mNumTris * 3 * 4 * 4 );
		byteBuffer.order(ByteOrder.nativeOrder());
		vertexColours = byteBuffer.asFloatBuffer();
		
		verts = new byte[mNumTris * 3 * 4 * 4];
		dis.readFully(verts, 0, verts.length);
		
		floatBuf2 = ByteBuffer.wrap(verts).asFloatBuffer();
		floatBuf2.position(0);
		
		vertexColours.put(floatBuf2);
		vertexColours.position(0);
		
		
		Runtime.
		getRuntime().
		gc();
		
		///////////////////////////////////////////////
		// TRI INDICES		
		
		if( trackLoader != null )
			trackLoader.setStatus(2, "TRI INDICES");
		
//		Short Array...
		mTriArray = new short[mNumTris*3];
		
		// With no shared vertices, triangle i simply uses indices 3i, 3i+1 and 3i+2; read as
		// unsigned shorts these can address at most 65536 vertices, 21845 whole triangles.
		for( short i=0; i<mNumTris; i++ )
		{
			mTriArray[(i*3)+0] = (short)((i*3)+0);
			mTriArray[(i*3)+1] = (short)((i*3)+1);						
			mTriArray[(i*3)+2] = (short)((i*3)+2);			
		}		

		ByteBuffer byteBuffer2 = ByteBuffer.allocateDirect( mTriArray.length * 2 );
		byteBuffer2.order(ByteOrder.nativeOrder());
		triIndices = byteBuffer2.asShortBuffer();
		triIndices.put(mTriArray);
		triIndices.position(0);
		
		///////////////////////////////////////////////
		// EDGE INDS		
		
		if( trackLoader != null )
			trackLoader.setStatus(2, "EDGE INDS");
		
		// Each triangle yields three line segments a-b, b-c and c-a, six indices in all; triangle
		// 1 gives 3,4,4,5,5,3.
		short p[] = new short[mNumTris*6];
		
		for( short i=0; i<mNumTris; i++ )
		{
			p[i*6+0] = (short)(i*3+0);
			p[i*6+1] = (short)(i*3+1); 
			p[i*6+2] = (short)(i*3+1); 
			p[i*6+3] = (short)(i*3+2);
			p[i*6+4] = (short)(i*3+2);
			p[i*6+5] = (short)(i*3+0);
		}

		byteBuffer2 = ByteBuffer.allocateDirect( p.length * 2 );
		byteBuffer2.order(ByteOrder.nativeOrder());
		edgeIndices = byteBuffer2.asShortBuffer();
		edgeIndices.put(p);
		edgeIndices.position(0);
		
		///////////////////////////////////////////////
		
		if( trackLoader != null )
			trackLoader.setStatus(2, "MIN MAX");		
		
		calcMinMax();
	}
	
	/**
	 * Enables texturing, depth testing and the colour array, which drawEdges turns off, then
	 * points GL at the buffers; the vertex and texcoord arrays are not enabled and no texture is
	 * bound here.
	 */
	public void draw(GL10 gl) 
	{
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY); 
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, vertexColours);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glDrawElements(GL10.GL_TRIANGLES, mNumTris*3, GL10.GL_UNSIGNED_SHORT, triIndices);
	}
	
	public void checkVertical(float[] low, float[] high, int offset)
	{
		Log.e("BBRally", "mesh is checking a vertical!");
	}
	
	/**
	 * Seeds both bounds with the first vertex, then widens them over the rest, reading x, y and z
	 * in turn. For (1,5,2) then (-3,7,0), min becomes (-3,5,0) and max (1,7,2). At least one
	 * vertex is needed: with none, the error is logged and the first get throws
	 * BufferUnderflowException.
	 */
	public void calcMinMax()
	{
		vertices.position(0);
		if( vertices.hasRemaining() == false )
		{
			Log.e("BBRally", "CalcMinMax no verts");
		}
				
		// Set 1st elements at the extents
		minBounds[0] = 0;
		minBounds[0] = vertices.get();
		minBounds[1] = vertices.get();
		minBounds[2] = vertices.get();
		VectorMath.copy(maxBounds, minBounds);
		
		while( vertices.hasRemaining() )
		{
			float x = vertices.get();
			if( x < minBounds[0] ) 
				minBounds[0] = x;
			if( x > maxBounds[0] ) 
				maxBounds[0] = x;
			
			float y = vertices.get();
			if( y < minBounds[1] ) 
				minBounds[1] = y;
			if( y > maxBounds[1] ) 
				maxBounds[1] = y;
			
			float z = vertices.get();
			if( z < minBounds[2] ) 
				minBounds[2] = z;
			if( z > maxBounds[2] ) 
				maxBounds[2] = z;
		}
		vertices.position(0);
		
		minY = minBounds[1];
	}
	
	/**
	 * Issues only the draw call, relying on pointers and states set by an earlier draw.
	 */
	public void drawTriangles(GL10 gl) 
	{
		gl.glDrawElements(GL10.GL_TRIANGLES, mNumTris*3, GL10.GL_UNSIGNED_SHORT, triIndices);
	}
	
	/**
	 * Outlines every triangle as lines without texture, depth test or colours, so edges show
	 * through other geometry; mNumTris*6 matches the edge index count.
	 */
	public void drawEdges(GL10 gl) 
	{
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY); 
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glDrawElements(GL10.GL_LINES, mNumTris*6, GL10.GL_UNSIGNED_SHORT, edgeIndices);
	}
	
	/**
	 * Drops every buffer, array and bounds reference held by the mesh.
	 */
	public void release(GL10 gl) 
	{
		vertices = null;
		vertexColours = null;
		triIndices = null;
		edgeIndices = null;
		texCoords = null;
		mTriNorms = null;
		texture = null;
		mVertexArrayFast = null;
		mTriArray = null;
		
		if( texture != null )
		{
			texture.release(gl);
			texture = null;
		}
		
		minBounds = null;
		maxBounds = null;
	}
}
