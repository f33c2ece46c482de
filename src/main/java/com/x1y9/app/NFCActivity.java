/*
 * Waits for an NFC tag and records the outcome under the "nfc" key of the validate section.
 * Without an adapter it saves "false" and shows the failure message. Otherwise onResume enables
 * foreground dispatch with a pending intent back to this single-top activity, a tag then arrives
 * through onNewIntent, and onPause turns dispatch off.
 */
package com.x1y9.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.probe.app.util.AppUtils;
import com.x1y9.probe.R;

import java.math.BigInteger;

public class NFCActivity extends Activity {

	private NfcAdapter adapter;

	private PendingIntent pendingIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setupActivityRes(this, true, R.string.nfc_read_test, R.layout.activity_nfc);
		adapter = NfcAdapter.getDefaultAdapter(this);
		if (adapter == null) {
			MainApplication.saveValue("validate", "nfc", "false");
			AppUtils.showMessageDialog(this, getString(R.string.nfc_test_fail), true);
		} else {
			Intent intent = new Intent(this, getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		}
	}

	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		MainApplication.saveValue("validate", "nfc", "true");
		// The id bytes are read as a positive number in hex, so bytes 0x04 0xA1 show as "4a1",
		// without the leading zero.
		AppUtils.showMessageDialog(this, getString(R.string.nfc_read_success, new BigInteger(1, tag.getId()).toString(16)), true);
	}

	@Override
	protected void onPause() {
		try { adapter.disableForegroundDispatch(this); } catch (Exception e) { }
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try { adapter.enableForegroundDispatch(this, pendingIntent, null, null); } catch (Exception e) { }
	}
}
