package com.alrarel.bbrallycore;

import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * One suspension spring and wheel. beginFrame resets the per-frame state, setExten records
 * contact, and solveSuspension and the apply methods turn that into force points on the car.
 */
public class SpringWheel
{
	public static final float[] AXIS_Z = new float[] {0.0f, 0.0f, 1.0f, 0.0f};
	
	// Setup vars
	public final float[] mLocalPos     = VectorMath.zeroVector();  // Wheel position relative to the body.
	public final float[] mLocalNatLen  = VectorMath.zeroVector();  // Natural length vector of the spring.
	public float mSpringScale = 0.0f;                              // Spring force of this wheel
	public float mDamping = 0.0f;                                  // Damping of spring
	public float mRadius = 1.0f;                                   // Radius of wheel
	float mDriveForce = 0.0f;                                      // Drive force from the throttle
	float mFrictionRate = 0.0f;					                   // Friction applied against the slide speed
	
	// State vars
	public final float[] mAbsPos       = VectorMath.zeroVector();  // Wheel centre position in world space.
	public final float[] mAbsNatLen    = VectorMath.zeroVector();  // mLocalNatLen in world orientation, without the car translation.
	public final float[] mNatVec		= VectorMath.zeroVector();    // Normalised mAbsNatLen vector	
	/**
	 * Spring extension for this frame. It is zeroed in beginFrame and set only by setExten.
	 */
	public float mExten = 0.0f;
	public float mPrevExten = 0.0f;
	public float mNatLength = 0.0f;				// Length of mLocalNatLen
	
	public float mForce = 0.0f;                 // Size of force vector on body
	public final float[] mForwardVec = VectorMath.zeroVector();  // Z axis of the steered car matrix.
	
	/**
	 * Cleared every beginFrame. While set, applyRolling returns early and applyPhysics applies
	 * only the grounded drag.
	 */
	boolean mSkipUpdate = false;
	
	float mCircumference = 0.0f;
	
	
	/**
	 * True only if setExten ran since the last beginFrame. The previous frame's value moves to
	 * mPrevHasExten.
	 */
	boolean mHasExten = false;
	boolean mPrevHasExten = false;
	
	public final float[] 	mTmpA				= VectorMath.zeroVector();	// Scratch vector
	public final float[]	mSlideVel			= VectorMath.zeroVector();	// Direction of current velocity at contact point
	public final float[] 	mTmpB				= VectorMath.zeroVector();	// Scratch vector
	public final float[]	mSlideDir			= VectorMath.zeroVector();	// Direction for contact point to slide in
	public final float[] 	mTmpC				= VectorMath.zeroVector();	// Scratch vector
	public final float[] 	mTmpD				= VectorMath.zeroVector();	// Scratch vector
	
	public final float[] 	mContactPos			= VectorMath.zeroVector();	// World position of ground contact point
	public final float[] 	mContactOffset		= VectorMath.zeroVector();	// Ground end of the spring at the current extension
	public final float[] 	mTmpE				= VectorMath.zeroVector();	// Scratch vector
	public final float[] 	mTmpF				= VectorMath.zeroVector();	// Used in direction calculations
	public final float[]	mExtenDir			= VectorMath.zeroVector();	// Extension direction, the ground normal set by setExten.
	public float 			mSlideSpeed			= 0.0f;				// Speed of sliding at current contact point
	public final float[] 	mTmpG				= VectorMath.zeroVector();	// Used in force calculations
	public final float[] 	mTmpH				= VectorMath.zeroVector();	// Used in force calculations
	public final float[] 	mTmpI				= VectorMath.zeroVector();	// Used in force calculations
	public final float[] 	mTmpJ				= VectorMath.zeroVector();	// Scratch vector
	public final float[] 	mTmpK				= VectorMath.zeroVector();	// Used in force calculations
	public final float[] 	mTmpL				= VectorMath.zeroVector();	// Used in force calculations
	public final float[] 	mTmpM				= VectorMath.zeroVector();	// Used in force calculations
	public final float[] 	mWorldPos			= VectorMath.zeroVector();	// Car position or car up axis, depending on the pass
	public final float[] 	mTmpN				= VectorMath.zeroVector();	// Used in force calculations
	public final float[] 	mTmpO				= VectorMath.zeroVector();	// Used in force calculations
	
	public float		mNetDriveForce		    = 0;		// Drive force adjusted by friction rate
	public final float[] 	mTmpP			= VectorMath.zeroVector();		// Used in force calculations
	public final float[] 	mTmpQ			= VectorMath.zeroVector();		// Scratch vector
	
	public SceneObject mBody; // wheel graphic

	public final float[] mMatrix = new float[16];

	public float mRollAngle = 0;
	public float mRollSpeed = 0;
	public float mSteerYaw = 0; // Y axis orientation of the wheel.

	float mMaxForce = 0, mForceCurve = 0, mForceExp = 0;

	public boolean mDirty = false;
	
	float mTmpR[] = VectorMath.zeroVector();
	
	public SpringWheel(SceneObject body)  {
		mBody = body;
	}
	
	public float computeForce(float body_vel)
	{
		// force = limit / (1 + (curve * pow(body_vel, exp)))
		return mMaxForce / (1 + (mForceCurve*((float)Math.pow(body_vel, mForceExp))));
	}
	
	
	public void reset()
	{
				
	}
	
	
	public void update(Car local_car)
	{
		// apply body force 
		applyBodyForce(local_car);
		
		// apply ground force
		applyPhysics(local_car);
	}
	
	
	public void drawWheel(GL10 gl, float transform[])
	{
		GlPrimitives.drawLine(gl, 
							mAbsPos[0], mAbsPos[1], mAbsPos[2],
							mContactPos[0], mContactPos[1], mContactPos[2],
							0.2f, 0.5f, 0.2f);
			
	}
	
	public void drawWheelTransform(GL10 gl, final float[] transform, boolean reusePointers)
	{
		Matrix.setIdentityM(mBody.transform, 0);
		Matrix.rotateM(mBody.transform, 0, mSteerYaw, 0.0f, 1.0f, 0.0f);
		Matrix.rotateM(mBody.transform, 0, -mRollAngle, 1.0f, 0.0f, 0.0f);

		VectorMath.multiplyMM(mBody.transform, transform, mBody.transform);
		
		// The translation is overwritten after the multiply: the contact point is raised by the
		// radius along the transform's Y axis (elements 4-6).
		mBody.transform[12] = mContactPos[0] + (transform[4] * mRadius);
		mBody.transform[13] = mContactPos[1] + (transform[5] * mRadius);
		mBody.transform[14] = mContactPos[2] + (transform[6] * mRadius);
		mBody.transform[15] = transform[15];
		
		if(!reusePointers) {
			mBody.draw(gl);
		}
		else {
			mBody.drawSecondary(gl);
		}
		
	}
	
	
	// prepare spring for solving
	public void beginFrame(final float[] car_transform)
	{	
		
		// The old extension must be saved before zeroing, because applyBodyForce damps on the
		// change between the two.
		mPrevExten = mExten;
			
		mExten = 0;
		mDriveForce = 0;
		mFrictionRate = 0;
		mForce = 0;
		
		updateAbsPos(car_transform);
		
		// mNatVec is the unit direction of the world-space spring.
		VectorMath.copy(mNatVec, mAbsNatLen);
		VectorMath.normalize(mNatVec, 1.0f);
		
		// car transform rotated by the wheel yaw
		{
			
			Matrix.setIdentityM(mMatrix, 0);
			
			VectorMath.rotate(mMatrix, mSteerYaw, 0, 1, 0);
			
			// mMatrix = car transform × yaw rotation, so its columns are the steered wheel axes.
			VectorMath.multiplyMM(mMatrix, car_transform, mMatrix);
		}
		
		VectorMath.set(mForwardVec, 
				mMatrix[8], 
				mMatrix[9], 
				mMatrix[10]);
		
		
		mPrevHasExten = mHasExten;
		mHasExten = false;
		
		mSkipUpdate = false;	
		
	}
	
	
	public void setup(final float[] localPos, final float[] localNat, float strength, float damp, 
				  	  float radius, float force, float curve, float exp)
	{
		VectorMath.copy(mLocalPos, localPos);
		VectorMath.copy(mLocalNatLen, localNat);
		
		mSpringScale = strength;
		mDamping = damp;
		mRadius = radius;
		
		mMaxForce = force;
		mForceCurve = curve;
		mForceExp = exp;
		
		mNatLength = VectorMath.length(mLocalNatLen);
		
		// 3.142857 is 22/7. For example, radius 0.5 gives a circumference of 3.142857.
		mCircumference = 2.0f*mRadius*3.142857f;
	}
	
	public void applyRolling()
	{
		if(mSkipUpdate) return;
		
		if(mHasExten)
		{
			// Slide distance over circumference, times 360, gives degrees rolled this step. For
			// example, 0.5 / 2 × -360 = -90, which is then clamped to -40.
			mRollSpeed = VectorMath.dot(mSlideVel, mSlideDir) 
						/ mCircumference * -360.0f;
		}
		else
		{
			// A loaded wheel with no extension spins at a fixed 20. An unloaded one loses 2% of
			// its spin per call.
			if(mDriveForce>0)
				mRollSpeed = 20.0f;
			
			else
				mRollSpeed *= 0.98f;
			
		}
			
		
		final float max_speed = 40.0f;
		
		if(mRollSpeed>max_speed) mRollSpeed = max_speed;
		if(mRollSpeed<-max_speed) mRollSpeed = -max_speed;
		
		mRollAngle += mRollSpeed;
			
			
		
		while(mRollAngle > 360.0f) mRollAngle -= 360.0f;
		while(mRollAngle < -360.0f) mRollAngle += 360.0f;
	}
	
	
	/// Computes the spring and damping force and adds it to the car as a force point.
	public void applyBodyForce(Car local_car)
	{
		// global position of car centre
		local_car.getPosition(mWorldPos);
			
		
		// Change in extension scaled by natural length. For example, 0.5 × (0.6 - 0.4) = 0.1.
		final float extension_delta = mNatLength * (mExten-mPrevExten);
		
		// spring force
		VectorMath.multiply(mTmpG, mWorldPos, mExten * mSpringScale);
		
		
		// project onto the extension direction
		final float scalar = VectorMath.dot(mExtenDir, mTmpG);
		// The negative sign pushes against the extension along the spring direction.
		VectorMath.multiply(mTmpI, mNatVec, -scalar);
		
		// damping force
		VectorMath.setZero(mTmpL);
		VectorMath.setZero(mTmpK);
		
		// only damp while the extension grows
		if(extension_delta>0.0f)
		{
			VectorMath.multiply(mTmpL, mWorldPos, mDamping * (extension_delta));
		
			// project onto extension vec
			final float damping_scalar = VectorMath.dot(mExtenDir, mTmpL);
			
			VectorMath.multiply(mTmpK, mExtenDir, damping_scalar);
		}
		
		// add both together
		VectorMath.add(mTmpM, mTmpI, mTmpK);
		
		// mForce only stores the magnitude. The vector itself goes to the car below.
		mForce = VectorMath.length(mTmpM);

		// add the force point to car
		local_car.addForcePoint(mAbsPos, mTmpM);
	}
	
	
	/// update absolute position
	public void updateAbsPos(final float[] matrix_in)
	{
		Matrix.multiplyMV(mAbsPos, 0, matrix_in, 0, mLocalPos, 0);
		Matrix.multiplyMV(mAbsNatLen, 0, matrix_in, 0, mLocalNatLen, 0);
			
		// remove the car translation
		VectorMath.subtractScalars(mAbsNatLen, matrix_in[12], matrix_in[13], matrix_in[14]);
	}
	
	
	// calculate contact point to draw graphic, also used for contact offset computations
	public void computeContact(final float[] parent_transform)
	{
		VectorMath.set(mTmpQ, parent_transform[4], parent_transform[5], parent_transform[6]);
		// The offset along the car's Y axis is the radius plus the extension scaled by the
		// spring's local Y. For example, 0.3 + (-0.5 × 0.2) = 0.2.
		VectorMath.scale(mTmpQ, mRadius + ( mLocalNatLen[1]*mExten));
		
		VectorMath.add(mContactPos, mAbsPos, mAbsNatLen);
		VectorMath.subtractInPlace(mContactPos, mTmpQ);
	}

	
	public void applyPhysics(Car local_car)
	{
		if(mSkipUpdate){
			applyGroundedForce(local_car);
			return;
		}
		
		// find sideways velocity
		mSlideSpeed = VectorMath.dot(mSlideVel, mSlideDir);
		
		// Removes the rolling component from the slide direction, then negates it so the force
		// opposes sideways motion.
		VectorMath.multiply(mTmpO, mSlideVel, mSlideSpeed);
		VectorMath.subtract(mTmpF, mSlideDir, mTmpO);
		
		VectorMath.multiply(mTmpN, mTmpF, -1.0f);
		
		final float body_vel = VectorMath.length(mTmpN);
		
		if(mDriveForce > 0.0f){
			// Full throttle cuts sideways grip by 20%.
			final float throttle_damp = 1.0f - (local_car.throttle * 0.2f);
			VectorMath.scale(mTmpN, throttle_damp);
		}
		
		mNetDriveForce = mDriveForce;
		
		// Friction opposes the sign of the slide speed. Zero slide speed leaves the load
		// unchanged.
		if(mSlideSpeed>0) mNetDriveForce -= mFrictionRate;
		else if(mSlideSpeed<0) mNetDriveForce += mFrictionRate;
		
		VectorMath.multiply(mTmpP, mSlideVel, mNetDriveForce);
		
		// friction force
		final float friction = computeForce(body_vel);
		VectorMath.scale(mTmpN, friction);
		
		// damping
		final float load_damping = 15;
		VectorMath.scale(mTmpP, load_damping);
		
		 
			
		// add forces
		VectorMath.subtract(mTmpR, mAbsPos, mContactOffset);
		// Forces are applied 40% of the way from the contact offset toward the wheel centre.
		VectorMath.scale(mTmpR, 0.4f);
		VectorMath.accumulate(mTmpR, mContactOffset);
			
		local_car.addForcePoint(mTmpR, mTmpN);
		local_car.addForcePoint(mTmpR, mTmpP);
	}
	
	
	/// Applies only the drag force against the slide direction.
	public void applyGroundedForce(Car local_car)
	{
		VectorMath.multiply(mTmpN, mSlideDir, -0.5f);
		final float friction = computeForce( VectorMath.length(mTmpN) );
		
		VectorMath.scale(mTmpN, friction);
		
		// add forces
		VectorMath.subtract(mTmpR, mAbsPos, mContactOffset);
		VectorMath.scale(mTmpR, 0.4f);
		VectorMath.accumulate(mTmpR, mContactOffset);
			
		local_car.addForcePoint(mTmpR, mTmpN);
	}
	
	
	public void solveSuspension(final float[] car_transform)
	{
		// mContactPos still holds the previous contact point here
		VectorMath.copy(mTmpE, mContactPos);
		computeContact(car_transform);
		
		// find sliding vector
		VectorMath.subtract(mTmpC, mContactPos, mTmpE);
		
		 
		// car up vec
		mWorldPos[0] = car_transform[4];
		mWorldPos[1] = car_transform[5];
		mWorldPos[2] = car_transform[6];
		mWorldPos[3] = 1.0f;
		
		// get position the spring would attach at
		VectorMath.add(mContactOffset, mAbsPos, mAbsNatLen);
		VectorMath.multiply(mTmpJ, mWorldPos, -mLocalNatLen[1]*mExten);
		VectorMath.subtractInPlace(mContactOffset, mTmpJ);
		
		// With contact, the slide direction is the motion minus its extension part, and the slide
		// velocity is the forward axis minus its extension part, normalised. Without contact,
		// mSlideVel keeps its previous value.
		if(mHasExten)
		{
			// project sliding vec onto extension vec
			final float proj = VectorMath.dot(mTmpC, mExtenDir);
			
			VectorMath.multiply(mTmpD, mExtenDir, proj);
			
			// subtract extension part of sliding vec to get side sliding part
			VectorMath.subtract(mSlideDir, mTmpC, mTmpD);
			
			// project forward vec onto extension vec
			final float cur_proj = VectorMath.dot(mForwardVec, mExtenDir);
			
			VectorMath.multiply(mTmpB, mExtenDir, cur_proj);
			
			// subtract extension from forward to get velocity vec
			VectorMath.subtract(mTmpA, mForwardVec, mTmpB);
			VectorMath.copy(mSlideVel, mTmpA);
			VectorMath.normalize(mSlideVel,  1.0f);
		}
		else
		{
			// just set vecs to 0
			VectorMath.setZero(mTmpD);
			VectorMath.setZero(mTmpB);
			
			// slide direction to 0
			VectorMath.setZero(mSlideDir);

			VectorMath.setZero(mTmpA);
		}
	}
	
	
	
	public void resetWheel(final float[] car_transform)
	{
		mSteerYaw = 0;
		mRollAngle = 0;
		mRollSpeed = 0;
		
		beginFrame(car_transform);
		solveSuspension(car_transform);
		
		// The first call moves mContactPos to the current transform, so on this call the sliding
		// vector spans zero distance instead of running from the stale contact point.
		solveSuspension(car_transform);
	}
	
	
	
	public void setExten(float extension, final float[] normal)
	{
		// This must come after beginFrame, which clears mHasExten and mExten.
		mHasExten = true;
		mExten = extension;
		VectorMath.copy(mExtenDir, normal);
	}
	
	
}
