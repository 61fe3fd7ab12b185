/*
 * Runs the app's main screen: onCreate applies the dark or light theme from the shared Tweet2gif
 * application object before the layout is inflated, and onStart compares it with the current
 * setting and restarts the activity on a change. onStart also shows an ad banner through
 * AdBannerManager in the free version, shows any popup message carried by the launching intent,
 * and asks for storage permissions. The options menu opens other screens and store pages, wipes
 * the history after a confirmation dialog, and can exit by killing the app's own process.
 */
package org.calbenex.nowhere.tweet2gif.ui.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;
import java.util.Random;

import org.calbenex.nowhere.tweet2gif.AdBannerManager;
import org.calbenex.nowhere.tweet2gif.Tweet2gif;
import org.calbenex.nowhere.tweet2gif.plus.R;
import org.calbenex.nowhere.tweet2gif.ui.other.HelpActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.InstructionsActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.RegressionTestingActivity;
import org.calbenex.nowhere.tweet2gif.ui.other.SettingsActivity;

public class MainActivity extends AppCompatActivity {

    Toolbar top_bar;
    /**
     * Theme in force when onCreate ran; onStart compares it with the current setting to detect a
     * change made while this activity was stopped.
     */
    private boolean wasDark;
    /**
     * Application object cast in onCreate; the other methods rely on it having been set there
     * first.
     */
    Tweet2gif tweet2gif;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        tweet2gif=(Tweet2gif)getApplication();

        // setTheme must come before super.onCreate and setContentView, otherwise the views would
        // be inflated with the default theme.
        if(tweet2gif.isDarkTheme()){
            setTheme(R.style.AppCompatThemeDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        wasDark=tweet2gif.isDarkTheme();

        top_bar = findViewById(R.id.my_toolbar);
        setSupportActionBar(top_bar);

        tweet2gif.getFirebase().debugRemote("Create MainActivity");

        //Just installed, weclome to tweet2gif Instructions!
        if(tweet2gif.isJustInstalled()){
            Intent intent = new Intent(this, InstructionsActivity.class);
            startActivity(intent);

            // Cleared right after launching the instructions, so they open on the first run only.
            tweet2gif.setJustInstalled(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = getIntent();

        //Theme Changed, restart the activity!
        if(tweet2gif.isDarkTheme()!=wasDark){
            // The activity is relaunched with the same intent, so onCreate runs again and applies
            // the new theme, and any popup extras are kept for the new one to show.
            finish();
            startActivity(intent);
            return;
        }

        invalidateOptionsMenu(); //redraw the menu with present prop configuration (i.e. pro or free)

        if(!tweet2gif.isPaidVersion()) {
            ViewGroup viewGroup = findViewById(R.id.ad_view);

            //Weighted dice for showing ads: 99% chance of showing.
            Random rand = new Random();
            // nextInt(100) returns 0 to 99, and only a roll of 0 hides the banner, so one start in
            // a hundred shows none.
            boolean showAds = rand.nextInt(100) != 0;

            new AdBannerManager(
                    this, viewGroup, tweet2gif.isDebugEnabled(), showAds);
        }

        /* Maybe a message from firebase? */
        if (intent.hasExtra("popup_message") && intent.hasExtra("popup_title")) {
            tweet2gif.debug("new cloud message!");
            String msg= intent.getStringExtra("popup_message");
            String title = intent.getStringExtra("popup_title");
            // parseBoolean gives true only for the string "true" in any letter case and false for
            // null, so a flag sent as a boolean extra reads false here. For example, a title "New
            // Update" with a boolean true extra gets false here and then true from the fallback
            // below.
            boolean offerPlayStoreAccess = Boolean.parseBoolean(intent.getStringExtra("offer_play_store"));

            //For update messages, fall back to a boolean extra
            if (title.toLowerCase().contains("update") && !offerPlayStoreAccess) {
                offerPlayStoreAccess = intent.getBooleanExtra("offer_play_store", false);
            }

            // Title and message are joined into one text block, because the dialog's own title is
            // fixed.
            showPopupMessage(this, title + "\n" + msg, offerPlayStoreAccess);
            // Shown once: coming back from another screen starts this activity again.
            intent.removeExtra("popup_message");
        }


		tweet2gif.verifyStoragePermissions(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);

        // Returning true makes the inflated items show, and the invalidateOptionsMenu call in
        // onStart makes this method run again.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_rate_update) {
            try {
                // With no app to handle the market scheme, the exception is swallowed and the
                // click does nothing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + tweet2gif.getApplicationID())));
            } catch (android.content.ActivityNotFoundException anfe) {
            }
            return true;
        } else if (id == R.id.action_go_pro) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getResources().getString(R.string.package_pro_version))));
            } catch (android.content.ActivityNotFoundException anfe) {
            }
            return true;
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_help) {
            Intent intent=new Intent(this, HelpActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_exit) {
            tweet2gif.getFirebase().debugRemote("Exit App!");
            ActivityManager am = (ActivityManager) this
                    .getSystemService(Context.ACTIVITY_SERVICE);

            // Looks for the process named after this package and kills the first match only; if
            // none is listed, nothing happens and the click still counts as handled.
            List< ActivityManager.RunningAppProcessInfo > pids = am.getRunningAppProcesses();
            int i = 0;
            while(i < pids.size()) {
                ActivityManager.RunningAppProcessInfo info = pids.get(i);
                if(info.processName.equals(getPackageName())) {
                    android.os.Process.killProcess(info.pid);
                    break;
                }
                i++;
            }

            return true;
        } else if (id == R.id.action_regression_testing) {
            Intent intent=new Intent(this, RegressionTestingActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_instructions) {
            Intent intent=new Intent(this, InstructionsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_history_delete_all) {
            // History is removed only when the user confirms, and the negative button just closes
            // the dialog.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert) //warning
                    .setMessage(getString(R.string.history_delete_all_confirm))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            tweet2gif.getHistoryRepository().deleteAllHistory();
                            Toast.makeText(MainActivity.this, getString(R.string.history_all_deleted), Toast.LENGTH_SHORT).show();
                        }

                    })
                    .setNegativeButton(getString(R.string.no), null)
                    .show();
        }

        // Reached by the history wipe after its dialog is shown, and by ids not matched above;
        // every other branch returns true itself.
        return super.onOptionsItemSelected(item);
    }

    private void showPopupMessage(Context context, String msg, boolean offerPlayStore) {
        // Declared final so the button listeners below can dismiss it.
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Tweet2gif");


        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, while setTextSize(20) below is in scaled pixels.
        layout.setPadding(16,16,16,16);

        TextView textView = new TextView(context);
        textView.setText(msg);
        textView.setPadding(16,16,16,16);
        textView.setTextSize(20);
        layout.addView(textView);

        // The store button goes above the dismiss button, which is added in every case.
        if(offerPlayStore) {
            Button playstoreButton = new Button(context);
            playstoreButton.setText("Play Store");
            playstoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Opens the store page for the package written here, not the one from
                        // getApplicationID that the rate item uses.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "org.calbenex.nowhere.tweet2gif.plus")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                    }
                    dialog.dismiss();
                }
            });
            layout.addView(playstoreButton);
        }

        Button dismissButton = new Button(context);
        dismissButton.setText(context.getText(R.string.dismiss));
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(dismissButton);

        dialog.setContentView(layout);
        dialog.show();
    }
}
