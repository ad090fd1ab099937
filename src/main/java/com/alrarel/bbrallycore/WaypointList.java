package com.alrarel.bbrallycore;

/**
 * The track's waypoint spheres, in driving order.
 */
public class WaypointList {
	public SphereTrigger[] triggers = null;

	public void release() {
		for (int i = 0; i < triggers.length; ++i)
			triggers[i].release();
	}
}
