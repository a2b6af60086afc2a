/*
 * Shows a dialog-styled screen that explains how to set the live wallpaper and offers buttons to
 * close it, apply the wallpaper, open a store listing, or upgrade. onCreate first decides whether
 * the device can show live wallpapers. If it can, it loads the full layout and wires the four
 * button listeners; if not, it shows a layout with only a close button. The static helpers are
 * independent of the activity instance, and the take-me listener reaches the wallpaper system
 * through setWallpaperForVersion using the context field saved at the end of onCreate.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/// Displays an info dialog with instructions for the app.
/// Includes buttons to go to store pages and/or launch wallpaper chooser.

public class HowToActivity extends Activity
{
	/**
	 * Listener instances are kept in fields, but the views hold the only references that matter
	 * for clicks.
	 */
	ButtonCloseListener closeListener;
	ButtonTakeMeListener takeMeListener;
	ButtonProductsListener productsListener;
	ButtonUpgradeListener upgradeListener;
	/**
	 * Assigned at the end of onCreate; ButtonTakeMeListener reads it only when clicked, so it is
	 * already set by then.
	 */
	Context context;
	
	/**
	 * String resource id for the app name, placed between the two toast fragments built in
	 * ButtonTakeMeListener.
	 */
	protected int APP_NAME = R.string.howto_namedefault;
	protected String FULL_VERSION_PACKAGE; // app ID for full version package name
	/**
	 * As declared this starts false, which hides the upgrade button and picks the paid description
	 * text in onCreate.
	 */
	protected boolean IS_FREE_VERSION; // is this a free version app?
	
	@Override
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The theme must be applied before setContentView inflates the layout, or the views would
		// not pick it up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			setTheme(android.R.style.Theme_Holo_Dialog);
		
		boolean canSupport = false;
		
		//// Check for the live wallpaper system feature
		
		PackageManager packageManager = getPackageManager();
		// The two checks are OR'ed: either the declared system feature or a resolvable chooser
		// activity is enough to use the full layout.
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER))
			canSupport = true;
		
		//// Check alternative option
		
		if (isIntentAvailable(this, WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER))
			canSupport = true;
		
		// requestWindowFeature must run before any setContentView call; calling it afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if (canSupport == true)
		{
			//// Correct layout (portrait/landscape)
			
			Resources resources = getResources();
			Configuration configuration = resources.getConfiguration();
			// Orientation is read once here, so the layout matches the orientation at creation
			// time.
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
				setContentView(R.layout.howto_landscape);
			else
				setContentView(R.layout.howto);
			
			//// Button listeners
	
			Button close = (Button) findViewById(R.id.button_close);
			closeListener = new ButtonCloseListener();
			close.setOnClickListener(closeListener);
			
			Button takeme = (Button) findViewById(R.id.button_takeme);
			takeMeListener = new ButtonTakeMeListener();
			takeme.setOnClickListener(takeMeListener);
			
			//// SDK16+ change button text
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				SysLog.writeV("Detected SDK16+");
				// On SDK 16+ the button opens the direct set-wallpaper screen rather than the
				// chooser, so its label changes to match.
				takeme.setText(R.string.howto_setforme);
			}
			
			Button products = (Button) findViewById(R.id.button_otherproducts);
			productsListener = new ButtonProductsListener();
			products.setOnClickListener(productsListener);
			
			Button upgrade = (Button) findViewById(R.id.button_upgrade);
			if (IS_FREE_VERSION == true)
			{
				upgradeListener = new ButtonUpgradeListener();
				upgrade.setOnClickListener(upgradeListener);
			}
			else
				upgrade.setVisibility(Button.GONE);
			
			//// Description text (paid/not)
			
			TextView tv = (TextView) findViewById(R.id.howto_description);
			if (IS_FREE_VERSION == true)
				tv.setText(R.string.howto_text1);
			else
				tv.setText(R.string.howto_text1_paid);
			
		}
		else
		{
			// Fallback for devices without live wallpaper support: only the close button exists in
			// this layout, so no other lookups are made.
			setContentView(R.layout.howto_nosupport);
	
			Button close = (Button) findViewById(R.id.button_close);
			closeListener = new ButtonCloseListener();
			close.setOnClickListener(closeListener);
		}
		
		context = getBaseContext();
	}
	
	//// Override here if different wallpaper service class name
	
	public String wallpaperServiceName()
	{
		// The returned suffix starts with a dot because it is appended directly to the package
		// name, e.g. "a.b" gives "a.b.WallpaperService".
		return ".WallpaperService";
	}
	
	//// Check if an intent is available
	//// Used to see if the wallpaper chooser can be seen
	
	public static boolean isIntentAvailable(Context context, String action)
	{
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity accepts the action with the default category; an empty
        // list means nothing can handle it.
        return list.size() > 0;
	}
	
	//// Launches either the direct intent or wallpaper chooser
	//// based on SDK level
	//// The service class name is appended to the package name
	//// to form the full service class path
	
	public static void setWallpaperForVersion(Context context, String packageTop, String classBottom, String toastText)
	{
		// Plain concatenation, so classBottom needs its own leading dot: "x.y" +
		// ".WallpaperService" gives "x.y.WallpaperService".
		String classFull = packageTop + classBottom;
		setWallpaperForVersionSeparated(context, packageTop, classFull, toastText);
	}
	
	/**
	 * Below SDK 16 the chooser intent is used and the user picks the wallpaper by hand; toastText
	 * is shown only on that path.
	 */
	@SuppressLint("InlinedApi")
	public static void setWallpaperForVersionSeparated(Context context, String packageName, String className, String toastText)
	{
		//// Launch direct if SDK 16+
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			ComponentName component = new ComponentName(packageName, className);
			Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
			// NEW_TASK is required because the context may be a non-activity context such as the
			// base context passed from the listener.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		
		//// Launch wallpaper chooser for lower SDK versions
		
		else
		{
			// A null toastText skips the hint and opens the chooser with no message.
			if (toastText != null)
			{
				Toast msg = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
				// Centers the toast, halves the default x offset and shifts it 200 pixels down so
				// it stays clear of the middle of the chooser.
				msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, 200);
				msg.show();
			}
			
			//// Intent to open wallpaper chooser
			
			Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	//// Test if a wallpaper service is currently running
	
	public static boolean checkServiceRunning(Context context, String servicePackage, String serviceClass)
	{
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are inspected, so a match beyond that cap is
		// reported as not running.
		List<RunningServiceInfo> rsiList = manager.getRunningServices(100);
		for (RunningServiceInfo rsi : rsiList)
		{
			// servicePackage is compared to the process name, and serviceClass must equal the full
			// class name exactly.
			if (servicePackage.contentEquals(rsi.process) && rsi.service.getClassName().contentEquals(serviceClass))
			{
				SysLog.writeV("checkServiceRunning: Found running wallpaper service!");
				return true;
			}
		}
		return false;
	}
	
	//// Launch wallpaper HowTo activity
	
	public static void testLaunchHowToActivity(Context context, String howToPackageName, String howToActivityClass)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_INFO);
		intent.setComponent(new ComponentName(howToPackageName, howToActivityClass));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// NEW_TASK lets callers launch this from any context, not only an activity.
		context.startActivity(intent);
	}
	
	//// Button listeners
	
	private class ButtonCloseListener implements OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			finish();
		}
	}
	
	private class ButtonTakeMeListener implements OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			Resources res = context.getResources();
			// The toast text is the first fragment, the app name from APP_NAME, and the second
			// fragment, joined by single spaces.
			String toastText = res.getString(R.string.howto_toast1) + " " + res.getString(APP_NAME) + " " + res.getString(R.string.howto_toast2);
			// Passes this app's package and the overridable service suffix, so the target is
			// always a service inside this package.
			setWallpaperForVersion(context, getPackageName(), wallpaperServiceName(), toastText);
		}
	}

	private class ButtonProductsListener implements OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			String url = "http://market.android.com/developer?pub=Example Studio";
			Intent viewIntent = new Intent("android.intent.action.VIEW",Uri.parse(url));
			startActivity(viewIntent);
		}
	}
	
	private class ButtonUpgradeListener implements OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			// FULL_VERSION_PACKAGE is concatenated as is into the store query.
			String url = "http://market.android.com/details?id=" + FULL_VERSION_PACKAGE;
			Intent viewIntent = new Intent("android.intent.action.VIEW",Uri.parse(url));
			startActivity(viewIntent);
		}
	}
}
