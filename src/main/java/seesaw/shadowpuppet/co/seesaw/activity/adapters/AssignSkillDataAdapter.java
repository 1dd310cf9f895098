/*
 * Shows skills grouped under section headers, each with a checkbox and a rating bar, and keeps the
 * assessments in an AssignSkillListSectionedDataManager in step with what the user ticks and
 * rates. The rows come from the data manager. A copy taken at construction is the source the text
 * filter always starts from, while the displayed list is cleared and refilled in place with each
 * filter result. Checking, unchecking or rating a row writes an assessment to the data manager and
 * passes the refreshed selected-skill ids to the SkillTagUpdateHandler. The empty-filter callback
 * learns whether any skill survived a search.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ViewEditCreateSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillListsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;
import seesaw.shadowpuppet.co.seesaw.model.AssignSkillListSectionedDataManager;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.RatingBarUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class AssignSkillDataAdapter extends SectionDataListAdapter<SkillsResponse.Skill> implements Filterable {
    private SkillTagUpdateHandler mSkillTagUpdateHandler;
    private Fragment mFragment;
    private AssignSkillListSectionedDataManager mDataManager;
    /**
     * The list object the data manager returned, refilled in place by the filter.
     */
    private List<SectionListRowData<SkillsResponse.Skill>> mDisplayedData;
    /**
     * Unfiltered snapshot copied once at construction; changes made later to the manager's rows
     * never reach it.
     */
    private List<SectionListRowData<SkillsResponse.Skill>> mOriginalData;
    private AssignSkillEmptyFilterCallback mEmptyFilterCallback;
    /**
     * When true the rating bar is never made visible, whatever the device or checkbox state.
     */
    private boolean mHideRatingBar;

    public interface SkillTagUpdateHandler {
        void refreshList(ArrayList<String> listItems);
    }

    public interface AssignSkillEmptyFilterCallback {
        void updateViewsAfterFilter(boolean isEmpty);
    }

    public AssignSkillDataAdapter(Context context,
                                  Fragment fragment,
                                  SkillTagUpdateHandler skillTagUpdateHandler,
                                  AssignSkillEmptyFilterCallback emptyFilterCallback,
                                  AssignSkillListSectionedDataManager dataManager) {
        // Defaults hideRatingBar to false, so the rating bar follows the tablet check and the
        // checkbox state.
        this(context, fragment, skillTagUpdateHandler, emptyFilterCallback, dataManager, false);
    }

    public AssignSkillDataAdapter(Context context,
                                  Fragment fragment,
                                  SkillTagUpdateHandler skillTagUpdateHandler,
                                  AssignSkillEmptyFilterCallback emptyFilterCallback,
                                  AssignSkillListSectionedDataManager dataManager,
                                  boolean hideRatingBar) {
        super(context, dataManager.getRows());

        mFragment = fragment;
        mSkillTagUpdateHandler = skillTagUpdateHandler;
        mEmptyFilterCallback = emptyFilterCallback;
        mDataManager = dataManager;

        mDisplayedData = mDataManager.getRows();
        mOriginalData = new ArrayList<>(mDataManager.getRows());

        mHideRatingBar = hideRatingBar;
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs off the UI thread and publishResults on it; filterResultsEmpty
        // is set and read only in publishResults, from the results it receives.
        return new Filter() {
            boolean filterResultsEmpty;
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                // Section rows are always kept, and a skill row is kept only when it has a skill
                // that accepts the query. For example, rows [Math, skill A, skill B, Reading,
                // skill C] with a query only C matches give [Math, Reading, skill C], count 3.
                // Headers of sections with no match stay in the list.
                final FilterResults oReturn = new FilterResults();
                final List<SectionListRowData<SkillsResponse.Skill>> results = new ArrayList<>();
                for (final SectionListRowData<SkillsResponse.Skill> data : mOriginalData) {
                    if (data.type == SectionListRowData.Type.SECTION) {
                        results.add(data);
                    } else {
                        if (data.item != null && data.item.isEligibleForFilter(query)) {
                            results.add(data);
                        }
                    }
                }

                oReturn.count = results.size();
                oReturn.values = results;
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list is emptied and refilled rather than replaced, so anything holding the
                // mDisplayedData reference sees the filtered rows.
                mDisplayedData.clear();
                mDisplayedData.addAll((List<SectionListRowData<SkillsResponse.Skill>>) results.values);

                // Becomes false once any skill matched; an empty query depends on
                // isEligibleForFilter.
                filterResultsEmpty = true;
                // Only item rows count, since sections always survive filtering. In the example
                // above, skill C makes the result non-empty, while [Math, Reading] alone would
                // report empty.
                for (final SectionListRowData<SkillsResponse.Skill> data
                        : (List<SectionListRowData<SkillsResponse.Skill>>) results.values) {
                    if (data.type != SectionListRowData.Type.SECTION) {
                        filterResultsEmpty = false;
                        break;
                    }
                }

                // The adapter announces the change before the callback runs, so the callback acts
                // on the filtered list.
                notifyDataSetChanged();
                mEmptyFilterCallback.updateViewsAfterFilter(filterResultsEmpty);
            }
        };
    }

    @Override
    protected View getSectionView(View convertView, String sectionName) {
        View view = convertView;
        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.assign_skills_list_view_section_layout, null);
        }
        TextView textView = (TextView)view.findViewById(R.id.section_text_view);
        textView.setText(sectionName);
        return view;
    }

    @Override
    protected View getObjectView(LayoutInflater inflater, SkillsResponse.Skill skill, View convertView) {
        /*
        Set up the data view
        */
        View view = convertView;
        ViewHolder viewHolder;
        // On an unchecked row the rating bar shows only on tablets. A checked row shows it on any
        // device unless mHideRatingBar is set.
        final boolean showRatingBar = !mHideRatingBar && AppUtils.isTablet(getContext());

        if (convertView == null) {
            view = inflater.inflate(R.layout.adapter_tag_skill, null);
            viewHolder = new ViewHolder();
            viewHolder.statsLayout = (ViewGroup) view.findViewById(R.id.stats_layout);
            viewHolder.checkBoxView = (CheckBox)view.findViewById(R.id.skill_checkbox);
            viewHolder.infoLabelTextView = (ImageButton)view.findViewById(R.id.info_label);
            viewHolder.displayNameTextView = (TextView)view.findViewById(R.id.display_name);
            viewHolder.subjectAndGradeTextView = (TextView)view.findViewById(R.id.subject_grade_field);

            viewHolder.ratingBarView = (RatingBar)view.findViewById(R.id.rating_bar);
            // Star count follows the current class's skillsRatingScale, with whole-star steps.
            // These are set only at inflation, so a recycled view keeps the scale it was created
            // with.
            viewHolder.ratingBarView.setNumStars(Session.getInstance().getClassObject().skillsRatingScale);
            viewHolder.ratingBarView.setStepSize(1.0f);
            viewHolder.ratingBarView.setVisibility(showRatingBar ? View.VISIBLE : View.GONE);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }
        // Listeners are cleared before the checkbox and rating are reset. Otherwise the reset
        // would fire the previous skill's listeners and write an assessment for the wrong skill.
        viewHolder.prepareForReuse();

        // The rating is truncated to whole stars and recoloured from the data manager. The
        // selected ids are refreshed only for user changes, not for setRating calls made while
        // binding or checking.
        viewHolder.ratingBarView.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            int ratingInt = (int)rating;
            ratingBar.setRating(ratingInt);
            RatingBarUtils.setRatingColor(ratingBar,
                    mDataManager.getColorForScore(ratingInt));
            String id = skill.id;
            mDataManager.updateAssessment(id, rating, false);
            if (fromUser) {
                mSkillTagUpdateHandler.refreshList(mDataManager.getSelectedSkillIds());
            }
        });
        final ViewHolder holder = viewHolder;
        final SkillsResponse.Skill finalSkill = skill;
        // Checking shows the bar (unless hidden) and loads the stored score, or sets 0 and calls
        // updateAssessment with 0 when none exists. Unchecking restores the default visibility and
        // calls updateAssessment with true as its last argument. Either way the handler receives
        // the new selected ids.
        viewHolder.checkBoxView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {

                if (!mHideRatingBar) {
                    holder.ratingBarView.setVisibility(View.VISIBLE);
                }

                SkillListsResponse.Assessment assessment =
                        mDataManager.getAssessment(finalSkill.id);

                if (assessment != null) {
                    holder.ratingBarView.setRating(assessment.score);
                } else {
                    // set default score to 0
                    holder.ratingBarView.setRating(0f);
                    mDataManager.updateAssessment(finalSkill.id, 0f, false);
                }
            } else {
                holder.ratingBarView
                        .setVisibility(showRatingBar ? View.VISIBLE : View.GONE);
                mDataManager.updateAssessment(finalSkill.id, 0f, true);
            }

            mSkillTagUpdateHandler.refreshList(mDataManager.getSelectedSkillIds());
        });
        // The checkbox listener is already attached, so setChecked(true) on a row with an
        // assessment fires it after prepareForReuse left the box unchecked. That runs the checked
        // branch and refreshList during binding. An unchecked row causes no state change and no
        // callback.
        SkillListsResponse.Assessment assessment = mDataManager.getAssessment(skill.id);
        if (assessment != null) {
            viewHolder.checkBoxView.setChecked(true);
            if (!mHideRatingBar) {
                viewHolder.ratingBarView.setVisibility(View.VISIBLE);
                viewHolder.ratingBarView.setRating(assessment.score);
            }
        } else {
            viewHolder.checkBoxView.setChecked(false);
            viewHolder.ratingBarView
                    .setVisibility(showRatingBar ? View.VISIBLE : View.GONE);
        }

        // Started from the fragment, so the result goes to that fragment's onActivityResult under
        // REQUEST_CODE_VIEW_EDIT_SKILL_REQUEST_CODE.
        viewHolder.infoLabelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ViewEditCreateSkillDialogActivity
                        .getIntent(getContext(), skill,
                                ViewEditCreateSkillDialogActivity.Mode.EDIT);
                mFragment.startActivityForResult(
                        intent, Constants.REQUEST_CODE_VIEW_EDIT_SKILL_REQUEST_CODE);
            }
        });

        // Tapping anywhere on the stats area toggles the checkbox, which runs the same listener as
        // tapping the checkbox itself.
        viewHolder.statsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(holder.checkBoxView.isChecked()) {
                    holder.checkBoxView.setChecked(false);
                } else {
                    holder.checkBoxView.setChecked(true);
                }
            }
        });

        viewHolder.displayNameTextView.setText(skill.displayName);

        // Without a non-blank subject, only the grade level is shown.
        if (StringUtils.isNotEmptyOrBlank(skill.subject)) {
            String subjectAndGrade =
                    getContext().getResources().getString(
                            R.string.adapter_tag_skill_subject_and_grade,
                            skill.subject, skill.gradeLevel);
            viewHolder.subjectAndGradeTextView.setText(subjectAndGrade);
        } else {
            String gradeOnly =
                    getContext().getResources().getString(
                        R.string.adapter_tag_skill_grade_only, skill.gradeLevel);
            viewHolder.subjectAndGradeTextView.setText(gradeOnly);
        }

        return view;
    }

    /**
     * Caches one skill row's views and is stored as the inflated view's tag.
     */
    private class ViewHolder {
        ViewGroup statsLayout;
        CheckBox checkBoxView;
        ImageButton infoLabelTextView;
        TextView displayNameTextView;
        TextView subjectAndGradeTextView;
        RatingBar ratingBarView;

        /**
         * Leaves the row unchecked, at rating 0 and with no listeners, which is the state
         * getObjectView binds from.
         */
        void prepareForReuse() {
            checkBoxView.setOnCheckedChangeListener(null);
            checkBoxView.setChecked(false);

            ratingBarView.setOnRatingBarChangeListener(null);
            ratingBarView.setRating(0f);
        }
    }

}
