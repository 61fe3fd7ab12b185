/*
 * Shows the settings screen and keeps each string preference's summary in line with its stored
 * value. The activity applies the dark theme before super.onCreate and installs the toolbar.
 * SettingsFragment loads the preference list in onCreate and wires click handlers that open the
 * directory picker, check storage permissions and compose a support email. Between onResume and
 * onPause the fragment listens for preference changes. Each change refreshes all summaries, and a
 * change to the dark theme key restarts the activity so the new theme takes effect.
 */
package org.calbenex.nowhere.tweet2gif.ui.other;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Map;

import org.calbenex.nowhere.tweet2gif.Tweet2gif;
import org.calbenex.nowhere.tweet2gif.plus.R;

public class SettingsActivity extends AppCompatActivity {

    Toolbar top_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Tweet2gif tweet2gif = (Tweet2gif) getApplication();
        if (tweet2gif.isDarkTheme()) {
            // The theme must be set before super.onCreate and setContentView; otherwise the views
            // are already inflated with the default theme.
            setTheme(R.style.AppCompatThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Find toolbar
        top_bar = findViewById(R.id.my_toolbar);
        setSupportActionBar(top_bar);

    }


    /**
     * A static nested class, so the framework can recreate the fragment without an instance of the
     * outer activity.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener{


        Tweet2gif tweet2gif;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            tweet2gif = (Tweet2gif) getActivity().getApplication();
            tweet2gif.getFirebase().debugRemote("Create SettingsActivity");
            // The preference list is loaded here, which is why onCreatePreferences stays empty.
            addPreferencesFromResource(R.xml.preferences);

            // Pick new default download directory
            Preference set_basedir = findPreference("pref_base_directory");
            set_basedir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent directorySelectorActivity = new Intent(getActivity(), DirectorySelectorActivity.class);
                    startActivity(directorySelectorActivity);
                    // Returning false leaves the click unconsumed, so the preference's default
                    // handling still runs.
                    return false;
                }
            });

            // Display alert if storage permissions aren't granted
            Preference check_permissions = findPreference("pref_check_storage_permissions");
            check_permissions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Only a true result shows a toast; a false result shows nothing from this
                    // handler.
                    boolean success = tweet2gif.verifyStoragePermissions(getActivity());
                    if (success) Toast.makeText(getActivity(), getText(R.string.permissions_ok), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });

            // Collate device name and last navigationURL and email the results
            findPreference("pref_debugging_info").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Builds the email body from app and device details and ends it with a prompt
                    // for the user's own description.
                    String androidInfo = "\nDevice: " + tweet2gif.getDeviceName()
                        + "\nPackage: " + tweet2gif.getApplicationID()
                        + "\nVersion: " + tweet2gif.getVersion()
                        + "\nID: " + tweet2gif.getFirebase().getUserId()
                        + "\nLast URL: " + tweet2gif.getLastURL()
                        + "\nLast Error: " + tweet2gif.getLastError()
                        + "\n\nPlease describe what happened:\n";
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type makes the chooser offer apps that handle email.
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[Tweet2Gif] Help please...");
                    intent.putExtra(Intent.EXTRA_TEXT, androidInfo);
                    // If no app can take the send intent, the user gets a toast instead of a
                    // crash.
                    try {
                        startActivity(Intent.createChooser(intent, "E-Mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {

            tweet2gif.getFirebase().debugRemote("changed preference key: " + key);
            // Every change refreshes every summary, not only the one for the changed key.
            setAllSummaries(sharedPreferences);  // update the displayed values

            // Go Dark!
            if (key.equals("pref_dark_theme")) {
                tweet2gif.debug("going dark...");
                // Finishing and restarting with the same intent makes a new instance run onCreate,
                // which reads the new theme setting before it inflates any views.
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        }

        public void setAllSummaries(SharedPreferences sharedPreferences) {
            // Only String values are handled. Boolean values are skipped, and any other type, such
            // as an int or a string set, passes through without change.
            for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
                Object v = entry.getValue();

                if ((v instanceof Boolean) ) { continue; }
                else if (v instanceof String) {  // if the value is a string..

                    // update the corresponding summary
                    Preference p = findPreference(entry.getKey());
                    // A preference that is not on this screen, or that has no summary, is logged
                    // instead of changed.
                    if ((p!= null) && (p.getSummary() != null) ) {
                        String translated_text = translateIfTranslatable(
                                sharedPreferences.getString(entry.getKey(), ""));
                        String old_summary = p.getSummary().toString();
                        // Replaces everything from the first "[" to the end of the line. For
                        // example, "Folder [old]" with the value "Movies" becomes "Folder
                        // [Movies]". A summary without "[" stays unchanged. The value is taken as
                        // plain text, so a "$" or "\" in it stays as it is.
                        String new_summary = old_summary.replaceAll("\\[.*",  // nuke everything in brackets
                                java.util.regex.Matcher.quoteReplacement("["+translated_text+"]"));
                        p.setSummary(new_summary);
                    }
                    else {
                        tweet2gif.debug("no-string key: " + entry);
                    }
                }
            }
        }

        /**
         * Returns the text of the string resource whose name equals s, or s itself. getIdentifier
         * gives 0 when no such resource exists, so a value such as a plain folder path shows as
         * stored. Any exception, for example when the fragment has no activity, also leaves s
         * unchanged.
         */
        private String translateIfTranslatable(String s) {
            String translation = s;
            try {
                // does this element have a matching resource name?
                String packageName = getActivity().getPackageName();
                int resId = getResources().getIdentifier(s, "string", packageName);
                if (resId == 0) {
                    translation = s;
                } else {
                    translation = getString(resId);
                }
            } catch (Exception e) {}
            return translation;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Set up a listener whenever a key changes
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            // The listener is registered in onResume and removed in onPause, so changes made while
            // the screen is paused trigger no refresh or restart. The setAllSummaries call below
            // catches up on them.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);

            setAllSummaries(sharedPreferences);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }
    }
}
