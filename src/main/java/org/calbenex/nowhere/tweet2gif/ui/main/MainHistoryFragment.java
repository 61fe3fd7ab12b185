/*
 * Lists the stored download history. The fragment gets a HistoryViewModel, observes its LiveData
 * list, and on every change builds a new MainHistoryListAdapter over the whole list and sets it on
 * the list view. Each refresh replaces the adapter, so the list shown always matches the latest
 * emitted list.
 */
package org.calbenex.nowhere.tweet2gif.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import org.calbenex.nowhere.tweet2gif.Tweet2gif;
import org.calbenex.nowhere.tweet2gif.historydata.HistoryEntity;
import org.calbenex.nowhere.tweet2gif.historydata.HistoryViewModel;
import org.calbenex.nowhere.tweet2gif.plus.R;

public class MainHistoryFragment extends Fragment {

    private Tweet2gif tweet2gif;
    private HistoryViewModel mViewModel;
    private LiveData<List<HistoryEntity>> liveHistory;
    private ListViewInsideScrollView listViewHistory;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_main_history, container, false);
    }

    /**
     * The list view is found through the activity, so the history layout must already be attached
     * when this runs.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tweet2gif = (Tweet2gif) getActivity().getApplication();

        // ViewModelProviders.of(this) scopes the view model to this fragment, so the same instance
        // is returned while the fragment lives.
        mViewModel = ViewModelProviders.of(this).get(HistoryViewModel.class);
        liveHistory = mViewModel.getLiveHistory();
        listViewHistory = getActivity().findViewById(R.id.listHistory);

        // The fragment's view is the lifecycle owner, so the observer goes with the view it fills.
        liveHistory.observe(getViewLifecycleOwner(), new Observer<List<HistoryEntity>>() {
            @Override
            public void onChanged(List<HistoryEntity> entities) {
                // A new adapter is made on each emission instead of updating the old one; the size
                // logged is the full list size.
                MainHistoryListAdapter adapter = new MainHistoryListAdapter(entities, tweet2gif, getActivity());
                listViewHistory.setAdapter(adapter);
                tweet2gif.debug("Showing history items n=" + entities.size());
            }
        });


    }
}
