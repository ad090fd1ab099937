package com.alrarel.bbrallycore;

import javax.microedition.khronos.opengles.GL10;

/**
 * A car without movement controls of its own; its transform and wheel
 * positions have to be set by some other means.
 * 
 */
public class GhostCar extends SceneObject {
	final SpringWheel[]	wheels			= new SpringWheel[4];
	float[]				tmpPosition		= VectorMath.zeroVector();
	float[]				tmpAxis			= VectorMath.zeroVector();

	/**
	 * All four wheels are built from the same wheel scene object.
	 */
	public GhostCar(Mesh m, Texture t, SceneObject myWheel) {
		super(m);
		for (int i = 0; i < 4; i++)
			wheels[i] = new SpringWheel(myWheel);
	}

	/**
	 * Absolute wheel positions are updated before contact is computed from the same transform.
	 */
	public void updateWheels() {
		for (int i = 0; i < 4; i++) {
			wheels[i].updateAbsPos(transform);
			wheels[i].computeContact(transform);
		}
	}

	/**
	 * Wheels 0 and 1 sit at frontZ and wheels 2 and 3 at rearZ. Even indices use -wheelX
	 * and a mirrored axis X. Rear axes also negate axis Z. tmpPosition and tmpAxis are overwritten
	 * for each wheel.
	 */
	public void updatePose(CarConfig c) {
		VectorMath.set(tmpPosition, -c.wheelX, c.wheelY, c.frontZ);
		VectorMath.set(tmpAxis, -c.axisX, c.axisY, c.axisZ);
		VectorMath.normalize(tmpAxis, c.axisLength);
		wheels[0].setup(tmpPosition, tmpAxis, c.springStrength, c.springDamping, c.wheelRadius, c.gripForce, c.gripCurve, c.gripExponent);

		VectorMath.set(tmpPosition, c.wheelX, c.wheelY, c.frontZ);
		VectorMath.set(tmpAxis, c.axisX, c.axisY, c.axisZ);
		VectorMath.normalize(tmpAxis, c.axisLength);
		wheels[1].setup(tmpPosition, tmpAxis, c.springStrength, c.springDamping, c.wheelRadius, c.gripForce, c.gripCurve, c.gripExponent);

		VectorMath.set(tmpPosition, -c.wheelX, c.wheelY, c.rearZ);
		VectorMath.set(tmpAxis, -c.axisX, c.axisY, -c.axisZ);
		VectorMath.normalize(tmpAxis, c.axisLength);
		wheels[2].setup(tmpPosition, tmpAxis, c.springStrength, c.springDamping, c.wheelRadius, c.gripForce, c.gripCurve, c.gripExponent);

		VectorMath.set(tmpPosition, c.wheelX, c.wheelY, c.rearZ);
		VectorMath.set(tmpAxis, c.axisX, c.axisY, -c.axisZ);
		VectorMath.normalize(tmpAxis, c.axisLength);
		wheels[3].setup(tmpPosition, tmpAxis, c.springStrength, c.springDamping, c.wheelRadius, c.gripForce, c.gripCurve, c.gripExponent);
	}

	@Override
	public void draw(GL10 gl) {
		super.draw(gl);
		drawWheels(gl);
	}

	public void drawWheels(GL10 gl) {
		// Wheel 0 sets the vertex pointers, and the other three reuse them.
		wheels[0].drawWheelTransform(gl, transform, false);
		wheels[1].drawWheelTransform(gl, transform, true);
		wheels[2].drawWheelTransform(gl, transform, true);
		wheels[3].drawWheelTransform(gl, transform, true);
	}
}
