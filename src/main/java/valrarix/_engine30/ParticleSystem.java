/*
 * Simulates and draws a fixed pool of particles that is allocated once in the constructor and
 * reused. update spawns particles into slots that are not alive, either on a randomised timer or
 * as a one-off burst. It then advances each live particle by interpolating its velocity, color,
 * scale and angle over the fraction of its lifetime used. render either draws each live particle
 * with its own uniforms through a mesh, or, in fast mode, fills vertex arrays on the CPU and
 * issues one indexed draw. That draw uses a GL index buffer that is created lazily and freed by
 * delete or reload. maxParticleCount and newParticle run inside the constructor, so overrides of
 * them cannot rely on subclass fields being initialised yet.
 */
package valrarix._engine30;

import android.annotation.TargetApi;
import android.opengl.GLES20;
import android.os.Build;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ParticleSystem
{
	// particle vars
	protected final Vector4 startColor = new Vector4(1,1,1,1);
	/**
	 * Each particle blends from startColor to destColor over its life, but only when colorGraph is
	 * null.
	 */
	protected final Vector4 destColor = new Vector4(1,1,1,1);
	/**
	 * Keyframes spread evenly across a particle's life and sampled by vec4FromGraph; when
	 * non-null, they replace the start/dest color blend.
	 */
	protected Vector4[] colorGraph = null;
	protected String meshName = "plane_16x16";
	protected String shaderName = "p_basic";
	protected String texName = "white_dot";
	/**
	 * The non-fast render path rotates from this vector toward the caller's direction only when
	 * both are non-null.
	 */
	protected Vector3 flowDirection = null;
	/**
	 * Time between timed spawns, in the same units as timeElapsed; each interval is shifted by a
	 * fresh random offset within plus or minus spawnRateVariance.
	 */
	protected float spawnRate = 1;
	protected float spawnRateVariance = 0.2f;
	/**
	 * When above zero, the next update requests this many particles at once and then clears
	 * enableSpawning, so the burst happens once.
	 */
	protected int spawnBurst = 0;
	/**
	 * These are half-extents of the random spawn box around the origin. An axis at 0.01 or below
	 * spawns at 0, and all three are ignored when spawnDomain is set.
	 */
	protected float spawnRangeX = 0;
	protected float spawnRangeY = 0;
	protected float spawnRangeZ = 0;
	protected GlobalRand.Domain spawnDomain = null;
	/**
	 * Zero disables frame animation; otherwise the current frame wraps into 0..animLastFrame.
	 */
	protected int animLastFrame = 0;
	protected float animFramerate = 20;
	protected int animFrameOffset = 0;
	protected float sTimeElapsed = 0;
	protected boolean orientOnZ = false;
	public boolean enableSpawning = true; 
	// runtime vars
	private float _timeSinceLastSpawn = 0;
	private float _nextSpawnRateVariance = 0;
	/**
	 * Defaults to true, so particles blend colors until setUsageFlags decides the all-white,
	 * no-graph case needs no color work.
	 */
	private boolean _useColor = true;
	protected int _animCurrentFrame = 0;
	private float _animTimeElapsed = 0;
	// fast rendering
	protected boolean useFastRendering = false;
	/**
	 * Set by update whenever a particle was or is alive; renderFast refills its CPU arrays only
	 * while this is true.
	 */
	protected boolean fastBuffersNeedUpdate = true;
	private FloatBuffer bufPosition, bufTranslation, bufUV, bufColor;
	private FloatBuffer bufAngle;
	private IntBuffer bufIndex;
	/**
	 * A value of -1 means no GL index buffer exists, and renderFast then draws nothing.
	 */
	private int bufIndexHandle = -1;
	private float[] arPosition, arUV, arTranslation, arColor, arAngle;
	private int[] arIndex;
	private Matrix4 matFacing;	
	private boolean createFastBuffers = true;
	private Vector3 vecScratch;
	
	// stats
	private int _numParticles;
	
	/**
	 * Builds the fast-path layout: 4 vertices and 6 indices per pool slot, forming triangles
	 * (0,1,3) and (3,1,2). For slot 2, iOff is 8 and the indices are 8,9,11,11,9,10. This needs a
	 * current GL context, because it generates a buffer.
	 */
	private void initFastBuffers()
	{
		if (createFastBuffers)
		{
			int i,j,w,iOff,uvOff,triOff;

			vecScratch = new Vector3();
			matFacing = new Matrix4();
			
			w = maxParticleCount();
			// Per vertex, the arrays hold 3 position floats, 2 UV floats, 3 translation floats, 1
			// angle and 4 color floats.
			arPosition = new float[w*4*3];
			arUV = new float[w*4*2];
			arTranslation = new float[w*4*3];
			arAngle = new float[w*4*1];
			arColor = new float[w*4*4];
			arIndex = new int[w*6];
			
			bufPosition = Utility.newFloatBuffer(w*4*3);
			bufUV = Utility.newFloatBuffer(w*4*2);
			bufTranslation = Utility.newFloatBuffer(w*4*3);
			bufAngle = Utility.newFloatBuffer(w*4*1);
			bufColor = Utility.newFloatBuffer(w*4*4);
			bufIndex = Utility.newIntBuffer(w*6);
			
			for (i=0; i<_particles.length; i++)
			{
				iOff = (i*4);
				for (j=0; j<4; j++)
				{
					uvOff = iOff*2 + j*2;
					switch(j)
					{
					case 0:
						arUV[uvOff+0] = 1; arUV[uvOff+1] = 1;
						break;
					case 1:
						arUV[uvOff+0] = 1; arUV[uvOff+1] = 0;
						break;
					case 2:
						arUV[uvOff+0] = 0; arUV[uvOff+1] = 0;
						break;
					case 3:
						arUV[uvOff+0] = 0; arUV[uvOff+1] = 1;
						break;
					}
				}
				
				triOff = i*6;
				arIndex[triOff+0] = iOff+0;
				arIndex[triOff+1] = iOff+1;
				arIndex[triOff+2] = iOff+3;
				arIndex[triOff+3] = iOff+3;
				arIndex[triOff+4] = iOff+1;
				arIndex[triOff+5] = iOff+2;
			}	
			// set zeros for all positions
			for (i=0; i<arPosition.length; i++)
			{
				arPosition[i] = 0;
			}
			
			// Only UVs and indices are uploaded here, because they never change; positions,
			// colors, translations and angles are re-put on every renderFast call.
			bufUV.put(arUV);
			((Buffer) bufUV).rewind();
			bufIndex.put(arIndex);
			((Buffer) bufIndex).rewind();
			
			// store indices in a VBO
			IntBuffer ib = Utility.newIntBuffer(1);
			GL20.gl.glGenBuffers(1, ib);
			bufIndexHandle = ib.get(0);
			GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
			// The size is in bytes at 4 per int, which matches the GL_UNSIGNED_INT type used by
			// glDrawElements.
			GL20.gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufIndex.capacity()*4, bufIndex, GLES20.GL_STATIC_DRAW);
			
		}
		createFastBuffers = false;
	}
	
	private void deleteFastBuffers()
	{
		if (bufIndexHandle!=-1)
		{
			// clean up VBO
			IntBuffer ib = Utility.newIntBuffer(1);
			ib.put(bufIndexHandle);
			((Buffer) ib).rewind();
			GL20.gl.glDeleteBuffers(1, ib);
			bufIndexHandle = -1;
		}
		// nullify local buffers
		bufPosition = null;
		bufUV = null;
		bufTranslation = null;
		bufAngle = null;
		bufColor = null;
		bufIndex = null;		
		arPosition = null;
		arUV = null;
		arTranslation = null;
		arAngle = null;
		arColor = null;
		arIndex = null;
		// Re-arming this makes the next fast render allocate fresh arrays and a new GL index
		// buffer.
		createFastBuffers = true;
	}
	
	public void delete()
	{
		deleteFastBuffers();
	}

	/**
	 * The pool size is fixed at construction; a slot's alive flag decides whether it is updated or
	 * reused for a spawn.
	 */
	protected final Particle[] _particles;

	public class Particle
	{
		public Vector3 startVelocity = new Vector3();
		public Vector3 destVelocity = new Vector3();
		public Vector3 startScale = new Vector3();
		public Vector3 destScale = new Vector3();
		public float startAngle;
		public float destAngle;
		public float angularVelocity;
		public float lifetime;
		public Vector4[] partColorGraph = null;
		public boolean alive = false;
		
		protected Vector3 _velocity = new Vector3(0,0,0);
		protected Vector3 _scale = new Vector3(1,1,1);
		protected Vector4 _color = new Vector4(1,1,1,1);
		protected Vector3 _position = new Vector3(0,0,0);
		protected float _angle = 0;
		private boolean _useAngles = false;
		private boolean _useScale = false;
		
		protected float _timeElapsed = 0;
		
		/**
		 * This resets only motion, scale, angle endpoints and lifetime. angularVelocity,
		 * partColorGraph and the current _color, _scale and _angle carry over from the slot's
		 * previous life unless particleSetup sets them.
		 */
		void reset()
		{
			_position.set(0,0,0);
			_timeElapsed = 0;
			startVelocity.set(0,0,0);
			destVelocity.set(0,0,0);
			startScale.set(1,1,1);
			destScale.set(1,1,1);
			// set defaults
			startAngle = 0;
			destAngle = 0;			
			lifetime = 1;
		}
		
		public Vector3 getPosition() { return _position; }
		
		/**
		 * Call this after the start/dest values are set. With equal angles the angle is fixed at
		 * startAngle. With all-1 scales, _scale is left at whatever it currently holds, which is
		 * 1,1,1 for a fresh particle.
		 */
		public void setUsageFlags()
		{
			if (startAngle != destAngle)
			{
				_useAngles = true;
			} else {
				_useAngles = false;
				_angle = startAngle;
			}
			// set _useScale based on any deviation in size
			if (startScale.x == 1 && startScale.y == 1 && startScale.z == 1 &&
				destScale.x == 1 && destScale.y == 1 && destScale.z == 1 )
			{
				_useScale = false;
			} else {
				_useScale = true;
			}
		}
		
		/**
		 * Updates particle. Returns false only if particle has died, and should not be rendered
		 */
		public boolean update(float timeElapsed)
		{
			boolean updated = false;
			_timeElapsed += timeElapsed;
			
			// A particle exactly at its lifetime still updates once; it dies only after passing
			// it.
			if (_timeElapsed > lifetime)
			{
				alive = false;
			} else {
				// For example, lifetime 2 and 0.5 elapsed gives 0.25, so velocity is 0.75 of
				// startVelocity plus 0.25 of destVelocity.
				float lifePercentage = _timeElapsed/lifetime;
				float lpNeg = 1-lifePercentage;
				
				// set velocity based on starting and ending values, along with amount of life 'used up'
				_velocity.x = startVelocity.x * lpNeg + destVelocity.x * lifePercentage; 
				_velocity.y = startVelocity.y * lpNeg + destVelocity.y * lifePercentage;
				_velocity.z = startVelocity.z * lpNeg + destVelocity.z * lifePercentage;
						
				// apply start/end color, if use is warranted
				if (_useColor)
				{
					if (colorGraph==null)
					{
						_color.x = startColor.x * lpNeg + destColor.x * lifePercentage;
						_color.y = startColor.y * lpNeg + destColor.y * lifePercentage;
						_color.z = startColor.z * lpNeg + destColor.z * lifePercentage;
						_color.a = startColor.a * lpNeg + destColor.a * lifePercentage;
					} else {
						ParticleSystem.vec4FromGraph(_color, lifePercentage, colorGraph);
					}
				}
				// apply color from particle itself
				if (partColorGraph!=null)
				{
					// A per-particle graph is applied after the system color, so it overwrites
					// that result.
					ParticleSystem.vec4FromGraph(_color, lifePercentage, partColorGraph);
				}
				
				// apply start/end scale, if use is warranted
				if (_useScale)
				{
					_scale.x = startScale.x * lpNeg + destScale.x * lifePercentage;
					_scale.y = startScale.y * lpNeg + destScale.y * lifePercentage;
					_scale.z = startScale.z * lpNeg + destScale.z * lifePercentage;
				}				
				// apply start/end angle, if use is warranted
				if (_useAngles)
				{
					_angle = startAngle * lpNeg + destAngle * lifePercentage;
				} else {
					// otherwise, just rotate based on force
					_angle += angularVelocity * timeElapsed;
				}
				
				// update position based on calculated velocity
				_position.x += _velocity.x * timeElapsed;
				_position.y += _velocity.y * timeElapsed;
				_position.z += _velocity.z * timeElapsed;
				
				updated = true;
			}
			return updated;
		}
		
		/**
		 * The caller must already have bound the shader and set up the mesh frame; this only sets
		 * per-particle uniforms and draws.
		 */
		public void render(RenderManager rm, ShaderProgram sp, Mesh m)
		{		
			sp.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_TRANSLATION, _position);
			sp.setUniform(ShaderProgram.ARG_UNIFORM_COLOR0, _color);
			sp.setUniform(ShaderProgram.ARG_UNIFORM_VEC3_SCALE, _scale);
			sp.setUniform(ShaderProgram.ARG_UNIFORM_FLOAT_ANGLE, _angle);
			
			m.renderFrame_render();
		}
	}
	
	public ParticleSystem()
	{
		// create particle array
		_particles = new Particle[maxParticleCount()];

		// populate array with new particles
		for (int i=0; i<_particles.length; i++)
		{
			_particles[i] = newParticle();
		}
		
	}
	
	public float getTimeElapsed()
	{
		return sTimeElapsed;
	}
	
	/**
	 * Returns the number of alive particles
	 */
	public int getNumParticles()
	{
		return _numParticles;
	}
	
	/**
	 * Maximum number of particles that should ever exist concurrently for this particle system.
	 */
	protected int maxParticleCount()
	{
		return 32;
	}
	
	protected Particle newParticle()
	{
		return new Particle();
	}
	
	protected void setUsageFlags()
	{
		// Disables the color blend only when both colors are opaque white and there is no graph,
		// because then interpolation would change nothing.
		if ( 
			startColor.x == 1 && startColor.y == 1 && startColor.z == 1 && startColor.a == 1 &&
			destColor.x == 1 && destColor.y == 1 && destColor.z == 1 && destColor.a == 1 && 
			colorGraph == null
		)
		{
			_useColor = false;
		} else {
			_useColor = true;
		}
	}
	
	public void update(float timeElapsed)
	{
		// This count is captured before any spawn or death, so the final check can still flag a
		// frame in which the last particle died.
		int startingNumParticles = _numParticles;
		
		// spawn new particles
		int createNew = 0;
		if (enableSpawning)
		{
			if (spawnBurst > 0)
			{
				createNew = spawnBurst;
				enableSpawning = false;
			} else if (_numParticles < maxParticleCount()) {
				// if we're not maxed out for # of particles, spawn some.
				_timeSinceLastSpawn += timeElapsed;
				// Example with spawnRate 1 and an offset of 0: an accumulated 2.5 passes twice,
				// leaving 0.5 and createNew 2. The count is not capped here; requests beyond the
				// free slots found in the loop below are simply dropped.
				while (_timeSinceLastSpawn + _nextSpawnRateVariance > spawnRate)
				{
					_timeSinceLastSpawn -= (spawnRate+_nextSpawnRateVariance); 
					_nextSpawnRateVariance = GlobalRand.floatRange(-spawnRateVariance, spawnRateVariance);
					createNew += 1;
				}		
			}
		}
		
		// update particles
		Particle p;
		float fakeTimeElapsed;
		boolean result;
		for (int i=0; i<_particles.length; i++)
		{
			p = _particles[i];
			if (p.alive)
			{
				// let particle update
				result = p.update(timeElapsed);
				// if update resulted in particle no longer being alive, decrement counter
				if (!result)
				{
					_numParticles--;
				}
			} else {
				// only create new particles if over timer
				if (createNew > 0)
				{
					// distribute out the number of particles
					fakeTimeElapsed = 0;
					// Staggers a timed batch so each particle looks as if it had spawned on
					// schedule. With three pending, the particles are pre-aged by 2, 1 and 0 times
					// spawnRate. Burst particles all start at age 0.
					if (createNew > 1 && spawnBurst == 0)
					{
						fakeTimeElapsed = (createNew-1) * spawnRate;
					}

					particleSetup(p);
					p.setUsageFlags();
					
					// update particle
					p.update(fakeTimeElapsed);
		
					if (p.alive) _numParticles += 1;
					createNew -= 1;
				}
			}
		}
		
		// update animation data
		if (animLastFrame>0)
		{
			_animTimeElapsed += timeElapsed;
			_animCurrentFrame = (int)(_animTimeElapsed * animFramerate);
			_animCurrentFrame += animFrameOffset;
			// Example: 0.6 elapsed at framerate 20 gives 12; with offset 0 and animLastFrame 9, 12
			// mod 10 gives frame 2.
			_animCurrentFrame %= animLastFrame+1;
		}
		
		// update time elapsed
		sTimeElapsed += timeElapsed;
		
		if (_numParticles > 0 || startingNumParticles > 0)
		{
			fastBuffersNeedUpdate = true;
		}
	}
	
	public void render(RenderManager rm, Vector3 systemOrigin)
	{
		render(rm, systemOrigin.x, systemOrigin.y, systemOrigin.z, null);
	}
	public void render(RenderManager rm, Vector3 systemOrigin, Vector3 direction)
	{
		render(rm, systemOrigin.x, systemOrigin.y, systemOrigin.z, direction);
	}
	public void render(RenderManager rm, float originX, float originY, float originZ)
	{
		render(rm, originX, originY, originZ, null);
	}
	/**
	 * The per-particle path rebuilds the model matrix on each call, from optional flow
	 * orientation, optional Z rotation and the origin translation, before drawing live particles
	 * one by one.
	 */
	public void render(RenderManager rm, float originX, float originY, float originZ, Vector3 direction)
	{		
		if (!useFastRendering)
		{
			Mesh m = rm.meshManager.getMeshByName(meshName);
			ShaderProgram sp = rm.shaderManager.getProgram(shaderName);		
			rm.bind(sp);
			
			sp.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
			rm.texManager.bindTextureID(texName);
			
			if (direction != null && flowDirection != null)
			{
				handleOrientation(rm, direction);
			} else {
				rm.matModelIdentity();
			}
			if (orientOnZ)
			{
				// Rotates about Z by the camera direction's Z angle minus 90.
				float angle = rm.getCamera().getDirection().angleZ() - 90;
				rm.matModelRotate(angle, 0,0,1);
			}
			rm.matModelTranslate(originX, originY, originZ);
			rm.bindTransforms();
	
			renderStart(rm, sp, m);
			
			// setup meshframe render
			m.renderFrame_setup(sp, _animCurrentFrame, -1, 0);			
			
			// render particles
			Particle p;
			for (int i=0; i<_particles.length; i++)
			{				
				p = _particles[i];
				if (p.alive)
				{
					p.render(rm, sp, m);
				}
			}	
	
			m.renderFrame_clear();
		
			renderEnd(rm);
			
		} else {
			// Lazily creates the fast buffers, then hands over to renderFast.
			initFastBuffers();
			renderFast(rm, originX, originY, originZ, direction);
		}

	}
	
	public void renderFast(RenderManager rm, float originX, float originY, float originZ, Vector3 direction)
	{
		// Without an index buffer, for example when renderFast is called directly before any fast
		// render, it returns silently.
		if (bufIndexHandle==-1) return;
		// bind shader and texture
		ShaderProgram sp = rm.shaderManager.getProgram(shaderName);	
		rm.bind(sp);
		rm.texManager.bindTextureID(texName);				
		
		// set up model matrix
		rm.matModelIdentity();
		rm.matModelTranslate(originX, originY, originZ);
		rm.bindTransforms();
		
		// setup other pertinet stuffs: camera uniforms, attributes, etc
		matFacing.set(rm.getCamera().getMatCamera());
		matFacing.getTranslation(vecScratch);
		matFacing.translate(-vecScratch.x,-vecScratch.y, -vecScratch.z);
		Matrix4.invert(matFacing, matFacing);
		
		sp.setUniform(ShaderProgram.ARG_UNIFORM_MATRIX_MISC, matFacing);
		
		if (fastBuffersNeedUpdate)
		{
			int i,j, iOff, arOff1, arOff3, arOff4;
			Particle p;
			for (i=0;i<_particles.length; i++)
			{
				p = _particles[i];
				iOff = i*4;
				for (j=0; j<4; j++)
				{
					arOff1 = (iOff+j); // arrays with 1 float per cell
					arOff3 = (iOff*3)+(j*3); // arrays with 3 floats per cell
					arOff4 = (iOff*4)+(j*4); // arrays with 4 floats per cell
					if (p.alive)
					{
						// corner offsets are +/-0.5, scaled by particle size
						switch(j)
						{
						// Each quad corner is plus or minus 0.5 along local X and Y, scaled by the
						// particle's x and z scale; position z stays 0.
						case 0: arPosition[arOff3+0]=( 0.5f) * p._scale.x;arPosition[arOff3+1]=(-0.5f) * p._scale.z; break;
						case 1: arPosition[arOff3+0]=( 0.5f) * p._scale.x;arPosition[arOff3+1]=( 0.5f) * p._scale.z; break;
						case 2: arPosition[arOff3+0]=(-0.5f) * p._scale.x;arPosition[arOff3+1]=( 0.5f) * p._scale.z; break;
						case 3: arPosition[arOff3+0]=(-0.5f) * p._scale.x;arPosition[arOff3+1]=(-0.5f) * p._scale.z; break;
						}
						
						arColor[arOff4+0] = p._color.x;
						arColor[arOff4+1] = p._color.y;
						arColor[arOff4+2] = p._color.z;
						arColor[arOff4+3] = p._color.a;
						
						arAngle[arOff1] = p._angle;
						
						arTranslation[arOff3+0] = p._position.x;
						arTranslation[arOff3+1] = p._position.y;
						arTranslation[arOff3+2] = p._position.z;
					} else {
						for (int k=0; k<3; k++)
						{
							arPosition[arOff3+k] = 0;
						}
					}
				}
			}
			
			fastBuffersNeedUpdate = false;
		} 
		
		// These arrays are put to the GPU on every call, even when the refill above was skipped.
		bufPosition.put(arPosition);
		((Buffer) bufPosition).rewind();
		bufColor.put(arColor);
		((Buffer) bufColor).rewind();
		bufTranslation.put(arTranslation);
		((Buffer) bufTranslation).rewind();
		bufAngle.put(arAngle);
		((Buffer) bufAngle).rewind();
		
		// attach vertex data, transform data
		sp.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION, bufPosition);	
		sp.setAttribute(ShaderProgram.ARG_ATTRIB_TEXCOORD0, bufUV);
		sp.setAttribute(ShaderProgram.ARG_ATTRIB_COLOR0, bufColor);
		sp.setAttribute(ShaderProgram.ARG_ATTRIB_POSITION_BLEND, bufTranslation);
		sp.setAttribute(ShaderProgram.ARG_ATTRIB_FLOAT_SIZE, bufAngle);
		
		// set texture
		sp.setSample(ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		rm.texManager.bindTextureID(texName);
		
		// activate index buffer
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
		
		// render
		GL20.gl.glDrawElements(GLES20.GL_TRIANGLES, bufIndex.capacity(), GLES20.GL_UNSIGNED_INT, 0);
	}

	

	/**
	 * Reloads the mesh and texture by name and drops the fast buffers, so the next fast render
	 * rebuilds them with a new GL index buffer.
	 */
	public void reload(RenderManager rm)
	{
		if (meshName!=null) rm.meshManager.createMeshFromFile(meshName);
		if (texName!=null) rm.texManager.loadTextureFromPath(texName);
		deleteFastBuffers();
	}
	
	/**
	 * The rotation axis is the normalised cross product of flowDirection and newDirection. The
	 * angle comes from acos of their dot product, which is only in range when both vectors have
	 * unit length.
	 */
	protected void handleOrientation(RenderManager rm, Vector3 newDirection)
	{
		if (orientScratch==null) orientScratch = new Vector3();
		
		Vector3.crossProduct(orientScratch, flowDirection, newDirection);
		orientScratch.normalize();
		float angle = (float)Math.acos(newDirection.dotProduct(flowDirection)) * 57.295776f;

		rm.matModelCreateRotation(angle, orientScratch.x, orientScratch.y, orientScratch.z);
	}
	
	// scratch vector to calculate rotation direction
	private Vector3 orientScratch;
	
	protected void renderStart(RenderManager rm, ShaderProgram sp, Mesh m)
	{
		renderStart(rm);
	}
	protected void renderStart(RenderManager rm)
	{
		
	}
	protected void renderEnd(RenderManager rm)
	{
		
	}
	
	/**
	 * Subclasses override this to set velocities, scales, lifetime and colors, keeping the reset
	 * and placement done here. A spawnRangeX of 2 places x uniformly in -2..2.
	 */
	public void particleSetup(Particle p)
	{
		p.reset();
		Vector3 particlePos = p.getPosition();
		
		if (spawnDomain==null)
		{
			float rX = 0;
			float rY = 0;
			float rZ = 0;
			if (spawnRangeX>0.01f)
			{
				rX = GlobalRand.floatRange(-spawnRangeX, spawnRangeX);
			}
			if (spawnRangeY>0.01f)
			{
				rY = GlobalRand.floatRange(-spawnRangeY, spawnRangeY);
			}
			if (spawnRangeZ>0.01f)
			{
				rZ = GlobalRand.floatRange(-spawnRangeZ, spawnRangeZ);
			}		
			
			particlePos.set(rX,rY,rZ);
		} else {
			spawnDomain.generate(particlePos);
		}

		p.alive = true;
	}
	
	/**
	 * Linearly blends the two keyframes around percentageComplete. With 3 entries and 0.75: 0.75
	 * times lastIndex 2 gives 1.5, so lower 1, upper 2 and amount 0.5, which is halfway between
	 * graph[1] and graph[2]. At 1.0 both indices clamp to 2 and amount is 0. The graph must hold
	 * at least one entry.
	 */
	public static void vec4FromGraph(Vector4 dest, float percentageComplete, Vector4[] graph)
	{
		int lastIndex = graph.length - 1;
		float valAdjusted = percentageComplete * lastIndex;
		int indexLower = (int)(valAdjusted);
		int indexUpper = ((int)(valAdjusted))+1;

		// clamp indices to the last graph entry
		if (indexLower>=lastIndex) indexLower = lastIndex;
		if (indexUpper>=lastIndex) indexUpper = lastIndex;
		
		// get proportion from lower to upper
		float amount = valAdjusted - indexLower;
		
		// setup colorMain to be lower, then blend with colorBlend, the upper
		Vector4 main = graph[indexLower];
		Vector4 blend = graph[indexUpper];
		
		float oneMinusAmount = 1-amount;
		float X = main.x * oneMinusAmount + blend.x * amount; 
		float Y = main.y * oneMinusAmount + blend.y * amount; 
		float Z = main.z * oneMinusAmount + blend.z * amount; 
		float A = main.a * oneMinusAmount + blend.a * amount; 
		
		dest.x = X;
		dest.y = Y;
		dest.z = Z;
		dest.a = A;
	
	}
}
