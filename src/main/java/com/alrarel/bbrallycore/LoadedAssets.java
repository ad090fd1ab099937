/*
 * Holds the textures, cars, fonts, ghost car, frontend mesh and background object as public fields
 * for the loader to fill.
 */
package com.alrarel.bbrallycore;

import java.util.LinkedList;

/**
 * Stores the textures, meshes, cars and fonts required by the game.
 */
public class LoadedAssets {
	public GhostCar	ghostCar	= null;
	public Mesh				frontendMesh		= null;
	public SceneObject		backgroundObject	= null;

	public LinkedList<Texture>	textures	= new LinkedList<Texture>();
	public LinkedList<Car>		cars		= new LinkedList<Car>();
	public LinkedList<Font>		fonts		= new LinkedList<Font>();

	/**
	 * After clear the lists are null rather than empty, so callers must not iterate them.
	 */
	public void clear() {
		textures	= null;
		cars		= null;
		fonts		= null;

		ghostCar			= null;
		frontendMesh		= null;
		backgroundObject	= null;
	}
}
