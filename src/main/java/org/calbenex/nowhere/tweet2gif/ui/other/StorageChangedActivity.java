/*
 * Dialog-style screen offering two buttons: one simply closes it, the other opens
 * DirectorySelectorActivity and then closes it.
 */
package org.calbenex.nowhere.tweet2gif.ui.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.calbenex.nowhere.tweet2gif.Tweet2gif;
import org.calbenex.nowhere.tweet2gif.plus.R;

public class StorageChangedActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be applied before super.onCreate and setContentView, or the dark dialog
        // style would not affect the inflated layout.
        if (((Tweet2gif)getApplication()).isDarkTheme())
            setTheme(R.style.AppDialogThemeDark);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_storage_changed);

        Button but_dismiss = findViewById(R.id.but_dismiss);
        Button but_change_dir = findViewById(R.id.but_change_dir);

        but_dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        but_change_dir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StorageChangedActivity.this, DirectorySelectorActivity.class));
                // Finishing right after starting the selector takes this dialog off the back
                // stack, so going back from the selector does not show it again.
                finish();
            }
        });
    }
}
