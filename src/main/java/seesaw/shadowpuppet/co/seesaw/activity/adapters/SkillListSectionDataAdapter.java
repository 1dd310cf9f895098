/*
 * Shows a sectioned list of skills and narrows it with a text filter. Each row shows the skill's
 * name and grade level, plus an archive or an unarchive button chosen by the skill's archived
 * flag. Button taps pass the skill id to the archive callback, and tapping the row opens the skill
 * editor for a result. The filter scans a copy of the rows taken at construction, writes the
 * matches into the list that was passed in, refreshes the view, and then tells the empty-results
 * callback whether any skill matched.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ViewEditCreateSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;

public class SkillListSectionDataAdapter extends SectionDataListAdapter<SkillsResponse.Skill> implements Filterable {

  public interface SkillArchiveUnarchiveCallback {
    void archiveSkill(String id);
    void unarchiveSkill(String id);
  }

  public interface SkillFilterEmptyResultsCallback {
    // For filter user feedback.
    void updateViewsAfterFilter(boolean emptyResults);
  }

  private List<SectionListRowData<SkillsResponse.Skill>> mDisplayedData;
  private Activity mActivity;

  // Callback for changing a skill's archived state.
  private SkillArchiveUnarchiveCallback mArchiveUnarchiveCallback;

  // Callback for fixing display when filter returns 0 results.
  private SkillFilterEmptyResultsCallback mFilterEmptyResultCallback;

  /**
   * This copy is taken once and never changed, so every filter pass starts from the full row set
   * even after earlier passes have shrunk mDisplayedData.
   */
  private final List<SectionListRowData<SkillsResponse.Skill>> mOriginalData;

  public SkillListSectionDataAdapter(Activity activity, SkillArchiveUnarchiveCallback archiveUnarchiveCallback, SkillFilterEmptyResultsCallback filterEmptyResultsCallback, List<SectionListRowData<SkillsResponse.Skill>> data) {
    super(activity, data);

    mActivity = activity;
    mArchiveUnarchiveCallback = archiveUnarchiveCallback;
    mFilterEmptyResultCallback = filterEmptyResultsCallback;
    // This is the caller's own list, not a copy, so publishResults clears and refills that list in
    // place.
    mDisplayedData = data;
    mOriginalData = new ArrayList<>(data);
  }

  @Override
  public Filter getFilter() {
    return new Filter() {
      // Written in performFiltering and read in publishResults of the same Filter, and each
      // getFilter call creates a fresh one.
      private boolean resultsEmpty;
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        // Starts true and flips only when a skill row matches, so a result that holds only headers
        // still counts as empty.
        resultsEmpty = true;

        List<SectionListRowData<SkillsResponse.Skill>> filteredResults = new ArrayList<>();
        for(SectionListRowData<SkillsResponse.Skill> data : mOriginalData) {
          // Section headers are kept for any constraint, even when none of their skills match, and
          // item rows with a null item are dropped.
          if(data.type == SectionListRowData.Type.SECTION) {
            // Add headers for good measure.
            filteredResults.add(data);
          } else if (data.item != null && data.item.isEligibleForFilter(constraint)) {
            filteredResults.add(data);
            resultsEmpty = false;
          }
        }
        // The count includes the kept headers, so emptiness is tracked by resultsEmpty rather than
        // by this count.
        filterResults.count = filteredResults.size();
        filterResults.values = filteredResults;
        return filterResults;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        mDisplayedData.clear();
        mDisplayedData.addAll((ArrayList<SectionListRowData<SkillsResponse.Skill>>) results.values);
        notifyDataSetChanged();

        // Called after the refresh, so a query that matches no skill leaves only headers on screen
        // and passes true here.
        mFilterEmptyResultCallback.updateViewsAfterFilter(resultsEmpty);
      }
    };
  }

  @Override
  protected View getObjectView(LayoutInflater layoutInflater, final SkillsResponse.Skill skill, View convertView) {
    ViewHolder viewHolder;
    if (convertView == null) {
      convertView = layoutInflater.inflate(R.layout.skill_row_layout, null);

      viewHolder = new ViewHolder();
      viewHolder.skillName = (TextView) convertView.findViewById(R.id.skill_name);
      viewHolder.gradeLevel = (TextView) convertView.findViewById(R.id.grade_level);
      viewHolder.archiveButton = (Button) convertView.findViewById(R.id.archive_button);
      viewHolder.unarchiveButton = (Button) convertView.findViewById(R.id.unarchive_button);

      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    viewHolder.skillName.setText(skill.displayName);

    String gradeLevel = mActivity.getString(R.string.activity_manage_skills_row_grade_level, skill.gradeLevel);
    viewHolder.gradeLevel.setText(gradeLevel);

    // Visibility and listener are set on every bind because a recycled row may still show the
    // other button or hold the previous skill's listener.
    if (skill.isArchived) {

      viewHolder.unarchiveButton.setVisibility(View.VISIBLE);
      viewHolder.unarchiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mArchiveUnarchiveCallback.unarchiveSkill(skill.id);
        }
      });

      viewHolder.archiveButton.setVisibility(View.GONE);
    } else {

      viewHolder.archiveButton.setVisibility(View.VISIBLE);
      viewHolder.archiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mArchiveUnarchiveCallback.archiveSkill(skill.id);
        }
      });
      viewHolder.unarchiveButton.setVisibility(View.GONE);
    }

    // Replaced on each bind so that a recycled row opens the editor for the skill it now shows,
    // and the result returns under the request code from Constants.
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = ViewEditCreateSkillDialogActivity.getIntent(mActivity, skill,
            ViewEditCreateSkillDialogActivity.Mode.EDIT);
        mActivity.startActivityForResult(intent, Constants.REQUEST_CODE_VIEW_EDIT_SKILL_REQUEST_CODE);
      }
    });
    return convertView;
  }

  static class ViewHolder {
    TextView skillName;
    TextView gradeLevel;
    Button archiveButton;
    Button unarchiveButton;
  }
}
