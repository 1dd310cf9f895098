package seesaw.shadowpuppet.co.seesaw.activity;

import android.os.Bundle;

import c.e.b.b.e_2;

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
    @e_2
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
        AppConfig.getInstance().getEventBus().b(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister from events
        AppConfig.getInstance().getEventBus().c(this);
    }
}
