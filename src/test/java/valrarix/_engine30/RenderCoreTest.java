/*
 * Exercises the engine's rendering core under Robolectric, with GpuLog shadowing GL calls. It
 * covers shader programs built from raw vertex and fragment sources and queried for their
 * arguments, link failure, and the order in which model transforms compose into the
 * model-view-projection uniform. It also covers a particle system's spawning, ageing, death and
 * its two render paths. Each test starts from a fresh RenderManager with cleared GL state and call
 * log, so GpuLog.calls and GpuLog.matrices hold only what that test caused. Several assertions
 * compare the exact sequence of logged calls, so any extra or reordered GL call changes them.
 */
package valrarix._engine30;

import static org.junit.Assert.*;
import static valrarix._engine30.ShaderProgram.*;

import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpuLog.class)
public class RenderCoreTest {
	private RenderManager rm;

	@Before
	public void setUp() {
		// The application context must be set before the RenderManager is built, since the manager
		// is constructed from AppContext.getContext().
		AppContext.setContext(RuntimeEnvironment.getApplication());
		// Resetting GL state and clearing the shadow's call log keeps one test's calls and
		// uniforms out of the next test's exact-sequence assertions.
		GL20.resetState();
		GpuLog.calls.clear();
		rm = new RenderManager(AppContext.getContext());
	}

	@Test
	public void shaderProgramsFromRawSources() {
		// The program is registered under its first argument, so a later getProgram with that name
		// returns the very same object.
		ShaderProgram p = rm.shaderManager.createProgram("p_basic", "particle_basic_vs", "particle_basic_ps");
		assertSame(p, rm.shaderManager.getProgram("p_basic"));
		assertTrue(p.getArgumentID(ARG_ATTRIB_POSITION) >= 0);
		assertTrue(p.hasArgument(ARG_UNIFORM_COLOR0));
		assertFalse(p.hasArgument(ARG_ATTRIB_NORMAL));
		p.setUniform(ARG_ATTRIB_NORMAL, 1f); // absent: skipped
		try {
			// An argument the program does have, given a value whose float count differs from its
			// declared size, must throw rather than be skipped.
			p.setUniform(ARG_UNIFORM_VEC3_SCALE, 1f);
			fail("size mismatch");
		} catch (RuntimeException expected) {
		}
		ShaderProgram cam = rm.shaderManager.createProgram("hardware_camera", "hardwarecamera_vs", "hardwarecamera_ps");
		assertTrue(cam.hasArgument(ARG_SAMPLE_CAMERA) && cam.hasArgument(ARG_UNIFORM_MATRIX_CAMERA_TEXTURE));
		assertTrue(rm.shaderManager.createProgram("simple", "simple_vs", "simple_ps").hasArgument(ARG_SAMPLE_DIFFUSE));
		ShaderProgram attr = rm.shaderManager.createProgram("p_attr", "particle_attr_vs", "particle_attr_ps");
		// Clearing the matrix log first means the containsKey check below can only pass if this
		// setUniform uploaded the matrix under the argument's location.
		GpuLog.matrices.clear();
		attr.setUniform(ARG_UNIFORM_MATRIX_MISC, java.nio.FloatBuffer.wrap(new float[16])); // a mat4, as the shader declares
		assertTrue(GpuLog.matrices.containsKey(attr.getArgumentID(ARG_UNIFORM_MATRIX_MISC)));
	}

	@Test
	public void failedLinkThrows() {
		// Two freshly created shader objects, never given source or compiled, cannot link, so the
		// constructor is expected to throw with this exact message.
		RuntimeException e = assertThrows(RuntimeException.class, () -> new ShaderProgram(GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER), GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)));
		assertEquals("Creating program didn't work", e.getMessage());
	}

	@Test
	public void modelOperationsApplyInCallOrder() {
		Camera cam = new Camera(0);
		// Eye at z = 10 looking at the origin with y up, then a 90° lens with near 1 and far 100;
		// the expected x/w of 1/9 is a 1-unit side offset over a depth of 9, since tan 45° = 1.
		cam.setPositionAndLook(0, 0, 10, 0, 0, 0, 0, 1, 0);
		cam.setLensPerspective(90, 1, 100);
		rm.setCamera(cam);
		ShaderProgram p = rm.shaderManager.createProgram("simple", "simple_vs", "simple_ps");
		rm.bind(p);
		// Each call applies on top of the previous one, so rotate-z, rotate-x, then translate is
		// what takes (1, 0, 0) to (1, 0, 1); composing in another order would land the point
		// elsewhere and fail the x/w check.
		rm.matModelCreateRotation(90, 0, 0, 1);
		rm.matModelRotate(90, 1, 0, 0);
		rm.matModelTranslate(1, 0, 0);
		rm.bindTransforms();
		// The matrix is column-major as GL stores it, so the clip position of (1, 0, 0, 1) is
		// column 0 plus column 3: x from m[0] + m[12], y from m[1] + m[13] and w from m[3] +
		// m[15].
		float[] m = GpuLog.matrices.get(p.getArgumentID(ARG_UNIFORM_MATRIX_MODELVIEWPROJ));
		// (1, 0, 0) turns to (0, 1, 0), then (0, 0, 1), then moves to (1, 0, 1): 9 in front of the eye
		float w = m[3] + m[15];
		assertEquals(1 / 9f, (m[0] + m[12]) / w, 1e-5f);
		// Zero y confirms the point lies on the eye's horizontal axis after both rotations.
		assertEquals(0, (m[1] + m[13]) / w, 1e-5f);
	}

	/** Particles living 1 s (the default), red turning blue over their life. */
	static class Sparks extends ParticleSystem {
		Sparks(int burst) {
			// Two colour keys, so colour runs linearly from red at birth to blue at the end of
			// life: a particle aged 0.2 s of 1 s is (0.8, 0, 0.2, 1).
			colorGraph = new Vector4[] { new Vector4(1, 0, 0, 1), new Vector4(0, 0, 1, 1) };
			setUsageFlags();
			// One spawn every 0.1 s with no variance makes spawn counts exact, which the particle
			// test relies on.
			spawnRate = 0.1f;
			spawnRateVariance = 0;
			// A non-zero burst spawns that many particles at once; the particle test expects it
			// only on the first update.
			spawnBurst = burst;
		}
	}

	@Test
	public void particlesSpawnAgeDieAndRender() {
		Sparks s = new Sparks(0);
		s.update(0.35f); // three 0.1 s intervals: aged 0.2, 0.1 and 0 s
		assertEquals(3, s.getNumParticles());
		assertEquals(0.8f, s._particles[0]._color.x, 1e-4f);
		assertEquals(0.2f, s._particles[0]._color.z, 1e-4f);
		s.enableSpawning = false;
		// With spawning off, 0.85 s more takes the three particles to ages 1.05, 0.95 and 0.85 s:
		// the first passes its 1 s life and dies, leaving two, and the second's blue is 0.95.
		s.update(0.85f);
		assertEquals(2, s.getNumParticles());
		assertFalse(s._particles[0].alive);
		assertEquals(0.95f, s._particles[1]._color.z, 1e-4f);

		// a long frame (as after a pause) ages new particles past their life: only the living count
		Sparks paused = new Sparks(0) {
			@Override
			public void particleSetup(Particle p) {
				super.particleSetup(p);
				// A 0.45 s life makes the 1.2 s update spawn twelve particles aged 1.1 down to 0
				// s, of which only the five aged 0 to 0.4 s are alive.
				p.lifetime = 0.45f;
			}
		};
		paused.update(1.2f);
		int alive = 0;
		for (ParticleSystem.Particle p : paused._particles) if (p.alive) alive++;
		assertEquals(5, alive);
		// getNumParticles must count only living particles, not every one spawned in the long
		// frame.
		assertEquals(alive, paused.getNumParticles());

		Sparks burst = new Sparks(5);
		burst.update(0.1f);
		burst.update(0.1f);
		assertEquals(5, burst.getNumParticles()); // once only
		burst.update(1f);
		// A further second ages the burst past its 1 s life, so none remain.
		assertEquals(0, burst.getNumParticles());

		Camera cam = new Camera(0);
		cam.setPositionAndLook(0, -10, 0, 0, 0, 0, 0, 0, 1);
		cam.setLensPerspective(60, 0.1f, 100);
		rm.setCamera(cam);
		rm.shaderManager.createProgram("p_basic", "particle_basic_vs", "particle_basic_ps");
		// Only the two living particles of s are drawn, the older one (age 0.95 s) first: one
		// texture bind, then a colour and a draw per particle.
		s.render(rm, new Vector3(1, 2, 3));
		int tex = rm.texManager.getTextureInfo("white_dot").glID;
		// The colours are the red-to-blue mix at ages 0.95 and 0.85 s, and the bound texture is
		// the one the manager knows as "white_dot".
		assertEquals(java.util.Arrays.asList("tex " + tex, "color 0.05 0.00 0.95 1.00", "draw 1536", "color 0.15 0.00 0.85 1.00", "draw 1536"), GpuLog.calls);
		GpuLog.calls.clear();
		// The fast path uses the attribute-based program: per-vertex attributes are fed and a
		// single draw covers all particles, with no per-particle colour call.
		s.useFastRendering = true;
		s.shaderName = "p_attr";
		ShaderProgram fast = rm.shaderManager.createProgram("p_attr", "particle_attr_vs", "particle_attr_ps");
		s.render(rm, 1, 2, 3);
		// corner, uv, colour, translation and angle each reach the program
		assertEquals(java.util.Arrays.asList("attrib 3", "attrib 2", "attrib 4", "attrib 3", "attrib 1", "draw 192"), GpuLog.calls);
		assertTrue(GpuLog.matrices.containsKey(fast.getArgumentID(ARG_UNIFORM_MATRIX_MISC)) && fast.hasArgument(ARG_SAMPLE_DIFFUSE));

		// reloads after a fast render free each GL buffer once (GL reuses freed names)
		GpuLog.calls.clear();
		// Two reloads after a fast render: every logged call must be distinct and there must be
		// more than two, so what the first reload released is not released again by the second.
		s.reload(rm);
		s.reload(rm);
		assertEquals(new java.util.HashSet<>(GpuLog.calls).size(), GpuLog.calls.size());
		assertTrue(GpuLog.calls.size() > 2);
	}
}
