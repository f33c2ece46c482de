/*
 * Runs a manual check of the FM radio. It resolves a launch intent for the package named by
 * DeviceInfo.getFmPackage, and the screen closes if none can be built. The launch button opens
 * that app. The success and fail buttons record "true" or "false" under "validate"/"fm" and close
 * the screen.
 */
package com.x1y9.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.probe.app.util.AppUtils;
import com.probe.app.util.DeviceInfo;
import com.x1y9.probe.R;

public class FMActivity extends Activity implements View.OnClickListener {
    private Intent launchIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivityRes(this, true, R.string.fm, R.layout.activity_fm);

        try {
            // No launchable package for this name ends the screen, since nothing can be tested.
            launchIntent = getPackageManager().getLaunchIntentForPackage(DeviceInfo.getFmPackage());
            if (launchIntent == null)
                finish();
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        } catch (Exception e) {
            finish();
        }

        findViewById(R.id.fm_launch).setOnClickListener(this);
        findViewById(R.id.fm_success).setOnClickListener(this);
        findViewById(R.id.fm_fail).setOnClickListener(this);
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        // The verdict buttons save and close. The launch button leaves this screen on the back
        // stack so the user can return and answer.
        if (v.getId() == R.id.fm_fail) {
            MainApplication.saveValue("validate", "fm", "false");
            finish();
        } else if (v.getId() == R.id.fm_success) {
            MainApplication.saveValue("validate", "fm", "true");
            finish();
        } else if (v.getId() == R.id.fm_launch)
            startActivity(launchIntent);
    }
}
