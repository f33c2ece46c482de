package com.x1y9.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.x1y9.app.comps.TouchGridView;
import com.probe.app.util.AppUtils;
import com.x1y9.probe.R;

/**
 * Touch test over a grid of cells about 0.16 inch wide. Passing saves validate "true", and back
 * offers saving "false" or discarding.
 */
public class TouchActivity extends Activity {
    private TouchGridView gridView;

    // Returns width, height, max refresh rate, xdpi and ydpi of the display
    public static float[] getDisplayInfo() {
        // Real metrics include system bar areas, so the grid spans the whole panel.
        Display defaultDisplay = ((WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int refreshRate = 60;
        // From API 23 the largest supported mode's physical size replaces the current one. Refresh
        // rate takes the highest mode rate, never below 60.
        if (Build.VERSION.SDK_INT >= 23) {
            for (Display.Mode mode : defaultDisplay.getSupportedModes()) {
                if (mode.getPhysicalWidth() * mode.getPhysicalHeight() > width * height) {
                    width = mode.getPhysicalWidth();
                    height = mode.getPhysicalHeight();
                }
                refreshRate = Math.max(refreshRate, (int) mode.getRefreshRate());
            }
        }
        return new float[]{(float) width, (float) height, (float) refreshRate, displayMetrics.xdpi, displayMetrics.ydpi};
    }

    public void onTestPassed() {
        MainApplication.saveValue("validate", "touch", "true");
        // The score is cleared so only the validate entry carries the result.
        MainApplication.saveValue("score", "touch", null);
        finish();
    }

    public void onBackPressed() {
        new AlertDialog.Builder(this).setMessage(R.string.touch_test_failure).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                MainApplication.saveValue("validate", "touch", "false");
                MainApplication.saveValue("score", "touch", null);
                finish();
            }
        }).setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).show();
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppUtils.setupActivityRes(this, true, R.string.touch, -1);
        this.gridView = new TouchGridView(this);
        float[] displayInfo = getDisplayInfo();
        // Pixels over dpi give inches, split into 0.16-inch cells. For example, 1080 px at 400 dpi
        // is 2.7 in, giving 16 columns after truncation.
        this.gridView.setColumns((int) ((displayInfo[0] / displayInfo[3]) / 0.16d));
        this.gridView.setRows((int) ((displayInfo[1] / displayInfo[4]) / 0.16d));
        setContentView(this.gridView);
        // The start button only dismisses the tip. Back cancels and closes the activity, and
        // outside touches are ignored.
        new AlertDialog.Builder(this).setMessage(R.string.touch_test_tip).setPositiveButton(R.string.start_test, null).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        }).show().setCanceledOnTouchOutside(false);
    }
}
