/*
 * Detects shakes from the accelerometer through a single shared instance and, when the
 * demo_mode_allow resource is true, opens ShakeSensorDialogFragment on the current activity.
 * startShakeListener creates the instance if needed and registers a callback that shows the dialog
 * unless Utils.restartedRegistered is set. setActivity must be called so showDialog has an
 * activity to attach to, and stopShakeListner unregisters the sensor. Each accelerometer reading
 * updates a filtered acceleration value, and crossing the threshold fires the callback.
 */
package com.zalverel.listener;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;

import com.zalverel.application.BaseApplication;
import com.zalverel.dialog.ShakeSensorDialogFragment;
import com.zalverel.utils.Utils;
import com.vrfitness.android.R;

public class ShakeSensorListener {
    public final static String SHAKE_SENSOR_DIALOG = "ShakeSensorDialog";

    public interface onShakeListener {
        public void onShaked();
    }

    /**
     * Shared instance used by the static methods; it is created lazily and no method here resets
     * it.
     */
    static ShakeSensorListener gShakeListener = null;
    private SensorManager mSensorManager = (SensorManager) BaseApplication.getContext()
            .getSystemService(Context.SENSOR_SERVICE);

    //true if helper class is registered in a sensor manager
    boolean bRegistered = false;
    /**
     * Activity that hosts the dialog; showDialog does nothing while it is null.
     */
    Activity mActivity;

    /*
     * The following formula is used to compute the current acceleration
     * force without impact of the earth gravitation.
     *
     * The mAccel value is finally used to determine whether a shake motion
     * occurred or not.
     */

    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity

    /**
     * Time of the last event that reached the callback path, used to skip events arriving within 5
     * ms of it.
     */
    private long lastAccelTime = 0;

    //listener interface for shake events
    private onShakeListener mListener = null;

    public static ShakeSensorListener getShakeListener() {
        if (gShakeListener == null) {
            gShakeListener = new ShakeSensorListener();
        }
        return gShakeListener;
    }

    /**
     * Has no effect before the shared instance exists, so it must follow getShakeListener or
     * startShakeListener.
     */
    public static void setActivity(Activity activity) {
        if (gShakeListener != null) {
            gShakeListener.setLocalActivity(activity);
        }
    }

    public static void stopShakeListner() {
        if (gShakeListener != null) {
            gShakeListener.stopListsen();
        }
    }

    /**
     * Returns null without creating or registering anything when demo mode is not allowed.
     */
    public static ShakeSensorListener startShakeListener() {
        if (BaseApplication.getContext().getResources().getBoolean(R.bool.demo_mode_allow)) {
            if (gShakeListener == null) {
                gShakeListener = new ShakeSensorListener();
            }

            gShakeListener.startListen(new ShakeSensorListener.onShakeListener() {
                                      @Override
                                      public void onShaked() {
                                          if(Utils.restartedRegistered){
                                              return;
                                          }

                                          // Passes a null address, so a dialog opened by a shake
                                          // gets a null address argument.
                                          gShakeListener.showDialog(null);
                                      }
                                  });

        } else {
            return null;
        }
        return gShakeListener;
    }

    public void showDialog(String vrfitnessDemoModeAddress)
    {
        if(mActivity == null)
        {
            return;
        }

        // isDestroyed exists only from API 17, so older devices skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mActivity.isDestroyed())
        {
            return;
        }

        // The tag lookup keeps repeated shakes from stacking more than one dialog.
        if (mActivity.getFragmentManager().findFragmentByTag(SHAKE_SENSOR_DIALOG) == null) {
            DialogFragment mDialog = new ShakeSensorDialogFragment();
            Bundle args = new Bundle();
            args.putString("address", vrfitnessDemoModeAddress);
            mDialog.setArguments(args);

            mDialog.show(mActivity.getFragmentManager(), SHAKE_SENSOR_DIALOG);
        }
    }

    public void setLocalActivity(Activity activity) {
        mActivity = activity;
    }

    public void startListen(onShakeListener listener) {

        mSensorManager = (SensorManager) BaseApplication.getContext()
                .getSystemService(Context.SENSOR_SERVICE);

        // If the sensor is already registered, the new listener is ignored and the earlier one
        // stays in place.
        if (bRegistered) {
            return;
        }

        Sensor sensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // registerListener returns false when getDefaultSensor finds no accelerometer and gives
        // null; then no state changes and bRegistered stays false.
        boolean accelSupported = mSensorManager.registerListener(
                mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);

        if (accelSupported) {
            // on accelerometer enabled
            mAccel = 0.00f;
            // Seeding both readings with standard gravity makes the first delta near zero for a
            // device at rest, instead of a jump of about 9.8 from zero.
            mAccelCurrent = SensorManager.GRAVITY_EARTH;
            mAccelLast = SensorManager.GRAVITY_EARTH;
            mListener = listener;
            bRegistered = true;
        }
    }

    /**
     * Unregisters without checking bRegistered and resets it, so a later startListen can register
     * again.
     */
    public void stopListsen() {
        mListener = null;
        mSensorManager.unregisterListener(mSensorListener);
        bRegistered = false;
    }

    // //////////////////////////////////////////////////////////////////
    // EVENT HANDLERS
    // //////////////////////////////////////////////////////////////////

    private final SensorEventListener mSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent se) {

            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mAccelLast = mAccelCurrent;
            // Magnitude of the acceleration vector; a device lying still reads about 9.81.
            mAccelCurrent = (float) Math.sqrt((double) (x * x + y * y + z * z));
            float delta = mAccelCurrent - mAccelLast;
            // Each event keeps 90 percent of the previous value and adds the change in magnitude,
            // so steady readings decay toward zero while sudden changes pile up: from 10, a delta
            // of 7 gives 16 and crosses the threshold.
            mAccel = mAccel * 0.9f + delta; // perform low-cut filter

            // The threshold is compared with the absolute value, so a sharp drop counts as well as
            // a rise.
            if (Math.abs(mAccel) > 15.00f) {

                long currentAccelTime = System.currentTimeMillis();
                // lastAccelTime changes only when this check passes, so a burst of events above
                // the threshold fires the callback at most once per 5 ms.
                if (currentAccelTime - lastAccelTime < 5) {
                    return;
                }

                if (mListener != null) {

                    mListener.onShaked();
                }
                lastAccelTime = currentAccelTime;
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
