package valrarix._engine30;

import java.nio.FloatBuffer;

/**
 * Something in the scene that a ThingManager updates, renders and passes touches to: a position
 * (origin), an optional name to find it by (targetName) and its manager (owner). Subclasses give
 * update and render; visibility and touch use the origin projected by checkVisibility.
 */
public abstract class Thing {
	public final Vector3 origin = new Vector3();
	public String targetName = null;
	/**
	 * Set to null by onDelete.
	 */
	public ThingManager owner = null;
	/** World-space radius about origin that still counts as in view. */
	protected float visibilityRadius = 1;
	/** Screen-space radius about the projected origin that takes touches; 0 takes none. */
	protected float touchRadius = 0;
	/** Origin in screen space (-1..1, y up) as of the last checkVisibility. */
	protected float screenX = 0, screenY = 0;
	private boolean visible = true;
	private boolean deleted = false;

	public abstract void update(float timeDelta);

	protected abstract void render(RenderManager rm);

	/** Marks this Thing for removal; its manager drops it (calling onDelete) on its next update. */
	public void delete() {
		deleted = true;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/** Called once when the manager drops this Thing. */
	public void onDelete() {
		// Also set here, so a Thing dropped without delete() still reports itself deleted.
		deleted = true;
		owner = null;
	}

	/**
	 * Projects origin with the projection-times-view matrix: the Thing is visible when its sphere
	 * of visibilityRadius (roughly, in clip space) is in front of the eye and inside the view.
	 */
	public void checkVisibility(Matrix4 matViewProj) {
		final FloatBuffer m = matViewProj._mBuffer;
		final float x = origin.x, y = origin.y, z = origin.z;
		// The matrix is read column-major, as GL stores it: the element at row r, column c is at
		// c*4+r. Origin is taken with w = 1.
		final float cx = m.get(0)*x + m.get(4)*y + m.get(8)*z + m.get(12);
		final float cy = m.get(1)*x + m.get(5)*y + m.get(9)*z + m.get(13);
		final float cz = m.get(2)*x + m.get(6)*y + m.get(10)*z + m.get(14);
		final float cw = m.get(3)*x + m.get(7)*y + m.get(11)*z + m.get(15);
		// A point is inside the view when each of |cx|, |cy| and |cz| is at most cw. The radius
		// widens that bound. Example: cw 5 and radius 1 let |cx| reach 6.
		final float limit = cw + visibilityRadius;
		visible = limit > 0 && Math.abs(cx) <= limit && Math.abs(cy) <= limit && Math.abs(cz) <= limit;
		// Behind the eye (cw ≤ 0) there is no divide, and the last screen position is kept.
		if (cw > 0) {
			screenX = cx / cw;
			screenY = cy / cw;
		}
	}

	public void updateIfVisible(float timeDelta) {
		if (visible) update(timeDelta);
	}

	public void renderIfVisible(RenderManager rm) {
		if (visible && !deleted) render(rm);
	}

	/** Rebuilds GL objects after a context change; a Thing that holds none has nothing to do. */
	public void reload(RenderManager rm) {
	}

	/**
	 * Tests a touch at (x, y) in screen space (see Utility.normalizeTouchX/Y) against the
	 * projected origin, x scaled by aspect (width/height) so the touch area is round. A hit with
	 * trigger set is passed to onTouch(type). Returns whether it hit.
	 */
	public boolean checkTouch(float x, float y, float aspect, boolean trigger, int type) {
		if (!visible || touchRadius <= 0) return false;
		// Scaling x by width/height puts both axes in units of half the height. Example: with
		// aspect 2, an x offset of 0.1 counts as 0.2.
		final float dx = (x - screenX) * aspect;
		final float dy = y - screenY;
		final boolean hit = dx*dx + dy*dy <= touchRadius*touchRadius;
		if (hit && trigger) onTouch(type);
		return hit;
	}

	/** A touch of the given type (a MotionEvent action) hit this Thing. */
	protected void onTouch(int type) {
	}
}
