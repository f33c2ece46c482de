/*
 * Shows each hardware key event as a key name plus down or up, and adds how long the key was held
 * when it is released. The user can then mark the keys as working or not, saved under "machine"
 * for the intent's "type". dispatchKeyEvent sees normal keys. Home, recent apps and power are
 * caught instead from the close-system-dialogs and screen-off broadcasts and shown as up events,
 * with recent apps passed as the pseudo code -1. Only BACK continues to the system; all other keys
 * are consumed.
 */
package com.x1y9.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.probe.app.util.AppUtils;
import com.probe.app.util.Strings;
import com.x1y9.probe.R;

public class KeyActivity extends Activity implements View.OnClickListener {
	private String testType;
	private BroadcastReceiver keyReceiver;
	
	/**
	 * The code of the key currently held, or 0 after any up event. downTime is the wall-clock time
	 * its first down event arrived.
	 */
	private int lastKeyCode;
	private long downTime;
	
	private String keyActionName(int action) {
		String s = "";
		if (action == KeyEvent.ACTION_DOWN) {
			s = "key_down";
		} else if (action == KeyEvent.ACTION_UP) {
			s = "key_up";
		}
		// A known action is shown through its string resource. Any other action is shown as its
		// raw number.
		return Strings.isBlank(s) ? "" + action : MainApplication.getStringByName(s);
	}
	
	private void showKeyEvent(int keyCode, int action) {
		String s = this.getString(R.string.key_event, keyCodeName(keyCode), keyActionName(action));
		// Called before dispatchKeyEvent updates lastKeyCode, so on a release lastKeyCode still
		// holds the pressed key. For example, VOL_UP going down at 1000 ms and up at 1800 ms shows
		// 800.
		if (keyCode == lastKeyCode && action == KeyEvent.ACTION_UP) {
			s += this.getString(R.string.key_time, System.currentTimeMillis() - downTime);
		}
		((TextView)findViewById(R.id.test_content)).setText(s);
	}

	private String keyCodeName(int keyCode) {
		String s = "";
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			s = "BACK";
		} else if (keyCode == KeyEvent.KEYCODE_POWER) {
			s = "POWER";
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			s = "MENU";
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			s = "HOME";
		} else if (keyCode == -1) {
			// -1 is the pseudo code the broadcast receiver uses for the recent-apps button.
			s = "TASK";
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			s = "VOL_UP";
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			s = "VOL_DOWN";
		} else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			s = "HEADSET";
		}
		return Strings.isBlank(s) ? "" + keyCode : MainApplication.getStringByName(s);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		showKeyEvent(event.getKeyCode(), event.getAction());
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Auto-repeat sends further down events for a held key. Keeping the first downTime
			// makes the hold time span the whole press.
			downTime = event.getKeyCode() == lastKeyCode ? downTime : System.currentTimeMillis();
			lastKeyCode = event.getKeyCode();
		} else {
			lastKeyCode = 0;
		}
		
		// Returning true marks the event as handled, so only BACK reaches the system and can leave
		// the screen.
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK ? super.dispatchKeyEvent(event) : true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.test_success) {
			Main2Activity.saveBenchmarkValue("machine", testType, "true");
		} else if (v.getId() == R.id.test_fail) {
			Main2Activity.saveBenchmarkValue("machine", testType, "false");
		}
		
		// Either button records its result and closes the screen.
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		testType = AppUtils.getIntentExtras(this).getString("type");
		super.onCreate(savedInstanceState);
		AppUtils.setupActivityRes(this, true, R.string.machine_key, R.layout.activity_test);
		((TextView)findViewById(R.id.test_tip)).setText(R.string.machine_key_test_tip);
		((TextView)findViewById(R.id.test_result_tip)).setText(R.string.machine_key_result_tip);
		findViewById(R.id.test_success).setOnClickListener(this);
		findViewById(R.id.test_fail).setOnClickListener(this);
		keyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String action = i.getAction();
				// The "reason" extra tells a home press from a recent-apps press. Any other reason
				// is ignored.
				if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					String r = i.getStringExtra("reason");
					if (r != null) {
						if (r.equals("homekey")) {
							showKeyEvent(KeyEvent.KEYCODE_HOME, KeyEvent.ACTION_UP);
						} else if (r.equals("recentapps")) {
							showKeyEvent(-1, KeyEvent.ACTION_UP);
						}
					}
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					showKeyEvent(KeyEvent.KEYCODE_POWER, KeyEvent.ACTION_UP);
				}
			}
		};
		IntentFilter i = new IntentFilter();
		i.addAction(Intent.ACTION_SCREEN_OFF);
		i.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		this.registerReceiver(keyReceiver, i);
	}

	@Override
	public void onDestroy() {
		// Exceptions from unregistering are swallowed so the activity still finishes destroying.
		try {
			unregisterReceiver(keyReceiver);
		} catch (Exception e) {}
		super.onDestroy();
	}

	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}
}
