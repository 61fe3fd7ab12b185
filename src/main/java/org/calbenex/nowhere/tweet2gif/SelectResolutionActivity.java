/*
 * Lets the user pick one resolution from the list sent in the "ResolutionOptions" extra. The
 * chosen index goes back through the ResultReceiver in the "SelectResolutionReceiver" extra. The
 * overridden finish sends the result and cancels the 10-second timeout. Taps, the timeout and a
 * back press all close through finish. The reply carries code 1 and the index under
 * "SelectResolutionResult". Without a tap, the index is 0, the first choice.
 */
package org.calbenex.nowhere.tweet2gif;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.calbenex.nowhere.tweet2gif.plus.R;

public class SelectResolutionActivity extends Activity
{
    ListView lv_content;

    Tweet2gif tweet2gif;
    /**
     * Index that finish sends back; it stays 0 unless a row is tapped.
     */
    int result = 0;

    // start countdown timer
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        tweet2gif = (Tweet2gif) getApplication();
        tweet2gif.debugToFile("Create SelectResolutionActivity");

        setContentView(R.layout.activity_select_resolution);

        lv_content = findViewById(R.id.listView_choices);

        Intent intent = getIntent();

        // array of choices passed in by the starting intent
        ArrayList<String> choices = intent.getStringArrayListExtra("ResolutionOptions");

        // generic adapter
        ArrayAdapter<String> adapter;

        // generate the choices list
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, choices);
        lv_content.setAdapter(adapter);
        lv_content.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // i is the tapped row's position, which matches the index of the choice in the
                // ResolutionOptions list.
                int user_choice = i;

                // return through intent
                result = user_choice;
                tweet2gif.debugToFile("  resolution clicked #" + user_choice);

                finish();
            }
        });

        // After 10000 ms with no choice, finish sends the default index 0.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                tweet2gif.debugToFile("  resolution timed out");
                finish();
            }
        }, 10000);
    }

    @Override
    public void finish()
    {
        // A tap or back before the timeout cancels it, so it sends no second result.
        handler.removeCallbacksAndMessages(null);

        // return through intent
        Intent activity_started_from_intent = getIntent();
        ResultReceiver receiver = activity_started_from_intent.getParcelableExtra("SelectResolutionReceiver");
        Bundle mBundle = new Bundle();

        // store the selected resolution
        mBundle.putInt("SelectResolutionResult", result);

        // Result code 1 is sent in every case. Only the bundle's index tells a tap apart from a
        // timeout or back press.
        receiver.send(1, mBundle);

        // The result is sent before the activity closes, so the caller gets exactly one reply per
        // screen.
        super.finish();
    }
}
