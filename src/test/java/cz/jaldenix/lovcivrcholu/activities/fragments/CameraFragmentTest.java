/*
 * Tests the camera view's peak labels by faking everything the view reads: a back camera with
 * fixed optics, an orientation sensor used as a compass, a GPS fix and the camera permission.
 * openCameraView sets these up and walks the app to the camera view. drawnFor then sends one
 * compass heading, draws the peak overlay onto a fresh canvas and collects the title texts it
 * drew. The tests compare those titles, and once a title's x position, with the peaks that should
 * lie in view.
 */
package cz.jaldenix.lovcivrcholu.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.SizeF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.jaldenix.lovcivrcholu.AppTestBase;
import cz.jaldenix.lovcivrcholu.R;
import cz.jaldenix.lovcivrcholu.activities.MainActivity;
import cz.jaldenix.lovcivrcholu.model.dataclasses.CommonSettings;

/**
 * The camera view with peak labels. The phone stands in Krkonoše (50.726 N, 15.61 E); the
 * back camera "0" (6.4 mm sensor, 4 mm lens: 77° wide) and the compass come from the shadows.
 * The labels are read from the legacy canvas's text history.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CameraFragmentTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * An orientation sensor; drawnFor puts the heading in degrees into its first value.
     */
    private final Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);

    /** From the start: experimental functions on, the map's camera button, the camera permission, labels ahead. */
    @Test
    public void cameraViewLabelsThePeaksAheadFarthestFirst() {
        MainActivity main = openCameraView();

        // Entering the camera view shows the experimental-functions warning as the latest toast.
        assertEquals(app.getString(R.string.warning_experimental), ShadowToast.getTextOfLatestToast());
        // The distance slider starts at 25 km, which is why all three eastern peaks fit.
        assertEquals("25km", ((TextView) main.findViewById(R.id.tv_distance)).getText().toString());
        // east: Sněžka 9.2 km, Studniční hora 7.1 km, Luční hora 5.3 km; Kotel and Vysoké kolo lie behind
        assertEquals(Arrays.asList("Sněžka", "Studniční hora", "Luční hora"), labelsFor(main, 85));
    }

    /** Which peaks are in view: within the field of view around the heading and nearer than the slider's distance. */
    @Test
    public void peaksInViewFollowTheHeadingAndTheDistance() {
        MainActivity main = openCameraView();

        // north-west: Kotel (298°, 5.9 km) and Vysoké kolo (341°, 5.7 km); the eastern peaks are behind
        assertEquals(Arrays.asList("Kotel", "Vysoké kolo"), labelsFor(main, 320));
        // east again, with the slider at 6 km: only Luční hora (5.3 km) is near enough
        ((SeekBar) main.findViewById(R.id.sb_distance)).setProgress(6);
        // The label follows the slider at once.
        assertEquals("6km", ((TextView) main.findViewById(R.id.tv_distance)).getText().toString());
        assertEquals(Arrays.asList("Luční hora"), labelsFor(main, 85));
    }

    /** Across north: facing 10°, Vysoké kolo (352°) is kept and drawn left of the centre; the peaks 51–58° east are out of view. */
    @Test
    public void peakAcrossNorthIsKeptAtItsSide() {
        // A point a little to the south-west, from which Vysoké kolo lies just west of north.
        MainActivity main = openCameraView(50.70, 15.60);
        List<ShadowCanvas.TextHistoryEvent> labels = drawnFor(main, 10);
        assertEquals(Arrays.asList("Vysoké kolo"), titles(labels));
        // 18° left of the centre of a 77° wide view; the title starts 5 px right of the peak's line
        int width = main.findViewById(R.id.cameraPeakOverlay).getWidth();
        // Assumes angle maps linearly onto width: 77.32° is 2·atan(6.4 / (2·4)) from sensor and
        // lens, and a bearing near 352° seen from a 10° heading is 18.05° left; a 1080 px wide
        // overlay puts the title at 1080 · (0.5 − 0.2334) + 5 ≈ 293 px, within 1 px.
        assertEquals(width * (0.5 - 18.05 / 77.32) + 5, labels.get(0).x, 1);
    }

    private MainActivity openCameraView() {
        // The default spot in Krkonoše used by the first two tests.
        return openCameraView(50.726, 15.61);
    }

    /** From the start with the phone at this place: experimental functions on, the map's camera button, the camera permission. */
    private MainActivity openCameraView(double latitude, double longitude) {
        // A back camera with a 4 mm lens on a 6.4 mm wide sensor, about 77.32° across.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics characteristics = Shadow.extract(back);
        characteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        characteristics.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.0f});
        characteristics.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        // The compass is registered before the app starts, so the sensor exists when the app looks
        // for it.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(compass);
        // Location permissions come first, so the app takes the simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_MEDIA_LOCATION);

        MainActivity main = startLoggedIn();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        // experimental functions on (the profile's switch stores this); the map shows its camera button again on resume
        CommonSettings.putCommonSettingsString("experimental_functions", "true");
        main.findViewById(R.id.ll_profile).performClick();
        waitFor("profile", () -> visible(main, R.id.notifyNearbyPeak), 5000);
        // Back from the profile returns to the map, whose resume shows the camera button.
        main.onBackPressed();
        waitFor("camera button", () -> visible(main, R.id.myCameraView), 5000);
        main.findViewById(R.id.myCameraView).performClick();
        waitFor("camera view", () -> visible(main, R.id.cameraPeakOverlay), 5000);

        // the system creates the preview surface; the camera permission is asked for and granted
        SurfaceView surface = main.findViewById(R.id.surface_view_camera2);
        // The shadow surface is never created on its own, so its callbacks are called by hand;
        // iterating over a copy keeps a callback that changes the list from breaking the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The permission request shows up as an activity started for a result; it must ask for the
        // camera only.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked));
        shadowOf(app).grantPermissions(asked);
        // Granting in the shadow and delivering the grant as the request's result lets the app
        // continue as after a user's yes.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        // Done once the activity holds an orientation listener, that is, once the preview follows
        // the compass.
        waitFor("camera preview following the compass", () -> main.getOnPhoneOrientationChanged() != null, 5000);
        return main;
    }

    /** The peak titles the overlay draws for the heading, top to bottom. */
    private List<String> labelsFor(MainActivity main, float heading) {
        return titles(drawnFor(main, heading));
    }

    private static List<String> titles(List<ShadowCanvas.TextHistoryEvent> labels) {
        List<String> titles = new ArrayList<>();
        for (ShadowCanvas.TextHistoryEvent label : labels) {
            titles.add(label.text);
        }
        return titles;
    }

    /** Turns the phone to the heading and returns the overlay's peak title labels, top to bottom. */
    private List<ShadowCanvas.TextHistoryEvent> drawnFor(MainActivity main, float heading) {
        // Heading only; pitch and roll stay 0.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[]{heading, 0f, 0f})
                        .setTimestamp(System.nanoTime()).build());
        waitFor("redraw", () -> true, 0);
        // A fresh 1080 × 1920 canvas each time, so the legacy shadow's text history holds only
        // this drawing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        main.findViewById(R.id.cameraPeakOverlay).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<ShadowCanvas.TextHistoryEvent> titles = new ArrayList<>();
        // Only even indexes are taken: the overlay draws two texts per peak and the title comes
        // first.
        for (int i = 0; i < drawn.getTextHistoryCount(); i += 2) {
            titles.add(drawn.getDrawnTextEvent(i));
        }
        return titles;
    }
}
