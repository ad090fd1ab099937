package com.alrarel.bbrallycore;

import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

/**
 * Holds the transform of an object in the scene and the mesh instance
 * (which is where the vertices are kept) that it draws.
 * 
 */
class SceneObject {
	/** The mesh that this object uses. */
	public Mesh		mesh		= null;

	/** The object's location in the world. */
	public final float[]	transform	= new float[16];

	public int				renderMode	= 0;

	public boolean			enabled		= false;

	public SceneObject() {
		Matrix.setIdentityM(transform, 0);
	}

	public SceneObject(Mesh mesh) {
		this.mesh = mesh;
		Matrix.setIdentityM(transform, 0);
	}

	/**
	 * A missing mesh or texture is logged and the object is not drawn.
	 */
	public void draw(GL10 gl) {
		if (mesh == null)
			Log.e("BBRally", "can't draw: null mesh");
		else if (mesh.texture == null)
			Log.e("BBRally", "null texture");
		else {
			mesh.texture.bind(gl);

			gl.glPushMatrix();
			gl.glMultMatrixf(transform, 0);

			mesh.draw(gl);

			gl.glPopMatrix();
		}
	}

	/**
	 * transform is column-major, so column 1 (indices 4–6) is the local Y axis and 12–14 is the
	 * translation.
	 */
	public void getYAxis(float[] vector) {
		vector[0] = transform[4];
		vector[1] = transform[5];
		vector[2] = transform[6];
		vector[3] = 1.0f;
	}

	public void getPosition(float[] pos) {
		pos[0] = transform[12];
		pos[1] = transform[13];
		pos[2] = transform[14];
	}

	/**
	 * Objects with renderMode 1 draw no wireframe. Otherwise mesh must be non-null.
	 */
	public void drawWireframe(GL10 gl) {
		if (renderMode != 1) {
			gl.glPushMatrix();
			gl.glMultMatrixf(transform, 0);
			mesh.drawEdges(gl);
			gl.glPopMatrix();
		}
	}

	public void getZAxis(float[] vector) {
		vector[0] = transform[8];
		vector[1] = transform[9];
		vector[2] = transform[10];
		vector[3] = 1.0f;
	}

	/**
	 * Safe to call repeatedly; after the first call mesh is null.
	 */
	public void release(GL10 gl) {
		if (mesh != null) {
			mesh.release(gl);
			mesh = null;
		}
	}

	public void drawSecondary(GL10 gl) {
		gl.glPushMatrix();
		gl.glMultMatrixf(transform, 0);
		mesh.drawTriangles(gl);
		gl.glPopMatrix();
	}
}
