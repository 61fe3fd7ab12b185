/*
 * Shows the app's preference screen through SettingsFragment. getTheme applies the dark style when
 * the app reports a dark theme. The fragment loads R.xml.preferences and sets up handlers for
 * choosing a directory, checking storage permission and emailing debug info. While resumed, it
 * listens for preference changes and rewrites each summary's bracketed part with the current
 * value. A change to the dark theme setting restarts the activity with the same intent.
 */
package org.calbenex.nowhere.tweet2gif;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import java.util.Map;

import org.calbenex.nowhere.tweet2gif.plus.R;

public class SettingsActivity extends Activity
{
    Fragment frag = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Tweet2gif tweet2gif = (Tweet2gif) getApplication();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // frag is an instance field that starts null in each new activity, so a fragment restored
        // after a recreation is looked up by its tag; only without one is a fresh one added.
        frag = getFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
        if (frag == null)
        {
            frag = new SettingsFragment();
            // The tag is the class name, which is the same string used in findFragmentByTag above;
            // both must stay equal or a restored fragment is not found.
            ft.add(android.R.id.content, frag, frag.getClass().getName());
        }
        else
        {
            ft.attach(frag);
        }
        ft.commit();
    }

    @Override
    public Resources.Theme getTheme() {
        // Get the theme then change it
        Resources.Theme theme = super.getTheme();
        Tweet2gif tweet2gif = (Tweet2gif) getApplication();

        // in case tweet2gif is not initialized yet
        if(tweet2gif != null && tweet2gif.isDarkTheme())
            theme.applyStyle(R.style.AppThemeDark, true);

        // return the final theme
        return theme;
    }

    /**
     * Static so the framework can recreate the fragment through its no-argument constructor
     * without an outer activity.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        Tweet2gif tweet2gif;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            tweet2gif = (Tweet2gif) getActivity().getApplication();
            tweet2gif.debugToFile("Create SettingsActivity");

            // The theme is set before super.onCreate, so the preference views are built with it.
            if(tweet2gif.isDarkTheme())
            {
                getActivity().setTheme(R.style.AppThemeDark);
            }

            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // The result is used without a null check, so each key looked up here must exist in
            // R.xml.preferences.
            Preference selectBaseDir = findPreference("pref_base_directory");
            selectBaseDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference arg0)
                {
                    Intent myIntent = new Intent(getActivity(), DirChooserFragment.class);
                    startActivity(myIntent);
                    // Returning false tells the framework the click was not consumed, so default
                    // preference handling still runs.
                    return false;
                }
            });

            Preference check_storage_permissions = findPreference("pref_check_storage_permissions");
            check_storage_permissions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference asd)
                {
                    // A toast is shown only when verifyStoragePermissions returns true; otherwise
                    // nothing is shown here.
                    boolean verified = tweet2gif.verifyStoragePermissions(getActivity());

                    if(verified)
                    {
                        Toast.makeText(getActivity().getApplicationContext(),
                                getText(R.string.permissions_ok), Toast.LENGTH_SHORT).show();
                    }

                    return false;
                }
            });

            Preference getDebuggingInfo = findPreference("pref_debugging_info");
            getDebuggingInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference asd)
                {
                    // The app's device, package, version, install ID and last URL go at the top of
                    // the email body, followed by blank lines for the user's message.
                    String intro = "\n" +
                        "Device: " + tweet2gif.getDeviceName() + "\n" +
                        "Package: " + tweet2gif.getApplicationID() + "\n" +
                        "Version: " + tweet2gif.getVersion() + "\n" +
                        "ID: " + tweet2gif.getInstallID() + "\n" +
                        "Last URL: " + tweet2gif.getLastURL() + "\n" +
                        "\n\n\n";

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // This MIME type limits the share targets to email-capable apps.
                    emailIntent.setType("message/rfc822");

                    // Recipient (the developer)
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});

                    // Subject
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Tweet2Gif] Help please...");

                    // IntroText
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, intro);

                    try {
                        // Wrapping the intent in a chooser lets the user pick the mail app each
                        // time.
                        startActivity(Intent.createChooser(emailIntent, "E-Mail..."));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }

                    return false;
                }
            });
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            tweet2gif.debugToFile("changed key: " + key);

            // force an update on the summary text for changed values
            setAllSummaries(sharedPreferences);

            // handle instant changes for specific setting changes
            if(key.equals("pref_dark_theme"))
            {
                tweet2gif.debug("going dark...");
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        }

        /**
         * Skips all non-string values. For each string setting that has a preference with a
         * summary, everything from the first "[" to the end of the line is replaced by the
         * bracketed, possibly translated value. For example, "Folder: [old]" with stored value
         * "dl" becomes "Folder: [dl]", or the text of the string resource named dl if one exists.
         * A summary without "[" stays unchanged.
         */
        public void setAllSummaries(SharedPreferences sharedPreferences)
        {
            // for every key of type string
            Map<String, ?> allPrefs = sharedPreferences.getAll();
            for (Map.Entry<String, ?> settingKVP : allPrefs.entrySet())
            {
                // non-string values have no display text to update
                Object value = settingKVP.getValue();
                if (value instanceof Boolean || !(value instanceof String))
                    continue;

                // translate text stored as names
                // and set preference summary based on the value
                Preference pref = findPreference(settingKVP.getKey());
                if(pref != null && pref.getSummary() != null)
                {
                    // at the preference position of "[...]" write it with the translation
                    // for the value stored in the settingKVP
                    String newText = pref.getSummary().toString();

                    // quoteReplacement keeps "$" or "\" in a stored value from being read as regex
                    // group references.
                    newText = newText.replaceAll("\\[.*", java.util.regex.Matcher.quoteReplacement(
                            "[" + translateIfTranslatable
                                (sharedPreferences.getString(settingKVP.getKey(),""))+ "]"));

                    pref.setSummary(newText);
                }
                else
                {
                    tweet2gif.debug("no-string key: " + settingKVP);
                }
            }
        }

        /**
         * Treats the stored value as a string resource name and returns that resource's text. When
         * getIdentifier finds no such resource it returns 0, and the raw value is shown as the
         * user entered it.
         */
        private String translateIfTranslatable(String toTranslate)
        {
            try
            {
                // check for translation
                String packageName = getActivity().getApplicationContext().getPackageName();
                int resId = getResources().getIdentifier(toTranslate, "string", packageName);

                // if there is no translation strings.xml translation
                // i.e. it was user input - display the text directly
                if(resId == 0)
                    return toTranslate;

                // if there is a translation for the input
                return getString(resId);
            }
            catch(Resources.NotFoundException ex)
            {
                return toTranslate;
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();

            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            // Registered only while resumed. Changes made while another screen is open, such as
            // the directory chooser, are picked up by the setAllSummaries call below.
            prefs.registerOnSharedPreferenceChangeListener(this);

            setAllSummaries(prefs);
        }

        @Override
        public void onPause()
        {
            // Unregistered before super.onPause, matching the registration in onResume, so no
            // callback reaches a paused fragment.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }
    }
}
