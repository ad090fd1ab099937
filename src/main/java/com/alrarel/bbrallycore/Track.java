/*
 * Holds one track's textures, meshes, waypoints, ghost replay and two five-entry high-score
 * tables. loadTrack runs on the loader's background thread: it releases the previous contents,
 * then loads the ghost, textures, road, other models, waypoints and scores. Textures must come
 * before meshes, because every Mesh.load receives the shared textures list. Asset files are read
 * from the track's folder, while the ghost and scores are saved to private app files named after
 * trackName. release clears game and loader, so ghost and score I/O that uses game needs a new
 * loadTrack.
 */
package com.alrarel.bbrallycore;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public class Track { 
	public LinkedList<Texture>     textures;           //materials/textures
	public LinkedList<SceneObject> meshInstances;      //renderable models
    public WaypointList            waypoints = null;   //spheres to check for progress
    public Texture                 photoTexture = null; //the photo texture of this track
    public RallyRenderer           game = null;        //the main game engine for this track
    /**
     * Mesh loading reports progress through it, so loadMesh needs it set.
     */
    public TrackLoader 			loader = null; 		//the last loader used to load this track; set to null on release
    
    public String path = null;   //data path
    public String trackName = null; //track name

    public float minY=0; //the minimum Y value over all loaded meshes
    
    public int topScore = 0;
    public int numLaps = 3; //default number of laps to drive
    /**
     * Each table holds exactly five entries, and the save and load loops assume that count.
     */
    public int scoreValues[] = new int[] {2500, 2600, 2700, 2800, 2900}; //default high scores
    public String scoreNames[] = new String[] {"A","B","C","D","E"}; //default initials
    public int altScoreValues[] = new int[] {7500, 7600, 7700, 7800, 7900}; //second high score table
    public String altScoreNames[] = new String[] {"A","B","C","D","E"}; //default initials

    public boolean loaded = false; //set once the track is loaded, cleared on release

    public int defaultTime = 9999;
	/**
	 * Start at -1 until progress code assigns them.
	 */
	public int lastWaypointIndex=-1;
	public int currentWaypointIndex = -1;

    public Track(String path)
    {
    	textures = new LinkedList<Texture>();
    	meshInstances = new LinkedList<SceneObject>();
    	
    	this.path = path;
    	if ( this.path.endsWith("/")) Log.e("BBRally", "Path must NOT end with a '/', for file searching to work.");
    	
    	// The second path segment names the track: "tracks/desert" gives "desert". A path without
    	// a '/' throws ArrayIndexOutOfBoundsException here.
    	this.trackName = path.split("/")[1];
    	
    	meshInstances = new LinkedList<SceneObject>();
    }
    
    /**
     * The status text is the file name after the last '/', uppercased, with its first '_' turned
     * into a space: "road_sectored_model.dat" shows as "LOADING ROAD SECTORED_MODEL.DAT". A
     * SceneObject is added even when loading throws, wrapping whatever mesh was reached.
     */
    public SceneObject loadMesh(Context context, String filename)
    {
    	InputStream is = null;
    	
    	int pathPos = filename.lastIndexOf("/");
    	String statusString = filename;
    	statusString = statusString.substring(pathPos+1).toUpperCase();
    	statusString = statusString.replaceFirst("_", " ");
    	loader.setStatus(0, "LOADING " + statusString.toUpperCase());
    	
    	try {
			is = context.getAssets().open(filename);
		} catch (IOException e1) { 
			Log.e("BBRally", "Could not open " + filename); e1.printStackTrace();
		}
    	
    	//a sectored mesh is only kept if it loaded completely
    	Mesh mesh = null;
    	try {
    		// Any asset whose name contains "sectored" is read as a SectoredMesh. Both kinds load
    		// against the shared textures list, so textures must be loaded first.
    		if ( filename.contains("sectored") )
    		{
        		SectoredMesh sectoredMesh = new SectoredMesh();
        		sectoredMesh.load(is, loader, textures);
        		mesh = sectoredMesh;
    		}
    		else
    		{
        		mesh = new Mesh();
        		mesh.load(is, loader, textures);
    		}

    		is.close();
    	} catch (IOException e) { 
    		Log.e("BBRally", "Could not load mesh" + filename); e.printStackTrace();
    	}
    	
    	
    	SceneObject newInstance = new SceneObject(mesh);
    	meshInstances.add( newInstance );    	
    	return newInstance;
    }
    
    /**
     * Needs at least one instance with a mesh; in loadTrack the road is always added before this
     * runs.
     */
    public void computeMinY()
    {
    	minY = meshInstances.get(0).mesh.minY;
    	for ( int i = 1; i < meshInstances.size(); ++i )
    	{
    		if ( meshInstances.get(i).mesh.minY < minY )
    			minY = meshInstances.get(i).mesh.minY;
    	}
    }
    
    /**
     * The asset holds a big-endian int32 count followed by that many big-endian floats, the layout
     * saveGhost writes. ghostPlayback must hold at least that many floats.
     */
    public void loadDefaultGhost(Context ctx)
    {
    	if ( game.ghostPlayback == null ) return;
    	game.ghostLength = 0;
    	
    	DataInputStream is;
    	int length = 0;
    	try {
          is = new DataInputStream(ctx.getAssets().open(path + "/starting_ghost.dat")); 
          
      	  byte[] vertBuffer = new byte[4]; //int32: length
      	  is.readFully(vertBuffer, 0, vertBuffer.length );
          IntBuffer ibuf = ByteBuffer.wrap( vertBuffer ).asIntBuffer();
          length = ibuf.get(0);

        } catch (IOException e) { Log.e("BBRally", "No default ghost data found"); e.printStackTrace(); return; }	
    	
        byte[] vertBuffer = new byte[length*4];
        try {
        	is.readFully(vertBuffer, 0, vertBuffer.length ); 
        	is.close();
        } catch (IOException e) { Log.e("BBRally", "Could not read default ghost data"); e.printStackTrace(); }
        
        FloatBuffer buffer = ByteBuffer.wrap( vertBuffer ).asFloatBuffer();
        buffer.position(0);

    	game.ghostLength = length;
        buffer.get( game.ghostPlayback, 0, length );
    }
    
    public void loadTextures(GameActivity context)
    {
    	AssetManager manager = context.getAssets();
    	
    	String assetNames[] = null;
    	try {
			// Lists the track's asset folder; every name containing "texture" is taken, including
			// a photo_texture.dat if one is present.
			assetNames = manager.list(path);
		} catch (IOException e) {
			Log.e("BBRally", "Could not get folder listing"); e.printStackTrace();
		}
    	
    	//first, load textures
        for ( int i = 0; i < assetNames.length; ++i )
        {
        	if ( assetNames[i].contains("texture") )
        	{
        		loadTexture(context, path + "/" + assetNames[i]);
        	}
        }
    }
    
    /**
     * The file holds a big-endian short count, then three big-endian floats per sphere center.
     * waypoints is assigned only after every sphere has been read, so a failed read leaves it
     * null.
     */
    public void loadWaypoints(GameActivity ctx, String filename)
    {
    	waypoints = null;
    	
    	try {
        	DataInputStream is = new DataInputStream(ctx.getAssets().open(path + "/waypoints.dat"));
        	byte[] buffer = new byte[2];
        	
        	is.readFully(buffer, 0, buffer.length);
            ShortBuffer sbuf = ByteBuffer.wrap( buffer ).asShortBuffer();
            short size = sbuf.get(0);

            WaypointList list = new WaypointList();
            list.triggers = new SphereTrigger[size];
            
        	for ( int i = 0; i < size; ++i )
        	{
            	buffer = new byte[12]; //3 floats (x,y,z)
            	is.readFully(buffer, 0, buffer.length);
                
                FloatBuffer fbuf = ByteBuffer.wrap( buffer ).asFloatBuffer();
                fbuf.position(0);
                //sphere center
                list.triggers[i] = new SphereTrigger(fbuf.get(0), fbuf.get(1), fbuf.get(2)); 
        	}
        	is.close();
        	waypoints = list;
    	}
        catch (IOException e) { Log.e("BBRally", "Could not load waypoints"); e.printStackTrace(); }
    }
    
    //done in the background AsyncTask thread
    
    public void loadTrack(RallyRenderer game, TrackLoader loader)
    {
    	// Releasing first frees the previous meshes, textures and loader; game and loader are set
    	// only afterwards, because release nulls both.
    	release(game.gl);
    	this.game = game;
    	this.loader = loader;
    	GameActivity ctx = this.game.activity;
    	
    	loader.setStatus(1, "LOADING GHOST");
        
    	// The player's saved ghost wins, and the asset ghost is the fallback.
    	if ( !loadGhost() )
    		loadDefaultGhost(ctx);

    	loadTextures(ctx);
    	// The road is loaded by name and enabled here; loadModels skips it so it is not loaded
    	// twice.
    	SceneObject road = loadMesh(ctx, path + "/road_sectored_model.dat");
    	road.enabled = true;
    	loadModels(ctx);
    	
    	computeMinY();
    	
    	loadWaypoints(ctx, path + "/waypoints.dat");
    	loadHighScores(ctx);
		// Set last, so it is true only after every step has run.
		loaded = true;
    }

    /**
     * Frees each texture's GL resources but leaves the list intact, unlike release.
     */
    public void releaseTextures(GL10 gl)
    {
    	int i;
    	for (i = 0; i < textures.size(); ++i)
    	{
			textures.get(i).release(gl);
    	}
    }

    public void saveGhost(Context context)
    {
    	if ( game.ghostPlayback == null ) return;
    	// With trackName "desert", this writes "desert__ghost.dat" as an int count followed by
    	// that many floats.
    	String name = trackName + "__ghost.dat";
    	
    	FileOutputStream fileOutput = null;
    	DataOutputStream dataOutput = null;
    	
		try {
			fileOutput = context.openFileOutput( name, Context.MODE_PRIVATE);
			dataOutput = new DataOutputStream( fileOutput );
		} catch (FileNotFoundException e1) {
	        Log.e("BBRally", "could not open ghost file for writing");
	        e1.printStackTrace();
		}
		
		try {
			dataOutput.writeInt( game.ghostLength );
			for ( int i = 0; i < game.ghostLength; ++i)
			{ dataOutput.writeFloat( game.ghostPlayback[i] ); }
		} catch (IOException e) {
	        Log.e("BBRally", "could not write to ghost file");
	        e.printStackTrace();
		}

		
		try { fileOutput.close(); } catch (IOException e) {
	        Log.e("BBRally", "could not close ghost file");
	        e.printStackTrace();  }
    }
    
    /**
     * Returns false when there is no playback array, no saved file, or a read or close error;
     * otherwise ghostPlayback holds the file's floats. This uses game.activity, so game must be
     * set first.
     */
    public boolean loadGhost()
    {
    	if ( game.ghostPlayback == null ) return false;
    	game.ghostLength = 0;
    	String name = trackName + "__ghost.dat";
    	FileInputStream fileInput = null;
    	DataInputStream dataInput = null;
    	
		try {
			fileInput = game.activity.openFileInput(name);
			dataInput = new DataInputStream(fileInput);
		} 
		catch (FileNotFoundException e1) { return false; }
		
		
		boolean read = true;
		try {
			// ghostLength comes from the file and bounds the loop, so it must not exceed
			// ghostPlayback's length.
			game.ghostLength = dataInput.readInt();
			for ( int i = 0; i < game.ghostLength; ++i ) 
			{
				game.ghostPlayback[i] = dataInput.readFloat();
			}
		} catch (IOException e) {
	        Log.e("BBRally", "could not read from ghost file");
	        e.printStackTrace();
	        read = false;
		}
		
		
		try { fileInput.close(); } catch(IOException e) {
	        Log.e("BBRally", "could not close ghost file");
	        e.printStackTrace();
	        return false;  }
		
		return read;
    }

    public void loadModels(Context context)
    {
    	AssetManager manager = context.getAssets();
    	
    	String assetNames[] = null;
    	try {
			assetNames = manager.list(path);
		} catch (IOException e) {
			Log.e("BBRally", "Could not get folder listing"); e.printStackTrace();
		}
    	
    	//then, load models, and attach the textures from before
        for ( int i = 0; i < assetNames.length; ++i )
        {
        	if ( assetNames[i].contains("model") )
        	{
        		// Every other name containing "model" becomes a mesh instance.
        		if ( !assetNames[i].contains("road_sectored_model.dat")) //the road is loaded separately
        		{
	        		loadMesh(context, path + "/" + assetNames[i]);
        		}
        	}
        } 	
    }
    
    /**
     * The texture is built and queued here, and no load() call is made.
     */
    public void loadTexture(GameActivity context, String name)
    {
    	Texture newTex = new Texture(context, name);
    	textures.add( newTex );
    }
    
    public void loadPhotoTexture(GameActivity context)
    {
    	photoTexture = new Texture(context, path + "/photo_texture.dat");
    }
    
    public void release(GL10 gl)
    {
    	while ( !textures.isEmpty() )
    	{
    		textures.get(0).release(gl);
    		textures.remove(0);
    	}
    	textures.clear();
    	while ( !meshInstances.isEmpty() )
    	{
    		meshInstances.get(0).release(gl);
    		meshInstances.remove(0);
    	}
    	meshInstances.clear();
    	// After release, game and loader are null, so loadMesh, loadGhost and saveGhost need
    	// another loadTrack first.
    	game = null;
    	
    	if ( loader != null )
    	{
    		loader.release();
    		loader = null;
    	}
    	loaded = false;
    	if ( waypoints != null ) 
    	{
    		waypoints.release();
    		waypoints = null;
    	}
    }
    
	/**
	 * Each table is written as five records of int score, int name length and the name's bytes,
	 * the main table first and then the alternate one.
	 */
	public void saveHighScores(Context context)
	{
    	String name = trackName + "__high_scores.txt";
    	
    	FileOutputStream fileOutput = null;
    	DataOutputStream dataOutput = null;
    	
		try {
			fileOutput = context.openFileOutput( name, Context.MODE_PRIVATE);
			dataOutput = new DataOutputStream( fileOutput );
		} catch (FileNotFoundException e1) {
	        Log.e("BBRally", "could not open scores file for writing");
	        e1.printStackTrace();
		}
		
		try {
			
			for ( int i = 0; i < 5; ++i)
			{
				dataOutput.writeInt( scoreValues[i] );
				dataOutput.writeInt( scoreNames[i].length() );
				// writeBytes keeps only the low byte of each char, which matches the byte-per-char
				// read in loadHighScores.
				dataOutput.writeBytes( scoreNames[i] );
			}

			for ( int i = 0; i < 5; ++i)
			{
				dataOutput.writeInt( altScoreValues[i] );
				dataOutput.writeInt( altScoreNames[i].length() );
				dataOutput.writeBytes(  altScoreNames[i] );
			}

		} catch (IOException e) {
	        Log.e("BBRally", "could not write to scores file");
	        e.printStackTrace();
		}

		
		try { fileOutput.close(); } catch (IOException e) {
	        Log.e("BBRally", "could not close scores file");
	        e.printStackTrace();  }
	}
	
	//keeps the default high scores if this returns false
	public boolean loadHighScores(Context context)
	{
		String name = trackName + "__high_scores.txt";
    	FileInputStream fileInput = null;
    	DataInputStream dataInput = null;
    	
		try {
			// With no saved file, the default tables stay and topScore takes the first default
			// score.
			fileInput = context.openFileInput( name);
			dataInput = new DataInputStream( fileInput );
		} catch (FileNotFoundException e1) {
			topScore = scoreValues[0];
			return false;
		}

		try {
			
			for ( int i = 0; i < 5; ++i)
			{
				scoreValues[i] = dataInput.readInt();
				int nameLen = dataInput.readInt();
				byte[] nameData = new byte[nameLen];
				dataInput.readFully( nameData, 0, nameData.length );
				// The bytes are decoded with the platform's default charset.
				scoreNames[i] = new String( nameData );
			}

			for ( int i = 0; i < 5; ++i)
			{
				altScoreValues[i] = dataInput.readInt();
				int nameLen = dataInput.readInt();
				byte[] nameData = new byte[nameLen];
				dataInput.readFully( nameData, 0, nameData.length );
				altScoreNames[i] = new String( nameData );
			}

		} catch (IOException e) {
	        // A read error is only logged: entries read before it stay, the rest keep their
	        // previous values, and the method still returns true.
	        Log.e("BBRally", "could not read from scores file");
	        e.printStackTrace();
		}
		
		
		try { fileInput.close(); } catch(IOException e) {
	        Log.e("BBRally", "could not close scores file");
	        e.printStackTrace();  }
				
		// The first entry of the main table is taken as the best score.
		topScore = scoreValues[0];

		return true;
	}
}
