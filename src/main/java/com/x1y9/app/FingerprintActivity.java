/*
 * Measures how long a fingerprint match takes, in milliseconds, and charts the fastest result
 * beside reference devices. startAuthentication shows a progress dialog and runs authRunnable,
 * which reposts itself every 500 ms while counting down. When the countdown reaches zero, it
 * starts FingerprintManager authentication and timestamps the start. A success records the elapsed
 * milliseconds if they beat the stored result. Errors, slow matches and pauses go through
 * showError, which removes pending ticks and cancels the running authentication through the shared
 * cancelSignal.
 */
package com.x1y9.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.probe.app.util.AppUtils;
import com.probe.app.util.Values;
import com.x1y9.probe.R;

@SuppressWarnings("deprecation")
public class FingerprintActivity extends Activity {
    private ProgressDialog progressDialog;
    private BarChart chart;
    private FingerprintManager fingerprintManager;
    private int countdown;
    private long startTime;
    private Handler handler;
    private Runnable authRunnable;
    private CancellationSignal cancelSignal;
    /**
     * Entry 0 is this device's best time; the other entries pair reference labels with millisecond
     * values.
     */
    private String[] fingerprintLabels = new String[]{"", "Honor V30pro", "iQOO Neo3", "Honor V10", "500", "800", "1000"};
    private Float[] fingerprintValues = new Float[]{0f, 165f, 225f, 240f, 500f, 800f, 1000f};
    private Integer[] labelIndexes = new Integer[fingerprintLabels.length];

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivityRes(this, true, R.string.fingerprint_time, R.layout.activity_chart);
        progressDialog = AppUtils.createProgressDialog(this, false, R.string.fingerprint_test_tip);
        handler = new Handler();
        authRunnable = new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                // Starting from 8, the ticks show 8 down to 1, each followed by a 500 ms post. The
                // ninth run, at zero, starts authentication, about 4 s after the start.
                if (countdown <= 0) {
                    startTime = System.nanoTime();
                    progressDialog.setMessage(getString(R.string.fingerprint_testing));
                    try {
                        // No crypto object, a signal that showError cancels, and a null handler,
                        // so callbacks arrive on the main looper.
                        final CancellationSignal signal = cancelSignal = new CancellationSignal();
                        fingerprintManager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                                super.onAuthenticationError(errMsgId, errString);
                                // The error that the cancel itself reports is not shown again.
                                if (!signal.isCanceled())
                                    showError(errString == null ? getString(R.string.fingerprint_auth_error) : errString.toString());
                            }

                            @Override
                            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                                super.onAuthenticationSucceeded(result);
                                progressDialog.dismiss();
                                long executeTime = (System.nanoTime() - startTime) / 1000000;
                                // A result is kept only when none exists yet or the new time is
                                // faster. A slower match reports the measured milliseconds as too
                                // long.
                                if (executeTime < fingerprintValues[0] || fingerprintValues[0] == 0) {
                                    fingerprintValues[0] = executeTime * 1f;
                                    MainApplication.saveValue("benchmark", "fingerprint", fingerprintValues[0]);
                                    MainApplication.saveValue("score", "fingerprint", executeTime + "ms");

                                    AppUtils.showBarChart(chart, fingerprintValues, labelIndexes, getString(R.string.fingerprint_time) + "(ms)");
                                } else
                                    showError(getString(R.string.fingerprint_too_long, executeTime));
                            }
                        }, null);
                    } catch (Exception e) {
                        showError(getString(R.string.fingerprint_auth_error));
                    }
                } else {
                    handler.postDelayed(authRunnable, 500);
                    progressDialog.setMessage(getString(R.string.fingerprint_test_tip) + "..." + countdown);
                }

                // Also decrements after authentication starts, leaving it negative until
                // startAuthentication resets it.
                countdown--;
            }
        };

        // FingerprintManager exists only from API 23. On older systems the field stays null and
        // the screen closes with a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        if (fingerprintManager == null) {
            Toast.makeText(MainApplication.getAppContext(), R.string.not_support, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Without an enrolled fingerprint no match can succeed, so only a message is shown.
        if (!fingerprintManager.hasEnrolledFingerprints())
            AppUtils.showMessageDialog(this, getString(R.string.fingerprint_not_enrolled), true);
        else {
            chart = findViewById(R.id.chart_bar);
            AppUtils.configureChart(chart, fingerprintLabels.length, new ValueFormatter() {
                @Override
                public String getFormattedValue(float v) {
                    int index = Math.round(v);
                    if (index >= 0 && index < labelIndexes.length) {
                        index = labelIndexes[index];
                        if (index >= 0 && index < fingerprintLabels.length)
                            return index == 0 ? getString(R.string.mine) : fingerprintLabels[index];
                    }

                    return "";
                }
            });

            // A saved value above 0.01 is charted; otherwise the countdown starts straight away.
            float value = Values.toFloatOrZero(MainApplication.getSavedValue("benchmark", "fingerprint"));
            if (value > 0.01) {
                fingerprintValues[0] = value;
                AppUtils.showBarChart(chart, fingerprintValues, labelIndexes, getString(R.string.fingerprint_time) + "(ms)");
            } else
                startAuthentication();
        }
    }

    private void startAuthentication() {
        // countdown ticks of 500ms before authentication starts
        countdown = 8;
        progressDialog.show();
        authRunnable.run();
    }

    private void showError(String message) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        try {
            // Drops a pending countdown tick so authentication is not started after the error, and
            // ends one in progress so its callbacks no longer reach this screen.
            handler.removeCallbacks(authRunnable);
            if (cancelSignal != null)
                cancelSignal.cancel();
        } catch (Exception e) {
        }

        // The last argument is true when there is still no result to chart.
        AppUtils.showMessageDialog(FingerprintActivity.this, message, fingerprintValues[0] == 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.retest:
                startAuthentication();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A visible dialog means a countdown or authentication is in progress. Pausing then aborts
        // it through showError.
        if (progressDialog.isShowing())
            showError(getString(R.string.test_error_paused));
    }
}
