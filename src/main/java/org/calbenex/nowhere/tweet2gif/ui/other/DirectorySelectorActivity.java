/*
 * Lets the user pick the base directory for saved files, kept under "pref_base_directory" in the
 * default shared preferences. onCreate shows the stored path, defaulting to a tweet2gif folder on
 * external storage, and derives storage root paths from the app's external files directories. It
 * then wires the buttons: choose opens a DirectoryChooserFragment at the first root, gallery
 * stores the DCIM folder at once, and back closes the screen. The fragment reports back through
 * onSelectDirectory and onCancelChooser, which write the preference or simply close the chooser
 * held in mDialog.
 */
package org.calbenex.nowhere.tweet2gif.ui.other;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.calbenex.nowhere.tweet2gif.Tweet2gif;
import org.calbenex.nowhere.tweet2gif.plus.R;

/**
 * Directory picker.
 */
public class DirectorySelectorActivity extends Activity implements DirectoryChooserFragment.OnFragmentInteractionListener {
    /**
     * Stays null until showDialog first runs, which is why both chooser callbacks check it before
     * dismissing.
     */
    private DirectoryChooserFragment mDialog;
    private TextView mDirectoryTextView;
    private SharedPreferences settings;
    /**
     * Only onCreate and the gallery button update this; onSelectDirectory writes the text view and
     * the preference but leaves it unchanged.
     */
    private String base_directory;
    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();
        Tweet2gif application = (Tweet2gif)getApplication();
        if (application != null && application.isDarkTheme()) {
            theme.applyStyle(R.style.AppThemeDark, true);
        }
        return theme;
    }
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        String defaultDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tweet2gif";
        base_directory = settings.getString("pref_base_directory", defaultDirectory);
        setContentView(R.layout.dirchooser_dialog);
        mDirectoryTextView = findViewById(R.id.textDirectory);
        mDirectoryTextView.setText(base_directory);

        File[] possible_directories = ContextCompat.getExternalFilesDirs (this, null);
        final ArrayList<String> extRootPaths = new ArrayList<String>();
        for (File location : possible_directories) {
            try {
                // Climbing four levels turns a path such as
                // /storage/emulated/0/Android/data/<pkg>/files into /storage/emulated/0. A null
                // entry for unavailable storage throws here and is skipped.
                String root = location.getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
                extRootPaths.add(root);
            } catch(NullPointerException e) {
                //doesn't matter
            }
        }
        // This fallback guarantees at least one entry, so get(0) in the choose handler cannot
        // fail.
        if (extRootPaths.size() == 0) {
            extRootPaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        
        findViewById(R.id.btnChoose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first root is offered; the second choose button is hidden, so any other
                // roots stay unused.
                showDialog(extRootPaths.get(0));
            }
        });
        findViewById(R.id.btnChoose2).setVisibility(View.GONE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        findViewById(R.id.btnGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DCIM is applied and saved immediately, without opening the chooser.
                base_directory = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM;
                mDirectoryTextView.setText(base_directory);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("pref_base_directory", base_directory);
                // commit writes synchronously, so the new path is stored before the user can leave
                // the screen.
                editor.commit();
            }
        });
    }

    @Override
    public void onSelectDirectory(String path) {
        Log.d("Tweet2Gif", "Saving target directory: " + path);
        mDirectoryTextView.setText(path);
        
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pref_base_directory", path); 
        // The chosen path is stored right away, before the chooser is dismissed.
        editor.commit();
        
        if (mDialog != null)
            mDialog.dismiss();
    }

    @Override
    public void onCancelChooser() {
        if (mDialog != null)
            mDialog.dismiss();
    }

    public void showDialog(String default_loc) {
				// The chooser suggests a new folder named tweet2gif that the user may rename, and
				// it does not allow a read-only directory to be chosen.
				final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
						.newDirectoryName("tweet2gif")
						.allowReadOnlyDirectory(false)
						.allowNewDirectoryNameModification(true)
						.initialDirectory(default_loc)
						.build();

				mDialog = DirectoryChooserFragment.newInstance(config);
        // The fragment is shown with no tag; mDialog keeps the only reference needed to dismiss it
        // later.
        mDialog.show(getFragmentManager(), null);
    }
}
