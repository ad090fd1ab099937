/*
 * Loads raw pixel data for one texture from an app asset, uploads it to OpenGL ES on first bind,
 * and draws it as a screen-space quad. The asset holds a 4-byte format value, 8 bytes of width and
 * height, then the pixels. bind calls load lazily and creates the GL texture once. release deletes
 * the GL texture and drops the pixel data, so a later bind reloads from the asset. Both draw
 * methods use static buffers that describe two triangles over four corners.
 */
package com.alrarel.bbrallycore;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Texture {
    /**
     * These are static, so all instances share them; every constructor call allocates fresh
     * buffers and replaces these, so each Texture draws with the most recently built set.
     */
    public static ShortBuffer sharedQuadIndexBuffer;
    public static FloatBuffer sharedTexCoordBuffer;
    public static ShortBuffer sharedCornerBuffer;
    public static FloatBuffer sharedVertexBuffer;
    
    /**
     * -1 means no GL texture exists yet: bind creates one when it sees -1, and deleteTexture sets
     * the value back to -1.
     */
    public final int[] textureId = new int[] { -1 };

    public GameActivity context = null;
    public String assetName = "noname";

    public IntBuffer format;
    public IntBuffer dimensions;
    public ByteBuffer pixels;

    public Texture() {
	    	// Each of these buffers is 32 bytes, which holds eight floats or sixteen shorts
	    	// (drawQuad writes eight). The index buffer below needs 12 bytes for six shorts.
	    	ByteBuffer vbb = ByteBuffer.allocateDirect(2 * 4 * 4);
	        vbb.order(ByteOrder.nativeOrder());
	        sharedVertexBuffer = vbb.asFloatBuffer();      

	        ByteBuffer ebb = ByteBuffer.allocateDirect(2 * 4 * 4);
	        ebb.order(ByteOrder.nativeOrder());
	        sharedCornerBuffer = ebb.asShortBuffer();    
        
	        ByteBuffer tbb = ByteBuffer.allocateDirect(2 * 4 * 4);
	        tbb.order(ByteOrder.nativeOrder());
	        sharedTexCoordBuffer = tbb.asFloatBuffer();
	        
	        // Allocate the shared index array.
	        ByteBuffer ebb2 = ByteBuffer.allocateDirect(2 * 3 * 2);
	        ebb2.order(ByteOrder.nativeOrder());
	        sharedQuadIndexBuffer = ebb2.asShortBuffer();       
	        
	        // Texture corners in the order (0,0), (1,0), (1,1), (0,1), matching the corner order
	        // drawQuad writes; indices 0-1-2 and 2-3-0 then split the quad into two triangles.
	        sharedTexCoordBuffer.put(0, 0); // 0
	        sharedTexCoordBuffer.put(1, 0);
	        sharedTexCoordBuffer.put(2, 1); // 1
	        sharedTexCoordBuffer.put(3, 0);
	        sharedTexCoordBuffer.put(4, 1); // 2
	        sharedTexCoordBuffer.put(5, 1);
	        sharedTexCoordBuffer.put(6, 0); // 3 
	        sharedTexCoordBuffer.put(7, 1); 
	        
	        sharedQuadIndexBuffer.put(0, (short)0); // 0
	        sharedQuadIndexBuffer.put(1, (short)1); // 1
	        sharedQuadIndexBuffer.put(2, (short)2); // 2
	        sharedQuadIndexBuffer.put(3, (short)2);
	        sharedQuadIndexBuffer.put(4, (short)3); // 3
	        sharedQuadIndexBuffer.put(5, (short)0);       
	}

	public Texture(GameActivity ctx, String name) {
        this();
        context = ctx;
        assetName = name;
    }

    public void load() {
        try (DataInputStream i = new DataInputStream(context.getAssets().open(assetName))) {
            // texDataLength is taken from available(), and the 12 header bytes are subtracted to
            // get the pixel size: a 64x64 RGB asset of 12300 bytes yields 12288 pixel bytes.
            int texDataLength = i.available();
            pixels = ByteBuffer.allocateDirect(texDataLength - 12);
            byte[] fourBytes = new byte[4];
            byte[] eightBytes = new byte[8];
            byte[] pixelBytes = new byte[texDataLength - 12];
            i.readFully(fourBytes, 0, 4);
            // ByteBuffer.wrap defaults to big-endian order, so the format and dimension ints are
            // read big-endian on every device.
            format = ByteBuffer.wrap(fourBytes).asIntBuffer();
            i.readFully(eightBytes, 0, 8);
            dimensions = ByteBuffer.wrap(eightBytes).asIntBuffer();
            i.readFully(pixelBytes, 0, texDataLength - 12);
            ByteBuffer pixelBuffer = ByteBuffer.wrap(pixelBytes);
            pixelBuffer.position(0);
            // Copies the pixels into the direct buffer that glTexImage2D reads, then rewinds it so
            // the upload starts at byte 0.
            this.pixels.put(pixelBuffer);
            this.pixels.position(0);
            
            Runtime.getRuntime().gc(); 
            
         } catch (OutOfMemoryError e) {
              // Running out of memory also shows an error dialog through the activity, while an
              // IOException is only logged.
              Log.e("BBRally", "Insufficient native heap memory available");  
              e.printStackTrace(); 
              this.context.showErrorDialog(context, "This device does not have enough 'native heap memory' available for the textures");
          } catch (IOException e) {
            Log.e("BBRally", "Could not load texture " + assetName);
            Log.e("BBRally", "    " + e.getMessage());
			e.printStackTrace(); 
        }
    }

    /**
     * Afterwards pixels is null, so the next bind calls load again and uploads a new texture.
     */
    public void release(GL10 gl) {
        deleteTexture(gl);
        format = null;
        dimensions = null;
        pixels = null;
    }

  
    /**
     * Draw this texture in screen coordinates into the specified quad.
     */
    public void drawWithCorners(GL10 gl,  ShortBuffer corners) { 
        // bind runs first so that loading and upload happen before drawing. Neither draw method
        // enables the vertex or texture coordinate client arrays, so the caller must have enabled
        // them.
        bind(gl);
        sharedCornerBuffer.rewind();
        sharedTexCoordBuffer.rewind();
        sharedQuadIndexBuffer.rewind(); 
 
        
        // corners supplies the vertex positions here, two shorts per corner, read from its
        // current position.
        gl.glVertexPointer(2, GL10.GL_SHORT, 0, corners);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, sharedTexCoordBuffer);                
        gl.glDrawElements(GL10.GL_TRIANGLES, 3 * 2, GL10.GL_UNSIGNED_SHORT, sharedQuadIndexBuffer); 
    }

    /**
     * (x0,y0) and (x1,y1) are opposite corners. For example, (10,20) and (74,84) write 10,20 74,20
     * 74,84 10,84, so texture coordinate (0,0) lands on (10,20).
     */
    public void drawQuad(GL10 gl, short x0, short y0, short x1, short y1) {      
        bind(gl);
        sharedCornerBuffer.rewind();
        sharedTexCoordBuffer.rewind();
        sharedQuadIndexBuffer.rewind();
                 
        sharedCornerBuffer.put(x0);
        sharedCornerBuffer.put(y0);
        
        sharedCornerBuffer.put(x1);
        sharedCornerBuffer.put(y0);
        
        sharedCornerBuffer.put(x1); 
        sharedCornerBuffer.put(y1);
        
        sharedCornerBuffer.put(x0);
        sharedCornerBuffer.put(y1);   
        // The puts leave the position at 8, and rewinding makes GL read from the first corner.
        sharedCornerBuffer.rewind();   
 
        gl.glVertexPointer(2, GL10.GL_SHORT, 0, sharedCornerBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, sharedTexCoordBuffer);                
        gl.glDrawElements(GL10.GL_TRIANGLES, 3 * 2, GL10.GL_UNSIGNED_SHORT, sharedQuadIndexBuffer); 
    }    
    
    // Scans the RGB pixels row by row and returns the largest column that
    // holds a non-black pixel.
    public int findContentWidth() { 
    	int contentWidth = 0;
        int maskx = 0;  
    	int width = dimensions.get(0); 
        int height = dimensions.get(1); 
        // Three bytes per pixel is assumed whatever format holds, and each byte is read unsigned
        // through & 0xFF.
        int bytesPerPixel = 3;
    	boolean found = false;
    	for(int mh=0; mh<height; ++mh) { 
    		// Each row starts at maskx, the widest column found so far, so only columns at or past
    		// it can raise the result. For example, with width 8, a lit pixel at column 5 in row 0
    		// sets maskx to 5, and row 1 then scans only columns 5-7.
    		for(int mx=maskx; mx<width; ++mx) {
    			int maski = (mh * width + (mx)); 
    			int b1 = (pixels.get((maski * bytesPerPixel) + 0) & 0xFF); 
                int b2 = (pixels.get((maski * bytesPerPixel) + 1) & 0xFF);
                int b3 = (pixels.get((maski * bytesPerPixel) + 2) & 0xFF);    			
    			if(b1>0 || b2>0 || b3>0 ) { 
    				found = true;    	    
    				if(mx > contentWidth) { 
    					contentWidth = mx;    					
    				}    				
    			} 			
    		}    		
    		if(found){
    			if(contentWidth<=maskx) 
    				contentWidth = maskx;  
    			maskx = contentWidth;
    		}
    	} 
    	// Returns 0 when no pixel is lit, and also when the only lit column is 0.
    	return contentWidth;
    }
    
    public void bind(GL10 gl) { 
        // Loads lazily on first use. Nothing is uploaded or bound unless both pixels and format
        // are set.
        if (pixels == null) load();
        if (pixels != null && format != null) {            
        	if (textureId[0] == -1) {
        		int width = dimensions.get(0);
        		int height = dimensions.get(1); 
        		
        		gl.glEnable(GL10.GL_TEXTURE_2D);
        		gl.glGenTextures(1, textureId, 0);
        		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);

        		int intFormat = this.format.get(0);
        		// A format value of 3 uploads as RGB and any other value as RGBA, with the pixels
        		// read as unsigned bytes.
        		int iFormat = intFormat == 3? GL10.GL_RGB : GL10.GL_RGBA;
                gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, iFormat, width, height,  0, iFormat, GL10.GL_UNSIGNED_BYTE, pixels);

                // Nearest filtering is used for both minifying and magnifying, so the single
                // level-0 upload needs no mipmaps.
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);

                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

                // modulate texture with color
                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
            }

            if (textureId[0] != -1)
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
        }
    }

    public void deleteTexture(GL10 gl) {
        // Does nothing when no texture exists or gl is null. Setting the id back to -1 lets a
        // later bind create a new texture.
        if (textureId[0] != -1 && gl != null) {
            gl.glDeleteTextures(1, textureId, 0);
            textureId[0] = -1;
          }
     }
}
