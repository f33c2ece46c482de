/*
 * Lists the satellites the GPS engine reports, each with its signal strength and whether it is
 * used in the current fix, and counts the ones used. A banner is shown while the GPS provider is
 * disabled. Updates start only once fine-location permission is held, requested with code 2 on API
 * 23 and above. Denial shows a toast and closes the screen. Tapping the button saves the
 * fixed-satellite count as a float under "benchmark" and as a string under "score", then closes.
 */
package com.x1y9.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.probe.app.util.AppUtils;
import com.probe.app.util.Strings;
import com.x1y9.probe.R;

public class LocationBenchActivity extends Activity 
		implements GpsStatus.Listener, LocationListener, View.OnClickListener {
	private LocationManager locationManager;
	private TextView contentView;
	private TextView gpsOffView;
	private TextView tipView;

	private int fixedSatellites = 0;
	
	/**
	 * Labels a satellite by the PRN range it falls in. For example, 70 gives "GLONASS-70". Numbers
	 * in the gaps, such as 150 or 250, give "unknown-150" or "unknown-250".
	 */
	private String satelliteName(int prn) {
		if (1 <= prn && 32 >= prn) {
			return "GPS" + "-" + prn;
		} else if (33 <= prn && 64 >= prn) {
			return "SBAS" + "-" + prn;
		} else if (65 <= prn && 96 >= prn) {
			return "GLONASS" + "-" + prn;
		} else if (193 <= prn && 200 >= prn) {
			return "QZSS" + "-" + prn;
		} else if (201 <= prn && 235 >= prn) {
			return "BEIDOU" + "-" + prn;
		} else if (301 <= prn && 330 >= prn) {
			return "GALILEO" + "-" + prn;
		} else {
			return "unknown" + "-" + prn;
		}
	}
	
	/**
	 * Called after each status change and provider toggle. It shows the banner when GPS is off and
	 * puts the latest fixed count in the tip.
	 */
	private void updateStatus() {
		boolean ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		gpsOffView.setVisibility(ok ? View.GONE : View.VISIBLE);
		tipView.setText(getString(R.string.location_test_tip, fixedSatellites));
	}

	@Override
	@SuppressLint("MissingPermission")
	public void onGpsStatusChanged(int arg0) {
		// Passing null asks for a new status object on each callback, rather than reusing one.
		final GpsStatus status = locationManager.getGpsStatus(null);
		final Iterable<GpsSatellite> satellites = status.getSatellites();
		String output = "";
		int f = 0;
		for (final GpsSatellite satellite : satellites) {
			if (satellite.usedInFix()) {
				f += 1;
			}
			// Builds one line per satellite, joined by newlines.
			output = Strings.concatWithSeparator(output, 
					satelliteName(satellite.getPrn()) + ", signal: " + satellite.getSnr() + 
					", fixed: " + Strings.checkMark(satellite.usedInFix()), "\n");
		}
		fixedSatellites = f;
		contentView.setText(output);
		updateStatus();
	}
	
	@SuppressLint("MissingPermission")
	public void requestGpsUpdates() {
		locationManager.addGpsStatusListener(this);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	public void onClick(View v) {
		// Saves the count from the most recent status callback, or 0 if none has arrived yet.
		MainApplication.saveValue("benchmark", "location", (float)fixedSatellites);
		MainApplication.saveValue("score", "location", "" + fixedSatellites);
		finish();
	}

	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		updateStatus();
	}

	@Override
	public void onProviderEnabled(String provider) {
		updateStatus();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setupActivityRes(this, true, R.string.location_fixed, R.layout.activity_location);
		contentView = (TextView)findViewById(R.id.location_content);
		gpsOffView = (TextView)findViewById(R.id.location_gps_off);
		tipView = (TextView)findViewById(R.id.location_test_tip);
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// initialize permissions
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 2);
			} else {
				requestGpsUpdates();
			}
		} else {
			requestGpsUpdates();
		}
		// Runs even while permission is pending, so the banner and a zero count show at once.
		updateStatus();
		findViewById(R.id.test_success).setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		// Removal failures are ignored so the activity still finishes destroying.
		try {
			locationManager.removeGpsStatusListener(this);
			locationManager.removeUpdates(this);
		} catch (Exception e) {}
		super.onDestroy();
	}
	
	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any other outcome, including an empty result from a cancelled request or a different
		// request code, shows the permission error and closes the screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 2) {
			requestGpsUpdates();
	    } else {
	        Toast.makeText(getApplicationContext(), R.string.permission_error,
	            Toast.LENGTH_LONG).show();
	        finish();
	    }
	}
}
