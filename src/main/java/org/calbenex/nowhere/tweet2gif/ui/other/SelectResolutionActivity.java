package org.calbenex.nowhere.tweet2gif.ui.other;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.calbenex.nowhere.tweet2gif.Tweet2gif;
import org.calbenex.nowhere.tweet2gif.plus.R;

/** Displays a popup which contains several resolution options for the user to choose. */
public class SelectResolutionActivity extends Activity {

    ListView lv_content;
    /**
     * This is a list position. 0 is reported on timeout, on the adapter failure below, or on any
     * close without a click.
     */
    int result = 0;  // default to the first option if no value is ever received
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Tweet2gif tweet2gif = (Tweet2gif) getApplication();
        // The theme has to be set before super.onCreate and setContentView to take effect.
        if (tweet2gif.isDarkTheme()) {
            setTheme(R.style.AppDialogTheme);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_resolution);

        tweet2gif.getFirebase().debugRemote("Create SelectResolutionActivity");

        lv_content = findViewById(R.id.listView_choices);

        // Retrieve list of possible resolutions
        ArrayList<String> options = getIntent().getStringArrayListExtra("ResolutionOptions");
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, options);
        try {
            // If the adapter can't be set, the activity closes, and finish() still reports
            // position 0.
            lv_content.setAdapter(adapter);
        } catch (NullPointerException npe) {
            tweet2gif.getFirebase().debugRemote("NullPointerException setting lv_content in SelectResolutionActivity");
            finish();
        }

        // Set a timeout for the modal
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                tweet2gif.getFirebase().debugRemote("  resolution timed out");
                finish();  // auto-selects the first option
            }
        };
        // Time is given in milliseconds. 10000 ms is 10 seconds.
        handler.postDelayed(r, 10000);  // time out after 10 seconds

        // Single ListView item click
        lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                result = position;
                tweet2gif.getFirebase().debugRemote("  resolution clicked #" + position);

                // Cancels the timeout so finish() does not run again and send a second result.
                handler.removeCallbacks(r);
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // Whatever closes the popup (a tap, back, the timeout) cancels the timeout, so it sends no
        // second result.
        handler.removeCallbacksAndMessages(null);
        ResultReceiver receiver = getIntent().getParcelableExtra("SelectResolutionReceiver");
        Bundle bundle = new Bundle();
        bundle.putInt("SelectResolutionResult", result);
        if (receiver != null) receiver.send(1, bundle);
        super.finish();
    }
}
