/*
 * Draws text as a row of textured quads, one per character, taken from a 258-entry glyph table
 * indexed by character code. loadGlyphs fills that table and the matching advance widths from
 * per-glyph texture assets. The drawing and measuring methods walk a string and substitute '.' for
 * codes beyond the table and space for missing glyphs. They move a pen rightwards by each glyph's
 * advance plus spacing, scaled by scaleX. buildBuffers precomputes quad corners that drawBuffers
 * later draws for the same string, and after release nothing may be drawn or loaded.
 */
package com.alrarel.bbrallycore;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Font
{
	/**
	 * Index 0x100 holds the BACKSPACE glyph and 0x101 the DONE glyph, as set by loadGlyphs; every
	 * code that was not loaded stays null.
	 */
	Texture[] glyphs = new Texture[258]; //0-255 plus 2 more for non-ascii glyphs

	/**
	 * Filled from each glyph's content width at load time, in unscaled pixels, at the same index
	 * as its glyph.
	 */
	int[] advances = new int[258]; //horizontal spacing
	public int spacing = 2;        //extra pixels between glyphs
	
	/**
	 * Multiply each glyph's drawn width and height and each advance; a fixed pixelSpacing is never
	 * scaled.
	 */
	public float scaleX=1, scaleY=1;
	
	public Font()
	{}

	public static int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2;

	public float drawTextSpaced(GL10 gl, String text, short h, short v, int align, short pixelSpacing )
	{
		short x = 0, y = 0;
		// Right alignment starts the text measureWidth pixels left of h, so the pen ends near h.
		if ( align == ALIGN_LEFT )
		{ x = h; y = v; }
		else if ( align == ALIGN_RIGHT )
		{ x = (short)(h - measureWidth(text, pixelSpacing)); y = v; }
		else Log.e("BBRally", "Font Alignment not implemented");
		//we now have x and y for drawing, so we draw glyph-by-glyph per the string...
		char[] glyphStream = text.toCharArray();
		for ( char c : glyphStream )
		{
			// Codes beyond the table draw as '.', and a missing glyph draws and advances as space.
			// With no space glyph, drawing stops and returns h.
			if ( c >= glyphs.length || c < 0 )
			{ c = '.'; }
			Texture glyph = glyphs[c];
			if ( glyph == null )
			{ 
				if ( glyphs[' '] != null )
				{ c = ' '; glyph = glyphs[c]; }
				else
					return h; 
			}
			// The quad spans from (x, y) to (x + width*scaleX, y + height*scaleY), using the
			// texture's stored dimensions.
			glyph.drawQuad(gl, x, y, (short)(x + (short)(glyph.dimensions.get(0)*scaleX)), (short)(y + (short)(glyph.dimensions.get(1)*scaleY)));
			// With pixelSpacing 0, advance 10, spacing 2 and scaleX 1.5, the pen moves 18 pixels;
			// with pixelSpacing 12 it moves exactly 12.
			if ( pixelSpacing > 0 )
				x += pixelSpacing;
			else
				x = (short)(x + ((advances[c]+spacing) * scaleX));
		}
		return x;
	}

	/**
	 * Sums one step per character, including the spacing after the last glyph: "AB" with advances
	 * 10 and 8, spacing 2 and scaleX 1 gives 22.
	 */
	public short measureWidth(String text, short pixelSpacing)
	{
		short result = 0;
		char[] glyphStream = text.toCharArray();
		for ( char c : glyphStream )
		{
			if ( c >= glyphs.length || c < 0 )
			{ c = '.'; }
			Texture glyph = glyphs[c];
			if ( glyph == null )
			{ 
				if ( glyphs[' '] != null )
				{ c = ' '; glyph = glyphs[c]; }
				else
					return result;
			}
			if ( pixelSpacing > 0 )
				result += pixelSpacing;
			else
				result += (short)(advances[c] + spacing);
		}
		// A fixed pixelSpacing is unscaled, as in drawTextSpaced. Otherwise the summed width is
		// scaled once and truncated to short.
		return pixelSpacing > 0 ? result : (short)(result * scaleX);
	}
	
	/**
	 * A pixelSpacing of 0 selects the per-glyph advances.
	 */
	public float drawText(GL10 gl, String text, short h, short v, int align)
	{ return drawTextSpaced(gl, text, h, v, align, (short)0); }

	//load an ascii atlas of this font
	public void loadGlyphs(GameActivity context, String font)
	{
		char c = 'x';
		// Single-character keys map to themselves and named keys to symbols, so only digits,
		// uppercase letters and these symbols get glyphs; lowercase text then draws as space.
		final String characterList = "0 1 2 3 4 5 6 7 8 9 A B C D E F G H I J K L M N O P Q R S T U V W X Y Z colon space dot comma BACKSPACE DONE";
		String[] chars = characterList.split(" ");
		for (String nameK : chars)
		{
			//test if this string is a symbol instead of a letter-key
			if ( nameK.contentEquals("colon") )
			{ c = ':'; }
			else if ( nameK.contentEquals("space") )
			{ c = ' '; }
			else if ( nameK.contentEquals("dot") )
			{ c = '.'; }
			else if ( nameK.contentEquals("comma") )
			{ c = ','; }
			else if ( nameK.contentEquals("BACKSPACE") )
			{ c = 0x100; }
			else if ( nameK.contentEquals("DONE") )
			{ c = 0x101; }
			else
			{ c = nameK.charAt(0); }
			
			if ( c >= glyphs.length || c < 0 )
			{ Log.e("BBRally", "Bad character"); continue; }
			
			// The key name, not the mapped character, forms the asset name: font "title" with key
			// "space" gives "title_space_texture.dat".
			String name = String.format("%s_%s_texture.dat", font, nameK);
			glyphs[c] = new Texture( context, name);
			glyphs[c].load();
			advances[c] = glyphs[c].findContentWidth();
		}
	}
	
	//delete textures, etc
	public void release( GL10 gl )
	{
		for ( int i = 0; i < glyphs.length; ++i )
		{
			if ( glyphs[i] != null )
			{
				glyphs[i].release(gl);
				glyphs[i] = null;
			}
		}
		// With both arrays gone, any later draw, measure, load or deleteTextures call throws a
		// NullPointerException.
		glyphs = null;
		advances = null;
	}
	
	/**
	 * bufferList must come from buildBuffers for the same text, since entry c holds the corners
	 * for character c. Null entries, left when buildBuffers stopped early, are logged and skipped.
	 */
	public void drawBuffers(GL10 gl, String text, ShortBuffer[] bufferList)
	{
		char[] chars = text.toCharArray();
		for ( int c = 0; c < chars.length; ++c )
		{
			char g = chars[c];
			
			if ( g >= glyphs.length || g < 0 )
			{ g = '.'; }
			
			Texture glyph = glyphs[g];
			if ( glyph == null ) 
			{
				Log.e("BBRally", "Font missing char " + (int)g + " " + chars[c]);
				if ( glyphs[' '] != null ) glyph = glyphs[' '];
				else return;
			}
			
			if ( bufferList[c] != null )
				glyph.drawWithCorners(gl, bufferList[c]);
			else Log.e("BBRally", "null verts");
		}
	}
	
	/**
	 * Returns one 8-short vertex buffer per character, placed like drawText with per-glyph
	 * advances. If both a glyph and the space glyph are missing, it returns at once and leaves
	 * that entry and all later ones null.
	 */
	public ShortBuffer[] buildBuffers(String text, short h, short v, int align)
	{
		short x = 0, y = 0;

		char[] chars = text.toCharArray();
		ShortBuffer[] bufferList = new ShortBuffer[ chars.length ];

		if ( align == ALIGN_LEFT )
		{ x = h ; y = v;}
		else if ( align == ALIGN_RIGHT )
		{ x = (short)(h - measureWidth(text, (short)0) ); y = v; }
		else Log.e("BBRally", "Font Alignment not implemented");


		for ( int c = 0; c < chars.length; ++c )
		{
			char g = chars[c];

			if ( g >= glyphs.length || g < 0 )
			{ g = '.'; }
			
			Texture glyph = glyphs[g];
			if ( glyph == null ) 
			{
				if ( glyphs[' '] != null ) { g = ' '; glyph = glyphs[g]; }
				else return bufferList;
			}

			short left = x, top = y, bottom = (short)(top + (short)(glyph.dimensions.get(1)*scaleY)), right = (short)( left + (short)(glyph.dimensions.get(0)*scaleX) );

			/*
			 *a --- c
			 *|  \  |
			 *b --- d
			 **/

			ByteBuffer vbb = ByteBuffer.allocateDirect(4*4); //4 vertices, 2 shorts each
			// Native byte order in a direct buffer lets GL read the shorts as vertex data.
			vbb.order(ByteOrder.nativeOrder());
			ShortBuffer vPos = vbb.asShortBuffer();

			// The corners go a, c, d, b, tracing the quad's outline in order rather than
			// zig-zagging.
			vPos.put(0,  left);   //a
			vPos.put(1,  top);    //... y
			vPos.put(2, right);   //c
			vPos.put(3, top);     //... y
			vPos.put(4, right); //d
			vPos.put(5, bottom); //... y
			vPos.put(6,  left);   //b
			vPos.put(7, bottom); //... y

			bufferList[c] = vPos;
			x = (short)(x + ((advances[g]+spacing)*scaleX));
		}
		return bufferList;
	}
	
	/**
	 * Unlike release, this keeps the Texture objects and both arrays in place.
	 */
	public void deleteTextures(GL10 gl)
	{
		for ( int i = 0; i < glyphs.length; ++i )
		{
			if ( glyphs[i] != null )
			{ 
				glyphs[i].deleteTexture(gl);
			}
		}
	}
}
