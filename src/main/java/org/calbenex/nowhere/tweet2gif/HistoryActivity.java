/*
 * Shows the saved convert history as a list and lets the user delete all of it after confirming.
 * onCreate builds a History on the application object, loads its items once and hands that list to
 * a HistoryAdapter. It also records screen and item-count tracking, and creates an AdManager on
 * the ad view only when the application is not the paid version. The delete-all menu action clears
 * the same History instance and then closes the activity rather than refreshing the list in place.
 */
package org.calbenex.nowhere.tweet2gif;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.List;

import org.calbenex.nowhere.tweet2gif.plus.R;

/**
 * The history can be accessed by the user, and has the possibility of deleting
 * previous convert history.
 */
public class HistoryActivity extends Activity {
	
	ListView listViewHistory;
	List<HistoryItem> list;
	History history;
	
	@Override
	public Resources.Theme getTheme() {
		// The dark style is layered over the base theme only when the application reports dark
		// mode; the null check lets this run when no application object is available yet.
		Resources.Theme theme = super.getTheme();
		Tweet2gif application = (Tweet2gif)getApplication();
		if (application != null && application.isDarkTheme()) {
			theme.applyStyle(R.style.AppThemeDark, true);
		}
		return theme;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		
		Tweet2gif application = (Tweet2gif)getApplication();
		application.debugToFile("Create HistoryActivity");
		
		history = new History(application);
		// The list is read once here, so later changes to the history are not reflected until the
		// activity is recreated.
		list = history.listItems();
		
		listViewHistory = (ListView) findViewById(R.id.listHistory);
		
		final HistoryAdapter adapter = new HistoryAdapter(list, application, this);
		listViewHistory.setAdapter(adapter);
		
		// Pretend there is no hardware menu key so the overflow menu is shown.
		try { 
			ViewConfiguration config = ViewConfiguration.get(this); 
			// The private field is reached by reflection; any exception is swallowed so the screen
			// still opens without the overflow change.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey"); 
			if(menuKeyField != null) { 
				menuKeyField.setAccessible(true); 
				menuKeyField.setBoolean(config, false); 
			} 
		} catch (Exception ex) { } 
		
		if (!application.isPaidVersion()) {
			application.track_screen("HistoryActivity");
		} else {
			application.track_screen("HistoryActivityPlus");
		}
		// The item count is sent as the event value, so a history of 5 entries reports 5.
		application.track("Other","Show History","Number of items",list.size());
		
		if (!application.isPaidVersion()) {
			new AdManager(HistoryActivity.this, (ViewGroup)findViewById(R.id.ad_view), application.isDebugEnabled());
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_history, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Any other menu id skips this branch and goes straight to the superclass.
		if(id == R.id.action_history_delete_all) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(getString(R.string.history_delete_all_confirm));
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					history.deleteAllItems();
					Toast.makeText(HistoryActivity.this, getString(R.string.history_all_deleted), Toast.LENGTH_SHORT).show();
					// The activity closes after deletion because the list still holds the removed
					// items.
					finish();
				}
			});
			// A null listener means "no" only dismisses the dialog.
			builder.setNegativeButton(getString(R.string.no), null);

			builder.show();
		}
		// The superclass result is returned even when delete-all was handled above.
		return super.onOptionsItemSelected(item);
	}
}
