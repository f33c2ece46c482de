package com.probe.app.util;

import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.x1y9.app.MainApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen setup, dialogs, bar charts, JSON conversion and benchmark timing shared by the screens.
 */
public final class AppUtils {

    /** Bar colours, one per data set of a chart. */
    private static final int[] COLORS = { 0xFF42A5F5, 0xFFFFA726, 0xFF66BB6A, 0xFFAB47BC };

    private AppUtils() {
    }

    /**
     * Sets the layout and title when they are not -1, and shows the action bar's up button when
     * upButton is set. The screens close themselves in onNavigateUp.
     */
    public static void setupActivityRes(Activity activity, boolean upButton, int titleRes, int layoutRes) {
        setupActivity(activity, upButton, titleRes == -1 ? null : activity.getString(titleRes), layoutRes);
    }

    /** As setupActivityRes, with the title as text (null keeps the current title). */
    public static void setupActivity(Activity activity, boolean upButton, String title, int layoutRes) {
        if (layoutRes != -1) { activity.setContentView(layoutRes); }
        if (title != null) { activity.setTitle(title); }
        ActionBar bar = activity.getActionBar();
        if (bar != null) { bar.setDisplayHomeAsUpEnabled(upButton); }
    }

    public static ProgressDialog createProgressDialog(Context context, boolean cancelable, int messageRes) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(context.getString(messageRes));
        return dialog;
    }

    /** The starting intent's extras, or an empty bundle. */
    public static Bundle getIntentExtras(Activity activity) {
        Intent intent = activity.getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        return extras == null ? new Bundle() : extras;
    }

    /** Hides the title bar and the status bar; call before the content view is set. */
    public static void enableFullscreen(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void startActivityWithExtra(Context context, Class<?> cls, String key, String value) {
        context.startActivity(new Intent(context, cls).putExtra(key, value));
    }

    public static void showAlert(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (title != null) { builder.setTitle(title); }
        builder.show();
    }

    /** Shows message with an OK button; with finishWhenClosed the activity ends however the dialog closes. */
    public static void showMessageDialog(final Context context, String message, boolean finishWhenClosed) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).create();
        if (finishWhenClosed) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    ((Activity) context).finish();
                }
            });
        }
        dialog.show();
    }

    /** Bottom x axis with count labels from formatter, y from 0, no right axis or description. */
    public static void configureChart(BarChart chart, int count, ValueFormatter formatter) {
        chart.getDescription().setEnabled(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setValueFormatter(formatter);
        chart.getXAxis().setLabelCount(count);
        chart.getAxisLeft().setAxisMinimum(0f);
        chart.getAxisRight().setEnabled(false);
    }

    /**
     * One bar per value, sorted ascending: bar k is drawn at x = k and order[k] is set to the
     * index of its value in values.
     */
    public static void showBarChart(BarChart chart, Number[] values, Integer[] order, String label) {
        sortOrder(values, order);
        showBars(chart, new Number[][] { values }, order, new String[] { label });
    }

    /** As showBarChart with one data set per group, the bars ordered by group sortGroup. */
    public static void showBarChartGroups(BarChart chart, Float[][] groups, Integer[] order,
                                          int sortGroup, String[] labels) {
        sortOrder(groups[sortGroup], order);
        showBars(chart, groups, order, labels);
    }

    private static void sortOrder(final Number[] values, Integer[] order) {
        for (int i = 0; i < order.length; i++) { order[i] = i; }
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer x, Integer y) {
                return Float.compare(values[x].floatValue(), values[y].floatValue());
            }
        });
    }

    private static void showBars(BarChart chart, Number[][] groups, Integer[] order, String[] labels) {
        List<IDataSet> sets = new ArrayList<IDataSet>();
        for (int s = 0; s < groups.length; s++) {
            List<Entry> entries = new ArrayList<Entry>();
            for (int k = 0; k < order.length; k++) {
                entries.add(new BarEntry(k, groups[s][order[k]].floatValue()));
            }
            BarDataSet set = new BarDataSet(entries, labels[s]);
            set.setColor(COLORS[s % COLORS.length]);
            sets.add(set);
        }
        chart.setData(new BarData(sets));
        chart.invalidate();
    }

    /** JSON object text as a map (nested objects as maps, arrays as lists), else fallback. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseJsonToMap(String text, Map<String, Object> fallback) {
        if (text == null || text.trim().isEmpty()) { return fallback; }
        try {
            Object value = new JSONTokener(text).nextValue();
            if (value instanceof JSONObject) { return (Map<String, Object>) fromJson(value); }
        } catch (Exception e) {
            // bad text gives the fallback
        }
        return fallback;
    }

    /** Turns org.json values into maps, lists and plain values, all the way down. */
    static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) { list.add(fromJson(array.get(i))); }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** JSON text of maps, lists, arrays, numbers, strings and booleans; fallback on failure. */
    public static String toJsonString(Object value, String fallback) {
        try {
            Object json = JSONObject.wrap(value);
            String text = null;
            if (json instanceof JSONObject || json instanceof JSONArray) {
                text = json.toString();
            } else if (json instanceof Number) {
                text = JSONObject.numberToString((Number) json);
            } else if (json instanceof String) {
                text = JSONObject.quote((String) json);
            } else if (json != null) {
                text = String.valueOf(json);
            }
            return text == null ? fallback : text;
        } catch (Exception e) {
            return fallback;
        }
    }

    public static String getProbeUrl() {
        return MainApplication.getStringByName("probe_url");
    }

    public static boolean isHuawei() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Total amount of count samples per second of wall time. */
    public static float runTimed(int count, BenchmarkTask<?, ?, ?> task) {
        float total = 0;
        long start = System.nanoTime();
        for (int i = 0; i < count && task.getMessage().isEmpty(); i++) {
            total += task.sample(i);
            task.reportProgress((i + 1) * 100 / count);
        }
        long elapsed = System.nanoTime() - start;
        return elapsed > 0 ? total * 1e9f / elapsed : 0;
    }

    /** Median over count samples of each sample's amount per second; a sample that sets a message is not counted. */
    public static float measureMedian(int count, BenchmarkTask<?, ?, ?> task) {
        List<Float> rates = new ArrayList<Float>();
        for (int i = 0; i < count && task.getMessage().isEmpty(); i++) {
            long start = System.nanoTime();
            float amount = task.sample(i);
            long elapsed = Math.max(1, System.nanoTime() - start);
            if (!task.getMessage().isEmpty()) { break; }
            rates.add(amount * 1e9f / elapsed);
            task.reportProgress((i + 1) * 100 / count);
        }
        if (rates.isEmpty()) { return 0; }
        Collections.sort(rates);
        int n = rates.size();
        return (rates.get((n - 1) / 2) + rates.get(n / 2)) / 2;
    }
}
