/*
 * Robolectric tests that drive MainActivity through the steps a user takes. Sensors, features and
 * battery broadcasts are shadowed before UserSteps.startMain, and rows are read back from views
 * freshly built by the list adapter. Taps, long presses, menu items and preference clicks are then
 * checked through the intents, latest AlertDialog or latest Toast they leave behind, usually after
 * idling the main looper. Static MainApplication fields (root and plain shells, demoMode, edition)
 * are swapped by reflection and reset in finally blocks so later tests start from defaults. One
 * test also launches a local report server on port 8080 and reads the sent report back from it.
 */
package com.x1y9.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.probe.app.util.Shell;
import com.x1y9.probe.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {

    /**
     * Builds a new view for the named row at the position UserSteps.row finds, passing no recycled
     * view, so text and visibility reflect the adapter's current data.
     */
    private static View row(MainActivity main, String name) {
        ListView list = UserSteps.list(main);
        return list.getAdapter().getView(UserSteps.row(main, name), null, list);
    }

    /**
     * Strips zero-width spaces so assertions can compare against plain strings.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString().replace("\u200B", "");
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as false.
     */
    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the message of whichever AlertDialog was created most recently, so callers must
     * trigger the dialog first; zero-width spaces are removed as in text.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().replace("\u200B", "");
    }

    /**
     * Calls the long-click listener directly with a freshly built row, passing the position as the
     * id too, and returns the latest dialog afterwards, which is the one the long press opened.
     */
    private static AlertDialog longPress(MainActivity main, String name) {
        ListView list = UserSteps.list(main);
        int position = UserSteps.row(main, name);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Sends a sticky ACTION_BATTERY_CHANGED broadcast. Level 40 of scale 200 is what the battery
     * row reports as 20%, and temperature 315 is what the others row shows as 31.5°C. The voltage
     * is passed unchanged, so callers can try both small and large raw values.
     */
    private static void battery(int voltage) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
    }

    // Jobs 1 and 2: rows built from the shadowed hardware, taps open each section's screen or the no_feature alert.
    @Test
    public void listsSectionsAndOpensTheirScreens() throws Exception {
        // Hardware is shadowed before UserSteps.startMain so the first list already reflects the
        // light sensor, the declared wifi feature and the battery state.
        Context app = RuntimeEnvironment.getApplication();
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(light).setName("Test Light");
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(light);
        UserSteps.feature(PackageManager.FEATURE_WIFI);
        // CURRENT_NOW is in microamperes and negative here; the charge row is expected to show it
        // as 1500mA.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -1500000);
        // A raw voltage of 4 is expected to appear as 4000mV in the battery row.
        battery(4);
        MainActivity main = UserSteps.startMain();

        // Titles come from the "title" key of each adapter item map rather than the rendered text,
        // so this checks the section keys and their order.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < UserSteps.list(main).getCount(); i++) {
            titles.add((String) ((Map) UserSteps.list(main).getAdapter().getItem(i)).get("title"));
        }
        assertEquals(Arrays.asList("machine", "platform", "display", "touch", "haptic", "sound", "camera", "memory",
                "storage", "battery", "charge", "fingerprint", "wifi", "bluetooth", "location", "nfc", "infrared", "fm",
                "accelerometer", "line_accel", "gyroscope", "magneto", "light", "proximity", "pressure", "steps",
                "drivers", "others"), titles);
        assertEquals("Hardware Probe", main.getTitle().toString());
        // A dialog may exist, but none may still be showing after a plain start.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Light has a registered sensor, so its title carries the sensor name and no x mark. NFC
        // and gyroscope have no hardware, so both carry the x mark and NFC hides its detail.
        View row = row(main, "light");
        assertEquals("Light sensor:Test Light", text(row, R.id.main_list_title));
        assertFalse(shown(row, R.id.main_list_x));
        row = row(main, "nfc");
        assertEquals("NFC", text(row, R.id.main_list_title));
        assertTrue(shown(row, R.id.main_list_x));
        assertFalse(shown(row, R.id.main_list_detail));
        row = row(main, "wifi");
        assertFalse(shown(row, R.id.main_list_x));
        assertTrue(text(row, R.id.main_list_detail).contains("connected: no"));
        assertTrue(shown(row(main, "gyroscope"), R.id.main_list_x));
        String detail = text(row(main, "battery"), R.id.main_list_detail);
        assertTrue(detail, detail.contains("level: 20%") && detail.contains("voltage: 4000mV"));
        // The charge title joins the label and state with a colon; the detail lists status, plug
        // type and the current converted from microamperes.
        row = row(main, "charge");
        assertEquals("Charging:charging", text(row, R.id.main_list_title));
        assertEquals("status: charging\nplugged: USB\ncurrent: 1500mA", text(row, R.id.main_list_detail));
        assertTrue(text(row(main, "others"), R.id.main_list_detail).contains("battery_temp: 31.5°C"));

        // Display and sensor sections share one activity each and tell it the section through the
        // "type" extra; NFC starts nothing and leaves the no-feature alert as the latest dialog.
        assertEquals(RamActivity.class.getName(), UserSteps.tap(main, "memory").getComponent().getClassName());
        Intent intent = UserSteps.tap(main, "display");
        assertEquals(Main2Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("display", intent.getStringExtra("type"));
        intent = UserSteps.tap(main, "light");
        assertEquals(SensorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("light", intent.getStringExtra("type"));
        assertNull(UserSteps.tap(main, "nfc"));
        assertEquals("This device has no NFC.", message());

        // A raw 4200000 is expected as 4200mV. The television qualifier adds a "setting" row,
        // which opens SettingActivity.
        battery(4200000);
        RuntimeEnvironment.setQualifiers("+television");
        main = UserSteps.startMain();
        assertTrue(text(row(main, "battery"), R.id.main_list_detail).contains("voltage: 4200mV"));
        assertEquals(SettingActivity.class.getName(), UserSteps.tap(main, "setting").getComponent().getClassName());
    }

    // Job 3: long press shows the spec tip, sets the test failed, removes the results; drivers offer only the tip.
    @Test
    public void longPressActions() {
        // Benchmark, score and validate values are saved before startup, so the memory row opens
        // with the score, the pass mark and the bar shown.
        MainApplication.saveValue("benchmark", "memory", "12.5");
        MainApplication.saveValue("score", "memory", "12.5GB/s");
        MainApplication.saveValue("validate", "memory", "true");
        MainActivity main = UserSteps.startMain();
        View row = row(main, "memory");
        assertEquals("12.5GB/s", text(row, R.id.main_list_score));
        assertTrue(shown(row, R.id.main_list_success) && shown(row, R.id.main_list_bar));

        // The machine long-press menu has three items; item 0 opens the spec tip titled with the
        // section name and listing a description for each field.
        AlertDialog dialog = longPress(main, "machine");
        assertEquals(3, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(0);
        assertEquals("Machine", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("The device model and its software build.\nbrand:Brand name the device is sold under\n"
                + "device:Internal device (industrial design) name\nandroid:Android release and API level\n"
                + "build:Build ID of the installed system", message());

        // Item 1 marks the test failed, swapping the pass mark for the fail mark; item 2 clears
        // the score, marks and bar and deletes the saved benchmark.
        shadowOf(longPress(main, "memory")).clickOnItem(1);
        row = row(main, "memory");
        assertTrue(shown(row, R.id.main_list_failure));
        assertFalse(shown(row, R.id.main_list_success));
        shadowOf(longPress(main, "memory")).clickOnItem(2);
        row = row(main, "memory");
        assertFalse(shown(row, R.id.main_list_score) || shown(row, R.id.main_list_failure) || shown(row, R.id.main_list_bar));
        assertNull(MainApplication.getSavedValue("benchmark", "memory"));

        // The drivers row offers a single item, the tip.
        assertEquals(1, shadowOf(longPress(main, "drivers")).getItems().length);
    }

    // Job 4: the console entry prints the sections, and with -b the raw map as JSON.
    @Test
    public void consolePrintsSections() throws Exception {
        // System.out is redirected to a separate buffer for each run and restored in finally.
        // demoMode is forced back to false there too, so the console runs leave no static state
        // for other tests.
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream(), json = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(text, true, "UTF-8"));
            // The plain run prints sections as text; -b prints the raw map as JSON.
            MainActivity.main();
            System.setOut(new PrintStream(json, true, "UTF-8"));
            MainActivity.main("-b");
        } finally {
            System.setOut(out);
            ReflectionHelpers.setStaticField(MainApplication.class, "demoMode", false);
        }
        String printed = text.toString("UTF-8");
        // The text output holds the machine and memory sections and ends with done., while display
        // and others are not printed at all.
        assertTrue(printed, printed.contains("-------machine:robolectric robolectric-------\nbrand: robolectric\n"));
        assertTrue(printed.contains("-------memory:") && printed.trim().endsWith("done."));
        assertFalse(printed.contains("-------display") || printed.contains("-------others"));
        String raw = json.toString("UTF-8");
        // The JSON is cut from the first { to the last }, so any text printed around the object is
        // ignored.
        JSONObject base = new JSONObject(raw.substring(raw.indexOf('{'), raw.lastIndexOf('}') + 1));
        assertEquals("robolectric", base.getString("model"));
        // mem_total must be positive, and the map must carry no features key.
        assertTrue(base.getLong("mem_total") > 0 && !base.has("features"));
    }

    // Jobs 5 and 7: menu hides load/next/prev; settings: version, use_root with failing and working root, help_developer.
    @Test
    public void settingsFromTheMenu() throws Exception {
        // A Shell sent "exit" at once is installed as both the root and the plain shell, so root
        // access is refused and no drivers row appears.
        Shell dead = new Shell(false);
        dead.run("exit");
        ReflectionHelpers.setStaticField(MainApplication.class, "rootShell", dead);
        ReflectionHelpers.setStaticField(MainApplication.class, "plainShell", dead);
        Process server = null;
        try {
            MainActivity main = UserSteps.startMain();
            // PopupMenu only supplies a Menu to inflate into; onCreatePanelMenu and onPreparePanel
            // are called by hand, as the framework would for the options panel.
            Menu menu = new PopupMenu(main, UserSteps.list(main)).getMenu();
            assertTrue(main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
            assertTrue(main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu));
            assertFalse(menu.findItem(R.id.load_data).isVisible() || menu.findItem(R.id.load_next).isVisible()
                    || menu.findItem(R.id.load_prev).isVisible());
            assertTrue(menu.findItem(R.id.setting).isVisible());
            assertFalse(hasRow(main, "drivers"));
            assertTrue(shadowOf(main).clickMenuItem(R.id.setting));
            SettingActivity setting = UserSteps.open(shadowOf(main).getNextStartedActivity());
            PreferenceFragment fragment = (PreferenceFragment) setting.getFragmentManager().findFragmentById(android.R.id.content);
            // The first preference's summary carries the app version.
            assertEquals("2.1.5", fragment.findPreference("app_version").getSummary().toString());

            // Position 0 is use_root; with the exited shell, the click shows the refusal message
            // and leaves the preference off.
            click(fragment, 0);
            assertEquals("Root access is not available on this device.", message());
            assertFalse(MainApplication.getPrefs().getBoolean("use_root", false));
            // With rootShell cleared, the same click succeeds: no new dialog appears and use_root
            // turns on. A restarted main then shows root in its title and a drivers row.
            ReflectionHelpers.setStaticField(MainApplication.class, "rootShell", null);
            AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
            click(fragment, 0);
            assertEquals(refused, ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(MainApplication.getPrefs().getBoolean("use_root", false));
            main = UserSteps.startMain();
            assertEquals("Hardware Probe root", main.getTitle().toString());
            assertTrue(text(row(main, "drivers"), R.id.main_list_detail).startsWith("misc: "));

            // Runs the stub report server from stubs/ProbeServer.java on port 8080 as a separate
            // JVM in source-file mode. Its merged output lines are collected on a background
            // thread, and the socket probe waits until the port accepts connections.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ProbeServer.java", "8080")
                    .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
            List<String> lines = new CopyOnWriteArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream()));
            new Thread(() -> reader.lines().forEach(lines::add)).start();
            UserSteps.waitFor(() -> {
                try (Socket socket = new Socket("127.0.0.1", 8080)) { return true; } catch (Exception e) { return false; }
            });
            // Position 2 sends the report. The server is expected to print the report id probe1,
            // and the report is then fetched back through the load endpoint.
            feedback(fragment, "Report sent, thank you!");
            UserSteps.waitFor(() -> lines.contains("probe1"));
            HttpURLConnection load = (HttpURLConnection) new URL("http://127.0.0.1:8080/app/probe/load?id=probe1").openConnection();
            load.setRequestMethod("POST");
            String body = new String(load.getInputStream().readAllBytes(), "UTF-8");
            // The load response carries the report as a JSON string under "txt", so it is parsed
            // twice. Its info array must have one entry per list row, starting with machine, and
            // root must be true.
            JSONObject report = new JSONObject(new JSONObject(body).getString("txt"));
            JSONArray info = report.getJSONArray("info");
            assertEquals(UserSteps.list(main).getCount(), info.length());
            assertEquals("machine", info.getJSONObject(0).getString("title"));
            assertTrue(report.getBoolean("root"));
            // A second send is refused with a toast.
            click(fragment, 2);
            assertEquals("The report has already been sent.", ShadowToast.getTextOfLatestToast());
            // With the server stopped and edition set to 0, sending again must end in the failure
            // toast.
            server.destroy();
            server.waitFor();
            MainApplication.setEdition(0);
            feedback(fragment, "Could not send the report.");
        } finally {
            // Kills the server, clears both shells and resets the edition so other tests run on
            // defaults.
            if (server != null) { server.destroy(); }
            ReflectionHelpers.setStaticField(MainApplication.class, "rootShell", null);
            ReflectionHelpers.setStaticField(MainApplication.class, "plainShell", null);
            MainApplication.setEdition(0);
        }
    }

    /**
     * Treats an AssertionError from UserSteps.row as the row being absent.
     */
    private static boolean hasRow(MainActivity main, String name) {
        try {
            UserSteps.row(main, name);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /**
     * Clicks a preference list row by position, then idles the main looper so the dialogs and
     * toasts the click posts exist before the assertions run.
     */
    private static void click(PreferenceFragment fragment, int position) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the send row, polls until the latest toast is no longer the sending notice, then
     * checks the final toast text.
     */
    private static void feedback(PreferenceFragment fragment, String expected) {
        click(fragment, 2);
        String wait = "Sending the report…";
        UserSteps.waitFor(() -> !wait.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    // Job 1: on Huawei and Honor devices the policy dialog follows the scan; quit ends, agree is kept.
    @Test
    public void policyDialogOnHuawei() {
        // With the manufacturer set as below, the privacy policy dialog is showing after start,
        // and its negative button finishes the activity.
        ShadowBuild.setManufacturer("HONOR");
        MainActivity main = UserSteps.startMain();
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(policy.isShowing() && message().startsWith("Privacy policy"));
        policy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());

        // The second manufacturer value shows the dialog too. Agreeing keeps the activity and
        // stores policy_agree, after which a new start leaves no policy dialog showing.
        ShadowBuild.setManufacturer("HUAWEI");
        main = UserSteps.startMain();
        policy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(policy.isShowing());
        policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertTrue(MainApplication.getPrefs().getBoolean("policy_agree", false));
        UserSteps.startMain();
        assertNotEquals(policy, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
