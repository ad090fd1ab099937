package com.alrarel.bbrallycore;

/**
 * The values Car.configure (and GhostCar.updatePose) set a car up with. The last six land in
 * SpringWheel.setup under other names, as noted beside each.
 */
public class CarConfig {
	public float maxDriveForce = 300.0f;
	public float steerDamping = 0.8f;
	/** Driven wheels: 0 front, 1 rear, 2 all four. */
	public int trackType = 0;

	public float wheelX = 0.75f;
	public float wheelY = -0.3f;
	public float frontZ = 1.3f;
	public float rearZ = -1.3f;

	/** The spring's direction from the wheel's place, scaled to axisLength. */
	public float axisX = 0.0f;
	public float axisY = -1.0f;
	public float axisZ = 0.0f;
	public float axisLength = 0.6f;

	public float restLength = 16000.0f;  // the spring strength
	public float stiffness = 100000.0f; // the spring's damping
	public float damping = 0.35f;        // the wheel radius
	public float extensionRate = 100000.0f; // the tyre's grip force
	public float frictionRate = 25.0f;   // the grip's fall-off curve
	public float wheelRadius = 1.0f;     // the fall-off's exponent
}
