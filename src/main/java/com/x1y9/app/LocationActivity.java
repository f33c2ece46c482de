/*
 * Tests satellite positioning. It requests GPS location updates and GPS status callbacks, lists
 * each reported satellite with its constellation name, signal and fix use, and shows a success
 * icon once at least one satellite is used in a fix. On API 23+ the location permission is
 * requested at runtime; updates start either directly or from onRequestPermissionsResult.
 * fixedCount is the shared state: status changes set it, and updateViews reads it again on each
 * status change and each time a provider is enabled or disabled. Tapping either icon stores the
 * outcome and closes the activity.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.probe.app.util.AppUtils;
import com.probe.app.util.Strings;
import com.x1y9.probe.R;

public class LocationActivity extends Activity implements LocationListener, GpsStatus.Listener, View.OnClickListener {

    private TextView contentView;
    private TextView gpsOffView;
    private TextView tipView;

    private ImageView successIcon;
    private ImageView failureIcon;

    private LocationManager locationManager;

    /**
     * Maps PRN ranges to constellation labels, e.g. 70 -> "GLONASS-70" and 150 -> "unknown-150";
     * the gaps 97-192 and 236-300 fall to "unknown".
     */
    private String satelliteName(int prn) {
        if (1 <= prn && prn <= 32) {
            return "GPS-" + prn;
        } else if (33 <= prn && prn <= 64) {
            return "SBAS-" + prn;
        } else if (65 <= prn && prn <= 96) {
            return "GLONASS-" + prn;
        } else if (193 <= prn && prn <= 200) {
            return "QZSS-" + prn;
        } else if (201 <= prn && prn <= 235) {
            return "BEIDOU-" + prn;
        } else if (301 <= prn && prn <= 330) {
            return "GALILEO-" + prn;
        } else {
            return "unknown-" + prn;
        }
    }

    /**
     * Number of satellites used in a fix in the latest status update; it drives the icons, the tip
     * and the saved score.
     */
    private int fixedCount = 0;

    private void updateViews() {

        boolean isGpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        gpsOffView.setVisibility(isGpsOn ? View.GONE : View.VISIBLE);

        // Both icons act as tap targets, and exactly one of them is visible.
        successIcon.setVisibility(fixedCount > 0 ? View.VISIBLE : View.GONE);
        failureIcon.setVisibility(fixedCount > 0 ? View.GONE : View.VISIBLE);

        tipView.setText(getString(R.string.location_test_tip, fixedCount));
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        locationManager.addGpsStatusListener(this);
        // A minTime and minDistance of 0 ask for every update; locations are ignored, and the
        // request keeps GPS active so status callbacks keep arriving.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.test_success || v.getId() == R.id.test_fail) {
            // The stored values depend only on fixedCount, not on which icon was tapped: "" with
            // any fix, otherwise "false". The score is the count as text, e.g. "7".
            MainApplication.saveValue("validate", "location", fixedCount > 0 ? "" : "false");
            MainApplication.saveValue("score", "location", fixedCount + "");
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setupActivityRes(this, true, R.string.location, R.layout.activity_location);

        this.contentView = (TextView) findViewById(R.id.location_content);
        gpsOffView = (TextView) findViewById(R.id.location_gps_off);
        tipView = (TextView) findViewById(R.id.location_test_tip);

        successIcon = (ImageView) findViewById(R.id.test_success);
        failureIcon = (ImageView) findViewById(R.id.test_fail);

       
        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // request permission if needed
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 2 is the one accepted in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        } else {
            startLocationUpdates();
        }

        // fixedCount is still 0 here, so the failure icon shows until the first status update.
        updateViews();

        successIcon.setOnClickListener(this);
        failureIcon.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        locationManager.removeGpsStatusListener(this);
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onGpsStatusChanged(int gpsStatusChanged) {
        String content = "";
        int usedInFix = 0;
        // Passing null makes getGpsStatus return a new status object on each call.
        for (GpsSatellite sv : locationManager.getGpsStatus(null).getSatellites()) {
            if (sv.usedInFix()) {
                usedInFix++;
            }
            // Builds one line per satellite, joined by newlines.
            content = Strings.concatWithSeparator(content, satelliteName(sv.getPrn()) + ", signal: " + sv.getSnr() + ", fixed: " + Strings.checkMark(sv.usedInFix()), "\n");
        }

        fixedCount = usedInFix;

        contentView.setText(content);

        updateViews();
    }

    @Override
    public void onLocationChanged(Location location) {
        // do nothing.
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onProviderDisabled(String provider) {
        updateViews();
    }

    @Override
    public void onProviderEnabled(String provider) {
        updateViews();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 2) {
            //permission granted
            startLocationUpdates();
        } else {
            // Reached on denial, on a cancelled request (empty arrays) or on any other request
            // code; without permission the test cannot run.
            Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
