/*
 * Drives the benchmark screens under Robolectric the way a user would: it opens rows from the main
 * list, answers dialogs and fakes battery, Wi-Fi and fingerprint services. It then checks the bar
 * chart, the saved value and the score shown in the list. Helpers read the chart's data by
 * reflection. labels checks that the bars rise from left to right under unique labels that include
 * this device, and mine picks this device's bar in a group. Results are saved under "benchmark"
 * and list scores under "score", and several tests reopen a screen to check that it reads them
 * back instead of running again.
 */
package com.x1y9.app;

import static com.x1y9.app.UserSteps.feature;
import static com.x1y9.app.UserSteps.open;
import static com.x1y9.app.UserSteps.startMain;
import static com.x1y9.app.UserSteps.tap;
import static com.x1y9.app.UserSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.probe.app.util.Strings;
import com.x1y9.app.comps.GpuRenderer;
import com.x1y9.probe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BenchmarkTest {

    /**
     * The x label of this device's own bar; labels requires it and mine looks up its index.
     */
    private static final String MINE = "This device";
    private final Application app = RuntimeEnvironment.getApplication();

    private static BarChart chart(Activity a) {
        return a.findViewById(R.id.chart_bar);
    }

    /**
     * A null result means nothing has been charted yet, and tests poll for a non-null result to
     * know a run has finished.
     */
    private static List<IDataSet> sets(Activity a) {
        ChartData data = ReflectionHelpers.getField(chart(a), "data");
        return data == null ? null : data.sets;
    }

    /**
     * Bars are taken from the last data set. Every caller of mine also runs these order and
     * uniqueness checks.
     */
    private static List<String> labels(Activity a) {
        List<Entry> bars = sets(a).get(sets(a).size() - 1).getEntries();
        List<String> labels = new ArrayList<>();
        for (int s = 0; s < bars.size(); s++) {
            String label = chart(a).getXAxis().label(s);
            assertFalse(label.isEmpty() || labels.contains(label));
            labels.add(label);
            assertTrue(s == 0 || bars.get(s - 1).y <= bars.get(s).y);
        }
        assertTrue(labels.contains(MINE));
        return labels;
    }

    /**
     * The index comes from the shared x labels, so every group uses the same bar order; group 0 is
     * the first data set.
     */
    private static float mine(Activity a, int group) {
        return sets(a).get(group).getEntries().get(labels(a).indexOf(MINE)).y;
    }

    /**
     * Null while no dialog is showing, so a waitFor loop can poll it before the dialog appears.
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * The expected text is formatted once with args, then polled until the showing dialog's
     * message matches it exactly.
     */
    private void waitForMessage(int id, Object... args) {
        String text = app.getString(id, args);
        waitFor(() -> text.equals(message()));
    }

    /**
     * Draining the main looper after the click lets the follow-up work run before the next
     * assertion.
     */
    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void retest(Activity a) {
        assertTrue(shadowOf(a).clickMenuItem(R.id.retest));
    }

    /**
     * The row view is built from the main list's adapter, so the check covers the score as the row
     * renders it, not only the saved value.
     */
    private static String rowScore(MainActivity main, String name) {
        ListView list = UserSteps.list(main);
        int position = UserSteps.row(main, name);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.main_list_score))
                .getText().toString();
    }

    private static String saved(String section, String key) {
        return MainApplication.getSavedValue(section, key);
    }

    /**
     * Sent as a sticky broadcast, so a screen that registers later still reads these plugged and
     * voltage extras.
     */
    private void battery(int plugged, int voltage) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_VOLTAGE, voltage));
    }

    /**
     * Sets an integer property on the shadow BatteryManager, such as the charge counter, capacity
     * or current, which the battery and charge screens read.
     */
    private void property(int id, int value) {
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(id, value);
    }

    @Test // job 7: platform: GPU run, then CPU run, chart of three groups, score; read back; retest
    public void platformRunsGpuThenCpuAndCharts() throws Exception {
        MainActivity main = startMain();
        Activity platform = open(tap(main, "platform"));
        // With nothing saved, opening the screen starts the GPU run for a result, and cancelling
        // that run closes the screen.
        ShadowActivity.IntentForResult gpuRun = shadowOf(platform).getNextStartedActivityForResult();
        assertEquals(GPUBenchActivity.class.getName(), gpuRun.intent.getComponent().getClassName());
        shadowOf(platform).receiveResult(gpuRun.intent, Activity.RESULT_CANCELED, null);
        assertTrue(platform.isFinishing());

        // Second opening: the GPU run uses request code 1. Its result intent is handed back to the
        // platform screen through the shadow.
        platform = open(tap(main, "platform"));
        gpuRun = shadowOf(platform).getNextStartedActivityForResult();
        assertEquals(1, gpuRun.requestCode);
        Activity gpu = open(gpuRun.intent);
        waitFor(gpu::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(gpu).getResultCode());
        shadowOf(platform).receiveResult(gpuRun.intent, Activity.RESULT_OK, shadowOf(gpu).getResultIntent());
        Activity shown = platform;
        waitFor(() -> sets(shown) != null);
        assertEquals(Arrays.asList("CPU single core", "CPU multi core", "GPU"),
                Arrays.asList(sets(platform).get(0).getLabel(), sets(platform).get(1).getLabel(), sets(platform).get(2).getLabel()));
        float single = mine(platform, 0), multi = mine(platform, 1), gpuScore = mine(platform, 2);
        assertTrue(single > 0 && multi > 0);
        // This run's GPU score is 0, so the third saved entry is 0 as well.
        assertEquals(0f, gpuScore, 0f);
        List<?> list = Strings.asList(saved("benchmark", "platform"));
        assertEquals(single, ((Number) list.get(0)).floatValue(), 0.01f);
        assertEquals(multi, ((Number) list.get(1)).floatValue(), 0.01f);
        assertEquals(gpuScore, ((Number) list.get(2)).floatValue(), 0.01f);
        // The score is single * 2 + multi + gpu, truncated to a long: single 300, multi 1000 and
        // gpu 0 give 1600.
        String score = String.valueOf((long) (single * 2 + multi + gpuScore));
        assertEquals(score, saved("score", "platform"));
        assertEquals(score, rowScore(main, "platform"));

        // Unlike a first run, a cancelled GPU run started by retest leaves the screen open.
        retest(platform);
        gpuRun = shadowOf(platform).getNextStartedActivityForResult();
        assertEquals(GPUBenchActivity.class.getName(), gpuRun.intent.getComponent().getClassName());
        shadowOf(platform).receiveResult(gpuRun.intent, Activity.RESULT_CANCELED, null);
        assertFalse(platform.isFinishing());

        // Clearing the list first shows that the reopened screen starts nothing and charts the
        // saved results.
        shadowOf(main).clearNextStartedActivities();
        Activity again = open(tap(main, "platform"));
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(single, mine(again, 0), 0.01f);
        assertEquals(multi, mine(again, 1), 0.01f);

        retest(again); // the score is the plain point total, also past 1024
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("score", 2000f));
        // Polled, because the chart changes only after the result has been handled.
        waitFor(() -> mine(again, 2) == 2000f);
        assertEquals(String.valueOf((long) (mine(again, 0) * 2 + mine(again, 1) + 2000)), saved("score", "platform"));
    }

    @Test // job 7: GpuRenderer counts the frames drawn in the last second
    public void gpuRendererCountsFramesPerSecond() throws Exception {
        // The GL arguments are passed as null because the renderer never reads them; only its
        // frame counting is asserted.
        GpuRenderer renderer = new GpuRenderer(app);
        renderer.onSurfaceCreated(null, null);
        renderer.setScale(3);
        renderer.onDrawFrame(null); // the first frame opens the second being counted
        long start = System.nanoTime();
        int frames = 0;
        double seconds;
        // Draws about every 10 ms until the first whole-second window closes and getFps turns
        // non-zero. 95 frames over 1.01 s would have to report 93 to 95 to pass.
        do {
            Thread.sleep(10);
            renderer.onDrawFrame(null);
            frames++;
            seconds = (System.nanoTime() - start) / 1e9;
        } while (renderer.getFps() == 0);
        assertTrue(seconds >= 1);
        assertEquals(frames / seconds, renderer.getFps(), 1);
    }

    @Test // job 8: memory bandwidth charted and saved in GB/s; retest runs again
    public void memoryBandwidth() throws Exception {
        MainActivity main = startMain();
        Activity ram = open(tap(main, "memory"));
        waitFor(() -> sets(ram) != null);
        float bandwidth = mine(ram, 0);
        assertTrue(bandwidth > 0.1f);
        // Saved as a plain float in GB/s, while the list rounds it and adds the unit: 12.6 shows
        // as 13GB/s.
        assertEquals(bandwidth, Float.parseFloat(saved("benchmark", "memory")), 0.01f);
        assertEquals(Math.round(bandwidth) + "GB/s", rowScore(main, "memory"));
        assertEquals(app.getString(R.string.memory_bandwidth) + "(GB/s)", sets(ram).get(0).getLabel());

        // Identity of the data object tells a retest's new chart apart from the old one.
        Object before = ReflectionHelpers.getField(chart(ram), "data");
        retest(ram);
        waitFor(() -> ReflectionHelpers.getField(chart(ram), "data") != before);
        assertTrue(mine(ram, 0) > 0.1f);
    }

    @Test // job 9: storage write speed charted and saved in MB/s; a failing write closes a first run, not a retest
    public void storageWriteSpeed() throws Exception {
        MainActivity main = startMain();
        // A directory in the way of the first test file makes the write fail. The dialog names
        // that file, and on a first run confirming it closes the screen without saving.
        File first = new File(app.getFilesDir(), "test0.ben");
        assertTrue(first.mkdirs());
        Activity failed = open(tap(main, "storage"));
        waitFor(() -> message() != null && message().contains("test0.ben"));
        ok();
        assertTrue(failed.isFinishing());
        assertNull(saved("benchmark", "storage"));

        assertTrue(first.delete());
        Activity storage = open(tap(main, "storage"));
        waitFor(() -> sets(storage) != null);
        float speed = mine(storage, 0);
        assertTrue(speed > 0.01f);
        assertEquals(speed, Float.parseFloat(saved("benchmark", "storage")), 0.01f);
        assertEquals(Math.round(speed) + "MB/s", rowScore(main, "storage"));

        Object chart = ReflectionHelpers.getField(chart(storage), "data");
        // The same block on a later file during a retest leaves the screen open, and the earlier
        // chart object and saved speed stay unchanged.
        assertTrue(new File(app.getFilesDir(), "test3.ben").mkdirs());
        retest(storage);
        waitFor(() -> message() != null && message().contains("test3.ben"));
        ok();
        assertFalse(storage.isFinishing());
        assertTrue(chart == ReflectionHelpers.getField(chart(storage), "data"));
        assertEquals(speed, mine(storage, 0), 0f);
        assertEquals(speed, Float.parseFloat(saved("benchmark", "storage")), 0.01f);
    }

    @Test // job 10: Wi-Fi link speed: not connected, then confirm and save, retest
    public void wifiLinkSpeed() throws Exception {
        feature("android.hardware.wifi");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Network id -1 counts as not connected: the screen shows the error and closes after OK.
        shadowOf(info).setNetworkId(-1);
        shadowOf(wifi).setConnectionInfo(info);
        MainActivity main = startMain();
        Activity screen = open(tap(main, "wifi"));
        assertEquals(app.getString(R.string.wifi_not_connected), message());
        ok();
        assertTrue(screen.isFinishing());

        // Connected at 866: a confirmation dialog quotes the speed, and nothing is charted until
        // it is accepted.
        shadowOf(info).setNetworkId(3);
        shadowOf(info).setLinkSpeed(866);
        Activity connected = open(tap(main, "wifi"));
        assertEquals(app.getString(R.string.wifi_test_confirm, 866), message());
        assertNull(sets(connected));
        ok();
        assertEquals(866f, mine(connected, 0), 0f);
        // The reference bars are fixed, so 866 sorts after the first three of them.
        assertEquals(Arrays.asList("150", "300", "Honor V10", MINE, "Meizu 16plus", "Mi 10", "Honor V30pro",
                "Mate40Pro", "Mi 11"), labels(connected));
        assertEquals(866f, Float.parseFloat(saved("benchmark", "wifi")), 0f);
        assertEquals("866Mbps", rowScore(main, "wifi"));

        // Disconnecting before a retest brings back the same error, but the screen stays open.
        shadowOf(info).setNetworkId(-1);
        retest(connected);
        assertEquals(app.getString(R.string.wifi_not_connected), message());
        ok();
        assertFalse(connected.isFinishing());
    }

    @Test // job 11: battery life: not monitorable, plugged in, paused, then a run that sees the charge drop
    public void batteryLife() throws Exception {
        MainActivity main = startMain();
        // A charge counter of 0 makes the charge unmonitorable: after the tip dialog the screen
        // reports this and closes.
        property(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 0);
        battery(0, 4000);
        Activity screen = open(tap(main, "battery"));
        assertEquals(app.getString(R.string.battery_life_tip), message());
        ok();
        waitForMessage(R.string.battery_not_monitable);
        ok();
        assertTrue(screen.isFinishing());

        // Plugged in over USB with a readable counter, the screen reports that the battery is not
        // discharging.
        property(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3000000);
        property(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50);
        battery(BatteryManager.BATTERY_PLUGGED_USB, 4000);
        open(tap(main, "battery"));
        ok();
        waitForMessage(R.string.battery_not_discharging);
        ok();

        battery(0, 4000);
        // Built through a controller so the activity can be paused during the run, which must end
        // the run with the paused error.
        ActivityController<BatteryActivity> paused = Robolectric.buildActivity(BatteryActivity.class, tap(main, "battery")).setup();
        ok();
        paused.pause();
        waitForMessage(R.string.test_error_paused);
        ok();

        Activity run = open(tap(main, "battery"));
        ok();
        // The counter drop from 3000000 to 2990000 is what the run measures. The expected 6000 /
        // 10 / 3600 is about 0.167, with 0.03 of tolerance for timing.
        property(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2990000);
        waitFor(() -> sets(run) != null);
        float hours = mine(run, 0);
        assertEquals(6000f / 10 / 3600, hours, 0.03f);
        // A result this small is below every reference bar, so this device sorts first.
        assertEquals(MINE, labels(run).get(0));
        assertEquals(hours, Float.parseFloat(saved("benchmark", "battery")), 0.001f);
        // The list shows one decimal and an h suffix: 0.167 shows as 0.2h.
        assertEquals(new java.text.DecimalFormat("#.#h").format(hours), rowScore(main, "battery"));

        // A retest starts over from the tip dialog.
        retest(run);
        assertEquals(app.getString(R.string.battery_life_tip), message());
    }

    @Test // job 12: charge power: not supported, not plugged in, level too high, then a 15 s run
    public void chargePower() throws Exception {
        MainActivity main = startMain();
        // A current of 0 reads as unsupported, and the screen closes after OK.
        property(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 0);
        battery(BatteryManager.BATTERY_PLUGGED_USB, 5000);
        Activity screen = open(tap(main, "charge"));
        waitForMessage(R.string.charge_power_not_supported);
        ok();
        assertTrue(screen.isFinishing());

        // A non-zero current while unplugged gives the charging-state error.
        property(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -2000000);
        battery(0, 5000);
        open(tap(main, "charge"));
        waitForMessage(R.string.charge_power_error_state);
        ok();

        // On AC power at 50 percent the level error appears; lowering the capacity to 20 lets the
        // retest run.
        battery(BatteryManager.BATTERY_PLUGGED_AC, 5000);
        property(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50);
        Activity level = open(tap(main, "charge"));
        waitForMessage(R.string.charge_power_error_level);
        ok();

        property(BatteryManager.BATTERY_PROPERTY_CAPACITY, 20);
        retest(level);
        waitFor(() -> sets(level) != null);
        // The charted result is 10; the list shows it as 10w, and it sorts right after the first
        // reference bar.
        assertEquals(10f, mine(level, 0), 0.01f);
        assertEquals(Arrays.asList("5", MINE, "10", "15", "18", "40", "65"), labels(level));
        assertEquals(10f, Float.parseFloat(saved("benchmark", "charge")), 0.01f);
        assertEquals("10w", rowScore(main, "charge"));
    }

    @Test // job 13: fingerprint time: no service, none enrolled, countdown then a timed touch; a slower retest
    public void fingerprintTime() throws Exception {
        feature("android.hardware.fingerprint");
        MainActivity main = startMain();
        // Without the fingerprint service, the screen shows a not-supported toast and finishes.
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        Activity none = open(tap(main, "fingerprint"));
        assertEquals(app.getString(R.string.not_support), ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, true);

        ShadowFingerprintManager manager = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // With no enrolled fingerprints, a dialog says so and the screen closes.
        manager.setHasEnrolledFingerprints(false);
        Activity unenrolled = open(tap(main, "fingerprint"));
        assertEquals(app.getString(R.string.fingerprint_not_enrolled), message());
        ok();
        assertTrue(unenrolled.isFinishing());

        manager.setDefaultFingerprints(1);
        ActivityController<FingerprintActivity> paused = Robolectric.buildActivity(FingerprintActivity.class, tap(main, "fingerprint")).setup();
        // 4 s of looper time pass during the countdown before the pause, which must end the run
        // with the paused error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        paused.pause();
        assertEquals(app.getString(R.string.test_error_paused), message());
        assertThrows(IllegalStateException.class, manager::authenticationSucceeds); // no authentication left running
        ok();

        Activity screen = open(tap(main, "fingerprint"));
        // The countdown starts at 8 and reaches 1 after 3.5 s, one step per 500 ms. The next 500
        // ms switches the dialog to the testing state.
        assertEquals(app.getString(R.string.fingerprint_test_tip) + "...8", message());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(app.getString(R.string.fingerprint_test_tip) + "...1", message());
        // Taken before the testing state starts, so the measured time must lie between the 50 ms
        // sleep and the time elapsed since this point.
        long before = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(app.getString(R.string.fingerprint_testing), message());
        Thread.sleep(50);
        manager.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        float ms = mine(screen, 0);
        assertTrue(ms >= 50 && ms <= (System.nanoTime() - before) / 1e6);
        assertEquals(MINE, labels(screen).get(0));
        assertEquals((long) ms + "ms", rowScore(main, "fingerprint"));

        // The retest waits out the countdown, then sleeps 50 ms past the best time. The slower
        // result is only reported, and the saved best stays as it was.
        retest(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        Thread.sleep((long) ms + 50);
        manager.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message().endsWith("slower than the best time so far, so it was not saved."));
        assertEquals(ms, Float.parseFloat(saved("benchmark", "fingerprint")), 0f);
    }

    @Test // job 24: CpuActivity, started by an intent, runs, charts and saves
    public void cpuActivityRunsAndSaves() {
        Activity cpu = Robolectric.buildActivity(CpuActivity.class).setup().get();
        waitFor(() -> sets(cpu) != null);
        float mine = mine(cpu, 0);
        assertTrue(mine > 0);
        // Four bars in all; the saved platform value is this device's score truncated to a whole
        // number.
        assertEquals(4, labels(cpu).size());
        assertEquals(String.valueOf((long) mine), saved("benchmark", "platform"));
    }

    @Test // job 24: CPUBenchActivity, started by an intent, runs, charts, saves and reads back
    public void cpuBenchRunsSavesAndReadsBack() {
        Activity bench = Robolectric.buildActivity(CPUBenchActivity.class).setup().get();
        waitFor(() -> sets(bench) != null);
        float single = mine(bench, 0), multi = mine(bench, 1);
        assertTrue(single > 0 && multi > 0);
        // Saved as JSON whose "cpu" entry holds both rounded scores on two lines: 412 and 1730 are
        // stored as "412\n1730".
        assertEquals(Math.round(single) + "\n" + Math.round(multi),
                com.probe.app.util.Values.toMap(saved("benchmark", "platform")).get("cpu"));

        // A second instance reads the saved entry back and shows the same bars without running.
        Activity again = Robolectric.buildActivity(CPUBenchActivity.class).setup().get();
        assertEquals(single, mine(again, 0), 0f);
        assertEquals(multi, mine(again, 1), 0f);
    }

    @Test // rules: saved benchmarks are read back into their slot; other shapes start a new run
    public void savedBenchmarksAreReadBack() throws Exception {
        // A saved 20 is charted without running and sorts fourth among the fixed bars.
        MainApplication.saveValue("benchmark", "memory", 20f);
        Activity ram = Robolectric.buildActivity(RamActivity.class).setup().get();
        assertEquals(Arrays.asList("Honor 9", "Redmi K30 5G", "OnePlus6", MINE, "Galaxy S20+", "Mi 9", "Mi10 Ultra",
                "Mate 30", "Honor V30 pro", "Meizu 17", "Mi 11"), labels(ram));

        // A three-number array is read back without starting the GPU run; a single-core 300 sorts
        // seventh.
        MainApplication.saveValue("benchmark", "platform", new Float[] {300f, 1000f, 2000f});
        Activity platform = Robolectric.buildActivity(PlatformActivity.class).setup().get();
        assertNull(shadowOf(platform).getNextStartedActivity());
        assertEquals(6, labels(platform).indexOf(MINE));
        assertEquals(300f, mine(platform, 0), 0f);

        // A two-number array does not match the saved shape, so a new run starts and nothing is
        // charted yet.
        MainApplication.saveValue("benchmark", "platform", new Float[] {300f, 1000f});
        Activity rerun = Robolectric.buildActivity(PlatformActivity.class).setup().get();
        assertNotNull(shadowOf(rerun).getNextStartedActivityForResult());
        assertNull(sets(rerun));
    }
}
