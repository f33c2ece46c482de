/*
 * Robolectric tests that drive the app's hardware check screens the way a user would. Each test
 * starts the main screen and taps a row to get the intent, then opens the screen and feeds it
 * simulated hardware through Robolectric shadows. It then presses buttons or answers the dialog
 * and reads the outcome back from saved values or from the list rows. SensorScreensTest also uses
 * the static helpers here through a static import. The two shadow classes exchange data with the
 * tests only through their static fields, so a test sets or reads those fields around its calls
 * into the activity.
 */
package com.x1y9.app;

import static com.x1y9.app.UserSteps.feature;
import static com.x1y9.app.UserSteps.open;
import static com.x1y9.app.UserSteps.startMain;
import static com.x1y9.app.UserSteps.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.ConsumerIrManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.x1y9.probe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String saved(String section, String key) {
        return MainApplication.getSavedValue(section, key);
    }

    /**
     * Renders the named row through the list's own adapter and joins what it shows, in the fixed
     * order x, success, failure, score, using visible views only. A TextView gives its text, and
     * any other view gives its resource entry name minus the first ten characters, so
     * main_list_success yields "success" and main_list_x yields "x". A row with a visible success
     * mark and a score of "80ms" reads "success80ms"; a row with nothing visible reads "".
     */
    static String shown(Activity activity, String name) {
        ListView list = UserSteps.list(activity);
        View row = list.getAdapter().getView(UserSteps.row(activity, name), null, list);
        String text = "";
        for (int id : new int[]{R.id.main_list_x, R.id.main_list_success, R.id.main_list_failure, R.id.main_list_score}) {
            View view = row.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                text += view instanceof TextView ? ((TextView) view).getText() : view.getResources().getResourceEntryName(id).substring(10);
            }
        }
        return text;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Builds the intent a screen is opened with, putting the check name, such as "back" or
     * "latency", under the "type" extra; null leaves that extra without a value.
     */
    static Intent screen(Class<?> type, String extra) {
        return new Intent(app(), type).putExtra("type", extra);
    }

    /**
     * Presses yes or no on the newest dialog, then idles the main looper so the button's handler,
     * which may save a result and finish the activity, runs before the caller asserts. The message
     * is read from the shadow after the click, and String.valueOf turns a missing message into
     * "null".
     */
    static String answer(boolean yes) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * MediaRecorder shadow whose amplitude is whatever a test last stored in the static field, so
     * the microphone and latency screens hear a chosen loudness.
     */
    @Implements(MediaRecorder.class)
    public static class LoudRecorder extends ShadowMediaRecorder {
        static int amplitude;

        @Implementation
        protected int getMaxAmplitude() {
            return amplitude;
        }

        @Implementation
        protected void stop() {
            // Stopping before recording throws here, so a screen that stops a recorder it never
            // started fails the test instead of passing quietly.
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException(); // as on a device, before start
            }
            super.stop();
        }
    }

    /**
     * ConsumerIrManager shadow that keeps the arguments of the last transmit call in static fields
     * for the infrared test to compare.
     */
    @Implements(ConsumerIrManager.class)
    public static class IrShadow {
        static int carrier;
        static int[] pattern;

        /**
         * Replaces the framework constructor with one that does nothing, so the manager can be
         * created without IR hardware.
         */
        @Implementation
        protected void __constructor__(Context context) {
        }

        @Implementation
        protected void transmit(int carrierFrequency, int[] pattern) {
            carrier = carrierFrequency;
            IrShadow.pattern = pattern;
        }
    }

    // Job 14: display list and bad-pixel test.
    @Test
    public void displayBadPixel() throws Exception {
        MainActivity main = startMain();
        ActivityController<Main2Activity> list = Robolectric.buildActivity(Main2Activity.class, tap(main, "display")).setup();
        DisplayActivity display = open(tap(list.get(), "badpixel"));
        View root = display.findViewById(R.id.fullscreen_root);
        // Each tap on the full-screen view moves to the next colour, and the background is checked
        // before each tap, so six taps walk from red to grey and the last one brings up the save
        // dialog.
        for (int color : new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.GRAY}) {
            assertEquals(color, ((ColorDrawable) root.getBackground()).getColor());
            root.performClick();
        }
        assertEquals(display.getString(R.string.display_bad_pixel_save), answer(true));
        assertTrue(display.isFinishing());
        // Pausing and resuming the list makes it redraw its rows from the saved values; the main
        // display row then shows "success" as the summary of the display checks.
        list.pause().resume();
        assertEquals("success", shown(list.get(), "badpixel"));
        assertEquals("success", shown(main, "display"));
    }

    // Job 15: sound list (recorder amplitude through LoudRecorder), its summary and latency on the sound row.
    @Test
    @Config(shadows = LoudRecorder.class)
    public void soundList() throws Exception {
        // Declares the audio output and microphone features and grants the record permission, so
        // the sound list enables these rows and the microphone screen starts without a permission
        // prompt.
        feature("android.hardware.audio.output", PackageManager.FEATURE_MICROPHONE);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every MediaPlayer created is collected, so the last entry is the player the screen just
        // opened; every source reports a 500 ms duration.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        MainActivity main = startMain();
        ActivityController<Main2Activity> list = Robolectric.buildActivity(Main2Activity.class, tap(main, "sound")).setup();
        // STREAM_VOICE_CALL is 0 and STREAM_MUSIC is 3, so the earpiece row must play the default
        // ringtone on the call stream and the speaker row on the music stream.
        for (int stream : new int[]{AudioManager.STREAM_MUSIC, AudioManager.STREAM_VOICE_CALL}) {
            SoundActivity sound = open(tap(list.get(), stream == 0 ? "earpiece" : "speaker"));
            ShadowMediaPlayer player = players.get(players.size() - 1);
            assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), player.getSourceUri());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            assertEquals(stream, player.getTheAudioStreamType());
            click(sound, R.id.test_success);
        }
        SoundActivity sound = open(tap(list.get(), "microphone"));
        // The screen polls the recorder; moving the clock 100 ms after setting the amplitude to
        // 1234 lets a poll run and show it.
        LoudRecorder.amplitude = 1234;
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("Volume: 1234", text(sound, R.id.test_content));
        click(sound, R.id.test_success);
        // Built with a controller so the screen can be torn down by hand later and its recorder
        // checked.
        ActivityController<SoundActivity> headset = Robolectric.buildActivity(SoundActivity.class, tap(list.get(), "headset")).setup();
        sound = headset.get();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(sound.getString(R.string.sound_headset_none), text(sound, R.id.test_content));
        // Each routing change needs 200 ms of clock before the screen shows it; with Bluetooth and
        // wired both on, wired is shown.
        audio.setBluetoothA2dpOn(true);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(sound.getString(R.string.sound_headset_bt), text(sound, R.id.test_content));
        audio.setWiredHeadsetOn(true);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(sound.getString(R.string.sound_headset_wired), text(sound, R.id.test_content));
        click(sound, R.id.test_success);
        // Fetched by reflection before teardown so its final state can be read afterwards; because
        // LoudRecorder.stop throws before start, teardown must release this never-started recorder
        // without stopping it.
        MediaRecorder recorder = ReflectionHelpers.getField(sound, "mediaRecorder");
        headset.pause().stop().destroy(); // the recorder never started, and is released
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // The latency screen hides its pass button, so its result comes from the measured value.
        sound = open(tap(list.get(), "latency"));
        assertEquals(View.GONE, sound.findViewById(R.id.test_success).getVisibility());
        // With amplitude 6000 and 10 ms of clock the screen completes its measurement and shows a
        // whole number of milliseconds.
        LoudRecorder.amplitude = 6000;
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        String latency = text(sound, R.id.test_content);
        assertTrue(latency.matches("\\d+ms"));
        // The last player's source, read through the content resolver, must match R.raw.beep byte
        // for byte, so the latency screen plays the app's beep rather than the ringtone.
        try (InputStream tone = app().getContentResolver().openInputStream(players.get(players.size() - 1).getSourceUri());
             InputStream raw = app().getResources().openRawResource(R.raw.beep)) {
            assertArrayEquals(raw.readAllBytes(), tone.readAllBytes());
        }
        click(sound, R.id.test_success);
        // The measured value becomes the latency row's score, and the main sound row joins the
        // summary mark with it, for example "success" then "42ms".
        list.pause().resume();
        assertEquals(latency, shown(list.get(), "latency"));
        assertEquals("success" + latency, shown(main, "sound"));
    }

    // Sound summary kept by saveBenchmarkValue: a false, all four true, else none; latency as the score.
    @Test
    public void summaries() {
        // With three of the four checks true and headset still unset, no summary is saved, while
        // the latency is saved as the score on its own.
        for (String key : new String[]{"speaker", "earpiece", "microphone"}) {
            Main2Activity.saveBenchmarkValue("sound", key, "true");
        }
        Main2Activity.saveBenchmarkValue("sound", "latency", "80ms");
        assertNull(saved("validate", "sound"));
        assertEquals("80ms", saved("score", "sound"));
        // A single false check is enough for the summary to read false.
        Main2Activity.saveBenchmarkValue("sound", "headset", "false");
        assertEquals("false", saved("validate", "sound"));
        Main2Activity.saveBenchmarkValue("sound", "headset", "true");
        // Headset true makes all four true, and saving latency as null removes the score.
        Main2Activity.saveBenchmarkValue("sound", "latency", null);
        assertEquals("true", saved("validate", "sound"));
        assertNull(saved("score", "sound"));
    }

    // Job 16: touch grid: touching every cell passes.
    @Test
    public void touchGrid() throws Exception {
        // Declares a touchscreen so the touch row opens; the first dialog is the tip, answered
        // with yes.
        feature("android.hardware.touchscreen");
        MainActivity main = startMain();
        TouchActivity touch = open(tap(main, "touch"));
        assertEquals(touch.getString(R.string.touch_test_tip), answer(true));
        // The grid is the content view's first child; touches start at pixel 1 and step 20 pixels
        // across and down, one ACTION_DOWN per step.
        View grid = ((ViewGroup) touch.findViewById(android.R.id.content)).getChildAt(0);
        for (int y = 1; y < grid.getHeight(); y += 20) {
            for (int x = 1; x < grid.getWidth(); x += 20) {
                // Checked before every touch, this shows the screen stays open until the final
                // touch, and the check after the loops shows the final touch ends it.
                assertFalse(touch.isFinishing());
                grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            }
        }
        assertTrue(touch.isFinishing());
        assertEquals("success", shown(main, "touch"));
    }

    // Touch: back offers to discard or to save the failure.
    @Test
    public void touchBack() throws Exception {
        feature("android.hardware.touchscreen");
        MainActivity main = startMain();
        // The first pass answers no and the row stays empty; the second answers yes and the row
        // shows "failure". Both passes get the same failure message and a closed screen.
        for (boolean save : new boolean[]{false, true}) {
            TouchActivity touch = open(tap(main, "touch"));
            answer(true);
            touch.onBackPressed();
            assertEquals(touch.getString(R.string.touch_test_failure), answer(save));
            assertTrue(touch.isFinishing());
            assertEquals(save ? "failure" : "", shown(main, "touch"));
        }
    }

    // Job 20: NFC: a tag read in front shows its id.
    @Test
    public void nfc() throws Exception {
        feature("android.hardware.nfc");
        MainActivity main = startMain();
        ActivityController<NFCActivity> nfc = Robolectric.buildActivity(NFCActivity.class, tap(main, "nfc")).setup();
        // Opening the screen must enable NFC foreground dispatch for this activity.
        assertEquals(nfc.get(), shadowOf(NfcAdapter.getDefaultAdapter(app())).getEnabledActivity());
        // The tag id bytes 0x04 and 0xA1 are expected in the message as "4a1", each byte in
        // lowercase hex without a leading zero.
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1}, new int[0], new Bundle[0], 0);
        nfc.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertEquals(app().getString(R.string.nfc_read_success, "4a1"), answer(true));
        assertTrue(nfc.get().isFinishing());
        assertEquals("success", shown(main, "nfc"));
    }

    // Job 21: Bluetooth turned on by the system's request.
    @Test
    public void bluetooth() throws Exception {
        feature("android.hardware.bluetooth");
        MainActivity main = startMain();
        BluetoothActivity bt = open(tap(main, "bluetooth"));
        // With the adapter off, the screen asks the system to enable it; the adapter is turned on
        // before RESULT_OK is returned, so the screen finds it on when handling the result.
        Intent request = shadowOf(bt).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(bt).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(bt.getString(R.string.bluetooth_smoke_success), answer(true));
        assertTrue(bt.isFinishing());
        assertEquals("success", shown(main, "bluetooth"));
    }

    // Bluetooth: on already passes at once; a declined request and a missing adapter fail.
    @Test
    public void bluetoothAnswers() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Already on: no enable request is started and success shows at once.
        BluetoothActivity bt = open(screen(BluetoothActivity.class, null));
        assertNull(shadowOf(bt).getNextStartedActivityForResult());
        assertEquals(bt.getString(R.string.bluetooth_smoke_success), answer(true));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bt = open(screen(BluetoothActivity.class, null));
        shadowOf(bt).receiveResult(shadowOf(bt).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(bt.getString(R.string.bluetooth_smoke_fail), answer(true));
        // Clearing the saved result here means the final "false" can only come from the
        // missing-adapter case, not from the cancelled request before it.
        MainApplication.saveValue("validate", "bluetooth", null);
        // Without adapter support, the screen fails without starting a request.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        bt = open(screen(BluetoothActivity.class, null));
        assertEquals(bt.getString(R.string.bluetooth_smoke_fail), answer(true));
        assertTrue(bt.isFinishing());
        assertEquals("false", saved("validate", "bluetooth"));
    }

    // Job 22: infrared (the carrier and pattern sent, through IrShadow), then pass or fail.
    @Test
    @Config(shadows = IrShadow.class)
    public void infrared() throws Exception {
        feature("android.hardware.consumerir");
        MainActivity main = startMain();
        // The screen must send ten durations of 100000 each, which transmit takes in microseconds,
        // on a 40000 Hz carrier.
        int[] pattern = new int[10];
        Arrays.fill(pattern, 100000);
        // Fail first, then success; the row shows the latest saved result, so the second pass
        // replaces "failure".
        for (int button : new int[]{R.id.test_fail, R.id.test_success}) {
            InfraredActivity ir = open(tap(main, "infrared"));
            click(ir, R.id.infrared_emit);
            assertEquals(40000, IrShadow.carrier);
            assertArrayEquals(pattern, IrShadow.pattern);
            click(ir, button);
            assertTrue(ir.isFinishing());
            assertEquals(button == R.id.test_fail ? "failure" : "success", shown(main, "infrared"));
        }
    }

    // Job 23: FM: launch the installed FM app, then pass or fail.
    @Test
    public void fm() throws Exception {
        // Installs a package with a launcher activity under com.android.fmradio, so the FM screen
        // has an app to launch.
        org.robolectric.shadows.ShadowPackageManager manager = shadowOf(app().getPackageManager());
        ComponentName radio = new ComponentName("com.android.fmradio", "com.android.fmradio.Radio");
        PackageInfo info = new PackageInfo();
        info.packageName = radio.getPackageName();
        manager.installPackage(info);
        manager.addActivityIfNotPresent(radio);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        manager.addIntentFilterForActivity(radio, filter);
        MainActivity main = startMain();
        for (int button : new int[]{R.id.fm_success, R.id.fm_fail}) {
            FMActivity fm = open(tap(main, "fm"));
            click(fm, R.id.fm_launch);
            // The launch button must start exactly that component.
            assertEquals(radio, shadowOf(fm).getNextStartedActivity().getComponent());
            click(fm, button);
            assertTrue(fm.isFinishing());
            assertEquals(button == R.id.fm_fail ? "failure" : "success", shown(main, "fm"));
        }
    }
}
