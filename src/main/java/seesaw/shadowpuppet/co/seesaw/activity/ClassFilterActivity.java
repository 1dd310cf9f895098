package seesaw.shadowpuppet.co.seesaw.activity;

import android.os.Bundle;

import com.google.common.eventbus.Subscribe;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;

/**
 * Registration in onCreate and the matching call in onDestroy must stay paired. Between them, any
 * feed filter change closes this screen.
 */
public class ClassFilterActivity extends BaseActivity {

    private ClassFilterListFragment mFilterListFragment;

    /**
     * Closes the activity once the feed filters have changed.
     *
     * @param event The FeedFiltersDidChangeEvent that was posted.
     */
    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersDidChangeEvent event) {
        // dismiss now that we're done
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_filter);

        // set the title
        setTitle(R.string.title_activity_class_filter);

        mFilterListFragment = (ClassFilterListFragment) getFragmentManager().findFragmentById(R.id.class_filter_fragment);
        // register for events
        AppConfig.getInstance().getEventBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister from events
        AppConfig.getInstance().getEventBus().unregister(this);
    }
}
