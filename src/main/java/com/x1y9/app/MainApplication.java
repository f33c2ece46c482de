/*
 * Holds process-wide state in statics that onCreate sets up: the instance, the default
 * SharedPreferences, the lazily created shells and the last report. Saved results are stored in
 * preferences as one JSON string per section (score, validate, benchmark); each access parses the
 * whole string, and each write stores it back after one key changes. Demo mode makes string
 * lookups return their defaults and makes root unusable.
 */
package com.x1y9.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.probe.app.util.AppUtils;
import com.probe.app.util.Shell;
import com.probe.app.util.Values;
import com.squareup.leakcanary.LeakCanary;
import com.x1y9.probe.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainApplication extends Application {

    private static MainApplication instance;

    private static SharedPreferences prefs;

    private static Shell rootShell, plainShell;

    private static Map<String, Object> report;

    private static boolean demoMode = false;

    private static int edition = 0;

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static String getStringByName(String name) {
        return getStringOrDefault(name, name);
    }

    public static String getStringOrDefault(String name, String def) {
        if (instance != null && !demoMode) {
            // getIdentifier returns 0 when no string resource has that name, and then def is kept.
            int id = instance.getResources().getIdentifier(name, "string", instance.getPackageName());
            if (id > 0) { def = instance.getString(id); }
        }
        return def;
    }

    public static void setEdition(int value) {
        edition = value;
    }

    /**
     * A null val removes key, and a null key together with a null val empties the section. For
     * example, saveValue("validate", "nfc", "true") on an empty section stores
     * {"nfc":"true","ver":20105}.
     */
    public static void saveValue(String section, String key, Object val) {
        Map<String, Object> map = AppUtils.parseJsonToMap(prefs.getString(section, ""), new HashMap());
        if (val == null) {
            if (key == null) { map.clear(); } else { map.remove(key); }
        } else { map.put(key, val); }
        // Every write stamps the section with this version, which migrateOldScores checks against
        // 20102.
        map.put("ver", 20105);
        prefs.edit().putString(section, AppUtils.toJsonString(map, "")).commit();
    }

    public static void buildReport(Map<String, Object> base, List<Map> info) {
        report = new LinkedHashMap<String, Object>();
        report.put("ver", "2.1.5");
        report.put("root", MainApplication.isRootUsable());
        report.put("base", base);
        report.put("info", info);
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Returns the stored value as text: a string as it is, anything else as its JSON text, null
     * when absent.
     */
    public static String getSavedValue(String section, String key) {
        Map<String, Object> map = AppUtils.parseJsonToMap(prefs.getString(section, ""), new HashMap());
        Object value = map.get(key);
        return value == null || value instanceof String ? (String) value : AppUtils.toJsonString(value, null);
    }

    public static void enableDemoMode() {
        demoMode = true;
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    public static boolean isStandard() {
        return edition == 0;
    }

    public static String getBluetoothName() {
        return demoMode ? null : Settings.Secure.getString(instance.getContentResolver(), "bluetooth_name");
    }

    public static void migrateOldScores() {
        Map<String, Object> map = AppUtils.parseJsonToMap(prefs.getString("score", ""), new HashMap());
        int version = Values.toIntOrZero(map.get("ver"));
        // A score section with no "ver" reads as 0, which is below 20102, so the platform score
        // and benchmark are dropped; that saveValue then stamps 20105, so the migration runs only
        // once.
        boolean needMigrate = version < 20102;
        if (needMigrate) {
            saveValue("score", "platform", null);
            saveValue("benchmark", "platform", null);
        }
    }

    public static Map<String, Object> getReport() {
        // Refreshes the three saved sections on each call; buildReport must have run first,
        // because until then report is null.
        report.put("benchmark", AppUtils.parseJsonToMap(prefs.getString("benchmark", ""), new HashMap()));
        report.put("score", AppUtils.parseJsonToMap(prefs.getString("score", ""), new HashMap()));
        report.put("validate", AppUtils.parseJsonToMap(prefs.getString("validate", ""), new HashMap()));
        return report;
    }

    public static Shell getPlainShell() {
        // Each shell is created on first request and kept for the life of the process.
        if (plainShell == null) { plainShell = new Shell(false); }
        return plainShell;
    }

    public static Shell getRootShell() {
        if (rootShell == null) { rootShell = new Shell(true); }
        return rootShell;
    }

    public static Shell getShell() {
        return isRootUsable() ? getRootShell() : getPlainShell();
    }

    public static boolean isRootUsable() {
        // Needs the use_root preference and a root shell without error; the first call creates the
        // root shell.
        return !demoMode && prefs.getBoolean("use_root", false) && !getRootShell().hasError();
    }

    public static boolean rootSettingChanged() {
        // True while use_root is on but root is not usable, for example when the root shell
        // reports an error.
        return isRootUsable() != prefs.getBoolean("use_root", false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Returns early in LeakCanary's analyzer process, so prefs stays null there.
        if (LeakCanary.isInAnalyzerProcess(this)) { return; }
        LeakCanary.install(this);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs after prefs is assigned, because migration reads and writes through it.
        migrateOldScores();
    }
}
