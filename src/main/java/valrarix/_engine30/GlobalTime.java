package valrarix._engine30;

/** Measures the time between frames: call updateTime() once per frame. */
public class GlobalTime {
	private long lastNanos = -1;
	private float timeDelta = 0;

	/** Takes the time since the previous call (0 on the first call) as this frame's time. */
	public void updateTime() {
		final long now = System.nanoTime();
		// -1 marks that there was no previous call. Example: 16,666,667 ns between calls gives
		// about 0.0167 s.
		timeDelta = lastNanos < 0 ? 0 : (now - lastNanos) / 1e9f;
		lastNanos = now;
	}

	/** Seconds between the last two updateTime() calls. */
	public float getTimeDelta() {
		return timeDelta;
	}
}
