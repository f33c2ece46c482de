/*
 * Runs a manual display check chosen by the "type" extra. For "badpixel", each tap fills the
 * screen with the next solid colour, and after the last one a yes/no dialog asks whether bad
 * pixels were found. Any other type shows a wide-colour image, and a tap asks whether it looked
 * right. The answer is saved through Main2Activity.saveBenchmarkValue under "display" with key
 * "badpixel" or "wcg", and the screen closes.
 */
package com.x1y9.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.probe.app.util.AppUtils;
import com.x1y9.probe.R;

public class DisplayActivity extends Activity implements View.OnClickListener {
	private String testType;
	View fullscreenView;
	private int colorIndex = 0;
	private int[] testColors = new int[] { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.GRAY };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle bundle = AppUtils.getIntentExtras(this);
		// "type" must be present, because it is compared with equals in both onCreate and onClick.
		testType = bundle.getString("type");
		super.onCreate(savedInstanceState);
		AppUtils.enableFullscreen(this);
		AppUtils.setupActivityRes(this, true, R.string.display, R.layout.activity_fullscreen);

		fullscreenView = findViewById(R.id.fullscreen_root);
		if (testType.equals("badpixel"))
			fullscreenView.setBackgroundColor(testColors[0]);
		else
			fullscreenView.setBackgroundResource(R.drawable.android_p3);

		fullscreenView.setOnClickListener(this);
	}

	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		if (testType.equals("badpixel")) {
			// The post-increment tests the old index. With six colours, taps one to five show
			// GREEN through GRAY, and the sixth tap opens the dialog. Later taps keep opening it,
			// since colorIndex keeps growing.
			if (colorIndex++ >= testColors.length - 1)
				new AlertDialog.Builder(this).setMessage(R.string.display_bad_pixel_save)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								saveResult("badpixel", "true");
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								saveResult("badpixel", "false");
							}
						}).show();
			else
				fullscreenView.setBackgroundColor(testColors[colorIndex]);
		} else
			new AlertDialog.Builder(this).setMessage(R.string.display_wcg_save)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveResult("wcg", "true");
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveResult("wcg", "false");
						}
					}).show();
	}

	private void saveResult(String key, String value) {
		Main2Activity.saveBenchmarkValue("display", key, value);
		finish();
	}
}
