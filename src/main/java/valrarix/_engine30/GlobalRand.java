package valrarix._engine30;

import java.util.Random;

/** The engine's shared random source. */
public class GlobalRand {
	private static final Random random = new Random();

	/** A uniformly distributed value in [min, max). */
	public static float floatRange(float min, float max) {
		// nextFloat() is in [0, 1), so min is reachable and max is not; min == max always gives
		// min.
		return min + random.nextFloat() * (max - min);
	}

	/** A region that random points are drawn from, e.g. where a ParticleSystem spawns particles. */
	public interface Domain {
		/** Writes a random point of the domain into dest. */
		void generate(Vector3 dest);
	}
}
