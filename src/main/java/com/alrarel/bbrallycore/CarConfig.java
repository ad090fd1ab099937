package com.alrarel.bbrallycore;

/**
 * The values Car.configure (and GhostCar.updatePose) set a car up with. The last six are
 * SpringWheel.setup's.
 */
public class CarConfig {
	public float maxDriveForce = 300.0f;
	public float steerDamping = 0.8f;
	/** Driven wheels: 0 front, 1 rear, 2 all four. */
	public int driveType = 0;

	public float wheelX = 0.75f;
	public float wheelY = -0.3f;
	public float frontZ = 1.3f;
	public float rearZ = -1.3f;

	/** The spring's direction from the wheel's place, scaled to axisLength. */
	public float axisX = 0.0f;
	public float axisY = -1.0f;
	public float axisZ = 0.0f;
	public float axisLength = 0.6f;

	public float springStrength = 16000.0f;
	public float springDamping = 100000.0f;
	public float wheelRadius = 0.35f;
	public float gripForce = 100000.0f;
	/** The grip's fall-off curve and its exponent. */
	public float gripCurve = 25.0f;
	public float gripExponent = 1.0f;
}
