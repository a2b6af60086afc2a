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
		AppContext.setContext(RuntimeEnvironment.getApplication());
		GL20.resetState();
		GpuLog.calls.clear();
		rm = new RenderManager(AppContext.getContext());
	}

	@Test
	public void shaderProgramsFromRawSources() {
		ShaderProgram p = rm.shaderManager.createProgram("p_basic", "particle_basic_vs", "particle_basic_ps");
		assertSame(p, rm.shaderManager.getProgram("p_basic"));
		assertTrue(p.getArgumentID(ARG_ATTRIB_POSITION) >= 0);
		assertTrue(p.hasArgument(ARG_UNIFORM_COLOR0));
		assertFalse(p.hasArgument(ARG_ATTRIB_NORMAL));
		p.setUniform(ARG_ATTRIB_NORMAL, 1f); // absent: skipped
		try {
			p.setUniform(ARG_UNIFORM_VEC3_SCALE, 1f);
			fail("size mismatch");
		} catch (RuntimeException expected) {
		}
		ShaderProgram cam = rm.shaderManager.createProgram("hardware_camera", "hardwarecamera_vs", "hardwarecamera_ps");
		assertTrue(cam.hasArgument(ARG_SAMPLE_CAMERA) && cam.hasArgument(ARG_UNIFORM_MATRIX_CAMERA_TEXTURE));
		assertTrue(rm.shaderManager.createProgram("simple", "simple_vs", "simple_ps").hasArgument(ARG_SAMPLE_DIFFUSE));
	}

	@Test(expected = RuntimeException.class)
	public void failedLinkThrows() {
		new ShaderProgram(GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER), GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER));
	}
}
