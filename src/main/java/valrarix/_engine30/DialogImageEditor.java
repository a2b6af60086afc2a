package valrarix._engine30;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Crop dialog of PreferenceCustomImage: shows a bitmap under a frame of the given aspect ratio,
 * which the user pans (drag), zooms (pinch, no smaller than the minimum scale) and turns a quarter
 * at a time. After OK, getModifiedBitmap returns the framed part; after Cancel it returns null.
 * At zoom 1 the frame is the largest rectangle of the aspect ratio that fits in the turned image.
 */
public class DialogImageEditor extends Dialog implements View.OnClickListener {
	private final Activity activity;
	private final Drawable overlay;
	private final EditorView editorView;
	private Bitmap bitmap = null;
	private float aspectRatio = 1.0f;
	/**
	 * Lowest zoom allowed; reset, pinch and setMinScale never go below it.
	 */
	private float minScale = 0.25f;
	private boolean accepted = false;

	// Framing: quarter turns clockwise, zoom, and the bitmap point shown at the frame's centre
	private int quarterTurns = 0;
	private float zoom = 1.0f;
	private float centerX = 0;
	private float centerY = 0;

	public DialogImageEditor(Activity activity, int layoutResID, Drawable overlay, boolean hideWindowTitle, int theme) {
		this(activity, activity.getLayoutInflater().inflate(layoutResID, null), overlay, hideWindowTitle, theme);
	}

	public DialogImageEditor(Activity activity, View layout, Drawable overlay, boolean hideWindowTitle, int theme) {
		super(activity, theme);
		this.activity = activity;
		this.overlay = overlay;
		if (hideWindowTitle) requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A layout given as a View may still sit in an earlier editor's window.
		if (layout.getParent() != null) ((ViewGroup) layout.getParent()).removeView(layout);
		setContentView(layout);

		int[] buttons = { R.id.dialog_image_editor_reset, R.id.dialog_image_editor_rotate_ccw, R.id.dialog_image_editor_rotate_cw,
				R.id.dialog_image_editor_help, R.id.dialog_image_editor_ok, R.id.dialog_image_editor_cancel };
		for (int id : buttons) {
			View button = layout.findViewById(id);
			// Buttons are optional: a layout without one simply lacks that action.
			if (button != null) button.setOnClickListener(this);
		}

		editorView = new EditorView(activity);
		ViewGroup imageLayout = (ViewGroup) layout.findViewById(R.id.dialog_image_editor_image_layout);
		// Removes any EditorView left by an earlier editor on the same layout. It goes backwards
		// so the indices stay valid while removing.
		for (int i = imageLayout.getChildCount() - 1; i >= 0; i--) {
			if (imageLayout.getChildAt(i) instanceof EditorView) imageLayout.removeViewAt(i);
		}
		imageLayout.addView(editorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Width divided by height of the framed part.
	 */
	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
		editorView.invalidate();
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
		// Raising the minimum also raises the current zoom to it.
		zoom = Math.max(zoom, minScale);
		editorView.invalidate();
	}

	/**
	 * Sets the bitmap to frame and resets the framing; null clears it.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// A new bitmap needs its own OK before getModifiedBitmap returns it.
		accepted = false;
		reset();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Returns a new bitmap holding the framed part, at the resolution of the frame at zoom 1, or
	 * null if the dialog was not closed with OK.
	 */
	public Bitmap getModifiedBitmap() {
		if (!accepted || bitmap == null) return null;
		RectF frame = baseFrame();
		// Example: a 4000 x 3000 bitmap at aspect ratio 0.5625 gives a 1687.5 x 3000 frame, so a
		// 1688 x 3000 result. The result is never below 1 x 1.
		Bitmap result = Bitmap.createBitmap(Math.max(1, Math.round(frame.width())), Math.max(1, Math.round(frame.height())), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		// The result has the frame's size, so frameMatrix maps straight into its pixels.
		canvas.drawBitmap(bitmap, frameMatrix(frame), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dialog_image_editor_ok) {
			// Set before dismiss, so a dismiss listener already gets the bitmap from
			// getModifiedBitmap. Cancel leaves it false.
			accepted = true;
			dismiss();
		} else if (id == R.id.dialog_image_editor_cancel) {
			cancel();
		} else if (id == R.id.dialog_image_editor_reset) {
			reset();
		} else if (id == R.id.dialog_image_editor_rotate_ccw) {
			// Adding 3 is one turn back without going negative: 0 becomes 3.
			quarterTurns = (quarterTurns + 3) % 4;
			editorView.invalidate();
		} else if (id == R.id.dialog_image_editor_rotate_cw) {
			quarterTurns = (quarterTurns + 1) % 4;
			editorView.invalidate();
		} else if (id == R.id.dialog_image_editor_help) {
			new AlertDialog.Builder(activity)
				.setTitle(R.string.dialog_image_editor_help)
				.setMessage(R.string.dialog_image_editor_help_content)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		}
	}

	private void reset() {
		quarterTurns = 0;
		// Zoom 1 unless the minimum is higher.
		zoom = Math.max(1.0f, minScale);
		centerX = bitmap != null ? bitmap.getWidth() / 2.0f : 0;
		centerY = bitmap != null ? bitmap.getHeight() / 2.0f : 0;
		editorView.invalidate();
	}

	/**
	 * The frame at zoom 1, in pixels of the turned bitmap: the largest rectangle of the aspect
	 * ratio inside it.
	 */
	private RectF baseFrame() {
		// Odd turns swap width and height.
		float w = (quarterTurns % 2 == 0) ? bitmap.getWidth() : bitmap.getHeight();
		float h = (quarterTurns % 2 == 0) ? bitmap.getHeight() : bitmap.getWidth();
		// An image wider than the ratio gives a frame of full height; otherwise the frame takes
		// the full width.
		if (w / h > aspectRatio) return new RectF(0, 0, h * aspectRatio, h);
		return new RectF(0, 0, w, w / aspectRatio);
	}

	/**
	 * Maps bitmap pixels into the given frame: the centre point to the frame's centre, turned and
	 * zoomed around it.
	 */
	private Matrix frameMatrix(RectF frame) {
		Matrix m = new Matrix();
		// Order matters: the centre point goes to the origin first, so the turn and zoom pivot on
		// it. Then it moves to the frame's centre.
		m.setTranslate(-centerX, -centerY);
		m.postRotate(90 * quarterTurns);
		m.postScale(zoom, zoom);
		m.postTranslate(frame.width() / 2, frame.height() / 2);
		return m;
	}

	/**
	 * The image area: draws the framing and takes the drag and pinch gestures.
	 */
	private class EditorView extends View {
		private final ScaleGestureDetector scaleDetector;
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		private float lastX, lastY;
		private float viewScale = 1.0f;

		EditorView(Context context) {
			super(context);
			scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// There is only a lower limit; the zoom can grow without bound.
					zoom = Math.max(minScale, zoom * detector.getScaleFactor());
					invalidate();
					return true;
				}
			});
		}

		/**
		 * The frame on screen: the aspect ratio fitted in the view, centred.
		 */
		private RectF screenFrame() {
			float w = getWidth(), h = getHeight();
			// The same fit as baseFrame, in view pixels.
			if (w / h > aspectRatio) w = h * aspectRatio;
			else h = w / aspectRatio;
			float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
			return new RectF(left, top, left + w, top + h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Nothing is drawn before a bitmap is set or the view is laid out. A zero height would
			// also give screenFrame no usable ratio.
			if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
			RectF frame = baseFrame();
			RectF screen = screenFrame();
			// Kept for onTouchEvent, which turns finger movement into bitmap pixels using the last
			// drawn scale.
			viewScale = screen.width() / frame.width();
			Matrix m = frameMatrix(frame);
			m.postScale(viewScale, viewScale);
			m.postTranslate(screen.left, screen.top);
			canvas.drawBitmap(bitmap, m, paint);
			if (overlay != null) {
				overlay.setBounds(Math.round(screen.left), Math.round(screen.top), Math.round(screen.right), Math.round(screen.bottom));
				overlay.draw(canvas);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The detector is fed every event; the drag below is then skipped while it reports a
			// pinch.
			scaleDetector.onTouchEvent(event);
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && bitmap != null) {
					// The image follows the finger, so the centre point moves the other way,
					// turned back into bitmap axes.
					float[] move = { lastX - event.getX(), lastY - event.getY() };
					Matrix unturn = new Matrix();
					unturn.setRotate(-90 * quarterTurns);
					unturn.mapVectors(move);
					// Example: a 100 px drag at viewScale 0.5 and zoom 2 moves the centre 100
					// bitmap pixels.
					centerX += move[0] / (viewScale * zoom);
					centerY += move[1] / (viewScale * zoom);
					invalidate();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Go on from the finger that stays, without a jump.
				int stay = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(stay);
				lastY = event.getY(stay);
				break;
			}
			// Taking every event, ACTION_DOWN included, keeps the rest of the gesture coming to
			// this view.
			return true;
		}
	}
}
