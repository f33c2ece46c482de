/*
 * Shows a submenu for one test category, "sound" or "display", chosen by the "type" extra. It
 * lists sub-tests with an indicator for each saved result and launches SoundActivity or
 * DisplayActivity for the tapped row. Results come from the "benchmark" store for that category
 * and are reloaded in onResume, so the list reflects what a child activity just saved.
 * saveBenchmarkValue is the static writer: it updates one key in the category map and recomputes
 * the category's overall "validate" value and, for sound, its "score".
 */
package com.x1y9.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.probe.app.util.AppUtils;
import com.probe.app.util.DeviceInfo;
import com.probe.app.util.Strings;
import com.probe.app.util.Values;
import com.x1y9.probe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main2Activity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Stays null if the extra is missing; the title then defaults to sound and the list is empty.
     */
    private String type = null;

    // list data
    private List<Map> items = new ArrayList<>();
    private SimpleAdapter adapter = null;
    private Map<String, Object> results;

    /**
     * Builds one row. "detail" is null when -1 is passed, and "feature" false marks hardware the
     * device lacks.
     */
    private Map createItem(String catlog, boolean feature, int icon, int title, int detail) {
        Map map = new HashMap();
        map.put("catlog", catlog);
        map.put("feature", feature);
        map.put("icon", icon);
        map.put("title", getString(title));
        map.put("detail", detail == -1 ? null : getString(detail));
        return map;
    }

    public static void saveBenchmarkValue(String catlog, String key, String value) {
        // Read-modify-write of the whole category map; a null value deletes the key.
        Map<String, Object> results = Values.toMap(MainApplication.getSavedValue("benchmark", catlog));
        if (value == null) {
            results.remove(key);
        } else {
            results.put(key, value);
        }
            MainApplication.saveValue("benchmark", catlog, results);

            // validates:
            // display: badpixel
            // sound: earpiece, speaker, microphone, headset
            if ("display".equals(catlog)) {
                // Display validity simply mirrors the badpixel result.
                MainApplication.saveValue("validate", "display", Strings.asString(results.get("badpixel")));
            } else if ("sound".equals(catlog)) {
                // Sound verdict: any "false" gives "false"; all four "true" gives "true"; anything
                // else gives null. For example, speaker "true" with earpiece unset gives null.
                // Latency is not part of the verdict and is saved as the score.
                String earpiece = Strings.asString(results.get("earpiece"));
                String speaker = Strings.asString(results.get("speaker"));
                String microphone = Strings.asString(results.get("microphone"));
                String headset = Strings.asString(results.get("headset"));
                String latency = Strings.asString(results.get("latency"));
                MainApplication.saveValue("validate", "sound", (!"false".equals(earpiece) && !"false".equals(speaker)
                    && !"false".equals(microphone) && !"false".equals(headset))
                        ? (
                            "true".equals(earpiece) && "true".equals(speaker) && "true".equals(microphone) && "true".equals(headset) ? "true" : null )
                        : "false");

                // scores
                MainApplication.saveValue("score", "sound", latency);
            }
        }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.type = AppUtils.getIntentExtras(this).getString("type");
        super.onCreate(savedInstanceState);


        // Default title used when type matches neither category.
        int title = R.string.sound;
        if ("sound".equals(type)) {
            title = R.string.sound;
            items.add(createItem("speaker", true, R.drawable.sound, R.string.sound_speaker, R.string.sound_speaker_tip));
            items.add(createItem("earpiece", true, R.drawable.sound, R.string.sound_earpiece, R.string.sound_earpiece_tip));
            // The microphone row is marked unavailable when the device lacks the microphone
            // feature.
            items.add(createItem("microphone", DeviceInfo.hasFeature(PackageManager.FEATURE_MICROPHONE), R.drawable.sound, R.string.sound_microphone, R.string.sound_microphone_tip));
            items.add(createItem("headset", true, R.drawable.sound, R.string.sound_headset, R.string.sound_headset_tip));
            items.add(createItem("latency", true, R.drawable.sound, R.string.sound_latency, R.string.sound_latency_tip));

        } else if ("display".equals(type)) {
            title = R.string.display;
            items.add(createItem("badpixel", true, R.drawable.screen, R.string.display_bad_pixel, R.string.display_bad_pixel_tip));
        }

        AppUtils.setupActivityRes(this, true, title, R.layout.activity_main);

        ListView listView = (ListView) findViewById(R.id.main_list);

        // fill list view
        adapter = new SimpleAdapter(this, (List) items,
            R.layout.main_list_item,
            new String[]{"icon", "title", "detail", "score"},
            new int[]{R.id.main_list_icon, R.id.main_list_title, R.id.main_list_detail, R.id.main_list_score}
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter binds icon, title and detail; rows have no "score" key, so the
                // score text is set by hand below.
                View v = super.getView(position, convertView, parent);
                Map map = items.get(position);
                String catlog = Strings.asString(map.get("catlog"));

                // hide all icons
                for (int res : new int[]{R.id.main_list_bar, R.id.main_list_x, R.id.main_list_success, R.id.main_list_failure, R.id.main_list_score}) {
                    // Rows are recycled through convertView, so every indicator is reset before
                    // the one for this row is shown.
                    v.findViewById(res).setVisibility(View.GONE);
                }

                // show result icon
                String result = Strings.asString(results.get(catlog));
                // Precedence: a missing feature shows the X and wins over any saved result. Then
                // come "true" and "false". Any other non-empty text, such as a latency value, is
                // shown as a score, and an empty result shows nothing.
                if (!Values.toBoolean(map.get("feature"))) {
                    v.findViewById(R.id.main_list_x).setVisibility(View.VISIBLE);
                } else if ("true".equals(result)) {
                    v.findViewById(R.id.main_list_success).setVisibility(View.VISIBLE);
                } else if ("false".equals(result)) {
                    v.findViewById(R.id.main_list_failure).setVisibility(View.VISIBLE);
                } else if (!TextUtils.isEmpty(result)) {
                    // show scores
                    ((TextView)v.findViewById(R.id.main_list_score)).setText(result);
                    v.findViewById(R.id.main_list_score).setVisibility(View.VISIBLE);
                }

                return v;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Map map = items.get(position);

        if (map == null) {
            return;
        }

        String catlog = Strings.asString(map.get("catlog"));

        // Rows for missing hardware only show an alert and never open a test.
        if (!Values.toBoolean(map.get("feature"))) {
            // no feature
            AppUtils.showAlert(this, null, getString(R.string.no_feature,  Strings.asString(map.get("title"))));
            return;
        }

        // The category key picks the child activity and is passed on as its "type" extra.
        if (Strings.containsItem(catlog, new String[]{"speaker", "earpiece", "microphone", "headset", "latency"})) {
            // sound
            AppUtils.startActivityWithExtra(this, SoundActivity.class, "type", catlog);
        } else if (Strings.containsItem(catlog, new String[]{"badpixel", "wcg"})) {
            // display
            AppUtils.startActivityWithExtra(this, DisplayActivity.class, "type", catlog);
        }
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on each resume so that results written by a child activity appear on return.
        results = Values.toMap(MainApplication.getSavedValue("benchmark", type));
        adapter.notifyDataSetChanged();
    }


}
