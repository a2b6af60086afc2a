package valrarix.funhouse_free;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import valrarix._engine30.RendererSurfaceView;
import valrarix._engine30.ZoomGestureDetector;

/**
 * Hosts the renderer surface and its buttons, and forwards pinch gestures to the renderer as zoom
 * requests.
 */
public class MainFragment extends Fragment implements ZoomGestureDetector.ZoomListener {
    /** Used to manage the camera and rendering. */
    private final IsolatedRenderer renderer = new IsolatedRenderer();

    /** Used to manage zoom gestures. */
    private final ZoomGestureDetector zoomGestureDetector = new ZoomGestureDetector(this);

    private RendererSurfaceView rendererView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflate the R.layout.main root View for this MainFragment's view. */
        View view = inflater.inflate(R.layout.main, container, false);

        /* Create an instance of the RendererSurfaceView, which contains our renderer. */
        rendererView = new RendererSurfaceView(inflater.getContext(), renderer);

        /* Listen for when the rendering context has been resized. */
        rendererView.setSizeListener(new RendererSurfaceView.RenderSizeListener() {
            /* Called when the rendering context has been resized, most likely by rotation. */
            @Override
            public void onRenderSizeChanged(int width, int height) {
                /*
                Update the surface dimensions which the zoom gesture detector uses for scaling
                zoom values.
                */
                zoomGestureDetector.updateSurfaceDimensions(width, height);
            }
        });

        // The surface view is added in code because it needs the renderer at construction.
        FrameLayout rendererFrame = (FrameLayout)view.findViewById(R.id.main_frame);
        rendererFrame.addView(rendererView);

        /* Listen for when the user is touching the renderer surface. */
        rendererFrame.setOnTouchListener(new View.OnTouchListener() {
            /** Called when a touch event has been detected somewhere in the View. */
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                /*
                Pass this touch event to the zoom gesture detector so that we can react to
                pinch gestures.
                */
                return zoomGestureDetector.onTouchEvent(event);
            }
        });

        /* Listen for when the user wants to cycle to the next camera. */
        ImageView cycleCameraButton = (ImageView)view.findViewById(R.id.cycle_camera_button);

        if(cycleCameraButton != null) {
            // Cycling is offered only with more than one camera; otherwise the button is removed
            // from layout.
            if(renderer.isHardwareCameraSupported() && renderer.getCameraCount() > 1) {
                cycleCameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        renderer.onCycleCameraRequested();
                    }
                });
            }
            else {
                cycleCameraButton.setVisibility(View.GONE);
            }
        }

        /* Hide the cycle-mirror functionality for the free version. */
        ImageView cycleMirrorButton = (ImageView)view.findViewById(R.id.cycle_mirror_button);

        if(cycleMirrorButton != null) {
            cycleMirrorButton.setVisibility(View.GONE);
        }

        /* Listen for when the user wants to transition to the settings pane. */
        ImageView settingsButton = (ImageView)view.findViewById(R.id.settings_button);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsFragment.transitionToSettings(getActivity());
            }
        });

        /* Listen for when the user wants to take a picture and save it to the device. */
        ImageView screenshotButton = (ImageView)view.findViewById(R.id.screenshot_button);

        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renderer.onScreenshotRequested();
            }
        });

        /* Listen for when the user wants to take a picture and share it with other apps. */
        ImageView shareButton = (ImageView)view.findViewById(R.id.share_button);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renderer.onShareRequested();
            }
        });

        /* Display an information indicating that the hardware doesn't support the application. */
        View notSupported = view.findViewById(R.id.not_supported);
        // Shown only when the hardware camera is unsupported, on top of the frame.
        notSupported.setVisibility(renderer.isHardwareCameraSupported() ? View.GONE : View.VISIBLE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /*
        Set the TaskExecutor instance for the renderer. This is used for performing asynchronous
        tasks, such as data file saving. The owning activity implements this interface, and
        forwards the work to the TaskFragment which can be retained during rotation.
        */
        renderer.setTaskExecutor((TaskFragment.TaskExecutor) getActivity());

        // The surface is created only after the activity exists, since the renderer's executor is
        // set just above.
        if(rendererView != null)
            rendererView.onCreate();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        /* Clear the TaskExecutor as there is no guarantee that it is still valid. */
        renderer.setTaskExecutor(null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rendering follows visibility, running from onStart to onStop rather than from resume to
        // pause.
        if(rendererView != null)
            rendererView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(rendererView != null)
            rendererView.onPause();
    }

    @Override
    public void onDestroyView() {
        // rendererView is cleared so the start and stop hooks skip it if they run after the view
        // is gone.
        if(rendererView != null) {
            /* Destroy the rendering context, which stops all rendering tasks. */
            rendererView.onDestroy();
            rendererView = null;
        }

        super.onDestroyView();
    }

    /** Called when a zoom in gesture has been detected. */
    @Override
    public void onZoomIn(float percentage) {
        renderer.onZoomInRequested(percentage);
    }

    /** Called when a zoom out gesture has been detected. */
    @Override
    public void onZoomOut(float percentage) {
        renderer.onZoomOutRequested(percentage);
    }
}
