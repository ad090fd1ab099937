package com.alrarel.bbrallycore;

import android.opengl.Matrix;

public class MovingBody {
    public final float[] velocity;
    public final float[] position;
    public final float[] previousPosition;
    public float maxRange;
    public float nearRange;

    public boolean enabled;

    public float elapsed;

    public final float[] tempVector1;
    public final float[] tempVector2;
    public final float[] tempVector3;
    public boolean dirty;

    public MovingBody() {
        velocity = VectorMath.zeroVector();
        position = VectorMath.zeroVector();
        previousPosition = VectorMath.zeroVector();
        maxRange = 440000.0f;
        nearRange = 4000.0f;
        enabled = false;
        elapsed = 0;

        tempVector1 = VectorMath.zeroVector();
        tempVector2 = VectorMath.zeroVector();
        tempVector3 = VectorMath.zeroVector();

        dirty = false;
    }

    /**
     * The new position is m times velocity, not an increment, so it does not depend on the current
     * position.
     */
    public void integrate(float[] m) {
        previousPosition[0] = position[0];
        previousPosition[1] = position[1];
        previousPosition[2] = position[2];

        // Matrix.multiplyMV needs a 16-float matrix and reads and writes 4-float vectors.
        Matrix.multiplyMV(
            position, 0,
            m, 0,
            velocity, 0);
    }

    public void translate(float[] vec) {
        position[0] += vec[0];
        position[1] += vec[1];
        position[2] += vec[2];
    }

    /**
     * Since position does not feed back, previousPosition ends up holding the first call's result.
     */
    public void integrateTwice(float[] m) {
        this.integrate(m);
        this.integrate(m);
    }
}
