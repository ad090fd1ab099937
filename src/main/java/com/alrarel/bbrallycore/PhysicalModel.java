package com.alrarel.bbrallycore;

/**
 * This object describes the physics mesh, a structure that is much simpler than the OpenGL model.
 *
 */
public class PhysicalModel {
	/** A list of all the points that describe this mesh. */
	public MovingPoint[]	points		= null;

	/** How many points are in that list? */
	public int				pointCount	= 0;

	/** A list of the faces of this mesh. */
	public MovingBody[]		faces		= null;

	/** How many faces are in that list? */
	public int				faceCount	= 0;
}
