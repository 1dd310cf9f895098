/*
 * Shows one student's feed for one skill: a banner with the student's photo and name and the
 * skill's name, above a feed fragment. Callers build the launch intent with the static getIntent,
 * and onCreate reads its two serializable extras back, finishing at once if either is missing.
 * loadItems writes the skill and student into the session's shared feed filters, then swaps in a
 * fresh FeedItemsFragment, so the session already holds this skill filter when the fragment is
 * added.
 */
package seesaw.shadowpuppet.co.seesaw.activity.skills;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.FeedItemsFragment;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.SkillFilter;

public class SkillsItemFeedActivity extends ToolbarBaseActivity {

    /**
     * Used both to add the feed fragment and to find one left behind by a recreated instance.
     */
    private static final String FEED_ITEMS_FRAGMENT_TAG = "FeedItemsFragment";
    private FeedItemsFragment mFeedItemsFragment;

    private SkillsResponse.Skill mSkill;

    private SkillsResponse.SkillPerson mSkillPerson;

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.activity_title_skills_view);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skill_item_feed);

        // The extra keys must match those written by the static getIntent below.
        if (mSkillPerson == null) {
            mSkillPerson = (SkillsResponse.SkillPerson) getIntent().getExtras().getSerializable("mSkillPerson");
        }
        if (mSkill == null) {
            mSkill = (SkillsResponse.Skill) getIntent().getExtras().getSerializable("mSkill");
        }

        // setBanner dereferences both values, so a launch lacking either closes the screen before
        // any view is touched.
        if (mSkill == null || mSkillPerson == null) {
            finish();
            return;
        }

        // Must follow setContentView, because setBanner looks its views up in that layout.
        setBanner();

        loadItems();
    }

    /**
     * This is static and takes extra parameters, so it overloads Activity.getIntent rather than
     * overriding it; the plain getIntent() call in onCreate still reads the launch intent.
     */
    public static Intent getIntent(Context context, SkillsResponse.Skill skill, SkillsResponse.SkillPerson skillPerson) {
        Intent intent = new Intent(context, SkillsItemFeedActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("mSkill", skill);
        bundle.putSerializable("mSkillPerson", skillPerson);
        intent.putExtras(bundle);
        return intent;
    }

    private void loadItems() {

        FeedFilters filters = Session.getInstance().getFeedFilters();
        SkillFilter skillFilter;

        // An existing session skill filter is changed in place, so any other fields it carries are
        // kept while skill and student are overwritten.
        if (filters.getSkillFilter() != null) {
            skillFilter = filters.getSkillFilter();

        } else {
            skillFilter = new SkillFilter();
        }

        skillFilter.skill = mSkill;
        skillFilter.student = mSkillPerson;

        Session.getInstance().getFeedFilters().setSkillFilter(skillFilter);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Any fragment added earlier, by this instance or restored after recreation, is removed in
        // the same transaction, so the container holds only one feed fragment.
        if (mFeedItemsFragment == null) {
            mFeedItemsFragment = (FeedItemsFragment) getFragmentManager().findFragmentByTag(FEED_ITEMS_FRAGMENT_TAG);
        }
        if (mFeedItemsFragment != null) {
            transaction.remove(mFeedItemsFragment);
            mFeedItemsFragment = null;
        }

        // A new fragment is created every time, even right after one is removed; commit schedules
        // the transaction rather than running it at once.
        mFeedItemsFragment = FeedItemsFragment.newInstance();
        transaction.add(R.id.fragment_container, mFeedItemsFragment, FEED_ITEMS_FRAGMENT_TAG);
        transaction.commit();
    }

    private void setBanner() {

        ImageView mBannerImageView = (ImageView) findViewById(R.id.profile_image_view);
        TextView mStudentNameTextView = (TextView) findViewById(R.id.student_name);
        TextView mSkillNameTextView = (TextView) findViewById(R.id.skill_name);

        ImageUtils.loadImageFromUri(this, mSkillPerson.profilePhotoUrl, mBannerImageView);
        mStudentNameTextView.setText(mSkillPerson.displayName);
        mSkillNameTextView.setText(mSkill.displayName);
    }
}
