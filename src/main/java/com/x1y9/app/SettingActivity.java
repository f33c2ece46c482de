/*
 * Hosts the app settings screen as a PreferenceFragment and can send a feedback report.
 * SettingsFragment shows the version and vetoes turning on root use when the root shell reports an
 * error. On the help-developer item it starts FeedbackTask while the app is in its standard
 * edition. FeedbackTask posts the JSON report in the background, then sets the edition to 2 on
 * HTTP 200 or 0 otherwise and shows a matching toast.
 */
package com.x1y9.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.probe.app.util.AppUtils;
import com.probe.app.util.Values;
import com.x1y9.probe.R;

public class SettingActivity extends Activity {

    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivityRes(this, true, R.string.setting, -1);
        this.settingsFragment = new SettingsFragment();
        // Replacing into android.R.id.content puts the fragment in the activity's root view.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, this.settingsFragment).commit();
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    public static class FeedbackTask extends
            AsyncTask<Void, Void, Void> {

        /**
         * Starts at 500, so a request that throws before a reply counts as a failure in
         * showResult.
         */
        private int responseCode = 500;

        protected Void sendFeedback(Void[] params) {
            try {
                String str = AppUtils.getProbeUrl() + "/app/probe/feedback";
                // POSTs the report as JSON, with "{}" as the second argument to toJsonString; only
                // the HTTP status is kept, and an exception is logged and leaves the code at 500.
                responseCode = HttpRequest.post(str).header("Content-Type", "application/json")
                        .send(AppUtils.toJsonString(MainApplication.getReport(), "{}")).code();

            } catch (Exception e) {
                Log.d("probelog", "feedback exception:", e);
            }
            return null;
        }

        protected void showResult(Void result) {

            // The edition becomes 2 after a 200 reply and 0 otherwise, replacing the 1 set when
            // the send began.
            MainApplication.setEdition(responseCode == 200 ? 2 : 0);
            Toast
                    .makeText(MainApplication.getAppContext(),
                            this.responseCode == 200 ? R.string.feedback_success
                                    : R.string.feedback_error, Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        protected Void doInBackground(Void[] params) {
            return sendFeedback(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(MainApplication.getAppContext(), R.string.feedback_wait,
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            findPreference("app_version").setSummary("2.1.5");
            findPreference("use_root").setOnPreferenceChangeListener(this);
            findPreference("help_developer").setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            // Only switching use_root on is checked; returning false rejects the change so the
            // stored setting is not updated, while switching it off always passes.
            if(("use_root".equals(preference.getKey())) && Values.toBoolean(newValue) && MainApplication.getRootShell().hasError())
            {
                AppUtils.showAlert(getActivity(), null, getString(R.string.root_error));
                return false;
            }
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference)
        {
            if ("help_developer".equals(preference.getKey()))
            {
                // The edition is set to 1 before the task runs and later to 2 or 0 by showResult;
                // whether another send is allowed depends on what isStandard reports for those
                // values.
                if (MainApplication.isStandard())
                {
                    MainApplication.setEdition(1);
                    new FeedbackTask().execute(new Void[0]);
                }
                else
                {
                    Toast.makeText(MainApplication.getAppContext(), R.string.feedback_once, Toast.LENGTH_SHORT).show();
                }
            }
            // Returning false leaves the click unconsumed, so the preference's default handling
            // still runs.
            return false;
        }
    }
}
