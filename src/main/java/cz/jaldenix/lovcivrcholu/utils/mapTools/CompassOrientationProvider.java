/*
 * Reads the platform orientation sensor and passes each reading to an osmdroid orientation
 * consumer and to an optional app listener. startOrientationProvider stores the consumer and
 * registers for sensor events at UI rate. Each event saves azimuth, pitch and roll and forwards
 * them. stopOrientationProvider unregisters and clears the app listener. destroy also drops the
 * sensor manager, so the provider cannot be started again after it.
 */
package cz.jaldenix.lovcivrcholu.utils.mapTools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cz.jaldenix.lovcivrcholu.utils.listeners.OnPhoneOrientationChanged;

import org.osmdroid.views.overlay.compass.IOrientationConsumer;
import org.osmdroid.views.overlay.compass.IOrientationProvider;

public class CompassOrientationProvider implements SensorEventListener, IOrientationProvider {
    private SensorManager mSensorManager;
    private OnPhoneOrientationChanged onPhoneOrientationChanged;
    private IOrientationConsumer orientationConsumer;

    /**
     * The latest sensor values. They are 0 until the first event arrives.
     */
    private float azimuth;
    private float pitch;
    private float roll;

    public CompassOrientationProvider(Context context){
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnPhoneOrientationChanged(OnPhoneOrientationChanged onPhoneOrientationChanged) {
        this.onPhoneOrientationChanged = onPhoneOrientationChanged;
    }

    @Override
    public boolean startOrientationProvider(IOrientationConsumer orientationConsumer) {
        this.orientationConsumer = orientationConsumer;
        Sensor magneticSensor  = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Returns false when the device has no such sensor. Otherwise it returns the result of the
        // registration.
        if(magneticSensor != null) return mSensorManager.registerListener(this, magneticSensor,SensorManager.SENSOR_DELAY_UI);
        else return false;
    }

    @Override
    public void stopOrientationProvider() {
        // The app listener has to be set again after a restart. The osmdroid consumer is kept.
        onPhoneOrientationChanged = null;
        mSensorManager.unregisterListener(this);
    }

    @Override
    public float getLastKnownOrientation() {
        return azimuth;
    }

    @Override
    public void destroy() {
        stopOrientationProvider();
        this.onPhoneOrientationChanged = null;
        // With the manager cleared, a later startOrientationProvider would fail, so the instance
        // must not be reused.
        this.mSensorManager = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The app listener gets all three angles first, and then the consumer gets only the
        // azimuth.
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && event.values != null) {
            azimuth = event.values[0];
            pitch = event.values[1];
            roll = event.values[2];

            if (onPhoneOrientationChanged != null) onPhoneOrientationChanged.onPhoneOrientationChanged(azimuth, pitch, roll);
            if (orientationConsumer != null) orientationConsumer.onOrientationChanged(azimuth, this);
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public float getAzimuth() {
        return azimuth;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }
}
