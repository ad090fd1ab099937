/*
 * Simulates and draws a rally car as a rigid body made of weighted chassis points, tire collision
 * points and four spring wheels, along with a flat shadow quad and smoke and spark particles. Each
 * step call first integrates the forces gathered in the previous call. It then resolves tire
 * contacts against every track mesh into a position correction and new force points, runs
 * suspension and drive, and sums all force points into totalForce and totalTorque for the next
 * call. The pedal methods move throttle, brake and the reversing flag, which updateThrottleState
 * turns into the gear and speedRatio that drive wheel forces and engine RPM. Scratch vectors are
 * static and shared, so calls on different cars must not overlap.
 */
package com.alrarel.bbrallycore;

import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Car extends SceneObject {
    // --- static scratch vectors ---
    static final float[] zeroVec = VectorMath.zeroVector();
    static final float[] centerOfMass = VectorMath.zeroVector();
    static final float[] normalVec = VectorMath.zeroVector();
    static final float[] motionVec = VectorMath.zeroVector();
    static final float[] penetrationVec = VectorMath.zeroVector();
    static final float[] contactPoint = VectorMath.zeroVector();
    static final float[] armVec = VectorMath.zeroVector();
    static final float[] forceDir = VectorMath.zeroVector();
    static final float[] scratchVec = VectorMath.zeroVector();
    static final float[] linearAccel = VectorMath.zeroVector();
    static final float[] turnVec = VectorMath.zeroVector();
    static final float[] axisVec = VectorMath.zeroVector();
    static final float[] perpVec = VectorMath.zeroVector();
    static final float[] slipForce = VectorMath.zeroVector();
    static final float[] frictionForce = VectorMath.zeroVector();
    static final float[] rotationMatrix = new float[16];
    static final float[] upVec = VectorMath.zeroVector();
    static final float[] bounceVec = VectorMath.zeroVector();
    static final float[] crossVec = VectorMath.zeroVector();
    static final float[] forwardVec = VectorMath.zeroVector();

    static final Random RANDOM = new Random(0L);

    // Precomputed random values, cycled through by randomRange
    public float[] randomTable = null;
    public int randomIndex = 0;

    /**
     * Wheels 0 and 1 are placed at config.frontZ and are the only ones setSteer turns. Wheels 2
     * and 3 are placed at config.rearZ, and step marks them to skip when hasRearWheels is set.
     */
    final SpringWheel[] wheels = new SpringWheel[4];
    /**
     * configure zeroes the steering input, rate and limit. updateSteerLimits recomputes steerLimit
     * and steerRate from speed.
     */
    float steerInput = 0.0F;
    float steerRate = 0.05F;
    float steerLimit = 40.0F;
    float steerDamping = 0.9F;

    /**
     * Pedal levels stay in [0,1] through the min and max clamps in the pedal methods. With
     * throttleRise 0.03, throttle reaches 1 after 34 accelerate calls, since 33 calls give 0.99.
     * throttleFall 0.2 drops it from 1 to 0 in 5 releaseThrottle calls.
     */
    float throttle = 0.0F;
    float brake = 0.0F;
    /**
     * Set on each step by updateThrottleState: 1 to 4 going forward, or -1 while reversing. It is
     * 0 only until that first runs.
     */
    int gear = 0;
    float throttleRise = 0.03F;
    float brakeRise = 0.04F;
    float throttleFall = 0.2F;
    float brakeFall = 0.5F;

    /**
     * Position correction collected during a step by constrainMotion or checkGroundContact.
     * moveByGround adds it to the body, tires and chassis points and then resets it to zero.
     */
    public final float[] groundOffset = VectorMath.zeroVector();
    /**
     * Each pair holds a world-space application point in startPoint and a force vector in
     * endPoint. update and applyPose reset the count, addForcePoint appends to it, and
     * computeForces and drawForcePoints read it.
     */
    int forcePointCount = 0;
    public final int maxForcePoints = 64;
    public final VectorPair[] forcePoints = new VectorPair[maxForcePoints];
    /**
     * Filled by computeForces at the end of step and consumed by update at the start of the next
     * step. The first step after construction therefore sees zero force and zero torque.
     */
    public final float[] totalForce = VectorMath.zeroVector();
    public final float[] totalTorque = VectorMath.zeroVector();
    /**
     * Sum of the chassis point weights, set by recenter. update divides totalForce by it, so a
     * model with no weight makes the acceleration infinite or NaN.
     */
    public float mass = 0.0F;
    public final float[] linearVelocity = VectorMath.zeroVector();
    /**
     * Velocity divided by 45, recomputed in every update.
     */
    public final float[] displacement = VectorMath.zeroVector();
    public final float[] angularMomentum = VectorMath.zeroVector();
    public final float[] angularRate = VectorMath.zeroVector();

    /**
     * Number of points per side of the shadow grid. initGrid always sets it to 2, which gives four
     * corner vertices.
     */
    public int gridSize;
    float maxDriveForce = 100.0F;
    /**
     * Speed-dependent steering tables. Index 0 holds the value at or below the low speed and index
     * 1 the value at or above the high speed. The constructor overwrites these initial values.
     */
    final float[] steerLimitRange = new float[]{1.0F, 2.0F};
    final float[] steerSpeedRange = new float[]{1.0F, 2.0F};
    final float[] steerRateValues = new float[]{1.0F, 2.0F};
    final float[] steerRateSpeedRange = new float[]{1.0F, 2.0F};
    /**
     * Shadow grid vertices, four floats each (x, y, z, w). restVertices are body-local. In step,
     * vertices and previousVertices hold the lower and upper ends of each vertical probe.
     */
    public float[] vertices = null;
    public float[] previousVertices = null;
    public float[] restVertices = null;
    /**
     * These are the PhysicalModel's own arrays, assigned by reference, so recenter and the
     * per-step moves change the model's points in place.
     */
    public int chassisPointCount;
    public int tirePointCount;
    public MovingPoint[] chassisPoints;
    public MovingBody[] tires;
    public boolean hasRearWheels;
    FloatBuffer vertexBuffer;
    ShortBuffer indexBuffer;
    /**
     * computeForces calls it for feedback on large forces. It starts null and must be set before
     * any step whose summed force exceeds 100000.
     */
    GameGLView haptics = null;
    public int driveType = 0;
    public boolean resetRequested = false;
    public int resetTimer = 0;
    public float slipThreshold = 0.2F;
    public ParticleSystem smokeSystem = null;
    public ParticleSystem sparkSystem = null;
    public Mesh interiorMesh = null;
    public Texture shadowTexture = null;
    public FloatBuffer texCoordBuffer = null;
    /**
     * Driven wheels chosen from driveType. Only the first activeWheelCount entries are meaningful.
     */
    public int activeWheelCount = 0;
    public int[] activeWheelIndices = new int[4];
    public float[] bounceBias = VectorMath.zeroVector();
    public float[] yAxisScratch = VectorMath.zeroVector();
    public float[] tmpSlip = VectorMath.zeroVector();
    public float[] sparkPosA = VectorMath.zeroVector();
    public float[] sparkPosB = VectorMath.zeroVector();
    public float[] sparkDirA = VectorMath.zeroVector();
    public float[] sparkDirB = VectorMath.zeroVector();
    public float[] texCoordData = new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};

    /**
     * Slide speeds that map speedRatio to 1 going forward and to -1 in reverse.
     */
    float forwardSlipLimit = 1.2F;
    float gravity = 30.0F;
    float flipForce = 15000.0F;
    float angularDamping = 0.75F;
    float reverseSlipLimit = 0.4F;
    public float bounceScale = 0.03F;
    public float engineRpm = 500.0F;
    public float speedRatio = 0.0F;
    float averageSlip = 0.0F;
    float forwardSpeed = 0.0F;
    /**
     * Upper speedRatio bounds of gears 1, 2 and 3. Gear 4 covers the rest of the range up to 1.
     */
    float gearThreshold1 = 0.1F;
    float gearThreshold2 = 0.3F;
    float gearThreshold3 = 0.6F;
    /**
     * brakeOrReverse sets this when forward speed drops below 0.01, and accelerate clears it once
     * forward speed rises above -0.01. While it is set, the pedals swap roles and the gear is -1.
     */
    public boolean reversing = false;
    float[] sparkColor = VectorMath.zeroVector();
    float[] tmpSecondaryPos = VectorMath.zeroVector();
    float[] tmpSecondaryProbe = VectorMath.zeroVector();

    public Car(Mesh mesh, Texture texture, PhysicalModel model, SceneObject wheelObject, Mesh interiorMesh, Texture shadowTexture) {
        super(mesh);
        this.hasRearWheels = false;
        this.interiorMesh = interiorMesh;
        this.shadowTexture = shadowTexture;
        // An unseeded Random fills a 1000-entry table once. randomRange then reads values from it
        // in a cycle.
        this.randomTable = new float[1000];
        Random random = new Random();

        for (int i = 0; i < 1000; ++i) {
            this.randomTable[i] = random.nextFloat();
        }

        this.chassisPointCount = model.pointCount;
        this.tirePointCount = model.faceCount;
        this.chassisPoints = model.points;
        this.tires = model.faces;

        // Every slot is filled up front, so addForcePoint copies into existing pairs instead of
        // creating new ones.
        for (int i = 0; i < this.maxForcePoints; ++i) {
            this.forcePoints[i] = new VectorPair(zeroVec, zeroVec);
        }

        for (int i = 0; i < 4; ++i) {
            this.wheels[i] = new SpringWheel(wheelObject);
        }

        // Steering narrows with speed. The limit goes from 30 below speed 5 down to 10 above speed
        // 50, and the rate goes from 0.1 down to 0.05 over the same speeds.
        this.steerLimitRange[0] = 30.0F;
        this.steerLimitRange[1] = 10.0F;
        this.steerSpeedRange[0] = 5.0F;
        this.steerSpeedRange[1] = 50.0F;
        this.steerRateValues[0] = 0.1F;
        this.steerRateValues[1] = 0.05F;
        this.steerRateSpeedRange[0] = 5.0F;
        this.steerRateSpeedRange[1] = 50.0F;
        // initGrid must run before recenter, because recenter shifts restVertices by the center of
        // mass and the array must already hold the grid.
        this.initGrid();
        this.recenter();

        // Smoke uses standard alpha blending, while sparks add their color onto what is already
        // drawn.
        this.smokeSystem = new ParticleSystem();
        this.smokeSystem.srcBlend = GL10.GL_SRC_ALPHA;
        this.smokeSystem.dstBlend = GL10.GL_ONE_MINUS_SRC_ALPHA;
        this.sparkSystem = new ParticleSystem();
        this.sparkSystem.srcBlend = GL10.GL_SRC_ALPHA;
        this.sparkSystem.dstBlend = GL10.GL_ONE;
        // 32 bytes hold the eight floats of texCoordData, one (u, v) pair per grid corner in
        // vertex order.
        ByteBuffer texCoordBytes = ByteBuffer.allocateDirect(32);
        texCoordBytes.order(ByteOrder.nativeOrder());
        this.texCoordBuffer = texCoordBytes.asFloatBuffer();
        this.texCoordBuffer.put(this.texCoordData, 0, 8);
        this.texCoordBuffer.position(0);
    }

    /**
     * Maps the next table value from [0,1) into [min, max). For example, 0.5 with min 0.6 and max
     * 0.9 gives 0.75. The index wraps after 1000 values, so the sequence repeats.
     */
    public float randomRange(float min, float max) {
        float value = this.randomTable[this.randomIndex++];
        if (this.randomIndex >= 1000) {
            this.randomIndex = 0;
        }

        return value * (max - min) + min;
    }

    public void initGrid() {
        this.gridSize = 2;
        int vertexCount = this.gridSize * this.gridSize;
        // The arrays are allocated only on the first call. Later calls overwrite the same arrays.
        if (this.restVertices == null) {
            this.restVertices = new float[vertexCount * 4];
            this.vertices = new float[vertexCount * 4];
            this.previousVertices = new float[vertexCount * 4];
        }

        // The x span is widened by 0.2 on each side, while z spans the bounds exactly. With
        // gridSize 2, stepX is the whole widened width and stepZ the whole depth, so the four
        // vertices are the rectangle's corners.
        float stepX = (this.mesh.maxBounds[0] - this.mesh.minBounds[0] + 0.2F + 0.2F) / (this.gridSize - 1);
        float stepZ = (this.mesh.maxBounds[2] - this.mesh.minBounds[2]) / (this.gridSize - 1);

        for (int row = 0; row < this.gridSize; ++row) {
            for (int col = 0; col < this.gridSize; ++col) {
                int index = this.gridSize * row + col;
                this.restVertices[index * 4 + 0] = this.mesh.minBounds[0] - 0.2F + col * stepX;
                // Every vertex sits at the mesh's lowest y. w is 1 so that Matrix.multiplyMV in
                // update also applies the transform's translation.
                this.restVertices[index * 4 + 1] = this.mesh.minBounds[1];
                this.restVertices[index * 4 + 2] = this.mesh.minBounds[2] + row * stepZ;
                this.restVertices[index * 4 + 3] = 1.0F;
            }
        }

        // Each vertex takes four floats of four bytes, 64 bytes in all for four vertices. drawGrid
        // reads x, y and z with a 16-byte stride and skips w.
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(vertexCount * 4 * 4);
        vertexBytes.order(ByteOrder.nativeOrder());
        this.vertexBuffer = vertexBytes.asFloatBuffer();
        int triangleCount = (this.gridSize - 1) * (this.gridSize - 1) * 2;
        short[] indices = new short[triangleCount * 3];

        for (int row = 0; row < this.gridSize - 1; ++row) {
            for (int col = 0; col < this.gridSize - 1; ++col) {
                // Each cell takes six indices. With gridSize 2 the single cell gives triangles 0,
                // 2, 1 and 2, 3, 1, where 0 and 1 are the row at minimum z and 2 and 3 the row at
                // maximum z.
                int base = ((this.gridSize - 1) * row + col) * 6 + 0;
                indices[base + 0] = (short)(this.gridSize * row + col);
                indices[base + 1] = (short)((row + 1) * this.gridSize + col);
                indices[base + 2] = (short)(col + 1 + this.gridSize * row);
                indices[base + 3] = (short)((row + 1) * this.gridSize + col);
                indices[base + 4] = (short)(col + 1 + (row + 1) * this.gridSize);
                indices[base + 5] = (short)(col + 1 + this.gridSize * row);
            }
        }

        // Two bytes per short index; the two triangles need 12 bytes.
        ByteBuffer indexBytes = ByteBuffer.allocateDirect(triangleCount * 3 * 2);
        indexBytes.order(ByteOrder.nativeOrder());
        this.indexBuffer = indexBytes.asShortBuffer();
        this.indexBuffer.rewind();
        this.indexBuffer.put(indices);
        this.indexBuffer.rewind();
    }

    public void update(float time) {
        // linearAccel receives totalForce / mass; mass comes from recenter and must be nonzero.
        VectorMath.divideScalar(linearAccel, this.totalForce, this.mass);
        VectorMath.setZero(turnVec);
        // computeInertia returns -1 for a zero torque, so that case leaves turnVec zero instead
        // of dividing.
        float inertia = this.computeInertia(this.totalTorque);
        if (inertia != -1.0F) {
            // Example: a torque of length 10 with inertia 5 gives a turn vector of length about
            // 114.5 along the torque axis.
            VectorMath.multiply(turnVec, this.totalTorque, 57.272728F / inertia);
        } else {
            VectorMath.setZero(turnVec);
        }

        if (!VectorMath.isZero(turnVec)) {
            // Momentum grows by turn / 45 and then loses 1% per step through the 0.99 scale, so
            // spinning dies out once torque stops.
            this.angularMomentum[0] += turnVec[0] / 45.0F;
            this.angularMomentum[1] += turnVec[1] / 45.0F;
            this.angularMomentum[2] += turnVec[2] / 45.0F;
        }

        VectorMath.scale(this.angularMomentum, 0.99F);
        // The rate vector gives the axis, and its length gives the angle in degrees that
        // rotateAround passes to Matrix.setRotateM for this step.
        this.angularRate[0] = this.angularMomentum[0] / 45.0F;
        this.angularRate[1] = this.angularMomentum[1] / 45.0F;
        this.angularRate[2] = this.angularMomentum[2] / 45.0F;
        if (!VectorMath.isZero(this.angularRate)) {
            // A zero rate is skipped because it has no axis to rotate about.
            this.rotateAround(-VectorMath.length(this.angularRate), this.angularRate);
        }

        // Velocity gains acceleration / 45, and displacement is then velocity / 45. This is the
        // same 1/45 factor applied to rotation above.
        this.linearVelocity[0] += linearAccel[0] / 45.0F;
        this.linearVelocity[1] += linearAccel[1] / 45.0F;
        this.linearVelocity[2] += linearAccel[2] / 45.0F;
        // displacement is the motion of one step: it is added straight to
        // the translation here, and computeForwardSpeed and emitSparks read it as the car's
        // motion.
        this.displacement[0] = this.linearVelocity[0] / 45.0F;
        this.displacement[1] = this.linearVelocity[1] / 45.0F;
        this.displacement[2] = this.linearVelocity[2] / 45.0F;
        this.transform[12] += this.displacement[0];
        this.transform[13] += this.displacement[1];
        this.transform[14] += this.displacement[2];

        // Tires and chassis points are moved to the new pose before step tests them for
        // collisions.
        for (int i = 0; i < this.tirePointCount; ++i) {
            this.tires[i].integrate(this.transform);
        }

        for (int i = 0; i < this.chassisPointCount; ++i) {
            this.chassisPoints[i].applyTransform(this.transform);
        }

        // These force points are already summed in totalForce, so the list is emptied for this
        // step's contacts, wheels and flip forces to refill.
        this.forcePointCount = 0;
        int vertexCount = this.gridSize * this.gridSize;

        // The shadow vertices are rebuilt from restVertices every step, which discards the probe
        // offsets step applied to them the step before.
        for (int i = 0; i < vertexCount; ++i) {
            Matrix.multiplyMV(this.vertices, i * 4, this.transform, 0, this.restVertices, i * 4);
        }

    }

    /**
     * Moves the car and then calls applyPose, which clears all motion, so the car starts at rest
     * in the new position.
     */
    public void setPosition(float x, float y, float z) {
        this.transform[12] = x;
        this.transform[13] = y;
        this.transform[14] = z;
        this.applyPose();
    }

    /**
     * Rotates the orientation about the car's own position rather than the world origin. The
     * translation is saved, zeroed during the multiply, and then restored. angle is in degrees, as
     * Matrix.setRotateM expects.
     */
    public void rotateAround(float angle, float[] axis) {
        float x = this.transform[12];
        float y = this.transform[13];
        float z = this.transform[14];
        this.transform[14] = 0.0F;
        this.transform[13] = 0.0F;
        this.transform[12] = 0.0F;
        Matrix.setRotateM(rotationMatrix, 0, angle, axis[0], axis[1], axis[2]);
        VectorMath.multiplyMM(this.transform, rotationMatrix, this.transform);
        this.transform[12] = x;
        this.transform[13] = y;
        this.transform[14] = z;
    }

    public void setGear(int gear) {
        this.gear = gear;
    }

    /**
     * Tests every tire point against one scene object's mesh. A hit enables the tire and records
     * its contact point and its normal and tangential motion for emitSkidMarks. It also turns the
     * penetration into a correction merged into groundOffset. step disables all tires first, since
     * only a hit sets enabled.
     */
    public void applyCollisions(SceneObject other) {
        for (int i = 0; i < tirePointCount; i++) {
            // A return of 1 means contact. The static normal, motion, penetration and contact
            // vectors are read only after such a return.
            if (other.mesh.checkCollPoint(tires[i], normalVec, motionVec, penetrationVec, contactPoint) == 1) {
                tires[i].enabled = true;
                VectorMath.copy(tires[i].contactPoint, contactPoint);
                // dirty copies the object's enabled flag, and emitSkidMarks emits smoke only for
                // dirty contacts.
                tires[i].dirty = other.enabled;
                // normalSpeed is motionVec's component along normalVec. normalMotion is that part as
                // a vector and slideMotion is the remainder, the part parallel to the surface.
                tires[i].normalSpeed = VectorMath.dot(normalVec, motionVec);
                VectorMath.multiply(tires[i].normalMotion, normalVec, tires[i].normalSpeed);
                VectorMath.subtract(tires[i].slideMotion, motionVec, tires[i].normalMotion);

                // The correction pushes back by the penetration along the normal, plus bounceScale
                // 0.03. For example, penetration -0.1 with normal (0,1,0) gives (0,0.13,0).
                float penetration = VectorMath.dot(penetrationVec, normalVec);
                if (penetration != 0.0F) {
                    VectorMath.multiply(bounceVec, normalVec, -penetration);
                    VectorMath.multiply(bounceBias, normalVec, bounceScale);
                    VectorMath.accumulate(bounceVec, bounceBias);
                    constrainMotion(bounceVec);
                }
            }
        }

    }

    public void step(Track track) {
        // Integrates the forces of the previous step and moves the body, tires, chassis points and
        // shadow grid to the new pose.
        this.update(track.minY);

        // Tire contacts are cleared, so only contacts found in this step reach emitSkidMarks.
        for (int i = 0; i < this.tirePointCount; ++i) {
            this.tires[i].enabled = false;
        }

        for (int i = 0; i < track.meshInstances.size(); ++i) {
            this.applyCollisions(track.meshInstances.get(i));
        }

        // emitSkidMarks turns this step's contacts into force points. moveByGround then applies
        // the merged correction built by constrainMotion.
        this.emitSkidMarks();
        this.moveByGround();
        // The extra vertical check uses only the first mesh instance, so the track must have at
        // least one instance.
        this.checkGroundContact(track.meshInstances.get(0));

        // Wheels take the corrected transform before drive forces and wheel contacts are set.
        for (int i = 0; i < 4; ++i) {
            this.wheels[i].beginFrame(this.transform);
        }

        this.updateWheelDrive();

        for (int i = 0; i < track.meshInstances.size(); ++i) {
            this.applyWheelContacts(track.meshInstances.get(i));
        }

        if (this.hasRearWheels) {
            this.wheels[2].mSkipUpdate = true;
            this.wheels[3].mSkipUpdate = true;
        }

        this.updateWheels();
        this.updateEngineRpm();
        this.updateWheelRolling();
        // The flag only lasts one step. When angular momentum is below 30, the timer is refilled
        // to 50. Otherwise it counts down, so after 50 requested steps of fast spin the flip
        // forces stop until the spin slows.
        if (this.resetRequested) {
            if (VectorMath.length(this.angularMomentum) < 30.0F) {
                this.resetTimer = 50;
            } else {
                --this.resetTimer;
            }

            if (this.resetTimer > 0) {
                this.emitSparks();
            }

            this.resetRequested = false;
        }

        // Summing runs after every producer of force points in this step, including emitSparks, so
        // all of them feed the next update.
        this.computeForces();
        int vertexCount = this.gridSize * this.gridSize;

        // Each vertex's transformed position becomes both ends of a vertical probe, from 0.5 above
        // it to 100 below it.
        for (int i = 0; i < vertexCount * 4; ++i) {
            this.previousVertices[i] = this.vertices[i];
        }

        // Build a vertical probe segment for every grid vertex
        for (int i = 1; i < vertexCount * 4; i += 4) {
            this.vertices[i] -= 100.0F;
            this.previousVertices[i] += 0.5F;
        }

        // checkVertical receives the lower end in vertices and the upper end in previousVertices
        // for every mesh instance. Whatever vertices holds afterwards is uploaded for drawGrid.
        for (int vertex = 0; vertex < vertexCount; ++vertex) {
            for (int instance = 0; instance < track.meshInstances.size(); ++instance) {
                track.meshInstances.get(instance).mesh.checkVertical(this.vertices, this.previousVertices, vertex * 4);
            }
        }

        this.vertexBuffer.rewind();
        this.vertexBuffer.put(this.vertices);
        this.vertexBuffer.rewind();
    }

    public void configure(CarConfig config) {
        float[] position = VectorMath.zeroVector();
        float[] axis = VectorMath.zeroVector();
        this.maxDriveForce = config.maxDriveForce;
        this.steerInput = 0.0F;
        this.steerRate = 0.0F;
        this.steerLimit = 0.0F;
        this.steerDamping = config.steerDamping;
        this.driveType = config.driveType;
        // Wheels 0 and 1 use frontZ, and wheels 2 and 3 use rearZ. Each pair mirrors x, and the
        // rear axes also negate the z part of the axis.
        VectorMath.set(position, -config.wheelX, config.wheelY, config.frontZ);
        VectorMath.set(axis, -config.axisX, config.axisY, config.axisZ);
        VectorMath.normalize(axis, config.axisLength);
        this.wheels[0].setup(position, axis, config.springStrength, config.springDamping, config.wheelRadius, config.gripForce, config.gripCurve, config.gripExponent);
        VectorMath.set(position, config.wheelX, config.wheelY, config.frontZ);
        VectorMath.set(axis, config.axisX, config.axisY, config.axisZ);
        VectorMath.normalize(axis, config.axisLength);
        this.wheels[1].setup(position, axis, config.springStrength, config.springDamping, config.wheelRadius, config.gripForce, config.gripCurve, config.gripExponent);
        VectorMath.set(position, -config.wheelX, config.wheelY, config.rearZ);
        VectorMath.set(axis, -config.axisX, config.axisY, -config.axisZ);
        VectorMath.normalize(axis, config.axisLength);
        this.wheels[2].setup(position, axis, config.springStrength, config.springDamping, config.wheelRadius, config.gripForce, config.gripCurve, config.gripExponent);
        VectorMath.set(position, config.wheelX, config.wheelY, config.rearZ);
        VectorMath.set(axis, config.axisX, config.axisY, -config.axisZ);
        VectorMath.normalize(axis, config.axisLength);
        this.wheels[3].setup(position, axis, config.springStrength, config.springDamping, config.wheelRadius, config.gripForce, config.gripCurve, config.gripExponent);
        // applyPose clears all motion and resets the wheels at the current transform, so the new
        // setup starts from rest.
        this.applyPose();
    }

    @Override
    public void draw(GL10 gl) {
        // The body draws through SceneObject, then the four wheels draw with the car transform.
        super.draw(gl);
        this.drawWheels(gl);
    }

    public void addForcePoint(float[] point, float[] force) {
        // The check allows 63 entries, one fewer than the array holds. Any further point in the
        // same step is logged and dropped, so its force never reaches computeForces.
        if (this.forcePointCount < 63) {
            VectorMath.copy(this.forcePoints[this.forcePointCount].startPoint, point);
            VectorMath.copy(this.forcePoints[this.forcePointCount].endPoint, force);
            ++this.forcePointCount;
        } else {
            Log.e("BBRally", "TOO MANY POSFORCES");
        }

    }

    /**
     * Moves the body origin to the weighted center of the chassis points. The mesh, interior mesh,
     * chassis points, tire local positions and shadow grid are all shifted by the same amount. For
     * example, weight 1 at x=0 and weight 3 at x=4 give mass 4 and center x=3. At least one
     * chassis point with nonzero total weight is needed, since the center is divided by mass.
     */
    public void recenter() {
        this.mass = 0.0F;
        VectorMath.setZero(centerOfMass);
        float[] weighted = new float[4];

        for (int i = 0; i < this.chassisPointCount; ++i) {
            VectorMath.multiply(weighted, this.chassisPoints[i].transform, this.chassisPoints[i].weight);
            VectorMath.accumulate(centerOfMass, weighted);
            this.mass += this.chassisPoints[i].weight;
        }

        VectorMath.divide(centerOfMass, this.mass);
        this.mesh.translate(-centerOfMass[0], -centerOfMass[1], -centerOfMass[2]);
        this.interiorMesh.translate(-centerOfMass[0], -centerOfMass[1], -centerOfMass[2]);

        for (int i = 0; i < this.chassisPointCount; ++i) {
            this.chassisPoints[i].transform[0] -= centerOfMass[0];
            this.chassisPoints[i].transform[1] -= centerOfMass[1];
            this.chassisPoints[i].transform[2] -= centerOfMass[2];
        }

        for (int i = 0; i < this.tirePointCount; ++i) {
            this.tires[i].localPosition[0] -= centerOfMass[0];
            this.tires[i].localPosition[1] -= centerOfMass[1];
            this.tires[i].localPosition[2] -= centerOfMass[2];
        }

        for (int row = 0; row < this.gridSize; ++row) {
            for (int col = 0; col < this.gridSize; ++col) {
                int index = this.gridSize * row + col;
                this.restVertices[index * 4 + 0] -= centerOfMass[0];
                this.restVertices[index * 4 + 1] -= centerOfMass[1];
                this.restVertices[index * 4 + 2] -= centerOfMass[2];
            }
        }

    }

    /**
     * Only the wheels at frontZ receive the steer angle. The value is stored as given, with no use
     * of steerLimit here.
     */
    public void setSteer(float steer) {
        this.steerInput = steer;
        this.wheels[0].mSteerYaw = this.steerInput;
        this.wheels[1].mSteerYaw = this.steerInput;
    }

    /**
     * Tests each spring wheel against one object's mesh along the car's current up axis. A hit
     * copies the object's enabled flag into mDirty, as applyCollisions does for tires. Without a
     * hit, mDirty keeps its value.
     */
    public void applyWheelContacts(SceneObject other) {
        this.getYAxis(upVec);

        for (int i = 0; i < 4; ++i) {
            if (other.mesh.checkSpringWheel(this.wheels[i], upVec) == 1) {
                this.wheels[i].mDirty = other.enabled;
            }
        }

    }

    /**
     * Draws only the body, without the wheels that draw adds.
     */
    public void drawBase(GL10 gl) {
        super.draw(gl);
    }

    /**
     * Puts the car at rest at its current transform. Velocities, momentum, pending force points
     * and ground offset are cleared, and tires, chassis points and wheels are placed from the
     * transform.
     */
    public void applyPose() {
        VectorMath.setZero(this.linearVelocity);
        VectorMath.setZero(this.displacement);
        VectorMath.setZero(this.angularMomentum);
        VectorMath.setZero(this.angularRate);
        this.forcePointCount = 0;
        VectorMath.setZero(this.groundOffset);

        for (int i = 0; i < this.tirePointCount; ++i) {
            this.tires[i].integrateTwice(this.transform);
        }

        for (int i = 0; i < this.chassisPointCount; ++i) {
            this.chassisPoints[i].applyTransform(this.transform);
        }

        for (int i = 0; i < 4; ++i) {
            this.wheels[i].resetWheel(this.transform);
        }

    }

    /**
     * Probes straight up by 1 from each tire point against the ground mesh and reads how far
     * checkVertical moved the lower end. The largest depth plus 0.01 lifts the whole car
     * vertically. Depths of -0.01 or less never lift it. A depth of -0.005, however, becomes 0.005
     * and lifts by that much.
     */
    public void checkGroundContact(SceneObject ground) {
        float maxDepth = 0.0F;

        for (int i = 0; i < this.tirePointCount; ++i) {
            VectorMath.copy(this.tmpSecondaryPos, this.tires[i].position);
            VectorMath.copy(this.tmpSecondaryProbe, this.tmpSecondaryPos);
            this.tmpSecondaryProbe[1] += 1.0F;
            ground.mesh.checkVertical(this.tmpSecondaryPos, this.tmpSecondaryProbe, 0);
            float depth = this.tmpSecondaryPos[1] - this.tires[i].position[1];
            if (depth != 0.0F) {
                if (depth < 0.0F) {
                    Log.e("BBRally", "Negative secondary depth!");
                }

                depth += 0.01F;
                Log.w("BBRally", String.format("secondary coll %6.2f", depth));
                if (depth > maxDepth) {
                    maxDepth = depth;
                }
            }
        }

        // groundOffset is zero here, because moveByGround cleared it earlier in step, so set
        // replaces nothing.
        if (maxDepth > 0.0F) {
            VectorMath.set(this.groundOffset, 0.0F, maxDepth, 0.0F);
            this.moveByGround();
            Log.w("BBRally", String.format("finalGroundCheck %6.2f", maxDepth));
        }

    }

    @Override
    public void drawWireframe(GL10 gl) {
        // Debug overlay: body wireframe, then suspension, chassis points with the body axes, force
        // lines and shadow grid points.
        super.drawWireframe(gl);
        this.drawSuspension(gl);
        this.drawChassis(gl);
        this.drawForcePoints(gl);
        this.drawGridPoints(gl);
    }

    /**
     * Turns each tire contact found by applyCollisions into two force points, a normal push and a
     * friction force, and emits smoke for fast slides. normalSpeed is expected to be
     * negative, that is, moving into the surface.
     */
    public void emitSkidMarks() {
        float totalPerpVel = 0.0F;
        // With no enabled contacts the second loop does nothing, so the zero total is never used.
        int contactCount = 0;

        for (int i = 0; i < this.tirePointCount; ++i) {
            if (this.tires[i].enabled) {
                if (this.tires[i].normalSpeed >= 0.0F) {
                    Log.e("BBRally", "NON NEGATIVE PERP VEL MAG!");
                }

                ++contactCount;
                totalPerpVel += this.tires[i].normalSpeed;
            }
        }

        for (int i = 0; i < this.tirePointCount; ++i) {
            if (this.tires[i].enabled) {
                // For real contacts both normalSpeed and the total are negative, so the shares are
                // positive and sum to 1. Example: normalSpeed -2 and -6 give shares 0.25 and 0.75,
                // which splits pushStrength between the contacts by impact speed.
                float share = this.tires[i].normalSpeed / totalPerpVel;
                VectorMath.copy(slipForce, this.tires[i].normalMotion);
                // A contact with non-negative normalSpeed keeps its raw normal component as the
                // force.
                if (this.tires[i].normalSpeed < 0.0F) {
                    VectorMath.multiply(slipForce, this.tires[i].normalMotion, share * -this.tires[i].pushStrength);
                }

                this.addForcePoint(this.tires[i].contactPoint, slipForce);
                VectorMath.multiply(frictionForce, this.tires[i].slideMotion, -this.tires[i].frictionStrength);
                // Friction opposes the tangential part and grows with impact speed: -normalSpeed is
                // positive, so normalSpeed -0.1 scales it by 5.
                VectorMath.scale(frictionForce, -this.tires[i].normalSpeed * 50.0F);
                this.addForcePoint(this.tires[i].contactPoint, frictionForce);
                // Smoke only comes from contacts on enabled objects whose tangential slide exceeds
                // slipThreshold. The seventh emit argument grows from 0.15 by 0.75 per 0.8 of
                // slide, so a slide of 0.4 gives 0.525.
                if (this.tires[i].dirty) {
                    float slip = VectorMath.length(this.tires[i].slideMotion);
                    if (slip > this.slipThreshold) {
                        VectorMath.set(this.sparkColor, 0.5F, 0.4F, 0.1F);
                        // The particle moves with half of the tire's tangential motion.
                        VectorMath.copy(this.tmpSlip, this.tires[i].slideMotion);
                        VectorMath.scale(this.tmpSlip, 0.5F);
                        this.smokeSystem.emit(this.tires[i].contactPoint, this.tmpSlip, 0.6F, this.sparkColor, -0.005F, 0.96F, 0.15F + slip / 0.8F * (0.9F - 0.15F), 1.0F);
                    }
                }
            }
        }

    }

    @Override
    public void release(GL10 gl) {
        // Drops references to the buffers and particle systems. Wheels are reset before being
        // cleared, and particle systems are disposed first. After this, step and draw can no
        // longer run on the car.
        this.randomTable = null;

        for (int i = 0; i < 4; ++i) {
            this.wheels[i].reset();
            this.wheels[i] = null;
        }

        this.smokeSystem.dispose();
        this.smokeSystem = null;
        this.sparkSystem.dispose();
        this.sparkSystem = null;
        this.restVertices = null;
        this.vertices = null;
        this.previousVertices = null;
        this.indexBuffer = null;
        this.activeWheelIndices = null;
        super.release(gl);
    }

    /**
     * Merges a correction into groundOffset so that overlapping pushes in the same direction don't
     * add up. projected is the part of groundOffset along offset's direction. If it already covers
     * offset, nothing changes. If it covers only part, only the rest of offset is added. A
     * perpendicular or opposite correction is added whole. Example: groundOffset (0,0.3,0) plus
     * offset (0,0.5,0) adds (0,0.2,0). A following (0,0.4,0) is then already covered.
     */
    public void constrainMotion(float[] offset) {
        if (!VectorMath.isZero(offset)) {
            if (VectorMath.isZero(this.groundOffset)) {
                VectorMath.copy(this.groundOffset, offset);
            } else {
                float length = VectorMath.length(offset);
                float projected = VectorMath.dot(offset, this.groundOffset) / length;
                if (projected >= length) {
                    return;
                }

                if (projected > 0.0F) {
                    float remaining = length - projected;
                    this.groundOffset[0] += offset[0] * remaining / length;
                    this.groundOffset[1] += offset[1] * remaining / length;
                    this.groundOffset[2] += offset[2] * remaining / length;
                } else {
                    VectorMath.accumulate(this.groundOffset, offset);
                }
            }
        }

    }

    /**
     * Returns -1 for a zero axis, a case update checks for. Otherwise it sums, for each chassis
     * point, its weight times its distance from the axis through the car's position. That distance
     * is the length of the arm minus the arm's projection on the axis.
     */
    float computeInertia(float[] axis) {
        if (axis[0] == 0.0F && axis[1] == 0.0F && axis[2] == 0.0F) {
            return -1.0F;
        } else {
            float sum = 0.0F;

            for (int i = 0; i < this.chassisPointCount; ++i) {
                VectorMath.set(armVec, this.chassisPoints[i].position[0] - this.transform[12], this.chassisPoints[i].position[1] - this.transform[13], this.chassisPoints[i].position[2] - this.transform[14]);
                VectorMath.copy(axisVec, axis);
                // axisVec becomes the arm's projection on the axis. The signed length dot(axis,
                // arm) / |axis| keeps its direction for arms pointing against the axis.
                VectorMath.normalize(axisVec, VectorMath.dot(axis, armVec) / VectorMath.length(axis));
                VectorMath.copy(perpVec, armVec);
                VectorMath.subtractInPlace(perpVec, axisVec);
                sum += this.chassisPoints[i].weight * VectorMath.length(perpVec);
            }

            return sum;
        }
    }

    /**
     * Each wheel's suspension is solved against the car transform. Wheels with mHasExten set also
     * run update(this) and may emit smoke.
     */
    public void updateWheels() {
        for (int i = 0; i < 4; ++i) {
            this.wheels[i].solveSuspension(this.transform);
            if (this.wheels[i].mHasExten) {
                this.wheels[i].update(this);
                // Smoke needs a dirty contact and a slide longer than slipThreshold 0.2. Its
                // velocity is the slide plus 1% of the up axis, scaled per component by 0.75 to
                // 1.1 and jittered in x and z by up to 1% of its speed. The size argument is 0.25
                // + 1.25 * speed.
                if (this.wheels[i].mDirty && VectorMath.length(this.wheels[i].mSlideDir) > this.slipThreshold) {
                    float[] color = VectorMath.vector(this.randomRange(0.65F, 0.75F), this.randomRange(0.6F, 0.7F), this.randomRange(0.15F, 0.25F));
                    this.getYAxis(this.yAxisScratch);
                    VectorMath.scale(this.yAxisScratch, 0.01F);
                    VectorMath.add(this.tmpSlip, this.wheels[i].mSlideDir, this.yAxisScratch);
                    this.tmpSlip[0] *= this.randomRange(0.75F, 1.1F);
                    this.tmpSlip[1] *= this.randomRange(0.75F, 1.1F);
                    this.tmpSlip[2] *= this.randomRange(0.75F, 1.1F);
                    float speed = VectorMath.length(this.tmpSlip);
                    this.tmpSlip[0] += this.randomRange(-speed * 0.01F, speed * 0.01F);
                    this.tmpSlip[2] += this.randomRange(-speed * 0.01F, speed * 0.01F);
                    this.smokeSystem.emit(this.wheels[i].mContactPos, this.tmpSlip, 0.8F, color, -0.02F, 0.95F, 0.25F + speed / 1.0F * (1.5F - 0.25F), 0.4F);
                }
            }
        }

    }

    /**
     * Requests flip forces for the next step only. step clears the flag, so a held reset must call
     * this every step.
     */
    public void requestReset() {
        this.resetRequested = true;
    }

    public void drawWheels(GL10 gl) {
        this.wheels[0].drawWheelTransform(gl, this.transform, false);
        this.wheels[1].drawWheelTransform(gl, this.transform, true);
        this.wheels[2].drawWheelTransform(gl, this.transform, true);
        this.wheels[3].drawWheelTransform(gl, this.transform, true);
    }

    /**
     * Adds two force points of size flipForce in opposite local directions, down at a front
     * point and up at a rear point, which turns the car about its center, and emits four spark
     * particles from those points.
     */
    public void emitSparks() {
        float[] frontPoint = VectorMath.vector(0.8F, 0.3F, 1.4F);
        float[] rearPoint = VectorMath.vector(-0.7F, -0.1F, -1.7F);
        float[] downForce = VectorMath.vector(0.0F, -1.0F, 0.0F);
        float[] upForce = VectorMath.vector(0.0F, 1.0F, 0.0F);
        VectorMath.scale(downForce, this.flipForce);
        VectorMath.scale(upForce, this.flipForce);
        // The transform carries the local points and force directions into world space.
        Matrix.multiplyMV(this.sparkPosA, 0, this.transform, 0, frontPoint, 0);
        Matrix.multiplyMV(this.sparkPosB, 0, this.transform, 0, rearPoint, 0);
        Matrix.multiplyMV(this.sparkDirA, 0, this.transform, 0, downForce, 0);
        Matrix.multiplyMV(this.sparkDirB, 0, this.transform, 0, upForce, 0);
        this.addForcePoint(this.sparkPosA, this.sparkDirA);
        this.addForcePoint(this.sparkPosB, this.sparkDirB);
        // Each call picks one random gray shade between 0.5 and 0.7 per channel for all four
        // sparks.
        VectorMath.set(this.sparkColor, this.randomRange(0.5F, 0.7F), this.randomRange(0.5F, 0.7F), this.randomRange(0.5F, 0.7F));

        for (int i = 0; i < 2; ++i) {
            float[] dirA = VectorMath.copyOf(this.sparkDirA);
            float[] dirB = VectorMath.copyOf(this.sparkDirB);
            // Dividing by -flipForce / 0.25 multiplies by -0.25 / flipForce, so each spark
            // moves against its force; e.g. a component of 15000 becomes -0.25 before the random
            // 0.6 to 0.9 factors.
            VectorMath.divide(dirA, -this.flipForce / 0.25F);
            VectorMath.divide(dirB, -this.flipForce / 0.25F);
            dirA[0] *= this.randomRange(0.6F, 0.9F);
            dirA[1] *= this.randomRange(0.6F, 0.9F);
            dirA[2] *= this.randomRange(0.6F, 0.9F);
            dirB[0] *= this.randomRange(0.6F, 0.9F);
            dirB[1] *= this.randomRange(0.6F, 0.9F);
            dirB[2] *= this.randomRange(0.6F, 0.9F);
            // Adding the car's per-step displacement makes the sparks start out moving with the
            // car.
            dirA[0] += this.displacement[0];
            dirA[1] += this.displacement[1];
            dirA[2] += this.displacement[2];
            dirB[0] += this.displacement[0];
            dirB[1] += this.displacement[1];
            dirB[2] += this.displacement[2];
            this.sparkSystem.emit(this.sparkPosA, dirA, 0.6F, this.sparkColor, -0.12F, 0.96F, 0.25F, 1.15F);
            this.sparkSystem.emit(this.sparkPosB, dirB, 0.6F, this.sparkColor, -0.12F, 0.96F, 0.25F, 1.15F);
        }

    }

    public void drawSuspension(GL10 gl) {
        for (int i = 0; i < 4; ++i) {
            this.wheels[i].drawWheel(gl, this.transform);
        }

    }

    /**
     * Sums every force point into totalForce and totalTorque about the car's position. Torque is
     * then scaled by angularDamping 0.75. Gravity of mass * 30 is subtracted from y only after the
     * haptic check, so weight never triggers feedback.
     */
    public void computeForces() {
        VectorMath.setZero(this.totalForce);
        VectorMath.setZero(this.totalTorque);

        for (int i = 0; i < this.forcePointCount; ++i) {
            VectorMath.accumulate(this.totalForce, this.forcePoints[i].endPoint);
            VectorMath.copy(armVec, this.forcePoints[i].startPoint);
            armVec[0] -= this.transform[12];
            armVec[1] -= this.transform[13];
            armVec[2] -= this.transform[14];
            if (!VectorMath.isZero(armVec)) {
                // The product takes the force first and the arm second. update rotates by a
                // negative angle about the resulting axis, which equals a positive turn about the
                // arm-by-force axis.
                VectorMath.cross(crossVec, this.forcePoints[i].endPoint, armVec);
                VectorMath.accumulate(this.totalTorque, crossVec);
            }
        }

        VectorMath.scale(this.totalTorque, this.angularDamping);
        float forceMagnitude = VectorMath.length(this.totalForce);
        // A summed contact force above 300000 asks for one feedback pattern, and one above 100000
        // asks for the other.
        if (forceMagnitude > 300000.0F) {
            this.haptics.performHapticFeedback(1, 2);
        } else if (forceMagnitude > 100000.0F) {
            this.haptics.performHapticFeedback(0, 2);
        }

        this.totalForce[1] -= this.mass * this.gravity;
    }

    public void drawChassis(GL10 gl) {
        for (int i = 0; i < this.chassisPointCount; ++i) {
            this.chassisPoints[i].draw(gl, this.transform);
        }

        GlPrimitives.drawAxes(gl, this.transform[12], this.transform[13], this.transform[14], 0.5F, 0.8F, 0.8F, 0.8F);
    }

    public void moveByGround() {
        // Applies the pending correction to the translation and to every tire and chassis point,
        // then resets it. Calling again without a new offset moves nothing.
        this.transform[12] += this.groundOffset[0];
        this.transform[13] += this.groundOffset[1];
        this.transform[14] += this.groundOffset[2];

        for (int i = 0; i < this.tirePointCount; ++i) {
            this.tires[i].translate(this.groundOffset);
        }

        for (int i = 0; i < this.chassisPointCount; ++i) {
            this.chassisPoints[i].translate(this.groundOffset);
        }

        VectorMath.set(this.groundOffset, 0.0F, 0.0F, 0.0F);
    }

    public void drawForcePoints(GL10 gl) {
        for (int i = 0; i < this.forcePointCount; ++i) {
            float x = this.forcePoints[i].startPoint[0];
            float y = this.forcePoints[i].startPoint[1];
            float z = this.forcePoints[i].startPoint[2];
            VectorMath.copy(forceDir, this.forcePoints[i].endPoint);
            VectorMath.scale(forceDir, 0.001F);
            GlPrimitives.drawLine(gl, x, y, z, x + forceDir[0], y + forceDir[1], z + forceDir[2], 0.5F, 0.0F, 0.5F);
        }

    }

    /**
     * The accelerate pedal raises throttle going forward. While reversing it raises brake instead,
     * and it ends reversing once forward speed is above -0.01.
     */
    public void accelerate() {
        if (!this.reversing) {
            this.throttle = Math.min(this.throttle + this.throttleRise, 1.0F);
        } else {
            this.brake = Math.min(this.brake + this.brakeRise, 1.0F);
            if (this.forwardSpeed > -0.01F) {
                this.reversing = false;
            }
        }

    }

    public void drawGrid(GL10 gl) {
        // Depth testing is turned off so the shadow quad draws on top, textured with shadowTexture
        // through the corner texture coordinates.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        this.shadowTexture.bind(gl);
        this.vertexBuffer.position(0);
        this.texCoordBuffer.position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 16, this.vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoordBuffer);
        // With gridSize 2 this is one cell, two triangles and six indices.
        gl.glDrawElements(GL10.GL_TRIANGLES, (this.gridSize - 1) * (this.gridSize - 1) * 2 * 3, GL10.GL_UNSIGNED_SHORT, this.indexBuffer);
    }

    /**
     * Releasing the accelerate pedal lowers throttle by 0.2 unless the gear is -1. In gear -1 that
     * pedal had been raising brake, so brake drops by 0.5 instead.
     */
    public void releaseThrottle() {
        if (this.gear >= 0) {
            this.throttle = Math.max(this.throttle - this.throttleFall, 0.0F);
        } else {
            this.brake = Math.max(this.brake - this.brakeFall, 0.0F);
        }

    }

    public void drawGridPoints(GL10 gl) {
        int vertexCount = this.gridSize * this.gridSize;

        for (int i = 0; i < vertexCount; ++i) {
            GlPrimitives.drawAxes(gl, this.vertices[i * 4 + 0], this.vertices[i * 4 + 1], this.vertices[i * 4 + 2], 0.4F, 0.5F, 0.0F, 0.5F);
        }

    }

    /**
     * Mirror of accelerate. Going forward it raises brake and enters reversing once forward speed
     * is below 0.01. While reversing it raises throttle, which updateWheelDrive turns into
     * backward force because the gear is -1.
     */
    public void brakeOrReverse() {
        if (!this.reversing) {
            this.brake = Math.min(this.brake + this.brakeRise, 1.0F);
            if (this.forwardSpeed < 0.01F) {
                this.reversing = true;
            }
        } else {
            this.throttle = Math.min(this.throttle + this.throttleRise, 1.0F);
        }

    }

    /**
     * Lowers brake only in a forward gear. In gear 0 or -1 this pedal drives throttle, so throttle
     * falls instead.
     */
    public void releaseBrake() {
        if (this.gear > 0) {
            this.brake = Math.max(this.brake - this.brakeFall, 0.0F);
        } else {
            this.throttle = Math.max(this.throttle - this.throttleFall, 0.0F);
        }

    }

    /**
     * Selects the driven wheels by driveType: 0 is the front pair, 1 the rear pair, and 2 all four
     * with each force halved. Drive force fades as speedRatio grows by the factor 1 - r², e.g.
     * 0.75 at 0.5 and 0 at 1. The direction is forward only for gear > 0.
     */
    public void updateWheelDrive() {
        this.updateThrottleState();
        if (this.driveType == 0) {
            this.activeWheelCount = 2;
            this.activeWheelIndices[0] = 0;
            this.activeWheelIndices[1] = 1;
        }

        if (this.driveType == 1) {
            this.activeWheelCount = 2;
            this.activeWheelIndices[0] = 2;
            this.activeWheelIndices[1] = 3;
        }

        if (this.driveType == 2) {
            this.activeWheelCount = 4;
            this.activeWheelIndices[0] = 0;
            this.activeWheelIndices[1] = 1;
            this.activeWheelIndices[2] = 2;
            this.activeWheelIndices[3] = 3;
        }

        // In reverse speedRatio is negative, but squaring keeps the factor symmetric, so -0.5 also
        // gives 0.75.
        float torqueFactor = 1.0F - this.speedRatio * this.speedRatio;

        for (int i = 0; i < this.activeWheelCount; ++i) {
            SpringWheel wheel = this.wheels[this.activeWheelIndices[i]];
            int direction = this.gear > 0 ? 1 : -1;
            if (this.throttle > 0.0F) {
                wheel.mDriveForce = direction * (this.throttle * this.maxDriveForce);
                wheel.mDriveForce *= torqueFactor;
            } else if (wheel.mPrevHasExten && this.throttle == 0.0F && this.brake == 0.0F) {
                if (this.averageSlip > 0.001F) {
                    wheel.mDriveForce = -100.0F;
                } else if (this.averageSlip < -0.001F) {
                    wheel.mDriveForce = 100.0F;
                }
            }

            if (this.driveType == 2) {
                wheel.mDriveForce *= 0.5F;
            }
        }

        for (int i = 0; i < 4; ++i) {
            // Brake acts on all four wheels as a friction rate of brake * 500, for example 250 at
            // half brake.
            this.wheels[i].mFrictionRate = this.brake * 500.0F;
        }

    }

    /**
     * speedRatio is the driven wheels' average slide speed, normalized: divided by 1.2 and
     * clamped to [0,1] going forward, or divided by 0.4 and clamped at -1 in reverse. Slide speeds
     * between -0.01 and 0 clamp to 0. The ratio picks the gear; e.g. slide speed 0.6 gives 0.5,
     * which lies in [0.3,0.6) and selects gear 3.
     */
    public void updateThrottleState() {
        this.computeAverageSlip();
        // Ratio and gear are set here, before updateWheelDrive uses them in the same step.
        if (this.averageSlip > -0.01F) {
            this.speedRatio = this.averageSlip / this.forwardSlipLimit;
            if (this.speedRatio > 1.0F) {
                this.speedRatio = 1.0F;
            }

            if (this.speedRatio < 0.0F) {
                this.speedRatio = 0.0F;
            }
        } else {
            this.speedRatio = this.averageSlip / this.reverseSlipLimit;
            if (this.speedRatio < -1.0F) {
                this.speedRatio = -1.0F;
            }
        }

        // Forward speed comes from this step's displacement. The pedal methods read it to switch
        // reversing.
        this.computeForwardSpeed();
        if (!this.reversing) {
            if (this.speedRatio < this.gearThreshold1) {
                this.setGear(1);
            } else if (this.speedRatio < this.gearThreshold2) {
                this.setGear(2);
            } else if (this.speedRatio < this.gearThreshold3) {
                this.setGear(3);
            } else {
                this.setGear(4);
            }
        } else {
            this.setGear(-1);
        }

    }

    /**
     * Forward is the transform's third column, the car's local z axis. The result is per step,
     * since displacement is per step, and it is positive when moving along
     * that axis.
     */
    public void computeForwardSpeed() {
        VectorMath.set(forwardVec, this.transform[8], this.transform[9], this.transform[10]);
        this.forwardSpeed = VectorMath.dot(forwardVec, this.displacement);
    }

    /**
     * RPM follows speedRatio within the current gear's band: gear 1 spans 1000 to 4000, gear 2
     * spans 2000 to 5000, gear 3 spans 3000 to 6000, gear 4 spans 4000 to 7000, and reverse spans
     * 1000 to 6000. With no driven wheel in contact the engine revs freely, easing 5% per step
     * toward 1000 off throttle or toward 8000 on throttle.
     */
    public void updateEngineRpm() {
        float previousRpm = this.engineRpm;
        boolean airborne = true;

        // The engine counts as free-revving when no driven wheel has mHasExten set, including when
        // activeWheelCount is 0.
        for (int i = 0; i < this.activeWheelCount; ++i) {
            if (this.wheels[this.activeWheelIndices[i]].mHasExten) {
                airborne = false;
            }
        }

        if (airborne) {
            if (this.throttle == 0.0F) {
                // Off throttle, the distance to 1000 shrinks by 5% per step, so 3000 becomes 2900.
                // On throttle, the gap to 8000 shrinks by 5%, so 2000 becomes 2300.
                this.engineRpm = (this.engineRpm - 1000.0F) * 0.95F + 1000.0F;
            } else {
                this.engineRpm += (8000.0F - this.engineRpm) * 0.05F;
            }
        } else if (this.gear == 1) {
            // Each gear maps its speedRatio band linearly onto a 3000-RPM span. For example, gear
            // 2 at ratio 0.2 lies halfway through [0.1,0.3) and gives 3500.
            this.engineRpm = this.speedRatio / this.gearThreshold1 * 3000.0F + 1000.0F;
        } else if (this.gear == 2) {
            this.engineRpm = 2000.0F + (this.speedRatio - this.gearThreshold1) / (this.gearThreshold2 - this.gearThreshold1) * 3000.0F;
        } else if (this.gear == 3) {
            this.engineRpm = (this.speedRatio - this.gearThreshold2) / (this.gearThreshold3 - this.gearThreshold2) * 3000.0F + 3000.0F;
        } else if (this.gear == 4) {
            this.engineRpm = 4000.0F + (this.speedRatio - this.gearThreshold3) / (1.0F - this.gearThreshold3) * 3000.0F;
        } else if (this.gear == -1) {
            // speedRatio is negative in reverse, so -0.5 gives 3500.
            this.engineRpm = -this.speedRatio * 5000.0F + 1000.0F;
        } else {
            // In gear 0 the target stays the previous RPM, so the clamp below leaves it unchanged.
            Log.e("BBRally", "mGear==0!");
        }

        // Limit the RPM change per step to +/-300
        float delta = this.engineRpm - previousRpm;
        if (delta > 300.0F) {
            delta = 300.0F;
        }

        // Example: a target of 3500 from 2000 becomes 2300 this step, and the rest follows over
        // later steps.
        this.engineRpm = (delta < -300.0F ? -300.0F : delta) + previousRpm;
    }

    public void updateWheelRolling() {
        for (int i = 0; i < 4; ++i) {
            this.wheels[i].applyRolling();
        }

    }

    /**
     * driveType must be 0, 1 or 2 by the first step. Any other value leaves activeWheelCount as it
     * was, initially 0, and the average then divides zero by zero, giving NaN.
     */
    public void computeAverageSlip() {
        // This repeats updateWheelDrive's wheel selection because it runs first, through
        // updateThrottleState, within the same step.
        if (this.driveType == 0) {
            this.activeWheelCount = 2;
            this.activeWheelIndices[0] = 0;
            this.activeWheelIndices[1] = 1;
        }

        if (this.driveType == 1) {
            this.activeWheelCount = 2;
            this.activeWheelIndices[0] = 2;
            this.activeWheelIndices[1] = 3;
        }

        if (this.driveType == 2) {
            this.activeWheelCount = 4;
            this.activeWheelIndices[0] = 0;
            this.activeWheelIndices[1] = 1;
            this.activeWheelIndices[2] = 2;
            this.activeWheelIndices[3] = 3;
        }

        this.averageSlip = 0.0F;

        for (int i = 0; i < this.activeWheelCount; ++i) {
            this.averageSlip += this.wheels[this.activeWheelIndices[i]].mSlideSpeed;
        }

        this.averageSlip /= this.activeWheelCount;
    }

    /**
     * Interpolates steerLimit and steerRate from the car's speed, the length of linearVelocity.
     * Below the low speed the index 0 value applies, and above the high speed the index 1 value.
     * For example, speed 27.5 lies halfway between 5 and 50, giving limit 20 and rate 0.075.
     */
    public void updateSteerLimits() {
        float speed = VectorMath.length(this.linearVelocity);
        if (speed > this.steerSpeedRange[0]) {
            if (speed < this.steerSpeedRange[1]) {
                float fraction = (speed - this.steerSpeedRange[0]) / (this.steerSpeedRange[1] - this.steerSpeedRange[0]);
                this.steerLimit = fraction * (this.steerLimitRange[1] - this.steerLimitRange[0]) + this.steerLimitRange[0];
            } else {
                this.steerLimit = this.steerLimitRange[1];
            }
        } else {
            this.steerLimit = this.steerLimitRange[0];
        }

        if (speed > this.steerRateSpeedRange[0]) {
            if (speed < this.steerRateSpeedRange[1]) {
                float fraction = (speed - this.steerRateSpeedRange[0]) / (this.steerRateSpeedRange[1] - this.steerRateSpeedRange[0]);
                this.steerRate = fraction * (this.steerRateValues[1] - this.steerRateValues[0]) + this.steerRateValues[0];
            } else {
                this.steerRate = this.steerRateValues[1];
            }
        } else {
            this.steerRate = this.steerRateValues[0];
        }

    }
}
