/*
 * Collects device readings into one ordered map and turns that map into the rows of the main list.
 * buildDeviceInfo first records Build fields, /proc and /sys files and shell output, then returns
 * early in demo mode; otherwise it adds the readings that need the application context (storage,
 * features, sensors, battery, display, Wi-Fi, cameras, vibrator, FM, Bluetooth name). Each reading
 * goes through put, so one failure only drops its own key. getSection then reads nothing but that
 * map, using num, text and yesNo to cope with missing or odd values, and section to build the row.
 * The battery, Wi-Fi and current/voltage helpers are public and can be called on their own.
 */
package com.probe.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.text.TextUtils;

import com.x1y9.app.MainApplication;
import com.x1y9.app.TouchActivity;
import com.x1y9.probe.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Device readings for the main list. buildDeviceInfo gathers the raw values once; getSection turns
 * them into one row each, using nothing but that map, so the console entry works without a context.
 */
public final class DeviceInfo {

    /**
     * Package names that getFmPackage probes in this order; the first one installed is reported,
     * so earlier entries win.
     */
    private static final String[] FM_PACKAGES = {"com.android.fmradio", "com.caf.fmradio",
            "com.miui.fmradio", "com.huawei.android.FMRadio", "com.sec.android.app.fm"};
    /**
     * Indexed by the battery status code through text(); slot 0 is blank, and text() turns index 0
     * or an out-of-range code into null, which section then drops. Example: status 2 gives
     * "charging".
     */
    private static final String[] STATUS = {"", "unknown", "charging", "discharging", "not charging", "full"};
    /**
     * Indexed by the battery health code in the same way as STATUS; for example 2 gives "good" and
     * 7 gives "cold".
     */
    private static final String[] HEALTH = {"", "unknown", "good", "overheat", "dead", "over voltage",
            "failure", "cold"};

    /**
     * Only static members, so no instance is needed.
     */
    private DeviceInfo() {
    }

    /**
     * Lets a lambda throw checked exceptions, such as a bad number parse or a camera error, so
     * that put can catch them in one place.
     */
    private interface Reading {
        Object read() throws Exception;
    }

    /** Stores the reading under key; a reading that throws or gives null is left out. */
    private static void put(Map<String, Object> map, String key, Reading reading) {
        // Catching Throwable also covers a NullPointerException from an unreadable file's null
        // text, so every reading after a failed one still runs. Keys that are stored keep their
        // call order.
        try {
            Object value = reading.read();
            if (value != null) { map.put(key, value); }
        } catch (Throwable e) {
        }
    }

    /**
     * Raw readings. Demo mode keeps to Build, /proc and /sys (and the plain shell), since there is
     * no context then.
     */
    public static Map<String, Object> buildDeviceInfo() {
        // LinkedHashMap keeps keys in the order they are added, and getSection's rows read them
        // back by name. The Build fields below are stored directly, without put's null check.
        final Map<String, Object> base = new LinkedHashMap<String, Object>();
        base.put("manufacturer", Build.MANUFACTURER);
        base.put("brand", Build.BRAND);
        base.put("model", Build.MODEL);
        base.put("device", Build.DEVICE);
        base.put("board", Build.BOARD);
        base.put("hardware", Build.HARDWARE);
        base.put("build", Build.DISPLAY);
        base.put("release", Build.VERSION.RELEASE);
        base.put("sdk", Build.VERSION.SDK_INT);
        // The supported ABIs joined by commas, for the platform row.
        put(base, "abis", () -> TextUtils.join(",", Build.SUPPORTED_ABIS));

        // Read once and shared by the two readings below; when the file cannot be read this is
        // null, both lambdas throw on it, and neither key is stored.
        final String cpuinfo = readText("/proc/cpuinfo");
        // Counts lines that begin with "processor"; for example eight such lines give 8. When none
        // are found, the processor count the runtime reports is used instead.
        put(base, "cores", () -> {
            int cores = 0;
            for (String line : cpuinfo.split("\n")) {
                if (line.startsWith("processor")) { cores++; }
            }
            return cores > 0 ? cores : Runtime.getRuntime().availableProcessors();
        });
        // Prefers the "Hardware" field and falls back to "model name"; when neither is found the
        // value is null, and the key is left out.
        put(base, "cpu_hardware", () -> {
            String value = procValue(cpuinfo, "Hardware");
            return value != null ? value : procValue(cpuinfo, "model name");
        });
        // Walks cpu0, cpu1 and so on until a directory is missing, and keeps the largest
        // cpuinfo_max_freq, which sysfs gives in kHz. A core whose file cannot be read is skipped,
        // but non-numeric text throws and drops the whole key. A maximum of 0 becomes null, so the
        // key is left out.
        put(base, "cpu_max_freq", () -> {
            long max = 0;
            for (int i = 0; new File("/sys/devices/system/cpu/cpu" + i).exists(); i++) {
                String text = readText("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
                if (text != null) { max = Math.max(max, Long.parseLong(text)); }
            }
            return max > 0 ? max : null;
        });
        // Shared by the three memory readings; kiloBytes turns each "kB" figure into bytes.
        final String meminfo = readText("/proc/meminfo");
        put(base, "mem_total", () -> kiloBytes(meminfo, "MemTotal"));
        put(base, "mem_available", () -> kiloBytes(meminfo, "MemAvailable"));
        put(base, "swap_total", () -> kiloBytes(meminfo, "SwapTotal"));
        // Counts the thermal_zone entries. If the directory cannot be listed, list returns null
        // and the length check throws, so the key is left out; a count of zero is also left out.
        put(base, "thermal_zones", () -> {
            String[] zones = new File("/sys/class/thermal").list((dir, name) -> name.startsWith("thermal_zone"));
            return zones.length > 0 ? zones.length : null;
        });
        // Each /proc/misc line holds a minor number and a driver name, so only lines that split
        // into exactly two tokens are used, and the name is kept.
        put(base, "misc_drivers", () -> {
            List<String> names = new ArrayList<String>();
            for (String line : MainApplication.getShell().run("cat /proc/misc").split("\n")) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2) { names.add(parts[1]); }
            }
            return names.isEmpty() ? null : names;
        });
        // Keeps the device name from each "N: Name=" line: substring(8) drops that eight-character
        // prefix, then the quotes are removed.
        put(base, "input_devices", () -> {
            List<String> names = new ArrayList<String>();
            for (String line : MainApplication.getShell().run("cat /proc/bus/input/devices").split("\n")) {
                if (line.startsWith("N: Name=")) { names.add(line.substring(8).replace("\"", "").trim()); }
            }
            return names.isEmpty() ? null : names;
        });
        // In demo mode only the readings above exist; getSection returns null for every row that
        // needs the readings below.
        if (MainApplication.isDemoMode()) { return base; }

        final Context context = MainApplication.getAppContext();
        // Total and available bytes of the data partition, each from its own StatFs.
        put(base, "storage_total", () -> new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes());
        put(base, "storage_free", () -> new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes());
        // An empty list is still stored, so getSection shows the feature-based rows as absent
        // hardware rather than leaving them out. A null array counts as empty, and unnamed entries
        // are skipped.
        put(base, "features", () -> {
            List<String> names = new ArrayList<String>();
            FeatureInfo[] infos = context.getPackageManager().getSystemAvailableFeatures();
            for (FeatureInfo info : infos != null ? infos : new FeatureInfo[0]) {
                if (info.name != null) { names.add(info.name); }
            }
            return names;
        });
        // One map per sensor with its type, name and vendor; sensorSection later matches rows on
        // the type value.
        put(base, "sensors", () -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            for (Sensor sensor : manager.getSensorList(Sensor.TYPE_ALL)) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("type", sensor.getType());
                item.put("name", sensor.getName());
                item.put("vendor", sensor.getVendor());
                list.add(item);
            }
            return list;
        });
        // registerReceiver with a null receiver returns the last sticky battery broadcast without
        // registering anything. Only extras that are present are stored, keyed by the
        // BatteryManager extra names that getSection reads back.
        put(base, "battery", () -> {
            Map<String, Object> battery = new LinkedHashMap<String, Object>();
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                battery.put("present", intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true));
                for (String key : new String[]{BatteryManager.EXTRA_LEVEL, BatteryManager.EXTRA_SCALE,
                        BatteryManager.EXTRA_STATUS, BatteryManager.EXTRA_HEALTH, BatteryManager.EXTRA_PLUGGED,
                        BatteryManager.EXTRA_VOLTAGE, BatteryManager.EXTRA_TEMPERATURE}) {
                    if (intent.hasExtra(key)) { battery.put(key, intent.getIntExtra(key, 0)); }
                }
                // Nested put, so a missing technology string is left out instead of stored as
                // null.
                put(battery, "technology", () -> intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY));
            }
            // A property that returns Integer.MIN_VALUE is treated as not reported and is left
            // out.
            BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            int[] ids = {BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, BatteryManager.BATTERY_PROPERTY_CURRENT_NOW,
                    BatteryManager.BATTERY_PROPERTY_CAPACITY};
            String[] names = {"charge_counter", "current_now", "capacity"};
            for (int i = 0; i < ids.length; i++) {
                int value = manager.getIntProperty(ids[i]);
                if (value != Integer.MIN_VALUE) { battery.put(names[i], value); }
            }
            // Always stored; getBatteryCapacity gives 0 when the capacity is unknown, and
            // getSection then shows no capacity.
            battery.put("design_capacity", getBatteryCapacity());
            return battery;
        });
        // Indexes 0 to 4 of the returned array are read as width, height, refresh rate, xdpi and
        // ydpi. The first three are cut to int, and the dpi values stay as floats for the diagonal
        // calculation.
        put(base, "display", () -> {
            float[] info = TouchActivity.getDisplayInfo();
            Map<String, Object> display = new LinkedHashMap<String, Object>();
            display.put("width", (int) info[0]);
            display.put("height", (int) info[1]);
            display.put("refresh", (int) info[2]);
            display.put("xdpi", info[3]);
            display.put("ydpi", info[4]);
            return display;
        });
        // The WifiManager comes from the application context. Link speed and frequency are stored
        // even when not connected, but the Wi-Fi row shows them only when connected is true.
        put(base, "wifi", () -> {
            WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo();
            Map<String, Object> wifi = new LinkedHashMap<String, Object>();
            wifi.put("connected", isConnected(info));
            wifi.put("link_speed", info.getLinkSpeed());
            wifi.put("frequency", info.getFrequency());
            return wifi;
        });
        // Each camera id gets a facing label: "front" or "back" from the lens constants, "unknown"
        // when the lens facing is not reported, and "external" for any other value.
        put(base, "cameras", () -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("id", id);
                item.put("facing", facing == null ? "unknown" : facing == CameraCharacteristics.LENS_FACING_FRONT
                        ? "front" : facing == CameraCharacteristics.LENS_FACING_BACK ? "back" : "external");
                list.add(item);
            }
            return list;
        });
        // Its presence alone tells getSection that the haptic row can be built.
        put(base, "vibrator", () -> ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator());
        // Amplitude control exists only from API 26, so on older devices the short-circuit gives
        // false without calling the method.
        put(base, "vibrator_amplitude", () -> Build.VERSION.SDK_INT >= 26
                && ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).hasAmplitudeControl());
        // Null becomes "" so the key stays present: getSection shows the FM row as absent hardware
        // for "", and leaves the row out only when the key is missing.
        put(base, "fm_package", () -> {
            String name = getFmPackage();
            return name == null ? "" : name;
        });
        // Left out when the name is null or the call throws.
        put(base, "bluetooth_name", MainApplication::getBluetoothName);
        return base;
    }

    /**
     * One row of the main list, or null when base lacks the readings it needs. Keys: title (the
     * string's resource name), subtitle, detail (ordered key -> text), icon, feature.
     */
    public static Map getSection(int id, Map base) {
        // Both are looked up once for all cases. Most feature-based cases return null when
        // "features" is missing, which is the demo-mode map.
        List features = (List) base.get("features");
        Map battery = (Map) base.get("battery");
        Map<String, Object> detail = new LinkedHashMap<String, Object>();
        switch (id) {
            // bluetooth_name may be missing; section drops null detail values, so no bluetooth
            // line is shown.
            case R.string.machine:
                detail.put("brand", base.get("brand"));
                detail.put("device", base.get("device"));
                detail.put("android", base.get("release") + " (API " + base.get("sdk") + ")");
                detail.put("build", base.get("build"));
                detail.put("bluetooth", base.get("bluetooth_name"));
                return section("machine", base.get("manufacturer") + " " + base.get("model"), detail,
                        R.drawable.machine, true);
            case R.string.platform:
                detail.put("cores", base.get("cores"));
                // The frequency is stored in kHz, so dividing by 1e6 gives GHz; for example
                // 2841600 becomes "2.84GHz".
                if (base.containsKey("cpu_max_freq")) {
                    detail.put("frequency", String.format(Locale.US, "%.2fGHz", num(base.get("cpu_max_freq")) / 1e6));
                }
                detail.put("abi", base.get("abis"));
                detail.put("board", base.get("board"));
                // The subtitle prefers the parsed cpuinfo hardware name and falls back to
                // Build.HARDWARE.
                Object hardware = base.get("cpu_hardware");
                return section("platform", hardware != null ? hardware : base.get("hardware"), detail,
                        R.drawable.platform, true);
            case R.string.display: {
                // The subtitle is the diagonal in inches from each side divided by its dpi.
                // Example: 1080x2400 at 400x400 dpi gives 2.7 and 6.0 inches, and hypot gives
                // about 6.58, shown as "6.6\"".
                Map display = (Map) base.get("display");
                if (display == null) { return null; }
                double w = num(display.get("width")), h = num(display.get("height"));
                double xdpi = num(display.get("xdpi")), ydpi = num(display.get("ydpi"));
                detail.put("resolution", (int) w + "x" + (int) h);
                detail.put("refresh", display.get("refresh") + "Hz");
                detail.put("dpi", Math.round(xdpi) + "x" + Math.round(ydpi));
                return section("display", String.format(Locale.US, "%.1f\"", Math.hypot(w / xdpi, h / ydpi)),
                        detail, R.drawable.screen, true);
            }
            case R.string.touch: {
                if (features == null) { return null; }
                // Reports the strongest multitouch feature advertised, checking jazzhand first,
                // then distinct, then plain multitouch.
                detail.put("multitouch", features.contains("android.hardware.touchscreen.multitouch.jazzhand")
                        ? "5+ points" : features.contains("android.hardware.touchscreen.multitouch.distinct")
                        ? "2 distinct points" : features.contains("android.hardware.touchscreen.multitouch")
                        ? "2 points" : "no");
                // Example: 1080 px at 400 xdpi is 2.7 inches, divided by 0.16 gives 16.875, cut to
                // 16; 2400 px at 400 ydpi gives 37.5, cut to 37, shown as "16x37".
                Map display = (Map) base.get("display");
                if (display != null) {
                    // The same cells as TouchActivity's grid: 0.16 inch each.
                    detail.put("cells", (int) (num(display.get("width")) / num(display.get("xdpi")) / 0.16) + "x"
                            + (int) (num(display.get("height")) / num(display.get("ydpi")) / 0.16));
                }
                return section("touch", "", detail, R.drawable.touchscreen,
                        features.contains("android.hardware.touchscreen"));
            }
            case R.string.haptic:
                // The vibrator key is missing in demo mode or when its reading failed, and then
                // the row is left out.
                if (!base.containsKey("vibrator")) { return null; }
                detail.put("amplitude", yesNo(Boolean.TRUE.equals(base.get("vibrator_amplitude"))));
                return section("haptic", "", detail, R.drawable.haptic, Boolean.TRUE.equals(base.get("vibrator")));
            case R.string.sound: {
                if (features == null) { return null; }
                // The row counts as present when there is either an audio output or a microphone.
                boolean output = features.contains("android.hardware.audio.output");
                boolean mic = features.contains(PackageManager.FEATURE_MICROPHONE);
                detail.put("output", yesNo(output));
                detail.put("mic", yesNo(mic));
                detail.put("low_latency", yesNo(features.contains("android.hardware.audio.low_latency")));
                return section("sound", "", detail, R.drawable.sound, output || mic);
            }
            case R.string.camera: {
                if (features == null) { return null; }
                // total counts every camera, including unknown and external ones, while rear and
                // front count only their own facing. The subtitle is "rear+front", for example
                // "3+1", and is empty when no camera was listed.
                int rear = 0, front = 0, total = 0;
                List cameras = (List) base.get("cameras");
                for (Object item : cameras != null ? cameras : new ArrayList()) {
                    Object facing = ((Map) item).get("facing");
                    rear += "back".equals(facing) ? 1 : 0;
                    front += "front".equals(facing) ? 1 : 0;
                    total++;
                }
                detail.put("total", total);
                detail.put("rear", rear);
                detail.put("user_facing", front);
                detail.put("flashlight", yesNo(features.contains("android.hardware.camera.flash")));
                return section("camera", total > 0 ? rear + "+" + front : "", detail, R.drawable.camera,
                        total > 0 || features.contains("android.hardware.camera.any"));
            }
            case R.string.memory:
                // Memory values are already in bytes from kiloBytes. Swap is shown only when above
                // zero, and a missing swap key reads as 0 through num.
                if (!base.containsKey("mem_total")) { return null; }
                detail.put("total", Strings.formatBytes((long) num(base.get("mem_total"))));
                if (base.containsKey("mem_available")) {
                    detail.put("available", Strings.formatBytes((long) num(base.get("mem_available"))));
                }
                if (num(base.get("swap_total")) > 0) {
                    detail.put("swap", Strings.formatBytes((long) num(base.get("swap_total"))));
                }
                // The subtitle is the same formatted text as the total detail.
                return section("memory", detail.get("total"), detail, R.drawable.ram, true);
            case R.string.storage:
                if (!base.containsKey("storage_total")) { return null; }
                detail.put("total", Strings.formatBytes((long) num(base.get("storage_total"))));
                if (base.containsKey("storage_free")) {
                    detail.put("free", Strings.formatBytes((long) num(base.get("storage_free"))));
                }
                return section("storage", detail.get("total"), detail, R.drawable.flash, true);
            case R.string.battery: {
                if (battery == null) { return null; }
                // Level is level*100/scale, for example 45 of 100 gives "45%". When the scale is
                // zero or missing, the capacity property is used as the percentage instead.
                if (num(battery.get(BatteryManager.EXTRA_SCALE)) > 0) {
                    detail.put("level", Math.round(num(battery.get(BatteryManager.EXTRA_LEVEL)) * 100
                            / num(battery.get(BatteryManager.EXTRA_SCALE))) + "%");
                } else if (battery.containsKey("capacity")) {
                    detail.put("level", battery.get("capacity") + "%");
                }
                // Design capacity is rounded to whole mAh; 0 means unknown, and then neither the
                // detail nor the subtitle shows it.
                long capacity = Math.round(num(battery.get("design_capacity")));
                // A health code outside the table gives null, which section drops.
                detail.put("health", text(HEALTH, battery.get(BatteryManager.EXTRA_HEALTH)));
                detail.put("technology", battery.get("technology"));
                if (battery.containsKey(BatteryManager.EXTRA_VOLTAGE)) {
                    // The raw value may be in uV, mV or V; for example 4200000 and 4200 both
                    // become "4200mV".
                    int voltage = (int) num(battery.get(BatteryManager.EXTRA_VOLTAGE));
                    detail.put("voltage", Math.round(normalizeVoltage(voltage)) + "mV");
                }
                if (capacity > 0) { detail.put("capacity", capacity + "mAh"); }
                // The row is present unless the present extra is explicitly false, so a missing
                // extra still counts as a battery.
                return section("battery", capacity > 0 ? capacity + "mAh" : "", detail, R.drawable.battery,
                        !Boolean.FALSE.equals(battery.get("present")));
            }
            case R.string.charge: {
                if (battery == null) { return null; }
                // A missing plugged extra reads as 0, which shows as "no".
                int plug = (int) num(battery.get(BatteryManager.EXTRA_PLUGGED));
                String status = text(STATUS, battery.get(BatteryManager.EXTRA_STATUS));
                detail.put("status", status);
                detail.put("plugged", plug == BatteryManager.BATTERY_PLUGGED_AC ? "AC"
                        : plug == BatteryManager.BATTERY_PLUGGED_USB ? "USB"
                        : plug == BatteryManager.BATTERY_PLUGGED_WIRELESS ? "wireless" : "no");
                // Zero or a missing current_now is skipped. Otherwise the sign is dropped and
                // units are normalized; for example -1500000 becomes 1500000, then 1500 mA.
                if (num(battery.get("current_now")) != 0) {
                    int current = Math.abs((int) num(battery.get("current_now")));
                    detail.put("current", Math.round(normalizeCurrent(current)) + "mA");
                }
                // A status that maps to null gives an empty subtitle, because section turns a null
                // subtitle into "".
                return section("charge", status, detail, R.drawable.charge,
                        !Boolean.FALSE.equals(battery.get("present")));
            }
            case R.string.fingerprint:
                if (features == null) { return null; }
                // Face and iris are details only; presence depends on the fingerprint feature
                // alone.
                detail.put("face", yesNo(features.contains("android.hardware.biometrics.face")));
                detail.put("iris", yesNo(features.contains("android.hardware.biometrics.iris")));
                return section("fingerprint", "", detail, R.drawable.fingerprint,
                        features.contains("android.hardware.fingerprint"));
            case R.string.wifi: {
                if (features == null) { return null; }
                Map wifi = (Map) base.get("wifi");
                // Connected only when the wifi reading exists and its connected flag is true, so
                // link and frequency details need both.
                boolean connected = wifi != null && Boolean.TRUE.equals(wifi.get("connected"));
                detail.put("connected", yesNo(connected));
                if (connected) {
                    detail.put("link", wifi.get("link_speed") + "Mbps");
                    detail.put("frequency", wifi.get("frequency") + "MHz");
                }
                detail.put("direct", yesNo(features.contains("android.hardware.wifi.direct")));
                // The subtitle shows the link speed only while connected.
                return section("wifi", connected ? wifi.get("link_speed") + "Mbps" : "", detail, R.drawable.wifi,
                        features.contains("android.hardware.wifi"));
            }
            case R.string.bluetooth:
                if (features == null) { return null; }
                detail.put("name", base.get("bluetooth_name"));
                detail.put("le", yesNo(features.contains("android.hardware.bluetooth_le")));
                return section("bluetooth", "", detail, R.drawable.bluetooth,
                        features.contains("android.hardware.bluetooth"));
            case R.string.location:
                if (features == null) { return null; }
                detail.put("network", yesNo(features.contains("android.hardware.location.network")));
                return section("location", "", detail, R.drawable.gps,
                        features.contains("android.hardware.location.gps"));
            case R.string.nfc:
                if (features == null) { return null; }
                detail.put("hce", yesNo(features.contains("android.hardware.nfc.hce")));
                return section("nfc", "", detail, R.drawable.nfc, features.contains("android.hardware.nfc"));
            // Only presence is shown; the detail map stays empty.
            case R.string.infrared:
                if (features == null) { return null; }
                return section("infrared", "", detail, R.drawable.infrared,
                        features.contains("android.hardware.consumerir"));
            case R.string.fm: {
                // Null means the reading is missing, so the row is left out; "" means no listed FM
                // app, so the row shows absent hardware.
                Object fm = base.get("fm_package");
                if (fm == null) { return null; }
                detail.put("app", fm);
                return section("fm", "", detail, R.drawable.radio, !"".equals(fm));
            }
            case R.string.accelerometer:
                // Each sensor row is built by sensorSection from the sensor list, matched on its
                // platform type constant.
                return sensorSection(base, "accelerometer", R.drawable.gravity, Sensor.TYPE_ACCELEROMETER);
            case R.string.line_accel:
                return sensorSection(base, "line_accel", R.drawable.acceleration, Sensor.TYPE_LINEAR_ACCELERATION);
            case R.string.gyroscope:
                return sensorSection(base, "gyroscope", R.drawable.gyroscope, Sensor.TYPE_GYROSCOPE);
            case R.string.magneto:
                return sensorSection(base, "magneto", R.drawable.magnet, Sensor.TYPE_MAGNETIC_FIELD);
            case R.string.light:
                return sensorSection(base, "light", R.drawable.light, Sensor.TYPE_LIGHT);
            case R.string.proximity:
                return sensorSection(base, "proximity", R.drawable.proximity, Sensor.TYPE_PROXIMITY);
            case R.string.pressure:
                return sensorSection(base, "pressure", R.drawable.pressure, Sensor.TYPE_PRESSURE);
            case R.string.steps:
                return sensorSection(base, "steps", R.drawable.steps, Sensor.TYPE_STEP_COUNTER);
            case R.string.drivers: {
                // The row needs at least one of the two lists; each one present becomes a
                // comma-separated detail.
                List misc = (List) base.get("misc_drivers"), input = (List) base.get("input_devices");
                if (misc == null && input == null) { return null; }
                if (misc != null) { detail.put("misc", TextUtils.join(", ", misc)); }
                if (input != null) { detail.put("input", TextUtils.join(", ", input)); }
                return section("drivers", "", detail, R.drawable.drivers, true);
            }
            case R.string.others:
                // The battery temperature extra is in tenths of a degree; for example 312 becomes
                // "31.2°C".
                if (battery != null && battery.containsKey(BatteryManager.EXTRA_TEMPERATURE)) {
                    detail.put("battery_temp", num(battery.get(BatteryManager.EXTRA_TEMPERATURE)) / 10 + "°C");
                }
                detail.put("thermal_zones", base.get("thermal_zones"));
                // The row is left out when it has neither temperature nor thermal zone count.
                if (detail.get("battery_temp") == null && detail.get("thermal_zones") == null) { return null; }
                return section("others", "", detail, R.drawable.others, true);
            case R.string.setting:
                // The settings row is always built, with no detail, and marked present.
                return section("setting", "", detail, R.drawable.setting, true);
            default:
                // Any other id gives no row.
                return null;
        }
    }

    /**
     * Returns null when the sensor list is missing. Otherwise the first sensor of the type
     * supplies the name and vendor, and count includes every sensor of that type; for example two
     * accelerometers give count 2. No match gives a row marked absent.
     */
    private static Map sensorSection(Map base, String title, int icon, int type) {
        List sensors = (List) base.get("sensors");
        if (sensors == null) { return null; }
        Map first = null;
        int count = 0;
        for (Object item : sensors) {
            if (num(((Map) item).get("type")) == type) {
                first = first == null ? (Map) item : first;
                count++;
            }
        }
        Map<String, Object> detail = new LinkedHashMap<String, Object>();
        if (first != null) {
            detail.put("vendor", first.get("vendor"));
            detail.put("count", count);
        }
        return section(title, first != null ? first.get("name") : "", detail, icon, first != null);
    }

    /** Absent hardware shows no subtitle and no detail. Detail values become text; nulls are left out. */
    private static Map section(String title, Object subtitle, Map<String, Object> detail, int icon, boolean feature) {
        // Detail text is built only for present hardware, in the detail map's insertion order. The
        // icon stays a resource id, and feature is stored as a Boolean.
        Map<String, Object> section = new LinkedHashMap<String, Object>();
        Map<String, Object> texts = new LinkedHashMap<String, Object>();
        if (feature) {
            for (Map.Entry<String, Object> entry : detail.entrySet()) {
                if (entry.getValue() != null) { texts.put(entry.getKey(), String.valueOf(entry.getValue())); }
            }
        }
        section.put("title", title);
        section.put("subtitle", feature && subtitle != null ? String.valueOf(subtitle) : "");
        section.put("detail", texts);
        section.put("icon", icon);
        section.put("feature", feature);
        return section;
    }

    /**
     * Anything that is not a Number, including null, reads as 0, so missing keys compare and
     * divide as zero.
     */
    private static double num(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

    /**
     * The value is cut to int and used as an index; 0, negative or too-large indexes give null.
     */
    private static String text(String[] names, Object value) {
        int index = (int) num(value);
        return index > 0 && index < names.length ? names[index] : null;
    }

    /** The value of the first "name : value" line of a /proc file, or null. */
    private static String procValue(String text, String name) {
        // Matches the trimmed text before the first colon against name, so "model name\t: X"
        // matches "model name". Lines starting with a colon are skipped. A null text throws here,
        // and put catches it.
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equals(name)) { return line.substring(colon + 1).trim(); }
        }
        return null;
    }

    /** A "Name: 123 kB" line of /proc/meminfo in bytes. */
    private static Long kiloBytes(String meminfo, String name) {
        // Keeps only the digits and multiplies by 1024; for example "7845312 kB" becomes
        // 8033599488 bytes. A missing line gives null, so the key is left out.
        String value = procValue(meminfo, name);
        return value == null ? null : Long.parseLong(value.replaceAll("[^0-9]", "")) * 1024;
    }

    /** PackageManager.hasSystemFeature on the app context; false in demo mode. */
    public static boolean hasFeature(String name) {
        // The demo check comes first, so the context is never used in demo mode.
        return !MainApplication.isDemoMode()
                && MainApplication.getAppContext().getPackageManager().hasSystemFeature(name);
    }

    /** The first installed FM radio app of a short list, or null (always null in demo mode). */
    public static String getFmPackage() {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and the
        // loop then tries the next name.
        if (MainApplication.isDemoMode()) { return null; }
        PackageManager manager = MainApplication.getAppContext().getPackageManager();
        for (String name : FM_PACKAGES) {
            try {
                manager.getPackageInfo(name, 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return null;
    }

    /** Associated with a network: a network id, and a link speed or a real SSID. */
    public static boolean isConnected(WifiInfo info) {
        // A network id of -1 means not associated. After that, a positive link speed is enough;
        // otherwise the SSID must be non-empty, not the platform's unknown SSID and not "0x".
        if (info == null || info.getNetworkId() == -1) { return false; }
        String ssid = info.getSSID();
        return info.getLinkSpeed() > 0 || (ssid != null && !ssid.isEmpty()
                && !WifiManager.UNKNOWN_SSID.equals(ssid) && !"0x".equals(ssid));
    }

    /**
     * Full capacity in mAh: the charge counter (uAh) scaled by the level, else the power profile's
     * battery.capacity; 0 when unknown.
     */
    public static double getBatteryCapacity() {
        // No context in demo mode, so the capacity is unknown.
        if (MainApplication.isDemoMode()) { return 0; }
        Context context = MainApplication.getAppContext();
        try {
            BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            int counter = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            int percent = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // The charge counter is in uAh, so counter/1000 is mAh at the current level, scaled up
            // to 100%. Example: 2000000 uAh at 50% gives 2000 * 100 / 50 = 4000 mAh. Counters of
            // 0, Integer.MAX_VALUE or percentages outside 1 to 100 skip to the fallback.
            if (counter > 0 && counter != Integer.MAX_VALUE && percent > 0 && percent <= 100) {
                return counter / 1000.0 * 100 / percent;
            }
        } catch (Throwable e) {
        }
        try {
            // Reads the battery.capacity value of the internal PowerProfile through reflection;
            // any failure, including a missing class or method, gives 0.
            Class<?> profile = Class.forName("com.android.internal.os.PowerProfile");
            Object instance = profile.getConstructor(Context.class).newInstance(context);
            return (Double) profile.getMethod("getAveragePower", String.class).invoke(instance, "battery.capacity");
        } catch (Throwable e) {
            return 0;
        }
    }

    /** Plugged into AC, USB or a wireless charger. */
    public static boolean isPluggedIn(int plug) {
        // Any other plug code, including 0 for unplugged, gives false.
        return plug == BatteryManager.BATTERY_PLUGGED_AC || plug == BatteryManager.BATTERY_PLUGGED_USB
                || plug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    /** A current in mA, whether the device reports uA or mA (20 A and more is taken as uA). */
    public static float normalizeCurrent(int raw) {
        // Values of 20000 or more in magnitude are taken as uA and divided by 1000, so 1500000
        // becomes 1500; 850 stays 850 mA, and 19999 also stays as mA.
        return Math.abs(raw) >= 20000 ? raw / 1000f : raw;
    }

    /** A voltage in mV, whether the device reports uV, mV or V. */
    public static float normalizeVoltage(int raw) {
        // Above 100000 is taken as uV and divided by 1000; below 100 is taken as V and multiplied
        // by 1000, so 4 becomes 4000; anything between is kept as mV.
        return raw > 100000 ? raw / 1000f : raw < 100 ? raw * 1000f : raw;
    }

    /** The whole file, trimmed; null when it cannot be read. */
    public static String readText(String path) {
        // Reads in 4 KB chunks until end of file, decodes the bytes as UTF-8 and trims the result.
        // The stream is closed in every case, and any failure such as a missing file or denied
        // access gives null.
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8").trim();
        } catch (Exception e) {
            return null;
        }
    }
}
