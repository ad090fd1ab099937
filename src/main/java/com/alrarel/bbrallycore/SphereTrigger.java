/*
 * Tests whether a point lies within a fixed-radius sphere, reusing one scratch vector for every
 * test.
 */
package com.alrarel.bbrallycore;

public class SphereTrigger {
    public float[] position;
    public float radius;

    public float[] delta;

    public SphereTrigger(float x, float y, float z) {
        this.position = VectorMath.zeroVector();
        this.radius = 20f;
        this.delta = VectorMath.zeroVector();
        VectorMath.set(position, x,y,z);
    }

    public int contains(float[] point) {
        float r;

        VectorMath.subtract(delta, position, point);
        r = VectorMath.length(delta);

        // The test is inclusive: with the default radius 20, a point exactly 20 away gives 1.
        return r <= radius ? 1 : 0;
    }

    public void release() {
        this.position = null;
        this.delta = null;
    }
}
