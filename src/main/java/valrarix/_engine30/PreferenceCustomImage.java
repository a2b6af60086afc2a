/*
 * Lets the user pick an image with the system chooser, optionally crop it in a DialogImageEditor,
 * and copy it into the TextureManager cache, storing the cache name as this preference's string
 * value. onAttachedToActivity gets a request code from the host activity and registers this object
 * for results. onClick starts a GET_CONTENT chooser with that code, and onActivityResult passes
 * matching successful results to processImageResult. That method resolves a file path or a direct
 * URI, and loads or copies the image either on the calling thread or on a worker thread behind a
 * progress dialog. Every save goes through saveImage, which clears both cache names, runs the copy
 * and then persists the name.
 */
package valrarix._engine30;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class PreferenceCustomImage extends Preference implements PreferenceManager.OnActivityResultListener, DialogInterface.OnDismissListener {
	/**
	 * Suffix that makes the stored name alternate between the key and the key plus this tag on
	 * each new image.
	 */
	protected static final String ALT_TAG = "_cstalt";
	
	protected DialogImageEditor dialogImageEditor = null;
	protected ProgressDialog loadingDialog = null;
	/**
	 * Stays 0 until onAttachedToActivity assigns a code from the activity.
	 */
	protected int requestCode = 0;
	/**
	 * Holds the cache name of the current image, not a file path.
	 */
	protected String currentValue = "";
	
	protected int editorDialogTheme = 0;
	protected boolean editorDialogHideWindowTitle = false;
	protected String editorDialogTitle = "";
	
	protected String imageChooserTitle = "";
	protected String imageChooserToolTip = "";
	
	/**
	 * Zero or less skips the editor and copies the image unchanged; above zero, the bitmap is
	 * cropped in DialogImageEditor first.
	 */
	protected float aspectRatio = 0;
	protected float minScale = 0.25f;
	protected Drawable overlayImage = null;
	protected int dialogLayoutResID = 0;
	protected View dialogLayoutView = null;
	
	public PreferenceCustomImage(Context context) {
		this(context, null);
	}

	public PreferenceCustomImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Setup defaults from resources in case they aren't specified in attrs
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		if ( attrs != null ) {
			// Overlay and editor title fall back to resources looked up by name in the app
			// package. The tooltip has no fallback, and an empty tooltip shows no toast.
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.preferenceCustomImage, 0, 0);
			aspectRatio = ta.getFloat(R.styleable.preferenceCustomImage_aspectRatio, 0.0f);
			minScale = ta.getFloat(R.styleable.preferenceCustomImage_minScale, 0.25f);
			overlayImage = ta.getDrawable(R.styleable.preferenceCustomImage_overlayImage);
			if ( overlayImage == null ) overlayImage = res.getDrawable(res.getIdentifier("crop_frame", "drawable", packageName));
			editorDialogTheme = ta.getResourceId(R.styleable.preferenceCustomImage_editorDialogTheme, 0);
			editorDialogHideWindowTitle = ta.getBoolean(R.styleable.preferenceCustomImage_editorDialogHideWindowTitle, false);
			editorDialogTitle = ta.getString(R.styleable.preferenceCustomImage_editorDialogTitle);
			if ( TextUtils.isEmpty(editorDialogTitle) ) editorDialogTitle = res.getString(res.getIdentifier("dialog_image_editor_title", "string", packageName));
			imageChooserTitle = ta.getString(R.styleable.preferenceCustomImage_imageChooserTitle);
			if ( TextUtils.isEmpty(imageChooserTitle) ) imageChooserTitle = res.getString(res.getIdentifier("dialog_image_editor_system_chooser_title", "string", packageName));
			imageChooserToolTip = ta.getString(R.styleable.preferenceCustomImage_imageChooserToolTip);
			ta.recycle();
		}
		else {
			overlayImage = res.getDrawable(res.getIdentifier("crop_frame", "drawable", packageName));
			editorDialogTitle = res.getString(res.getIdentifier("dialog_image_editor_title", "string", packageName));
			imageChooserTitle = res.getString(res.getIdentifier("dialog_image_editor_system_chooser_title", "string", packageName));		}
		
		// onClick, onAttachedToActivity and processImageResult all cast getContext() to this
		// activity type, so any other context fails here at construction.
		if ( context instanceof BaseWallpaperSettingsActivity == false ) throw new RuntimeException("PreferenceCustomImage can only be used with BaseWallpaperSettingsActivity!");
	}
	
	public void setValue(String value) {
		currentValue = value;
	}
	
	public String getValue() {
		return currentValue;
	}
	
	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
	}
	
	public float getAspectRatio() {
		return aspectRatio;
	}
	
	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}
	
	public float getMinScale() {
		return minScale;
	}
				
	public void setOverlayImage(Drawable overlayImage) {
		this.overlayImage = overlayImage;
	}
	
	public void setOverlayImage(int resID) {
		setOverlayImage(getContext().getResources().getDrawable(resID));
	}
	
	public Drawable getOverlayImage() {
		return overlayImage;
	}
	
	public void setEditorDialogTheme(int resID) {
		editorDialogTheme = resID;
	}
	
	public int getEditorDialogTheme() {
		return editorDialogTheme;
	}
	
	public void setEditorDialogHideWindowTitle(boolean editorDialogHideWindowTitle) {
		this.editorDialogHideWindowTitle = editorDialogHideWindowTitle;
	}
	
	public boolean getEditorDialogHideWindowTitle() {
		return editorDialogHideWindowTitle;
	}
	
	public void setEditorDialogLayout(View view) {
		dialogLayoutView = view;
	}
	
	public void setEditorDialogLayout(int resID) {
		dialogLayoutResID = resID;
	}
		
	public void setEditorDialogTitle(String title) {
		editorDialogTitle = title;
	}
	
	public void setEditorDialogTitle(int resID) {
		setEditorDialogTitle(getContext().getResources().getString(resID));
	}
		
	public String getEditorDialogTitle() {
		return editorDialogTitle;
	}
	
	public void setImageChooserTitle(String title) {
		imageChooserTitle = title;
	}
	
	public void setImageChooserTitle(int resID) {
		setImageChooserTitle(getContext().getResources().getString(resID));
	}
	
	public String getImageChooserTitle() {
		return imageChooserTitle;
	}
	
	public void setImageChooserToolTip(String toolTip) {
		imageChooserToolTip = toolTip;
	}
	
	public void setImageChooserToolTip(int resID) {
		setImageChooserToolTip(getContext().getResources().getString(resID));
	}
	
	public String getImageChooserToolTip() {
		return imageChooserToolTip;
	}
	
	/**
	 * Behaves like a tap, so nothing starts while an editor dialog is open.
	 */
	public void launchCustomImageChooser() {
		onClick();
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;

		// Only this preference's own request code with RESULT_OK is handled; returning true marks
		// the result as consumed.
		if ( requestCode == this.requestCode && resultCode == Activity.RESULT_OK ) {
			result = true;
			processImageResult(data);
		}

		return result;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clears the field only for the current dialog, so a replaced dialog dismissed late cannot
		// null out its successor.
		if ( dialog == loadingDialog ) {
			loadingDialog = null;
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		String value = ta.getString(index);
		// With no default in XML, the key itself becomes the value, so the first saved image is
		// named key plus ALT_TAG.
		if ( value == null ) value = super.getKey();
		return value;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		String svalue = getValue();
		// Restores the persisted string, falling back to the current value; otherwise the default
		// is written to storage at once.
		if ( restorePersistedValue ) svalue = getPersistedString(svalue);
		else {
			svalue = (String) defaultValue;
			persistString(svalue);
		}
		setValue(svalue);
	}

	@Override
	protected void onClick() {
		// No chooser is started while an editor dialog is still open.
		if ( dialogImageEditor == null ) {
			BaseWallpaperSettingsActivity activity = (BaseWallpaperSettingsActivity) getContext();		
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			activity.startActivityForResult(Intent.createChooser(intent, imageChooserTitle), requestCode);
			
			if ( !TextUtils.isEmpty(imageChooserToolTip) ) {
				Toast msg = Toast.makeText((Activity) activity, imageChooserToolTip, Toast.LENGTH_LONG);
				// With CENTER gravity, the y offset moves the toast 200 pixels below the middle,
				// and the x offset is half the default.
				msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, 200);
				msg.show();
			}
		}
	}
	
	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		BaseWallpaperSettingsActivity activity = (BaseWallpaperSettingsActivity) getContext();
		// Each attach takes a fresh code from the activity; registering lets the activity forward
		// results to onActivityResult.
		requestCode = activity.getNextActivityRequestCode();
		activity.registerActivityResultListener(this);
	}
	
	protected void processImageResult(Intent data) {
		final Context context = getContext();
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		try {
			boolean isDirectUri = false;
			Bitmap b = null;
			String imagePath = "";
			
			final Uri imageUri = data.getData();
			SysLog.writeD("Trying to open URI [" + imageUri.toString() + "]");
			
			// Get image path
			String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
			// Asks for both the file path and the display name. A null cursor means no query was
			// possible, and any non-empty URI is then loaded directly.
			Cursor cursor = context.getContentResolver().query(imageUri, projection, null, null, null);
			if ( cursor != null ) {
				// A provider may leave out either column; a missing one gives -1.
				int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String host = imageUri.getHost();
				// Above JELLY_BEAN_MR1, any content URI counts. At or below it, only content URIs
				// whose host contains both "gallery3d" and "android" count. For example, a content
				// URI on API 19 is loaded from the URI, while a file URI reads its path from the
				// DATA column.
				boolean isPicasaURI = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 ? TextUtils.equals(imageUri.getScheme(), "content") : TextUtils.equals(imageUri.getScheme(), "content") && host.contains("gallery3d") && host.contains("android");
				if ( isPicasaURI ) {
					// True whenever the display name column exists.
					isDirectUri = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) != -1;
				}
				else imagePath = cursor.getString(column_index);
				cursor.close();
			}
			else {
				if ( imageUri != null && imageUri.toString().length() > 0 ) isDirectUri = true;
				else return;
			}
			
			// Nothing usable was returned
			if ( TextUtils.isEmpty(imagePath) && !isDirectUri ) return;
			
			String filename = "";
			String altTexturePath = getValue();
			// Example: key "bg" with value "bg" gives "bg_cstalt", and the next image, with value
			// "bg_cstalt", gives "bg" again.
			if ( !altTexturePath.contains(ALT_TAG) ) filename = getKey() + ALT_TAG;
			else filename = getKey();
			
			// For Picasa, use async
			if ( isDirectUri ) {
				// Only one loading dialog exists at a time. It can't be cancelled by the user and
				// is closed in the worker's finally block.
				if ( loadingDialog != null ) loadingDialog.dismiss();
				loadingDialog = new ProgressDialog(context);
				loadingDialog.setOnDismissListener(this);
				loadingDialog.setCancelable(false);
				loadingDialog.setMessage(res.getString(res.getIdentifier("loading_dialog_message", "string", packageName)));
				loadingDialog.setProgress(0);
				loadingDialog.show();
				
				final String cacheKey = filename;
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String host = imageUri.getHost();
							// isDirectUri can also come from a null cursor with a non-content URI,
							// so the scheme test is repeated to choose between the content and URI
							// loaders.
							boolean isPicasa = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 ? TextUtils.equals(imageUri.getScheme(), "content") : TextUtils.equals(imageUri.getScheme(), "content") && host.contains("gallery3d") && host.contains("android");
							if ( isPicasa ) {
								if ( aspectRatio > 0 ) {
									Bitmap b = null;
									// If loading fails, b stays null and editAndSaveImage does
									// nothing, so the old image and value remain.
									try { b = TextureManager.getSizedArbitraryBitmapFromContent(context, imageUri); } catch (Exception e) {}
									editAndSaveImage(cacheKey, b);
								}
								else {
									saveImage(cacheKey, new DoCopyOperation() {
										@Override
										public void doCopyOperation() {
											TextureManager.copyImageContentToCache(context, imageUri, cacheKey);
										}
									});
								}
							}
							else {
								if ( aspectRatio > 0 ) {
									Bitmap b = null;
									try { b = TextureManager.getSizedArbitraryBitmapFromUri(imageUri); } catch (Exception e) {}
									editAndSaveImage(cacheKey, b);
								}
								else {
									saveImage(cacheKey, new DoCopyOperation() {
										@Override
										public void doCopyOperation() {
											TextureManager.copyImageUriToCache(context, imageUri, cacheKey);
										}
									});
								}
							}
						}
						catch (Exception e) {
							SysLog.writeD("ERROR: Problem getting Picasa image result!");
							e.printStackTrace();
						}
						finally {
							// Dismissal triggers onDismiss, which drops the loadingDialog
							// reference.
							if ( loadingDialog != null ) loadingDialog.dismiss();
						}
					}
				});
				t.start();
				return;
			}
			
			// Handle edit if needed
			if ( aspectRatio > 0 ) {
				// The path case runs on the calling thread, with no progress dialog.
				try { b = TextureManager.getSizedArbitraryBitmap(imagePath); } catch (Exception e) {}
				editAndSaveImage(filename, b);
				return;
			}
			
			final String cacheKey = filename;
			final String path = imagePath;
			saveImage(filename, new DoCopyOperation() {
				@Override
				public void doCopyOperation() {
					TextureManager.copyImageToCache(context, path, cacheKey);
				}
			});
		}
		catch (Exception e) {
			SysLog.writeD("ERROR: Problem getting image result!");
			e.printStackTrace();
		}
	}
	
	private void saveImage(String filename, DoCopyOperation doCopyOperation) {
		Context context = getContext();
		
		// Clear previous cached image
		TextureManager.deleteCachedImage(context, getKey());
		TextureManager.deleteCachedImage(context, getKey() + ALT_TAG);
		
		if ( doCopyOperation != null ) doCopyOperation.doCopyOperation();

		// The cache has already been replaced when the listener is asked; a refusal only keeps the
		// old value string.
		if ( this.callChangeListener(filename) ) {
			setValue(filename);
			if ( shouldPersist() ) {
				persistString(filename);
			}
		}
	}
	
	private void editAndSaveImage(final String filename, final Bitmap b) {
		// A null bitmap means loading failed, and no editor is shown.
		if ( b != null ) {
			final Activity activity = (Activity) getContext();
			// Dialogs must be created on the UI thread, and this may be called from the worker
			// thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if ( dialogImageEditor != null ) dialogImageEditor.dismiss();

					if ( dialogLayoutView != null ) {
						dialogImageEditor = new DialogImageEditor(activity, dialogLayoutView, overlayImage, editorDialogHideWindowTitle, editorDialogTheme);
					}
					else {
						int layoutID = dialogLayoutResID;
						// A supplied view wins, then a layout ID above zero; otherwise the layout
						// named "dialog_image_editor" is used.
						if ( layoutID <= 0 ) layoutID = getContext().getResources().getIdentifier("dialog_image_editor", "layout", getContext().getPackageName());
						dialogImageEditor = new DialogImageEditor(activity, layoutID, overlayImage, editorDialogHideWindowTitle, editorDialogTheme);
					}
					
					dialogImageEditor.setAspectRatio(aspectRatio);
					dialogImageEditor.setTitle(editorDialogTitle);
					dialogImageEditor.setMinScale(minScale);
					dialogImageEditor.setBitmap(b);
					dialogImageEditor.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// The original bitmap is recycled on every dismissal. Only a non-null
							// modified bitmap is saved, under the name chosen before the editor
							// opened.
							final Bitmap modifiedBitmap = dialogImageEditor.getModifiedBitmap();
							final Bitmap originalBitmap = dialogImageEditor.getBitmap();
							originalBitmap.recycle();
							dialogImageEditor.setBitmap(null);
							
							if ( modifiedBitmap != null ) {
								saveImage(filename, new DoCopyOperation() {
									@Override
									public void doCopyOperation() {
										TextureManager.copyBitmapToCache(activity, modifiedBitmap, filename);
									}
								});
							}
							
							// Clearing the editor reference re-enables onClick.
							dialogImageEditor = null;
						}
					});
					dialogImageEditor.show();
				}
			});
		}
	}
	
	/**
	 * Lets saveImage run the copy for each source kind between clearing the cache and persisting
	 * the name.
	 */
	private interface DoCopyOperation {
		public void doCopyOperation();
	}
}
