/*
 * Checks the infrared emitter by sending a fixed pattern on tap, then records the user's pass or
 * fail under "validate"/"infrared". The pattern is sent through ConsumerIrManager at a 40 kHz
 * carrier. The activity finishes if the IR service is unavailable.
 */
package com.x1y9.app;

import android.app.Activity;
import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.os.Bundle;
import android.view.View;

import com.probe.app.util.AppUtils;
import com.x1y9.probe.R;

public class InfraredActivity extends Activity implements View.OnClickListener {

    /**
     * ConsumerIrManager patterns alternate on and off durations in microseconds, so ten 100000 µs
     * entries give five 0.1 s bursts over 1 s in total.
     */
    private int[] pattern = new int[10];
    private ConsumerIrManager irManager;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.test_fail) {
            MainApplication.saveValue("validate", "infrared", "false");
            finish();
        } else if (v.getId() == R.id.test_success) {
            MainApplication.saveValue("validate", "infrared", "true");
            finish();
        } else if (v.getId() == R.id.infrared_emit) {
            // 40000 is the carrier frequency in Hz.
            irManager.transmit(40000, pattern);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setupActivityRes(this, true, R.string.infrared, R.layout.activity_infrared);

        irManager = (ConsumerIrManager) MainApplication.getAppContext().getApplicationContext().getSystemService(Context.CONSUMER_IR_SERVICE);

        if (irManager == null) {
            // finish() does not leave onCreate, so the setup below still runs.
            finish();
        }

        for (int i = 0 ; i < pattern.length; i++) {
            pattern[i] = 100000;
        }

        findViewById(R.id.infrared_emit).setOnClickListener(this);
        findViewById(R.id.test_success).setOnClickListener(this);
        findViewById(R.id.test_fail).setOnClickListener(this);
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }
}
