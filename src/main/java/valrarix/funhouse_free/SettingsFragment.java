package valrarix.funhouse_free;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import valrarix._engine30.HardwareCameraManager;

import java.util.List;
import java.util.Locale;

/**
 * Settings screen that adds a camera choice only on devices with more than one camera, and shows
 * an ad.
 */
public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String prefCameraKey = getString(R.string.pref_camera);

        /* Set the preferences helper instance to a custom variable. */
        final PreferenceManager manager = getPreferenceManager();
        // Name and mode must match what other readers of the camera key use, or they will see
        // different stores.
        manager.setSharedPreferencesName(VersionDefinition.SHARED_PREFS_NAME);
        manager.setSharedPreferencesMode(VersionDefinition.SHARED_PREFS_MODE);
        addPreferencesFromResource(R.xml.settings);

        final SharedPreferences prefs = manager.getSharedPreferences();
        PreferenceCategory shortcutLinks = (PreferenceCategory)getPreferenceScreen()
                .findPreference("shortcut_links");

        // Link to the full version of the application.
        Preference buttonFullVersionLink = shortcutLinks.findPreference("pref_fullversion");
        buttonFullVersionLink.setOnPreferenceClickListener(new PrefButtonFullVersionListener());

        /* Only query for camera information if we have a supported device. */
        if(HardwareCameraManager.hasCamera(getActivity())) {
            /*
            Get information about all the cameras available on the device. Check to see if there
            are multiple front or rear cameras available.
            */
            List<Camera.CameraInfo> cameras = HardwareCameraManager.getCameraInfo();
            final int cameraCount = cameras.size();

            // Indices are used as the stored values, so the saved preference is a camera index in
            // text, such as "1".
            if(cameraCount > 1) {
                /*
                Create a list preference selection for this hardware-supported option. Traverse
                through the list of cameras for their associated device types (use for display)
                and the associated array indices (use for index storing).
                */
                ListPreference prefCamera = new ListPreference(getActivity());

                prefCamera.setKey(prefCameraKey);
                prefCamera.setTitle(R.string.pref_camera_title);
                prefCamera.setSummary(R.string.pref_camera_desc);

                String[] cameraStr = new String[cameraCount];
                String[] cameraVal = new String[cameraCount];

                // Track how many front cameras vs back cameras exist.
                int frontCount = 0;
                int backCount = 0;

                int defaultValue = -1;
                int cameraIndex = 0;

                // The first pass counts each facing so labels are numbered only when a facing has
                // more than one camera.
                for (; cameraIndex < cameraCount; ++cameraIndex) {
                    Camera.CameraInfo cameraInfo = cameras.get(cameraIndex);

                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        ++frontCount;

                        // If this is the first front-facing camera, default to it.
                        if (defaultValue == -1)
                            defaultValue = cameraIndex;
                    } else {
                        ++backCount;
                    }

                    // Pre-initialize the camera values while we're checking this loop.
                    cameraVal[cameraIndex] = String.valueOf(cameraIndex);
                }

                // With cameras back, front, front the labels are back, front 1 and front 2.
                int frontIndex = 1;
                int backIndex = 1;

                for(cameraIndex = 0; cameraIndex < cameraCount; ++cameraIndex) {
                    Camera.CameraInfo cameraInfo = cameras.get(cameraIndex);

                    if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        if(frontCount > 1) {
                            cameraStr[cameraIndex] = getString(R.string.pref_camera_type_front_formatted, frontIndex++);
                        }
                        else {
                            cameraStr[cameraIndex] = getString(R.string.pref_camera_type_front);
                        }
                    }
                    else {
                        if(backCount > 1) {
                            cameraStr[cameraIndex] = getString(R.string.pref_camera_type_back_formatted, backIndex++);
                        }
                        else {
                            cameraStr[cameraIndex] = getString(R.string.pref_camera_type_back);
                        }
                    }
                }

                /*
                Set the preference options according to the camera arrays and get the previous
                camera setting or the default camera the first time the application is being
                run.
                */
                /* -1 means no front-facing camera was found, just use camera index 0 */
                if(defaultValue == -1) defaultValue = 0;

                // Set the preference entries and entry values for the UI.
                prefCamera.setEntries(cameraStr);
                prefCamera.setEntryValues(cameraVal);

                // An earlier saved value wins; the default is the first front camera, otherwise
                // index 0.
                String value = prefs.getString(prefCameraKey,
                                        String.format(Locale.US, "%d", defaultValue));
                prefCamera.setValue(value);

                /* Move this setting to be the top one. */
                prefCamera.setOrder(0);

                /* Add the camera selection to the settings screen. */
                getPreferenceScreen().addPreference(prefCamera);
            }
            else {
                /*
                This device doesn't have multiple supported cameras, so automatically force use of
                camera ID 0.
                */
                SharedPreferences.Editor edit = prefs.edit();

                // This is written whenever there is at most one camera, so a stale index from
                // another device is overwritten with 0.
                edit.putString(prefCameraKey, "0");
                edit.commit();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_free, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View root = getView();
        // getView may be null, in which case no ad request is made.
        if(root != null) {
            AdView adView = (AdView)root.findViewById(R.id.adview);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /** The 'Buy Full Version' button action is launching the market page. */
    public class PrefButtonFullVersionListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final String appPackageName = VersionDefinition.FULL_VERSION_PACKAGE;
            String target = "https://play.google.com/store/apps/details?id=";

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(target + appPackageName));
            startActivity(intent);

            return true;
        }
    }

    /** Adds the SettingsFragment instance to the activity's UI and transitions to it. */
    public static void transitionToSettings(Activity activity) {
        // A null activity, as after detach, makes this a no-op.
        if(activity != null) {
            activity.getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SettingsFragment(), SettingsFragment.class.toString())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    // Add to back stack so that pressing back returns to the main screen.
                    .addToBackStack(SettingsFragment.class.toString())
                    .commit();
        }
    }
}
