package valrarix.funhouse_free;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import valrarix._engine30.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Manages the execution of asynchronous tasks, such as taking a screenshot and saving to the
 * external device. This persists the tasks during configuration changes, such as rotation, so
 * that the Activity can display their progress.
 */
public class TaskFragment extends Fragment {
    /** Implemented by host activities which decide how the TaskFragment should perform tasks. */
    public interface TaskExecutor {
        /** Called when a screenshot should be saved. */
        void saveScreenshot(Bitmap screenshot, boolean share);
    }

    /**
     * Implemented by the host activity to hear when a save starts and ends.
     */
    public interface TaskListener {
        /** Sent when the given task is about to begin. */
        void onBeginSaveScreenshot(boolean isSharing);

        /** Sent when the given task has completed execution. */
        void onEndSaveScreenshot(boolean success, boolean shouldShare,
                                 String screenshotName, String screenshotPath);
    }

    private TaskListener listener = null;

    /** Used for synchronization of screenshot tasks. */
    private final Object pictureLock = new Object();
    private boolean pictureInProgress = false;
    private volatile boolean pictureShareInProgress = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only a host that implements TaskListener gets callbacks; any other host leaves the
        // listener null.
        if(activity != null && activity instanceof TaskListener) {
            listener = (TaskListener)activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        /* Make sure we clear the listener as it's hosted by another activity. */
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Retain this fragment across configurations and maintain any tasks in progress. */
        setRetainInstance(true);
    }

    /** Returns true if a saving screenshot task is currently in the work queue. */
    public boolean isSavingScreenshot() {
        synchronized(pictureLock) {
            return pictureInProgress;
        }
    }

    /** Returns true if the saving screenshot task is a sharing task. */
    public boolean isSharingScreenshot() { return pictureShareInProgress; }

    /**
     * Each call starts its own thread, and saves run one at a time; later calls wait until the
     * current one ends.
     */
    public void saveScreenshot(final Bitmap screenshot, final boolean share) {
        new Thread(new Runnable() {
            /*
            This tries to get exclusive access to the screenshot task so that multiple saves
            cannot happen at the same time. If there is no task in progress, it will begin
            execution. If there is an active saving process, it will wait for it to complete
            via a wait()/notifyAll() synchronization functionality.
             */
            @Override
            public void run() {
                while(true) {
                    synchronized (pictureLock) {
                        if (pictureInProgress) {
                            try {
                                /* Wait for a notifyAll() call to continue. */
                                pictureLock.wait();
                            } catch (InterruptedException e) {
                                /* Ignored; check again and keep waiting if needed. */
                            }

                            continue;
                        }

                        /* No screenshot task in progress, claim this one. */
                        pictureInProgress = true;
                        pictureShareInProgress = share;
                    }

                    break;
                }

                // Both callbacks run on this worker thread, and the listener may be null during a
                // rotation, in which case the event is dropped.
                TaskListener listener = TaskFragment.this.listener;
                if(listener != null) listener.onBeginSaveScreenshot(share);

                /*
                screenshot_filename is the format of the file name, without extension, saved
                into the Pictures directory. screenshot_display_name is the format of the name
                that the Media Store shows.
                 */
                String screenshotFileName = AppContext.getResourceString(R.string.screenshot_filename);
                String screenshotDirectory = AppContext.getResourceString(R.string.app_name);
                String screenshotDisplayName = AppContext.getResourceString(R.string.screenshot_display_name);
                boolean success = false;
                String screenshotDisplayPath = "";
                String screenshotPath = "";

                /* Split the input pattern so we can detect previous saves. */
                String[] inputParseString = screenshotFileName.split("_");
                String startsWith = "";

                int arrayIndex = 0;
                for(; arrayIndex < inputParseString.length - 1; ++arrayIndex)
                    startsWith += inputParseString[arrayIndex] + "_";

                /* Only save when external storage is mounted. */
                if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    try {
                        File directory = new File(Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                screenshotDirectory);

                        if(!directory.exists()) {
                            directory.mkdirs();
                            directory = new File(Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                    screenshotDirectory);
                        }

                        /* Find the highest index among previously saved screenshots. */
                        File[] files = directory.listFiles();
                        int highestIndex = 0;

                        // No listing (the folder could not be made or read) fails the save.
                        if(files == null) throw new IOException("Cannot list " + directory);

                        // The next number is one above the highest found; with shot_1 and shot_4
                        // present, the new file is shot_5. Names whose tail is not a number are
                        // skipped.
                        for(arrayIndex = 0; arrayIndex < files.length; ++arrayIndex) {
                            File file = files[arrayIndex];
                            if(file.isFile()) {
                                String name = file.getName();
                                if(name.startsWith(startsWith)) {
                                    String[] split = name.split("_");
                                    int value = -1;

                                    try {
                                        value = Integer.parseInt(split[split.length - 1].split("\\.")[0]);
                                    }
                                    catch(Exception ignored) {}

                                    if(value > highestIndex) highestIndex = value;
                                }
                            }
                        }

                        // The resource pattern must take a single integer argument.
                        String fileName = String.format(Locale.US, screenshotFileName, highestIndex + 1);
                        File file = new File(directory, fileName + ".png");

                        /* Set the file capture path for potentially later sharing. */
                        screenshotPath = file.getAbsolutePath();

                        FileOutputStream outputStream = new FileOutputStream(file);

                        try {
                            screenshot.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }

                        /* Create the pieces that go into a media item. */
                        String[] bucketProjection = new String[]{
                                MediaStore.Images.Media.BUCKET_ID,
                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

                        String whereClause = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";

                        Cursor cursor = AppContext.getContext().getContentResolver()
                                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        bucketProjection, whereClause,
                                        new String[]{screenshotDirectory}, null);

                        // The bucket id reuses an existing gallery bucket for this folder name, or
                        // falls back to the path hash.
                        int bucketId = -1;
                        if(cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            bucketId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                        }
                         else {    // If cursor is empty, use the directory path's hashCode
                            bucketId = (directory.getAbsolutePath()).hashCode();
                        }

                        cursor.close();

                        /* Insert the file into the media store so it shows up in the system gallery. */
                        ContentValues contentValues = new ContentValues(8);

                        screenshotDisplayPath = String.format(Locale.US,
                                screenshotDisplayName,
                                AppContext.getResourceString(R.string.app_name),
                                highestIndex + 1);

                        contentValues.put(MediaStore.Images.Media.TITLE, screenshotDisplayPath);
                        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, screenshotDisplayPath);
                        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                        contentValues.put(MediaStore.Images.Media.ORIENTATION, 0);
                        contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                        contentValues.put(MediaStore.Images.Media.SIZE, file.length());
                        contentValues.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
                        contentValues.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, screenshotDirectory);

                        AppContext.getContext().getContentResolver()
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                        Log.d(VersionDefinition.TAG, "Successfully took screenshot!");
                        success = true;
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The listener is read again because the host may have changed while the file was
                // written.
                listener = TaskFragment.this.listener;
                if(listener != null) listener.onEndSaveScreenshot(
                        success, share, screenshotDisplayPath, screenshotPath);

                /*
                Clear the in-progress state only after the listener has been notified.
                notifyAll() must always be called or any other waiting threads will stay blocked.
                 */
                synchronized (pictureLock) {
                    pictureInProgress = false;
                    pictureShareInProgress = false;
                    pictureLock.notifyAll();
                }
            }
        }).start();
    }
}
