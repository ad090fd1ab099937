/*
 * Holds the mutable state of one particle, which ParticleSystem creates once per slot and reuses:
 * emit fills it, update ages, moves and resizes it, and draw turns it into a colored quad.
 */
package com.alrarel.bbrallycore;

public class Particle {
	float[] position = VectorMath.zeroVector();
	float[] previousPosition = VectorMath.zeroVector();
	float[] velocity = VectorMath.zeroVector();
	float[] color = VectorMath.zeroVector();
	float age;
	float ageStep;
	float alpha;
	float drift;
	float baseSize;
	float size;

	public void clear() {
		position = null;
		previousPosition = null;
		velocity = null;
		color = null;
	}

	/**
	 * The update step uses this to keep live particles packed by moving the last one into a dead
	 * slot.
	 */
	public void copyFrom(Particle other) {
		VectorMath.copy(position, other.position);
		VectorMath.copy(previousPosition, other.previousPosition);
		VectorMath.copy(velocity, other.velocity);
		VectorMath.copy(color, other.color);
		age = other.age;
		ageStep = other.ageStep;
		alpha = other.alpha;
		drift = other.drift;
		baseSize = other.baseSize;
		size = other.size;
	}
}
