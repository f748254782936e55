/*
 * Shows a live back-camera preview with an overlay of the peaks that lie in the direction the
 * phone points. On each resume, initVIew registers a surface callback. When the surface exists,
 * initCamera2 opens camera "0", asking for the camera permission first if it has not been granted.
 * The camera state callback then runs takePreview, which starts a repeating preview, loads places
 * from the database and hands them, with the field of view, to CameraPeakOverlay. After that,
 * every orientation update from MainActivity stores azimuth, pitch and roll, filters the places by
 * maxDistance and bearing, and redraws the overlay. onPause detaches that listener, and destroying
 * the surface closes the camera.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SizeF;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Country;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Mountains;
import cz.jaldenix.lovcivrcholu.model.dataclasses.Place;
import cz.jaldenix.lovcivrcholu.utils.Log;
import cz.jaldenix.lovcivrcholu.utils.Tools;
import cz.jaldenix.lovcivrcholu.utils.listeners.OnPhoneOrientationChanged;
import cz.jaldenix.lovcivrcholu.utils.mapTools.CameraPeakOverlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class CameraFragment extends Fragment {

    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    public static final int REQUEST_CAMERA_CODE = 100;
    public static final String PACKAGE = "package:";

    // display rotation to image orientation in degrees
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private CameraManager mCameraManager;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCameraCaptureSession;
    /**
     * childHandler runs on a HandlerThread created by each initCamera2 and carries the session
     * callbacks and the repeating request. mainHandler uses the main looper for camera state
     * callbacks and the image reader.
     */
    private Handler childHandler, mainHandler;
    private String mCameraID;
    private ImageReader mImageReader;
    private SurfaceView mSurfaceView;

    private CameraPeakOverlay cameraPeakOverlay;
    private TextView tv_distance;
    private SeekBar sb_distance;

    /**
     * vrcholky is the filtered, sorted subset shown after orientation updates; vrcholkyAll is
     * everything loadData returned.
     */
    private List<Place> vrcholky;
    private List<Place> vrcholkyAll;
    /**
     * Mountain ranges used by the last query. When selectedPohoriList is set before loadData, a
     * copy of it replaces the country's ranges.
     */
    public List<Mountains> pohoris;
    public List<Mountains> selectedPohoriList;

    /**
     * Resolved once per instance; later loads reuse it without reading the settings again.
     */
    private Country selectedCountry;

    private View root;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceHolder.Callback mSurfaceCallback;
    /**
     * Cached unscaled field of view in degrees, with horizontal in x and vertical in y.
     */
    private PointF fov;
    /**
     * Latest orientation values from MainActivity; they stay 0 until the first update arrives.
     */
    private float azimuth;
    private float pitch;
    private float roll;

    /**
     * In metres; 25000 makes the seek bar start at 25 km.
     */
    private int maxDistance = 25000;

    public CameraFragment() {

    }

    /**
     * Creates the fragment without an arguments bundle; all state is loaded later.
     */
    public static CameraFragment newInstance() {
        CameraFragment fragment = new CameraFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_camera, container, false);
        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Toast.makeText(getContext(), R.string.warning_experimental, Toast.LENGTH_LONG).show();

        // onResume runs on every return, so the surface callback and the seek bar are wired again
        // each time.
        initVIew(root);
        initListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the listener stops MainActivity from delivering orientation changes to a paused
        // fragment.
        if(getActivity() != null) {
            ((MainActivity)getActivity()).setOnPhoneOrientationChanged(null);
        }
    }

    private void initVIew(View view) {

        mSurfaceView = (SurfaceView) view.findViewById(R.id.surface_view_camera2);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setKeepScreenOn(true);
        // Removing the previous callback stops repeated resumes from stacking callbacks, each of
        // which would open the camera again when the surface is created.
        if (mSurfaceCallback != null) {
            mSurfaceHolder.removeCallback(mSurfaceCallback);
        }
        mSurfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The camera is opened only once the surface exists, because takePreview needs the
                // holder's surface.
                initCamera2();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Closes the device and ends the camera thread's looper; the next surfaceCreated
                // starts a fresh HandlerThread.
                if (null != mCameraDevice) {
                    mCameraDevice.close();
                    mCameraDevice = null;
                }
                if (null != childHandler) {
                    childHandler.getLooper().quitSafely();
                }
            }
        };
        mSurfaceHolder.addCallback(mSurfaceCallback);

        cameraPeakOverlay = (CameraPeakOverlay)view.findViewById(R.id.cameraPeakOverlay);

        tv_distance = (TextView) view.findViewById(R.id.tv_distance);
        sb_distance = (SeekBar) view.findViewById(R.id.sb_distance);

        sb_distance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in kilometres; for example, 12 gives 12000 m and the label "12km".
                maxDistance = progress*1000;
                tv_distance.setText(progress + "km");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Syncs the slider with the current maxDistance (25000 gives 25), which updates the label
        // when the value changes.
        sb_distance.setProgress(maxDistance/1000);
    }

    /**
     * On the first call, scans the cameras for a back-facing one and returns null if there is none
     * or if access fails. Later calls return the cached value, with the horizontal angle scaled by
     * the overlay's scale factor.
     */
    private PointF calculateFOV(CameraManager manager) {

        if(fov == null) {
            try {
                // get all the cameras
                String[] cameraIds = manager.getCameraIdList();

                // back-facing camera
                for (String cameraId : cameraIds) {

                    CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);

                    if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) ==
                            CameraCharacteristics.LENS_FACING_BACK) {

                        // get the list of focal lengths
                        float[] availableFocalLengths = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

                        // get the physical size of the sensor
                        SizeF sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

                        // Uses the pinhole angle 2·atan(size / (2·focal)) with the first listed
                        // focal length. For example, a sensor 6.4 mm wide with a 4.8 mm lens gives
                        // 2·atan(0.667), which is 2·33.7°, or about 67.4°.
                        float physicalHeight = sensorSize.getHeight();
                        float physicalWidth = sensorSize.getWidth();

                        // get the FoV
                        float horizonalAngle = (float) Math.toDegrees(2 * Math.atan(physicalWidth / (2 * availableFocalLengths[0])));
                        float verticalAngle = (float) Math.toDegrees(2 * Math.atan(physicalHeight / (2 * availableFocalLengths[0])));

                        Log.v("calculateFOV", "horizonalAngle:"+horizonalAngle+" verticalAngle:"+verticalAngle);

                        // The first call returns this unscaled value even when the overlay's scale
                        // factor is not 1.
                        fov = new PointF(horizonalAngle, verticalAngle);
                        return fov;
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            return null;
        } else{
            // Only the horizontal angle is scaled; for example, 67.4° × 1.5 gives 101.1°, and the
            // vertical angle stays as it is.
            if(cameraPeakOverlay != null && cameraPeakOverlay.getScaleFactor() != 1) {
                return new PointF((float)(fov.x * cameraPeakOverlay.getScaleFactor()), fov.y);
            }

            return fov;
        }
    }

    private void initCamera2() {
        // A new thread is started on every surface creation; surfaceDestroyed quits the previous
        // one.
        HandlerThread handlerThread = new HandlerThread("Camera2");
        handlerThread.start();
        childHandler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        // The camera id is fixed, and the same id is used when reopening after the permission is
        // granted.
        mCameraID = "0";

        // A 1080×1920 JPEG reader holding at most one image. Its surface is one of the two outputs
        // of the capture session.
        mImageReader = ImageReader.newInstance(1080, 1920, ImageFormat.JPEG, 1);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

            // auto called when picture is takn
            @Override
            public void onImageAvailable(ImageReader imageReader) {
            }
        }, mainHandler);


        //get camera service
        mCameraManager = (CameraManager)getContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            // Without the permission, the camera is opened later in onRequestPermissionsResult
            // instead of here.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_CODE);
            } else {
                mCameraManager.openCamera(mCameraID, stateCallback, mainHandler);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    //call back when camera is open
    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        //once the camera is open
        @Override
        public void onOpened(CameraDevice camera) {
            // The device is stored before takePreview because takePreview builds its request from
            // mCameraDevice.
            mCameraDevice = camera;
            takePreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Clearing the field lets onConfigured notice that the device went away before the
            // session was ready.
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }


        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Toast.makeText(getContext(), "camera failed to open", Toast.LENGTH_SHORT).show();
        }
    };

    // Permission call back . this is where we open the camera
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // check the camera permission is granted
        if (requestCode == REQUEST_CAMERA_CODE && grantResults.length > 0 && grantResults[0] == 0) {
            try {
                mCameraManager.openCamera(mCameraID, stateCallback, mainHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    // displays the preview of the camera
    private void takePreview() {
        try {
            final CaptureRequest.Builder previewRequestBuilder //used to send requests to the camera
                    = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);  // TEMPLATE_PREVIEW is for when we want to show that there is a preview

            // The repeating request draws only to the surface view, even though the session is
            // configured with the image reader as well.
            previewRequestBuilder.addTarget(mSurfaceHolder.getSurface());
            mCameraDevice.createCaptureSession(Arrays.asList(mSurfaceHolder.getSurface(), mImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // surfaceDestroyed or onDisconnected may have closed the device before the
                    // session was configured; if so, no request is started.
                    if (null == mCameraDevice) {
                        return;
                    }

                    mCameraCaptureSession = session;
                    try {

                        // Continuous autofocus plus auto exposure with auto flash. The request
                        // repeats on childHandler until the session stops.
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);

                        CaptureRequest previewRequest = previewRequestBuilder.build();
                        mCameraCaptureSession.setRepeatingRequest(previewRequest, null, childHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Toast.makeText(getContext(), "Configuration failed", Toast.LENGTH_SHORT).show();
                }
            }, childHandler); //sends request to the camera device to display on the surface
            // Runs right after the session is requested, without waiting for onConfigured. The
            // overlay gets all loaded places and the current field of view before the first
            // orientation update.
            loadData();
            cameraPeakOverlay.setData(CameraFragment.this, (MainActivity) getActivity(), vrcholkyAll, calculateFOV(mCameraManager));

            ((MainActivity)getActivity()).setOnPhoneOrientationChanged(new OnPhoneOrientationChanged() {
                @Override
                public void onPhoneOrientationChanged(float _azimuth, float _pitch, float _roll) {
                    // Stored for the getters before filtering, so the overlay can read the angles
                    // that match this update.
                    azimuth = _azimuth;
                    pitch = _pitch;
                    roll = _roll;

                    // Updates that arrive while the fragment is hidden or detached change only the
                    // stored angles.
                    if(isVisible() && getActivity() != null) {
                        filterData();
                        // Filtering comes first, so only the places within range and view are
                        // sorted and handed to the overlay.
                        Tools.sortPlacesByDistance(vrcholky, true);

                        cameraPeakOverlay.setData(vrcholky);

                        if(isVisible() && getActivity() != null) {
                            // invalidate is posted to the UI thread because this callback is not
                            // assumed to arrive on it.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cameraPeakOverlay.invalidate();
                                }
                            });
                        }
                    }
                }
            });

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void initListener() {
    }

    private void loadData(){

        if(selectedCountry == null){
            CommonSettings selectedCountryID = LovciVrcholu.getDatabaseHelper().getCommonSettings("tv_countries");

            // A missing setting, or one equal to the localized "all" string, is replaced with "1"
            // and written back, so the camera always works with a single country.
            if(selectedCountryID == null || selectedCountryID.VALUE.compareTo(getContext().getString(R.string.all)) == 0) {
                selectedCountryID = new CommonSettings("tv_countries", "1");
                LovciVrcholu.getDatabaseHelper().updateCommonSettings(selectedCountryID.KEY, selectedCountryID.VALUE);
            }

            selectedCountry = LovciVrcholu.getDatabaseHelper().getCountryById(selectedCountryID.getLongValue());
        }


        // A missing "cb_visited" setting is inserted with the default "true" before it is read.
        CommonSettings cs_visited = LovciVrcholu.getDatabaseHelper().getCommonSettings("cb_visited");

        if(cs_visited == null){
            cs_visited = new CommonSettings("cb_visited", "true");
            LovciVrcholu.getDatabaseHelper().insertCommonSettings(cs_visited.KEY, cs_visited.VALUE);
        }

        boolean isVisited = cs_visited.getBooleanValue();

        if(selectedPohoriList == null) {
            pohoris = LovciVrcholu.getDatabaseHelper().getAllPohori(selectedCountry);
        } else {
            // Copying means later changes to selectedPohoriList do not alter the ranges used by
            // this load.
            pohoris = new ArrayList<>(selectedPohoriList);
        }

        vrcholkyAll = new ArrayList<>();
        vrcholkyAll = LovciVrcholu.getDatabaseHelper().getAllVrcholekByPohori(pohoris, isVisited);
    }

    /**
     * Keeps places closer than maxDistance whose bearing differs from the current azimuth (wrapped
     * across north) by at most half the horizontal field of view, the half the overlay shows on
     * each side. Without a known position every place is kept.
     */
    private void filterData(){
        // Without a last known position, every loaded place is kept and tempDistance is left as it
        // was.
        GeoPoint location = ((MainActivity)getActivity()).getLastKnownPosition();

        vrcholky = new ArrayList<>();

        if(location != null) {
            for (Place p : vrcholkyAll) {
                // Distance in metres, truncated to whole metres before comparing with maxDistance;
                // kept in tempDistance for the sort by distance.
                int distance = (int) location.distanceToAsDouble(p.getGeoPoint());
                p.tempDistance = distance;
                if (distance < maxDistance) {
                    // For example, with a 67.4° field of view the limit is 33.7°. An azimuth of
                    // 350° and a bearing of 10° differ by 20° across north, so the place is kept.
                    // calculateFOV returns its cached value after the first call.
                    if (Math.abs(Tools.bearingOffset(location.bearingTo(p.getGeoPoint()), azimuth)) <= calculateFOV(mCameraManager).x / 2) {
                        vrcholky.add(p);
                    }
                }
            }
        } else {
            vrcholky.addAll(vrcholkyAll);
        }
    }

    /**
     * Each getter returns the value stored by the latest orientation update, or 0 before the first
     * one.
     */
    public float getAzimuth(){
        return azimuth;
    }

    public float getPitch(){
        return pitch;
    }

    public float getRoll(){
        return roll;
    }
}
