package valrarix.funhouse_free;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import valrarix._engine30.AppContext;

import java.io.File;

/**
 * Hosts the single main screen and receives screenshot progress from the retained TaskFragment,
 * showing a blocking dialog while a save runs and feedback when it ends.
 */
public class MainActivity extends Activity
        implements TaskFragment.TaskExecutor, TaskFragment.TaskListener {
    private TaskFragment taskFragment;
    private Dialog savingDialog = null;
    Tracker tracker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* Set the static Application Context for global access. */
        AppContext.setContext(this);

        /*
        Create a tracker for Google Analytics. We need an instance to be able to send Events
        and Views. ID is configured in VersionDefinition.java.
         */
        tracker = GoogleAnalytics.getInstance(this).getTracker(VersionDefinition.ANALYTICS_ID);
        // The tracker is assigned just above, so this startup view is never dropped by the null
        // check in track().
        track("Startup");

        /* Set the correct screen orientation for the application. */
        setRequestedOrientation(getScreenOrientation());
        // Orientation is requested before super.onCreate so the activity stays locked in the
        // rotation it started in.
        super.onCreate(savedInstanceState);

        /* Look up a TaskFragment that may have been retained. */
        taskFragment = (TaskFragment)getFragmentManager()
                .findFragmentByTag(TaskFragment.class.toString());

        /* If a task fragment wasn't retained, create a new one. */
        if(taskFragment == null) {
            taskFragment = new TaskFragment();

            /* Use a transaction to add the task fragment to the activity instance. */
            getFragmentManager().beginTransaction()
                    .add(taskFragment, TaskFragment.class.toString())
                    .commit();
        }

        // On recreation the fragment manager restores MainFragment itself; adding it again here
        // would stack a second copy.
        if(savedInstanceState == null) {
            /*
            Create MainFragment instance, and use a transaction to add it to the Activity. Set no
            transition, as we only have one fragment to display.
            */
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainFragment(), MainFragment.class.toString())
                    .commit();
        }

        // The save thread may still be running after a rotation, so the new activity shows the
        // dialog again from the retained state.
        synchronized (this) {
            if(taskFragment.isSavingScreenshot())
                showSavingDialog(taskFragment.isSharingScreenshot());
        }
    }

    /** Track usage statistics for this application version. */
    private void track(String eventName) {
        if(tracker != null)
            tracker.trackView(VersionDefinition.TAG + " " + eventName);
    }

    /** Called when this Activity object has been cleaned up and is no longer valid. */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog from leaking its window after the activity is gone; a
        // later end callback then sees null.
        synchronized (this) {
            if (savingDialog != null) {
                savingDialog.dismiss();
                savingDialog = null;
            }
        }
    }

    /** Forwards the screenshot to the retained task fragment for saving. */
    @Override
    public void saveScreenshot(Bitmap screenshot, boolean share) {
        if(taskFragment != null)
            taskFragment.saveScreenshot(screenshot, share);
    }

    /** Executed by the task retention fragment to notify us that the task is in progress. */
    @Override
    public void onBeginSaveScreenshot(final boolean isSharing) {
        // The begin callback arrives on the save thread, and a dialog can only be shown from the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (MainActivity.this) {
                    final TaskFragment fragment = taskFragment;
                    // The task may already have finished by the time this runs, so the dialog is
                    // shown only if it is still in progress.
                    if (fragment != null && fragment.isSavingScreenshot())
                        showSavingDialog(isSharing);
                }
            }
        });
    }

    /** Executed by the task retention fragment to notify us that the task has completed. */
    @Override
    public synchronized void onEndSaveScreenshot(final boolean success,
                                                 final boolean shouldShare,
                                                 final String screenshotName,
                                                 final String screenshotPath) {
        // This dismiss runs on the save thread, and the dialog is cleared under the same lock as
        // onDestroy so it is not dismissed twice.
        if(savingDialog != null) {
            savingDialog.dismiss();
            savingDialog = null;
        }

        /* Run a short message on the UI thread for user feedback. */
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed save is told by a toast, with nothing to share. Sharing and saving are
                // told apart only by the flag; a share still reports the save through the chooser,
                // not a toast.
                if(!success) {
                    Toast.makeText(MainActivity.this, R.string.screenshot_failed, Toast.LENGTH_SHORT).show();
                }
                else if(shouldShare) {
                    /* Create the intent needed to share the saved screenshot. */
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    /* Clear the receiving activity from the task when the task is reset. */
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                    /* Make sure we only broadcast intents to image receivers. */
                    shareIntent.setType("image/*");

                    /* The file we saved previously is the shared file. */
                    Uri uri = Uri.fromFile(new File(screenshotPath));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                    /* Track usage statistics for this application version. */
                    track("ShareImage");
                    startActivity(Intent.createChooser(shareIntent,
                            AppContext.getResourceString(R.string.screenshot_share)));
                }
                else {
                    /* Track usage statistics for this application version. */
                    track("SaveImage");

                    /* Create and show a toast indicating success. */
                    Context context = MainActivity.this;
                    Toast toast = Toast.makeText(context,
                            getString(R.string.screenshot_success, screenshotName),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }

    /** Shows an ongoing screenshot progress dialog. */
    private void showSavingDialog(boolean isSharing) {
        // Not cancelable, so the user cannot leave the progress state while the single save task
        // runs.
        ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        int messageID = isSharing ? R.string.screenshot_sharing : R.string.screenshot_saving;
        progressDialog.setMessage(getString(messageID));
        savingDialog = progressDialog;
        savingDialog.show();
    }

    /** Gets the orientation that keeps the screen in its current rotation. */
    private int getScreenOrientation() {
        // Returns a fixed orientation matching the current rotation and aspect, so rotation does
        // not recreate the activity mid-use.
        int orientation;

        /* Determine how the screen is rotated and read those values. */
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int currentWidth = dm.widthPixels;
        int currentHeight = dm.heightPixels;

        /* Depending on those values, correctly set the orientation of the device. */
        if(currentHeight >= currentWidth) {
            // As in landscape, 0 and 90 give normal portrait and 180 and 270 give reverse; 90 is
            // portrait on a device whose natural orientation is landscape.
            switch(rotation) {
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    /* Use reverse portrait when rotated while in portrait. */
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                default:
                    /* Use default portrait orientation. */
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            // Landscape is chosen by the rotation value, so 0 and 90 give normal landscape and 180
            // and 270 give reverse.
            switch(rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                    /* Use normal default landscape orientation. */
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    /* Use reverse landscape when rotated past 180 degrees and in landscape. */
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    /* Use default portrait orientation. */
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }

        return orientation;
    }
}
