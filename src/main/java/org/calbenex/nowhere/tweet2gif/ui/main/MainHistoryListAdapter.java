/*
 * Binds a list of history entries to ListView rows. A row layout is inflated only when the list
 * offers no recycled row, and every field is then overwritten, so nothing from a previously shown
 * entry remains. The list is kept as the reference passed in.
 */
package org.calbenex.nowhere.tweet2gif.ui.main;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import org.calbenex.nowhere.tweet2gif.Tweet2gif;
import org.calbenex.nowhere.tweet2gif.historydata.HistoryEntity;
import org.calbenex.nowhere.tweet2gif.plus.R;

/**
 * Rows of the history list: thumbnail, file name (or the error of a failed download), date, URL
 * and a success marker.
 */
public class MainHistoryListAdapter extends BaseAdapter {

    private final List<HistoryEntity> entities;
    private final Tweet2gif tweet2gif;
    private final Activity activity;

    public MainHistoryListAdapter(List<HistoryEntity> entities, Tweet2gif tweet2gif, Activity activity) {
        this.entities = entities;
        this.tweet2gif = tweet2gif;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids match entries only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing convertView avoids inflating a new row each time the list scrolls.
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.history_list_item, parent, false);
        HistoryEntity entity = entities.get(position);
        ((ImageView) row.findViewById(R.id.history_thumbnail)).setImageBitmap(entity.getThumbnail());
        ((TextView) row.findViewById(R.id.history_file_name)).setText(entity.getFileName());
        ((TextView) row.findViewById(R.id.history_date)).setText(
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(entity.getDate().getTime()));
        ((TextView) row.findViewById(R.id.history_url)).setText(entity.getUrl());
        TextView success = row.findViewById(R.id.history_success);
        // A check mark for a success and a cross for a failure. The text colour below follows the
        // same flag.
        success.setText(entity.isSuccess() ? "\u2713" : "\u2717");
        success.setTextColor(activity.getResources().getColor(entity.isSuccess() ? R.color.success : R.color.failure));
        return row;
    }
}
