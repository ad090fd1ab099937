package com.alrarel.bbrallycore;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Simulates up to maxParticles textured quads that face the eye and draws them all in one
 * glDrawElements call. Live particles always occupy slots 0 to particleCount - 1.
 */
public class ParticleSystem {
	
	// Particles are only emitted when emitCounter has counted down to zero.
	int emitInterval = 3;
	/**
	 * update counts this down and resets it to emitInterval once it goes negative. With
	 * emitInterval 3, emit sees 0, 3, 2, 1, 0, and so on, so one emit call in four takes effect.
	 */
	int emitCounter = 0;
	final int maxParticles = 20;
	
	int particleCount = 0;
	
	Particle[] particles = new Particle[maxParticles];
	int nextIndex = 0;

	float[] gravity = VectorMath.vector(0.03f, 0.002f, 0.03f);
	float wind = 0.001f;
	
	float sizeFactor = 0.000001f;

	Texture texture = null;

	// The arrays of position, color information that are passed to OpenGL to
	// draw all the particles at once.
	FloatBuffer positionArray = null;
	FloatBuffer colorArray = null;

	// The buffers to hold the data in a OpenGL-readable form.
	FloatBuffer vertexBuffer = null;
	FloatBuffer colorBuffer = null;
	FloatBuffer texCoordBuffer = null;
	ShortBuffer indexBuffer = null;

	int srcBlend = GL10.GL_SRC_ALPHA;
	int dstBlend = GL10.GL_ONE_MINUS_SRC_ALPHA;

	// Create the particle system.

	public ParticleSystem() {
		// Allocate the array of particle structures.
		for (int i = 0; i < maxParticles; ++i)
			particles[i] = new Particle();

		// Allocate the arrays that hold the data passed to OpenGL: position,
		// color, and texture coordinates.
		positionArray = FloatBuffer.allocate(12 * maxParticles);
		// These are heap buffers so that draw can write through array(). Per particle there are 12
		// floats (4 corners × xyz) and 16 floats (4 corners × RGBA).
		positionArray.position(0);
		colorArray = FloatBuffer.allocate(16 * maxParticles);
		colorArray.position(0);

		// Allocate space to pass to OpenGL.
		ByteBuffer vbb = ByteBuffer.allocateDirect(12 * maxParticles * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.position(0);
		ByteBuffer cbb = ByteBuffer.allocateDirect(16 * maxParticles * 4);
		cbb.order(ByteOrder.nativeOrder());
		colorBuffer = cbb.asFloatBuffer();
		colorBuffer.position(0);

		ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 8 * maxParticles);
		tbb.order(ByteOrder.nativeOrder());
		texCoordBuffer = tbb.asFloatBuffer();

		// The texture coordinates are the same for all particles.
		for (int i = 0; i < maxParticles; ++i)
			texCoordBuffer.put(texCoords, 0, 4 * 2);
		texCoordBuffer.position(0);

		// The index buffer is the same for all particles -- it just connects
		// sets of 4 consecutive vertices to make quads.
		ByteBuffer ebb = ByteBuffer.allocateDirect(6 * maxParticles * 2);
		ebb.order(ByteOrder.nativeOrder());
		indexBuffer = ebb.asShortBuffer();
		for (int i = 0; i < maxParticles; ++i) {
			indices[0] = (short)(4 * i + 0);
			indices[1] = (short)(4 * i + 1);
			indices[2] = (short)(4 * i + 2);
			indices[3] = (short)(4 * i + 2);
			indices[4] = (short)(4 * i + 3);
			indices[5] = (short)(4 * i + 0);
			indexBuffer.put(indices, 0, 6);
		}
		indexBuffer.position(0);
	}

	/**
	 * After this call the particle array and scratch vectors are null, so update, emit and draw
	 * would throw.
	 */
	public void dispose() {
		for (int i = 0; i < maxParticles; ++i) {
			particles[i].clear(); 
			particles[i] = null;
		}		
		particles = null;
		
		direction=null; 
		tmpRight=null;
		tmpOffset=null;
		indices = null;		
	}	

	// Update positions, velocities and ages based on the physics simulation.
	public void update() {
		int i = 0;
		while (i < particleCount) {
			particles[i].age += particles[i].ageStep;

			// If the particle is too old, remove it and subsitute
			// another particle in its place.
			if (particles[i].age <= 0 || particles[i].age >= 1) {
				if (i < particleCount - 1) {
					assert (i != 0) || (particleCount != 1);
					particles[i].copyFrom(particles[this.particleCount - 1]);
					i--;
				}
				particleCount--;

			} else {
				// Drag
				VectorMath.scale(particles[i].velocity, particles[i].drift);
				
				// Update the position				
				VectorMath.copy(particles[i].previousPosition, particles[i].position);
				VectorMath.accumulate(particles[i].position, particles[i].velocity);
				
				// Update the size of the particle
				particles[i].size = particles[i].baseSize * 0.15f;
				particles[i].size *= ((1 - particles[i].age) * (1 - particles[i].age) * 6.0f + 1.0f);
				assert particles[i].size > 0.01f;
				
				if(particles[i].size > 10.0f) 
					particles[i].size = 10.0f;
			}
			i++;
		}

		if (--emitCounter < 0)
			emitCounter = emitInterval;
	}

	// Draw the particles
	public float [] upVector = new float[]{ 0, 1, 0, 0  };
	public float [] texCoords = new float[]{ 0, 0, 0.96f, 0, 0.96f, 0.96f, 0, 0.96f  };
	public short [] indices = new short[6];

	public float [] direction = new float[4]; 
	public float [] tmpRight = new float[4];
	public float [] tmpOffset = new float[4];
	
	void draw(GL10 gl, float [] eye) {
		if (particleCount == 0) return;
		
		// Get the raw arrays from the buffers.
		positionArray.position(0);
		final float[] positionArrayRaw = positionArray.array();
		colorArray.position(0);
		final float[] colorArrayRaw = colorArray.array();

		for (int i = 0; i < particleCount; ++i) {			
			Particle p = particles[i]; 

			// tmpRight and tmpOffset are both perpendicular to the eye direction and scaled to
			// p.size. Each quad therefore faces the eye, spans 2 × size, and is raised by p.size.
			VectorMath.subtract(direction, p.position, eye);
			VectorMath.normalize(direction, 1.0f);			
			if (p.size > 10.0f) 
				p.size = 10.0f;
			
			VectorMath.cross(tmpRight, direction, upVector);
			VectorMath.normalize(tmpRight, p.size);			
			VectorMath.cross(tmpOffset, tmpRight, direction);
			VectorMath.normalize(tmpOffset, p.size);						

			positionArrayRaw[i * 12 + 0] = p.position[0] - tmpRight[0]  - tmpOffset[0];
			positionArrayRaw[i * 12 + 1] = p.position[1] - tmpRight[1] - tmpOffset[1] + p.size;
			positionArrayRaw[i * 12 + 2] = p.position[2] - tmpRight[2] - tmpOffset[2];
			
			positionArrayRaw[i * 12 + 3] = p.position[0] + tmpRight[0] - tmpOffset[0];
			positionArrayRaw[i * 12 + 4] = p.position[1] + tmpRight[1] - tmpOffset[1] + p.size;
			positionArrayRaw[i * 12 + 5] = p.position[2] + tmpRight[2] - tmpOffset[2];
			
			positionArrayRaw[i * 12 + 6] = p.position[0] + tmpRight[0] + tmpOffset[0];
			positionArrayRaw[i * 12 + 7] = p.position[1] + tmpRight[1] + tmpOffset[1] + p.size;
			positionArrayRaw[i * 12 + 8] = p.position[2] + tmpRight[2] + tmpOffset[2];
			
			positionArrayRaw[i * 12 + 9] = p.position[0] - tmpRight[0] + tmpOffset[0];
			positionArrayRaw[i * 12 + 10] = p.position[1] - tmpRight[1] + tmpOffset[1] + p.size;
			positionArrayRaw[i * 12 + 11] = p.position[2] - tmpRight[2] + tmpOffset[2];

			colorArrayRaw[i * 16 + 0] = p.color[0];
			colorArrayRaw[i * 16 + 1] = p.color[1];
			colorArrayRaw[i * 16 + 2] = p.color[2];
			// Opacity is age × alpha; for example, age 0.5 with alpha 0.8 gives 0.4.
			colorArrayRaw[i * 16 + 3] = p.age * p.alpha; 
			
			colorArrayRaw[i * 16 + 4] = p.color[0];
			colorArrayRaw[i * 16 + 5] = p.color[1];
			colorArrayRaw[i * 16 + 6] = p.color[2];
			colorArrayRaw[i * 16 + 7] = p.age * p.alpha;  
			
			colorArrayRaw[i * 16 + 8] = p.color[0];
			colorArrayRaw[i * 16 + 9] = p.color[1];
			colorArrayRaw[i * 16 + 10] = p.color[2];
			colorArrayRaw[i * 16 + 11] = p.age * p.alpha;  
			
			colorArrayRaw[i * 16 + 12] = p.color[0];
			colorArrayRaw[i * 16 + 13] = p.color[1];
			colorArrayRaw[i * 16 + 14] = p.color[2];
			colorArrayRaw[i * 16 + 15] = p.age * p.alpha;  
		}

		// texture must be set before the first draw that has live particles.
		texture.bind(gl);

		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(srcBlend, dstBlend);

		// Turn on the usage of the color array.
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		// Depth writes are off so overlapping translucent quads do not hide one another. They are
		// switched back on at the end.
		gl.glDepthMask(false);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		// Pass the information about where the vertices, texture coordinates, 
		// indices, and colors can be found.
		vertexBuffer.position(0);
		// positionArray was rewound above, so the whole 240-float array is copied. Only
		// particleCount × 6 indices are drawn, so stale corners beyond the live particles are
		// ignored.
		vertexBuffer.put(positionArray);

		colorBuffer.position(0);
		colorBuffer.put(colorArray);

		vertexBuffer.position(0);
		colorBuffer.position(0);
		texCoordBuffer.position(0);
		indexBuffer.position(0);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

		// Draw the particles!
		gl.glDrawElements(GL10.GL_TRIANGLES, particleCount * 6,
				GL10.GL_UNSIGNED_SHORT, indexBuffer);

		// Return to the default GL state.
		gl.glDepthMask(true);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisable(GL10.GL_BLEND);
	}

	public void emit(float[] position, float[] velocity, float age, float[] color,
			float ageStep, float drift, float baseSize, float alpha) {
		assert age > 0.0f;
		assert age <= 1.0f;
		if (emitCounter <= 0) {			
			int i;
			// New slots are filled while particleCount is below maxParticles. After that, slots
			// are overwritten in turn through nextIndex, which wraps at particleCount.
			if (particleCount < maxParticles)
				i = particleCount++;
			else {
				if (nextIndex >= particleCount)
					nextIndex = 0;
				i = nextIndex++;
			}
			VectorMath.copy(particles[i].position, position);
			VectorMath.copy(particles[i].previousPosition, position);
			particles[i].previousPosition[1] -= 0.1f;
			VectorMath.copy(particles[i].velocity, velocity);
			particles[i].age = age;
			VectorMath.copy(particles[i].color, color);
			particles[i].ageStep = ageStep;
			particles[i].alpha = alpha;
			particles[i].drift = drift;
			particles[i].baseSize = baseSize;
			
			// The starting size falls off linearly with age, unlike the squared falloff in update.
			// At age 0.5 the size is baseSize × 0.15 × 3.
			particles[i].size = particles[i].baseSize * 0.15f;	
			particles[i].size *= ((1 - particles[i].age) * 4.0f + 1.0f);
		}
	}
}
