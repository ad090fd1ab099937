/*
 * Places a point fixed in a body's local frame into world space from a transform matrix, and keeps
 * the prior place so the motion of each step can be found. A shift from translate lasts only until
 * the next integrate, which recomputes the position from localPosition.
 */
package com.alrarel.bbrallycore;

import android.opengl.Matrix;

public class MovingBody {
    public final float[] localPosition;
    public final float[] position;
    public final float[] previousPosition;
    public float pushStrength;
    public float frictionStrength;

    public boolean enabled;

    public float normalSpeed;

    public final float[] contactPoint;
    public final float[] normalMotion;
    public final float[] slideMotion;
    public boolean dirty;

    public MovingBody() {
        localPosition = VectorMath.zeroVector();
        position = VectorMath.zeroVector();
        previousPosition = VectorMath.zeroVector();
        pushStrength = 440000.0f;
        frictionStrength = 4000.0f;
        enabled = false;
        normalSpeed = 0;

        contactPoint = VectorMath.zeroVector();
        normalMotion = VectorMath.zeroVector();
        slideMotion = VectorMath.zeroVector();

        dirty = false;
    }

    /**
     * The new position is m times localPosition, not an increment, so it does not depend on the
     * current position.
     */
    public void integrate(float[] m) {
        previousPosition[0] = position[0];
        previousPosition[1] = position[1];
        previousPosition[2] = position[2];

        // multiplyMV treats m as a 4x4 column-major matrix and writes four floats into position.
        Matrix.multiplyMV(
            position, 0,
            m, 0,
            localPosition, 0);
    }

    public void translate(float[] vec) {
        position[0] += vec[0];
        position[1] += vec[1];
        position[2] += vec[2];
    }

    public void integrateTwice(float[] m) {
        // Two calls leave previousPosition equal to position. For example, if m translates by
        // (1,0,0) and localPosition is (0,0,0), both end at (1,0,0), so the step shows no motion.
        this.integrate(m);
        this.integrate(m);
    }
}
