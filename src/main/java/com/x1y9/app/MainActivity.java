/*
 * Shows the device's hardware sections as a tappable list. onResume starts ScanTask when the list
 * is empty or the root setting changed; ScanTask builds section maps from DeviceInfo off the UI
 * thread and swaps them into items. The adapter then renders each map together with saved score
 * and validate values read through MainApplication. Tapping a row opens the test screen that
 * matches its icon, a long press shows tips or edits saved results, and the options menu can fetch
 * a stored result set from a server through LoadTask. The static main prints the same sections to
 * standard output.
 */
package com.x1y9.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.probe.app.util.AppUtils;
import com.probe.app.util.DeviceInfo;
import com.probe.app.util.Strings;
import com.probe.app.util.Values;
import com.x1y9.probe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MainActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Built in onCreate over items; every change to items or to saved results is followed by
     * notifyDataSetChanged on it so rows re-read their values.
     */
    private SimpleAdapter adapter;

    /**
     * Section maps shared by the adapter and both tasks; they are cleared and refilled only in the
     * tasks' onPostExecute, on the UI thread, so the adapter never sees a half-built list.
     */
    private List<Map> items = new ArrayList<Map>();

    /**
     * Shown by each task in onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog progressDialog;

    /**
     * Set in onResume and cleared in ScanTask.onPostExecute, so at most one scan runs at a time;
     * LoadTask does not touch it.
     */
    private boolean loading = false;

    /**
     * False for non-normal UI mode types, in which case ScanTask adds the setting section as a
     * list row.
     */
    private boolean normalUiMode = true;

    /**
     * Splits the saved load key into all its non-digit characters and all its digits, adds inc to
     * the number and reloads. For example, "ab12" with inc 1 becomes "ab13", and "a1b2" becomes
     * "ab13" too. A key with no digits or no other characters is left as it is, and no load
     * starts.
     */
    private void shiftLoadKey(int inc){
        String key = MainApplication.getPrefs().getString("loadKey", "");
        String prefix = key.replaceAll("[0-9]", "");
        String digits = key.replaceAll("[^0-9]", "");
        if (digits != null && prefix != null && digits.length() > 0 && prefix.length() > 0) {
            int item = Values.toIntOrZero(digits) + inc;
            // Committed before the task starts because LoadTask reads the key back from
            // preferences.
            MainApplication.getPrefs().edit().putString("loadKey", prefix + item).commit();
            new MainActivity.LoadTask().execute();
        }
    }

    @SuppressWarnings("unused")
    @Keep
    public static void main(String... args) {
        // Demo mode makes MainApplication return defaults instead of reading Android resources,
        // settings or a root shell, which are not available in a plain command-line run.
        MainApplication.enableDemoMode();
        System.out.println("please wait...\n");
        Map<String, Object> base = DeviceInfo.buildDeviceInfo();
        // With "-b" the whole device map is printed as JSON, with "{}" as the fallback text;
        // otherwise it is printed section by section.
        if (args.length >= 1 && args[0].equals("-b")) {
            System.out.println(AppUtils.toJsonString(base, "{}"));
        } else {
            // Same section ids as ScanTask uses, except "others"; an id for which getSection
            // returns null is skipped.
            int[] ids = {R.string.machine, R.string.platform, R.string.display, R.string.touch,
                    R.string.haptic, R.string.sound, R.string.camera, R.string.memory, R.string.storage,
                    R.string.battery, R.string.charge, R.string.fingerprint, R.string.wifi, R.string.bluetooth,
                    R.string.location, R.string.nfc, R.string.infrared, R.string.fm,
                    R.string.accelerometer, R.string.line_accel, R.string.gyroscope, R.string.magneto, R.string.light, R.string.proximity,
                    R.string.pressure, R.string.steps, R.string.drivers
            };
            for (int id : ids) {
                Map section = DeviceInfo.getSection(id, base);
                if (section != null) {
                    System.out.println("-------" + section.get("title") + ":" + section.get("subtitle") + "-------");
                    Map detail = (Map) section.get("detail");
                    System.out.println(Strings.joinEntries(detail) + "\n");
                }
            }
        }
        System.out.println("done.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivityRes(this, false, -1, R.layout.activity_main);
        progressDialog = AppUtils.createProgressDialog(this, false, R.string.loading_wait);
        ListView listView = (ListView) findViewById(R.id.main_list);
        try{
            // The mask keeps only the device-type bits of uiMode and drops the night-mode bits; if
            // reading fails, normalUiMode stays true.
            int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
            normalUiMode = uiMode == Configuration.UI_MODE_TYPE_NORMAL;
        }catch(Exception e){
        }

        // SimpleAdapter binds only the "icon" value into the icon view; the getView override fills
        // every other view from the same item map.
        adapter = new SimpleAdapter(this, (List) items, R.layout.main_list_item, new String[]{"icon"}, new int[]{R.id.main_list_icon}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Map item = items.get(position);
                int icon = Values.toIntOrZero(item.get("icon"));
                // A missing "feature" counts as true; a false row shows the x mark and hides the
                // subtitle, bar, score marks and success and failure marks.
                boolean feature = Values.toBooleanOr(item.get("feature"), true);
                Map detail = Values.toMap(item.get("detail"));
                String name = Strings.toStringOr(item.get("title"), "");
                String subtitle = Strings.toStringOr(item.get("subtitle"), "");
                // Score and grade are looked up by the raw title in the saved JSON sections; for
                // example, validate {"nfc":"true"} gives the nfc row grade "true" and its success
                // mark.
                String score = Values.toTextOrEmpty(MainApplication.getSavedValue("score", name));
                String grade = Values.toTextOrEmpty(MainApplication.getSavedValue("validate", name));

                TextView title = (TextView) view.findViewById(R.id.main_list_title);
                // The subtitle is passed only for feature rows, joined to the localized name with
                // ":".
                title.setText(Strings.concatWithSeparator(MainApplication.getStringByName(name), feature ? subtitle : null, ":"));
                view.findViewById(R.id.main_list_x).setVisibility(feature ? View.GONE : View.VISIBLE);
                // The bar appears only on feature rows that have a non-blank grade and one of
                // these eight icons.
                view.findViewById(R.id.main_list_bar).setVisibility(feature && (Strings.isNotBlank(grade) &&
                    (Strings.containsItem(icon, R.drawable.platform, R.drawable.ram, R.drawable.flash,
                        R.drawable.wifi, R.drawable.battery, R.drawable.charge, R.drawable.gps, R.drawable.fingerprint)))
                    ? View.VISIBLE : View.GONE);
                // Only the exact texts "true" and "false" select a mark; any other non-blank grade
                // shows neither mark but can still show the bar.
                view.findViewById(R.id.main_list_success).setVisibility((feature && grade.equals("true")) ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.main_list_failure).setVisibility((feature && grade.equals("false")) ? View.VISIBLE : View.GONE);

                TextView scoreView = ((TextView)view.findViewById(R.id.main_list_score));
                scoreView.setText(score);
                scoreView.setVisibility(TextUtils.isEmpty(score) ? View.GONE : View.VISIBLE);

                TextView detailView = (TextView) view.findViewById(R.id.main_list_detail);
                // The detail entries are joined into one text with zero-width spaces inserted; the
                // view is hidden when detail is null or empty.
                detailView.setText(Strings.insertZeroWidthSpaces(Strings.joinEntries(detail)));
                detailView.setVisibility(!(detail == null || detail.isEmpty()) ? View.VISIBLE : View.GONE);

                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // Dispatches on the row's icon resource id. Display and sound share Main2Activity and
        // differ by the "type" extra, and sensor rows pass their title as "type". A feature row
        // with an unlisted icon does nothing, and a non-feature row only shows the no-feature
        // alert.
        Map item = items.get(position);
        if (item != null) {
            int icon = Values.toIntOrZero(item.get("icon"));
            String name = Values.toTextOrEmpty(item.get("title"));
            boolean feature = Values.toBooleanOr(item.get("feature"), true);
            if (feature) {
                if (icon == R.drawable.setting) {
                    startActivity(new Intent(this, SettingActivity.class));
                } else if (icon == R.drawable.platform) {
                    startActivity(new Intent(this, PlatformActivity.class));
                } else if (icon == R.drawable.ram) {
                    startActivity(new Intent(this, RamActivity.class));
                } else if (icon == R.drawable.screen) {
                    AppUtils.startActivityWithExtra(this, Main2Activity.class, "type", "display");
                } else if (icon == R.drawable.flash) {
                    startActivity(new Intent(this, StorageActivity.class));
                } else if (icon == R.drawable.battery) {
                    startActivity(new Intent(this, BatteryActivity.class));
                } else if (icon == R.drawable.charge) {
                    startActivity(new Intent(this, ChargeActivity.class));
                } else if (icon == R.drawable.sound) {
                    AppUtils.startActivityWithExtra(this, Main2Activity.class, "type", "sound");
                }else if (icon == R.drawable.radio) {
                    startActivity(new Intent(this, FMActivity.class));
                }else if (icon == R.drawable.wifi) {
                    startActivity(new Intent(this, WifiActivity.class));
                } else if (icon == R.drawable.bluetooth) {
                    startActivity(new Intent(this, BluetoothActivity.class));
                } else if (icon == R.drawable.nfc) {
                    startActivity(new Intent(this, NFCActivity.class));
                } else if (icon == R.drawable.infrared) {
                    startActivity(new Intent(this, InfraredActivity.class));
                } else if (icon == R.drawable.haptic) {
                    startActivity(new Intent(this, HapticActivity.class));
                } else if (icon == R.drawable.gps) {
                    startActivity(new Intent(this, LocationActivity.class));
                } else if (icon == R.drawable.fingerprint) {
                    startActivity(new Intent(this, FingerprintActivity.class));
                } else if (icon == R.drawable.touchscreen) {
                    startActivity(new Intent(this, TouchActivity.class));
                } else if (Strings.containsItem(icon, R.drawable.gravity, R.drawable.acceleration,
                    R.drawable.gyroscope, R.drawable.magnet, R.drawable.light,
                    R.drawable.proximity, R.drawable.pressure, R.drawable.steps)) {
                    AppUtils.startActivityWithExtra(this, SensorActivity.class, "type", name);
                }
            } else {
                AppUtils.showAlert(this, null, getString(R.string.no_feature, MainApplication.getStringByName(name)));
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
        // The dialog title and the saved-result keys both use the row's raw title.
        final Map item = items.get(position);
        final Map map = Values.toMap(item.get("detail"));
        if (item != null) {
            final String name = Values.toTextOrEmpty(item.get("title"));
            String[] actions = { getString(R.string.show_spec_tip), getString(R.string.set_test_failed), getString(R.string.remove_test_result) };
            // The drivers, others and setting rows get only the tip action, so in their dialog
            // only which == 0 can occur.
            String[] menu = Strings.containsItem(name, "drivers", "others", "setting") ? new String[] { actions[0] } : actions;
            new AlertDialog.Builder(this).setTitle(MainApplication.getStringByName(name))
                .setItems(menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // which is the index in the shown menu, and it matches the indexes of
                        // actions because the short menu keeps actions[0] first.
                        switch (which) {
                            case 0:
                                // Builds the tip from string resources named after the title and
                                // each detail key, with dashes turned into underscores. For
                                // example, title "battery" with key "charge-type" looks up
                                // "battery_charge_type"; lookups that come back null add nothing.
                                ArrayList<String> list = new ArrayList<String>();
                                Strings.addIfNotNull(list, MainApplication.getStringOrDefault(name + "_tip", null));
                                for (Object key : map.keySet()) {
                                    Strings.addIfNotNull(list, Strings.joinAllOrNull(":", key,
                                        MainApplication.getStringOrDefault((name + "_" + key).replace("-", "_"), null)));
                                }
                                AppUtils.showAlert(MainActivity.this, MainApplication.getStringByName(name),
                                    Strings.insertZeroWidthSpaces(TextUtils.join("\n", list)));
                                break;
                            case 1:
                                // Marks the section as failed, so after the refresh its failure
                                // mark and bar show.
                                MainApplication.saveValue("validate", name, "false");
                                MainActivity.this.adapter.notifyDataSetChanged();
                                break;
                            case 2:
                                // Clears this section's entries in all three saved sections, which
                                // removes its score, marks and bar.
                                MainApplication.saveValue("benchmark", name, null);
                                MainApplication.saveValue("score", name, null);
                                MainApplication.saveValue("validate", name, null);
                                MainActivity.this.adapter.notifyDataSetChanged();
                                break;
                        }
                    }
                }).show();
        }
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.load_data:
                // The input is prefilled with the current key; OK stores the edited key and starts
                // LoadTask.
                final EditText input = new EditText(this);
                input.setText(MainApplication.getPrefs().getString("loadKey", ""));
                new AlertDialog.Builder(this)
                    .setTitle("Load").setView(input)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MainApplication.getPrefs().edit().putString("loadKey", input.getText().toString()).commit();
                            new MainActivity.LoadTask().execute();
                        }
                    }).show();
                return true;
            case R.id.load_next:
                shiftLoadKey(1);
                return true;
            case R.id.load_prev:
                shiftLoadKey(-1);
                return true;
            case R.id.setting:
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // the load menu items are hidden in this edition
        if (!"std".equals("pro")) {
            // Hides the three load items each time the menu is prepared.
            menu.findItem(R.id.load_data).setVisible(false);
            menu.findItem(R.id.load_next).setVisible(false);
            menu.findItem(R.id.load_prev).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();

        // Rescans on the first resume, or when root usability differs from the use_root
        // preference; while use_root is on but the root shell reports an error, the two differ and
        // every resume rescans.
        boolean reload = items.isEmpty() || MainApplication.rootSettingChanged();
        if (reload && !loading) {
            loading = true;
            new ScanTask().execute();
        }
    }

    private class ScanTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the background thread and handed to items only in onPostExecute.
         */
        private List<Map> list = new ArrayList<Map>();

        protected Void doInBackground(Void... nil) {
            Map<String, Object> base = DeviceInfo.buildDeviceInfo();
            int[] ids = {R.string.machine, R.string.platform, R.string.display, R.string.touch,
                    R.string.haptic, R.string.sound, R.string.camera, R.string.memory, R.string.storage,
                    R.string.battery, R.string.charge, R.string.fingerprint, R.string.wifi, R.string.bluetooth,
                    R.string.location, R.string.nfc, R.string.infrared, R.string.fm,
                    R.string.accelerometer, R.string.line_accel, R.string.gyroscope, R.string.magneto, R.string.light, R.string.proximity,
                    R.string.pressure, R.string.steps, R.string.drivers, R.string.others
            };
            // Sections for which getSection returns null are left out.
            for (int i : ids) { Strings.addIfNotNull(list, DeviceInfo.getSection(i, base)); }
            if (!normalUiMode) { Strings.addIfNotNull(list, DeviceInfo.getSection(R.string.setting, base)); }
            // Stores base and the new list as the report that MainApplication.getReport later adds
            // saved results to.
            MainApplication.buildReport(base, list);
            return null;
        }

        protected void onPostExecute(Void nil) {
            // A failure to dismiss is ignored so that the list still updates.
            try { progressDialog.dismiss(); } catch (Throwable e) { }
            items.clear();
            items.addAll(list);
            adapter.notifyDataSetChanged();
            loading = false;
            // " root" is appended to the title while root is usable.
            MainActivity.this.setTitle(getString(R.string.app_name) + (MainApplication.isRootUsable() ? " root" : ""));
            // On Huawei devices the policy dialog appears after each scan until it is agreed to:
            // agree stores policy_agree, and quit closes the activity.
            if (AppUtils.isHuawei() && !MainApplication.getPrefs().getBoolean("policy_agree", false)) {
                TextView msgTxt = (TextView) new AlertDialog.Builder(MainActivity.this)
                    .setMessage(Html.fromHtml(getString(R.string.app_policy)))
                    .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainApplication.getPrefs().edit().putBoolean("policy_agree", true).commit();
                        }})
                    .setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                        }})
                    .show().findViewById(android.R.id.message);
                // The message view exists only after show(); LinkMovementMethod makes the links in
                // the HTML text clickable.
                msgTxt.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        protected void onPreExecute() {
            progressDialog.show();
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {
        private List<Map> list = new ArrayList<Map>();
        private String loadKey = "";

        protected Void doInBackground(Void... nil) {
            // The key is read here, so it must be committed before execute().
            loadKey = MainApplication.getPrefs().getString("loadKey", "");
            if (loadKey.length() > 0) {
                try {
                    // Posts the key as the "id" parameter to the probe URL's load path.
                    String response = HttpRequest.post(AppUtils.getProbeUrl() + "/app/probe/load", true,
                        "id", loadKey).body();
                    // The response JSON carries a "txt" string that is itself JSON with an "info"
                    // list and a "score" map. The result is used only when info is non-empty and
                    // score is a map.
                    String data = (String) AppUtils.parseJsonToMap(response, new HashMap()).get("txt");
                    Map<String, Object> map = AppUtils.parseJsonToMap(data, new HashMap());
                    List info = map.get("info") instanceof List ? (List) map.get("info") : null;
                    Map score = map.get("score") instanceof Map ? (Map) map.get("score") : null;
                    if (info != null && info.size() > 0 && score != null) {
                        list = info;
                        // Clears all saved scores and grades before writing the loaded scores;
                        // benchmark entries are kept.
                        MainApplication.saveValue("score", null, null);
                        MainApplication.saveValue("validate", null, null);
                        for (String key : (Set<String>) score.keySet()) {
                            MainApplication.saveValue("score", key, score.get(key));
                        }
                    }
                } catch (Exception e) {}
            }
            return null;
        }

        protected void onPostExecute(Void nil) {
            try { progressDialog.dismiss(); } catch (Throwable e) { }
            // Items are replaced, and the toast naming the key is shown, only when the load
            // produced sections.
            if (list.size() > 0) {
                items.clear();
                items.addAll(list);
                adapter.notifyDataSetChanged();
                Toast.makeText(MainApplication.getAppContext(), "load success " + loadKey, Toast.LENGTH_SHORT).show();
            }
        }

        protected void onPreExecute() {
            progressDialog.show();
        }
    }
}
