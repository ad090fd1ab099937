/*
 * Loads a track on a background thread via AsyncTask. doInBackground expects RallyRenderer
 * parameters and calls the Track set by setTrack, passing this loader so loading can call
 * setStatus. Each status change is published and copied into game.loadingDots on the UI thread,
 * and the finished track is handed to game.onTrackLoaded.
 */
package com.alrarel.bbrallycore;

import android.os.AsyncTask;

public class TrackLoader extends AsyncTask {

	RallyRenderer game = null; //so we can update status strings
	public Track track = null; //current track
	
	//loading, status messages
	public String statusLines[] = new String[] {"...", "...", "..."};
	
	protected void copyStatus(String... dummy)
	{
		if ( game != null )
		{
			game.loadingDots[0] = statusLines[0];
			game.loadingDots[1] = statusLines[1];
			game.loadingDots[2] = statusLines[2];
		}
	}
	
    protected void applyTrack(Track track)
    {
    	if ( game != null ) 
    	{ game.onTrackLoaded(track); }
    }
	
	@Override
	protected void onProgressUpdate(Object... values) { copyStatus((String[])values); }
	
	@Override
	protected void onCancelled() { 
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(Object result) {
		applyTrack((Track)result);
	}

	@Override
	protected Object doInBackground(Object... params) {
		return loadTrackInBackground( (RallyRenderer[])params );
	}

	public void release()
	{
		game = null;
		track = null;
	}
	
    public void setStatus(int lineNum, String status)
    {
    	statusLines[lineNum] = status;
    	for (int i=lineNum+1; i < 3; ++i) statusLines[i] = "...";
    	this.publishProgress(new String[0]);
    }
    
    public void setTrack(Track newTrack)
    {
    	track = newTrack;
    }

    protected Track loadTrackInBackground(RallyRenderer... games)
    {
    	game = games[0];
    	track.loadTrack( game, this );
    	return track;
    }
}
