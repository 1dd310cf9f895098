/*
 * Shows the prompt filter options in a RecyclerView and keeps them in step with the session. The
 * adapter starts from the session's filter type and is refreshed by event-bus events when the
 * filter, the folder tag or the awaiting-response badge count changes. The fragment registers on
 * the bus in onCreateView and unregisters in onDestroy. It also opens the folder picker, saves the
 * chosen folder as the prompt feed tag and launches the folder editor.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.eventbus.Subscribe;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PromptsFilterAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.EditFolderActivity;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.SelectFolderDialog;

public class PromptsFilterFragment extends android.app.Fragment implements PromptsFilterAdapter.FilterCallback, SelectFolderDialog.SelectFolderDialogCallbacks {
    private PromptsFilterAdapter mPromptsFilterAdapter;

    private RecyclerView mRecyclerView;
    private SelectFolderDialog mSelectFolderDialog;

    @Override
    public void didTapCreateFolder() {
        Intent intent = new Intent(getActivity(), EditFolderActivity.class);
        getActivity().startActivity(intent);
    }

    @Override
    public void didTapToOpenFolderDialog() {
        mSelectFolderDialog = new SelectFolderDialog(getActivity(), this);
        mSelectFolderDialog.show();
    }

    // Events

    @Subscribe
    public void handlePromptFilterDidChange(PromptsUtils.FilterType filterType) {
        // Receives every FilterType posted on the shared bus while the fragment is registered.
        this.mPromptsFilterAdapter.setSelectedFilterType(filterType);
    }

    @Subscribe
    public void handlePromptFolderFilterDidChange(FeedFilters.FeedFiltersPromptTagDidChangeEvent event) {
        this.mPromptsFilterAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void handleUpdateAssignedPromptsBadgeCountEvent(ClassNotificationCountManager.AwaitingResponsePromptsTabCountChangeEvent event) {
        this.mPromptsFilterAdapter.notifyDataSetChanged();
    }

    // Override

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a dialog that is still showing is resized after a rotation or other configuration
        // change.
        if (this.mSelectFolderDialog != null && this.mSelectFolderDialog.isShowing()) {
            this.mSelectFolderDialog.configureSize();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prompts_filter, container, false);

        this.mRecyclerView = (RecyclerView) view.findViewById(R.id.prompts_filter_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        this.mRecyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        this.mRecyclerView.addItemDecoration(itemDecoration);

        this.mRecyclerView.setHasFixedSize(true);

        Session mSession = Session.getInstance();
        PromptsUtils.FilterType filterType = mSession.getPromptsFilterType();

        this.mPromptsFilterAdapter = new PromptsFilterAdapter(this, filterType);
        this.mRecyclerView.setAdapter(this.mPromptsFilterAdapter);

        // Registration comes after the adapter is built, because every handler uses the adapter.
        AppConfig.getInstance().getEventBus().register(this);
        return view;
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops bus events from reaching a fragment that is being destroyed.
        AppConfig.getInstance().getEventBus().unregister(this);
        super.onDestroy();
    }

    // dialogs

    @Override
    public void onSelectFolderDialogDidTapCreateFolder() {
        // The editor is started from the dismiss listener, so it opens only after the dialog has
        // finished closing.
        mSelectFolderDialog.setOnDismissListener(di -> PromptsFilterFragment.this.didTapCreateFolder());
        mSelectFolderDialog.dismiss();
    }

    @Override
    public void onSelectFolderDialogDidTapFolder(Tag tag) {
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        // The adapter is refreshed here because the new tag is stored right in this method.
        feedFilters.setPromptFeedTag(tag);
        this.mPromptsFilterAdapter.notifyDataSetChanged();

        mSelectFolderDialog.dismiss();
    }
}
