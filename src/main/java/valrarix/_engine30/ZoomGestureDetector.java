package valrarix._engine30;

import android.view.MotionEvent;

/**
 * Turns a two-finger pinch into zoom steps: each move reports how far the fingers spread or
 * closed, as a share of the surface's larger side.
 */
public class ZoomGestureDetector {
	public interface ZoomListener {
		void onZoomIn(float percentage);
		void onZoomOut(float percentage);
	}
	
	private final ZoomListener listener;
	private float surfaceSize = 1.0f;
	private float lastDistance = -1.0f; // below zero while no pinch is going on
	
	public ZoomGestureDetector(final ZoomListener listener) {
		this.listener = listener;
	}
	
	public void updateSurfaceDimensions(final int width, final int height) {
		// At least 1, so a 0x0 surface never makes change divide by zero.
		surfaceSize = Math.max(1, Math.max(width, height));
	}
	
	public boolean onTouchEvent(final MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// A pinch starts only when the second finger comes down. A third finger does not
				// restart it.
				if (event.getPointerCount() == 2) {
					lastDistance = distance(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (lastDistance >= 0.0f && event.getPointerCount() >= 2) {
					final float distance = distance(event);
					// Example: on a 1000 px surface, fingers moving from 200 to 250 px apart give
					// onZoomIn(0.05).
					final float change = (distance - lastDistance) / surfaceSize;
					lastDistance = distance;
					if (change > 0.0f) {
						listener.onZoomIn(change);
					} else if (change < 0.0f) {
						listener.onZoomOut(-change);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// the pinch ends when any finger lifts
				lastDistance = -1.0f;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				lastDistance = -1.0f;
				break;
		}
		// Every event is reported as consumed, including those that are not part of a pinch.
		return true;
	}
	
	private static float distance(final MotionEvent event) {
		final float dx = event.getX(0) - event.getX(1);
		final float dy = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(dx*dx + dy*dy);
	}
}
