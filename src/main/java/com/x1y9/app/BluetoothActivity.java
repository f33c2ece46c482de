/*
 * Checks that Bluetooth works. If no adapter exists, it records "false" under
 * "validate"/"bluetooth" right away. If the adapter is already on, it records "true". Otherwise it
 * asks the system to enable it and records whether that succeeded, then shows the matching message
 * dialog.
 */
package com.x1y9.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.probe.app.util.AppUtils;
import com.x1y9.probe.R;

public class BluetoothActivity extends Activity {
	private BluetoothAdapter bluetoothAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setupActivityRes(this, true, R.string.bluetooth, R.layout.activity_bluetooth);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null)
		    showResult(false);
		else
		{
		    if (bluetoothAdapter.isEnabled())
		       showResult(true);
		    else
		    {
	           Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	           // Request code 4 is the value onActivityResult matches to pick out this request.
	           startActivityForResult(enableBT, 4);
		    }
		}
	}

	private void showResult(boolean success)
	{
	    MainApplication.saveValue("validate", "bluetooth", success ? "true" : "false");
	    AppUtils.showMessageDialog(this, getString(success ? R.string.bluetooth_smoke_success : R.string.bluetooth_smoke_fail), true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Success needs both the user's acceptance and the adapter really being enabled
	    // afterwards.
	    if (requestCode == 4)
	        showResult(resultCode == android.app.Activity.RESULT_OK && bluetoothAdapter.isEnabled());
	}
	
    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }
}
