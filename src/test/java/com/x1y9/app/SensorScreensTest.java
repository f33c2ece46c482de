/*
 * Robolectric tests for the sensor, haptic, location, camera, key and temperature screens, and for
 * screens that lack hardware or permission. Fake input is pushed through the shadow services:
 * sensor events to registered listeners, a GNSS status through the location shadow, and camera
 * characteristics with a texture surface. The assertions read the screens' text or charts and the
 * saved results. ScreensTest supplies app, shown, text, click, screen, answer and saved. The two
 * shadow classes here redirect framework calls so the screens' callbacks run on the main looper,
 * which the tests idle.
 */
package com.x1y9.app;

import static com.x1y9.app.ScreensTest.*;
import static com.x1y9.app.UserSteps.feature;
import static com.x1y9.app.UserSteps.open;
import static com.x1y9.app.UserSteps.startMain;
import static com.x1y9.app.UserSteps.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.vibrator.PrebakedSegment;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;

import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.x1y9.probe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {

    /**
     * Expected text for the three satellites that satellites() sends, one line each: constellation
     * and svid, signal, and a check or cross for use in the fix. The GLONASS and BeiDou svids 3
     * and 7 are expected as 67 and 207, while GPS svid 5 stays 5.
     */
    static final String SATELLITES = "GPS-5, signal: 30.0, fixed: \u2713\nGLONASS-67, signal: 20.0, fixed: \u2713\n"
        + "BEIDOU-207, signal: 10.0, fixed: \u2717";

    static SensorManager manager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Every event gets timestamp 1; the values keep their order, so 1, 2, 3 show as X, Y and Z on
     * three-axis screens.
     */
    static void sense(Sensor sensor, float... values) {
        shadowOf(manager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(1).build());
    }

    /**
     * Reads the chart's private data field and describes its first data set as label, entry count,
     * a colon and the y of entry 49. "X50:1.0" means a set labelled X with 50 entries whose entry
     * at index 49, the last one, has y 1.0. A chart with fewer than 50 entries makes the lookup
     * throw.
     */
    static String newest(Activity activity, int id) {
        IDataSet set = ((ScatterData) ReflectionHelpers.getField(activity.findViewById(id), "data")).sets.get(0);
        return set.getLabel() + set.getEntries().size() + ":" + set.getEntries().get(49).y;
    }

    /**
     * Arguments run constellation, svid, cn0, elevation, azimuth, then ephemeris, almanac and
     * used-in-fix flags. Used-in-fix is true for GPS and GLONASS and false for BeiDou, so two
     * satellites count toward the fix.
     */
    static void satellites(Activity activity) {
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(new GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 0, 0, true, true, true, false, 0, false, 0)
            .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 20, 0, 0, true, true, true, false, 0, false, 0)
            .addSatellite(GnssStatus.CONSTELLATION_BEIDOU, 7, 10, 0, 0, true, true, false, false, 0, false, 0).build());
    }

    /**
     * Serves the old GpsStatus listener API on top of the GNSS callbacks that
     * ShadowLocationManager can simulate. Each listener gets a callback run directly on the
     * calling thread. The status is stored before the listener is told, because the listener reads
     * it back through getGpsStatus, which wraps the stored status. Removing a listener does
     * nothing.
     */
    @Implements(LocationManager.class)
    public static class GpsStatusShadow extends ShadowLocationManager {
        static GnssStatus last;

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return registerGnssStatusCallback(Runnable::run, new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    last = status;
                    listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
                }
            });
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            return GpsStatus.create(last, 0);
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class SessionShadow extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /**
     * Gives the preview a SurfaceTexture and fires the available callback at 640x480, the only
     * output size camera() offers. It then idles so the camera opening and session callbacks run.
     */
    static void surface(CameraActivity camera) {
        TextureView texture = camera.findViewById(R.id.camera_texture);
        texture.setSurfaceTexture(new SurfaceTexture(1));
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), 640, 480);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A camera with the given lens facing and a single PRIVATE output of 640x480.
     */
    static CameraCharacteristics camera(int facing) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).build());
        return camera;
    }

    // Job 17: haptic: vibration, the three charts of linear acceleration, the mode menu.
    @Test
    public void haptic() throws Exception {
        // The sensor must exist before the screen opens so the screen can register for it; opening
        // starts a vibration with pattern {0, 1000}.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(manager()).addSensor(sensor);
        MainActivity main = startMain();
        HapticActivity haptic = open(tap(main, "haptic"));
        assertArrayEquals(new long[]{0, 1000}, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        // One event fills the charts: the first holds X and the third holds Z, each at 50 entries.
        sense(sensor, 1, 2, 3);
        assertEquals("X50:1.0", newest(haptic, R.id.sensor_chart1));
        assertEquals("Z50:3.0", newest(haptic, R.id.sensor_chart3));
        // The mode menu opens a dialog around a text field. Entering 2 and confirming plays
        // prebaked effect 2, read from ShadowVibrator's private static segment list.
        shadowOf(haptic).clickMenuItem(R.id.haptic_mode);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("2");
        answer(true);
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        assertEquals(2, ((PrebakedSegment) segments.get(0)).getEffectId());
        click(haptic, R.id.haptic_success);
        assertTrue(haptic.isFinishing());
        assertEquals("success", shown(main, "haptic"));
    }

    // Job 18: the eight sensor screens: readings as text or charts, pass and fail.
    @Test
    public void sensors() throws Exception {
        // The three arrays line up by index. A null reading marks a screen that draws charts and
        // hides its text, here linear acceleration and gyroscope.
        String[] names = {"accelerometer", "line_accel", "gyroscope", "magneto", "light", "proximity", "pressure", "steps"};
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY, Sensor.TYPE_PRESSURE, Sensor.TYPE_STEP_COUNTER};
        String[] readings = {"X: 1.00 m/s\u00b2\nY: 2.00 m/s\u00b2\nZ: 3.00 m/s\u00b2", null, null,
            "X: 1.00 \u03bcT\nY: 2.00 \u03bcT\nZ: 3.00 \u03bcT", "Light: 1.00 lx", "Distance: 1.00 cm", "Pressure: 1.00 hPa",
            "Steps since boot: 1"};
        Sensor[] sensor = new Sensor[8];
        for (int i = 0; i < 8; i++) {
            shadowOf(manager()).addSensor(sensor[i] = ShadowSensor.newInstance(types[i]));
        }
        MainActivity main = startMain();
        for (int i = 0; i < 8; i++) {
            SensorActivity screen = open(tap(main, names[i]));
            sense(sensor[i], 1, 2, 3);
            if (readings[i] != null) {
                assertEquals(readings[i], text(screen, R.id.sensor_content));
            } else {
                assertEquals(View.GONE, screen.findViewById(R.id.sensor_content).getVisibility());
                assertEquals("X50:1.0", newest(screen, R.id.sensor_chart1));
                assertEquals("Z50:3.0", newest(screen, R.id.sensor_chart3));
            }
            // Even indexes pass and odd ones fail, so the accelerometer row shows success, linear
            // acceleration shows failure, and so on.
            click(screen, i % 2 == 0 ? R.id.sensor_success : R.id.sensor_fail);
            assertTrue(screen.isFinishing());
            assertEquals(i % 2 == 0 ? "success" : "failure", shown(main, names[i]));
        }
    }

    // Job 19: GPS satellites used in a fix (GpsStatus as at target SDK 30, through GpsStatusShadow).
    @Test
    @Config(shadows = GpsStatusShadow.class)
    public void gps() throws Exception {
        feature("android.hardware.location.gps");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain();
        LocationActivity gps = open(tap(main, "location"));
        // Before any status, the tip reports zero satellites.
        assertEquals(gps.getString(R.string.location_test_tip, 0), text(gps, R.id.location_test_tip));
        satellites(gps);
        assertEquals(SATELLITES, text(gps, R.id.location_content));
        assertEquals(gps.getString(R.string.location_test_tip, 2), text(gps, R.id.location_test_tip));
        // After the status the fail button is hidden, and passing saves the count 2, which is all
        // the main location row shows.
        assertEquals(View.GONE, gps.findViewById(R.id.test_fail).getVisibility());
        click(gps, R.id.test_success);
        assertTrue(gps.isFinishing());
        assertEquals("2", shown(main, "location"));
    }

    // Absent hardware: no microphone, sensor or NFC adapter; a sensor that will not start.
    @Test
    public void absentHardware() throws Exception {
        // No features are declared, so the microphone row is marked "x". Tapping it gives no
        // intent, only a dialog naming the missing feature.
        Main2Activity list = open(screen(Main2Activity.class, "sound"));
        assertEquals("x", shown(list, "microphone"));
        assertNull(tap(list, "microphone"));
        assertEquals(app().getString(R.string.no_feature, "Microphone"), answer(true));
        // The light screen with no light sensor closes as soon as it opens.
        assertTrue(open(screen(SensorActivity.class, "light")).isFinishing());
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Activity nfc = open(screen(NFCActivity.class, null));
        assertEquals(app().getString(R.string.nfc_test_fail), answer(true));
        assertTrue(nfc.isFinishing());
        assertEquals("false", saved("validate", "nfc"));
        // With the sensor present but listener registration forced to fail, the screen reports the
        // error and closes.
        shadowOf(manager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        shadowOf(manager()).setForceListenersToFail(true);
        Activity light = open(screen(SensorActivity.class, "light"));
        assertEquals(app().getString(R.string.sensor_register_error), answer(true));
        assertTrue(light.isFinishing());
    }

    // Refused permissions: the microphone and location screens say so and close.
    @Test
    public void permissionRefused() throws Exception {
        // Each screen asks for its permission on opening; denying it through the result callback
        // shows the permission toast and closes the screen.
        for (Intent intent : new Intent[]{screen(SoundActivity.class, "microphone"), screen(LocationActivity.class, null)}) {
            Activity screen = open(intent);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(app().getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
            assertTrue(screen.isFinishing());
        }
    }

    // Job 24: CameraActivity by an intent: front and back previews (through SessionShadow), the torch.
    @Test
    @Config(shadows = SessionShadow.class)
    public void camera() throws Exception {
        CameraManager manager = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" faces back and "1" faces front; the screen chooses by its type extra.
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
        CameraActivity asked = open(screen(CameraActivity.class, "back"));
        surface(asked);
        // A permission result with no grants, as a cancelled prompt returns, closes the screen.
        asked.onRequestPermissionsResult(6, new String[]{Manifest.permission.CAMERA}, new int[0]); // cancelled request
        assertTrue(asked.isFinishing());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraActivity> left = Robolectric.buildActivity(CameraActivity.class, screen(CameraActivity.class, "back")).setup();
        surface(left.get());
        // Pausing and resuming must close the first device, so it throws on createCaptureRequest,
        // and open a new device with a fresh session.
        CameraDevice first = left.get().cameraDevice;
        left.pause().resume();
        ShadowLooper.idleMainLooper();
        assertThrows(IllegalStateException.class, () -> first.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)); // closed
        assertNotNull(left.get().captureSession);
        assertNotSame(first, left.get().cameraDevice);
        for (String facing : new String[]{"front", "back"}) {
            CameraActivity camera = open(screen(CameraActivity.class, facing));
            surface(camera);
            assertNotNull(camera.captureSession);
            // Front must open camera "1" and back camera "0", each with a live capture session.
            assertEquals(facing.equals("back") ? "0" : "1", camera.cameraDevice.getId());
            click(camera, R.id.camera_success);
            assertTrue(camera.isFinishing());
        }
        // The flash type turns on the torch of camera "0" as soon as the screen starts; destroying
        // the screen turns it off even after a fail.
        ActivityController<CameraActivity> flash = Robolectric.buildActivity(CameraActivity.class, screen(CameraActivity.class, "flash")).setup();
        assertTrue(shadowOf(manager).getTorchMode("0"));
        click(flash.get(), R.id.camera_fail);
        flash.pause().stop().destroy();
        assertFalse(shadowOf(manager).getTorchMode("0"));
        // The front and back passes and the failed flash end up as one JSON object of string
        // values under benchmark/camera.
        assertEquals("{\"front\":\"true\",\"back\":\"true\",\"flash\":\"false\"}", saved("benchmark", "camera"));
    }

    // Job 24: KeyActivity by an intent: a key press with its time (repeats included), home.
    @Test
    public void keys() throws Exception {
        KeyActivity key = open(screen(KeyActivity.class, "key"));
        // The first press shows "down". After 20 ms a repeated down is sent, and the held time on
        // release must still be at least 20 ms, so the repeat does not restart the timer.
        key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("Key VOL_UP down", text(key, R.id.test_content));
        Thread.sleep(20);
        key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        Matcher held = Pattern.compile("Key VOL_UP up \\(held (\\d+) ms\\)").matcher(text(key, R.id.test_content));
        assertTrue(held.matches() && Integer.parseInt(held.group(1)) >= 20);
        // The home key reaches the screen as a CLOSE_SYSTEM_DIALOGS broadcast with reason
        // "homekey"; idling delivers it.
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        ShadowLooper.idleMainLooper();
        assertEquals("Key HOME up", text(key, R.id.test_content));
        click(key, R.id.test_success);
        assertTrue(key.isFinishing());
        assertEquals("{\"key\":\"true\"}", saved("benchmark", "machine"));
    }

    // Job 24: TemperActivity by an intent: battery temperature from the sticky broadcast, each second; scaling.
    @Test
    public void temperature() throws Exception {
        // The temperature extra is in tenths of a degree, so 312 shows as 31.2 °C. The screen
        // reads the sticky broadcast on opening.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        TemperActivity temper = open(screen(TemperActivity.class, null));
        assertTrue(text(temper, R.id.test_content).startsWith("Battery:31.2 \u00b0C"));
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 350));
        // With a new sticky value of 350 and one second of clock the text shows 35.0, so the
        // screen reads the value again each second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(text(temper, R.id.test_content).startsWith("Battery:35.0 \u00b0C"));
        click(temper, R.id.test_fail);
        assertTrue(temper.isFinishing());
        assertEquals("{\"temperature\":\"false\"}", saved("benchmark", "others"));
        // parseTemperature must scale 45000, 4500, 450 and 45 all to 45.
        for (String raw : new String[]{"45000", "4500", "450", "45"}) {
            assertEquals(45f, temper.parseTemperature(raw), 0);
        }
    }

    // Job 24: LocationBenchActivity by an intent: satellites used in a fix, saved as benchmark and score.
    @Test
    @Config(shadows = GpsStatusShadow.class)
    public void locationBench() throws Exception {
        feature("android.hardware.location.gps");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = startMain();
        // Opened directly rather than tapped; passing saves the fix count 2 under
        // benchmark/location, and the main location row shows that same "2".
        LocationBenchActivity bench = open(screen(LocationBenchActivity.class, null));
        satellites(bench);
        assertEquals(SATELLITES, text(bench, R.id.location_content));
        assertEquals(bench.getString(R.string.location_test_tip, 2), text(bench, R.id.location_test_tip));
        click(bench, R.id.test_success);
        assertTrue(bench.isFinishing());
        assertEquals("2", saved("benchmark", "location"));
        assertEquals("2", shown(main, "location"));
    }
}
