/*
 * Fills a fixed-header table in which row -1 holds the skill headers, column -1 holds the
 * students, and every other cell shows one student's count for one skill. getItemViewType sorts
 * each (row, column) pair into one of four cell kinds, and getView sends it to a matching builder
 * that reuses convertView through a tagged holder. The skill manager supplies the row and column
 * counts and the data for each cell. Header, student and score cells open tooltips built by one
 * shared builder, and mTooltipPopup tracks the latest one, so whenever a tooltip is showing, the
 * next tap on a cell only closes it.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ViewEditCreateSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.activity.skills.SkillsItemFeedActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCSkill;
import seesaw.shadowpuppet.co.seesaw.model.MCSkillManager;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class SkillsGridViewAdapter extends BaseTableAdapter {
  private static final int VIEW_TYPE_PERSON = 0;
  private static final int VIEW_TYPE_SKILL = 1;
  private static final int VIEW_TYPE_SCORE = 2;
  private static final int VIEW_TYPE_BLANK = 3;

  private Context mContext;
  private Fragment mFragment;
  private MCSkillManager mSkillManager;
  private LayoutInflater mLayoutInflater;
  /**
   * Set each time a tooltip is shown and cleared by tapDismissedPreexistingTooltip; the tooltips
   * are built with dismissOnTap off, so that method is how cell taps close them.
   */
  private SimpleTooltip mTooltipPopup;

  public SkillsGridViewAdapter(Context context, Fragment fragment, MCSkillManager manager) {
    mContext = context;
    mFragment = fragment;
    mSkillManager = manager;

    mLayoutInflater = LayoutInflater.from(context);
  }

  // Every other cell is a different background color.
  private int getBackgroundColorForCell(int position) {
    int colorId;
    // Stripes by index: column 0 or row 0 gets grey_button_color, 1 gets view_background_color, 2
    // grey again, and so on.
    if(position % 2 == 0) {
      colorId = R.color.grey_button_color;
    } else {
      colorId = R.color.view_background_color;
    }
    return mFragment.getResources().getColor(colorId);
  }

  private View getBlankView(ViewGroup parent) {
    // Inflated fresh on each call and never reuses convertView; the skill-name text is hidden so
    // only the background shows.
    View ret = mLayoutInflater.inflate(R.layout.activity_skills_grid_skill_cell, parent, false);
    ret.findViewById(R.id.skill_name).setVisibility(View.GONE);
    ret.setBackgroundColor(mFragment.getResources().getColor(R.color.view_background_color));
    return ret;
  }

  private SimpleTooltip getScoreTooltip(View anchor, MCSkill skill) {
    SimpleTooltip ret = getTooltipPopup(R.layout.dialog_skills_grid_score_data, anchor, Gravity.TOP);
    TextView scoreView = (TextView) ret.findViewById(R.id.score_view);
    scoreView.setText(String.valueOf(skill.score));
    TextView countView = (TextView) ret.findViewById(R.id.count_view);
    countView.setText(String.valueOf(skill.count));
    return ret;
  }

  public static class SkillsGridScoreHolder {
    TextView countView;
  }
  private View getScoreView(final int row, final int column, View convertView, ViewGroup parent) {
    final SkillsGridScoreHolder holder;

    if (convertView == null) {
      convertView = mLayoutInflater.inflate(R.layout.activity_skills_grid_score_cell, parent, false);
      holder = new SkillsGridScoreHolder();

      holder.countView = (TextView) convertView.findViewById(R.id.score_text);

      convertView.setTag(holder);
    } else {
      holder = (SkillsGridScoreHolder) convertView.getTag();
    }

    // The same (row, column) pair the table passed in, with both values at 0 or above, as
    // guaranteed by VIEW_TYPE_SCORE.
    MCSkill skill = mSkillManager.getMCSkillByRowAndColumn(row, column);
    holder.countView.setText(String.valueOf(skill.count));
    holder.countView.setVisibility(View.VISIBLE);

    // Color.parseColor throws IllegalArgumentException if the skill's color string is not in a
    // form it accepts.
    convertView.setBackgroundColor(Color.parseColor(skill.backgroundColor));
    convertView.setClickable(true);

    final MCSkill finalSkill = skill;
    convertView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // Returning true consumes the long press, so it does not also fire the click listener
        // below.
        if (tapDismissedPreexistingTooltip()) return true;

        mTooltipPopup = getScoreTooltip(holder.countView, finalSkill);
        mTooltipPopup.show();
        return true;
      }
    });
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A tap made while a tooltip is open only closes it; the next tap opens the feed for this
        // student and skill.
        if (tapDismissedPreexistingTooltip()) return;

        SkillsResponse.Skill skill = mSkillManager.getSkillByColumn(column);
        SkillsResponse.SkillPerson person = mSkillManager.getPersonByRow(row);

        Intent intent = SkillsItemFeedActivity.getIntent(mContext, skill, person);
        mFragment.startActivity(intent);
      }
    });
    return convertView;
  }

  private static final class SkillGridSkillViewHolder {
    TextView skillName;
  }

  private View getSkillHeaderView(final int column, View convertView, ViewGroup parent) {
    final SkillGridSkillViewHolder holder;
    if (convertView == null) {
      convertView =
          mLayoutInflater.inflate(R.layout.activity_skills_grid_skill_cell, parent, false);
      holder = new SkillGridSkillViewHolder();

      holder.skillName = (TextView) convertView.findViewById(R.id.skill_name);

      convertView.setTag(holder);
    } else {
      holder = (SkillGridSkillViewHolder) convertView.getTag();
    }

    final SkillsResponse.Skill skill = mSkillManager.getSkillByColumn(column);
    holder.skillName.setText(skill.displayName);
    convertView.setBackgroundColor(getBackgroundColorForCell(column));
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (tapDismissedPreexistingTooltip()) return;

        // The tooltip is anchored on the name text and opens below it, because getSkillTooltip
        // uses Gravity.BOTTOM.
        mTooltipPopup = getSkillTooltip(holder.skillName, skill);
        mTooltipPopup.show();
      }
    });
    return convertView;
  }

  private SimpleTooltip getSkillTooltip(View anchor, final SkillsResponse.Skill skill) {
    final SimpleTooltip ret = getTooltipPopup(R.layout.dialog_skills_grid_skill_click, anchor, Gravity.BOTTOM);

    TextView nameView = (TextView) ret.findViewById(R.id.name_view);
    // Each empty field shows "-" so the tooltip rows keep their layout.
    nameView.setText(StringUtils.isNotEmpty(skill.name) ? skill.name : "-");

    TextView gradeView = (TextView) ret.findViewById(R.id.grade_view);
    gradeView.setText(StringUtils.isNotEmpty(skill.gradeLevel) ? skill.gradeLevel : "-");


    TextView codeView = (TextView) ret.findViewById(R.id.code_view);
    codeView.setText(StringUtils.isNotEmpty(skill.code) ? skill.code : "-");

    TextView subjectView= (TextView) ret.findViewById(R.id.subject_view);
    subjectView.setText(StringUtils.isNotEmpty(skill.subject) ? skill.subject : "-");

    Button editButton = (Button) ret.findViewById(R.id.edit_button);
    editButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = ViewEditCreateSkillDialogActivity.getIntent(mContext, skill,
            ViewEditCreateSkillDialogActivity.Mode.EDIT);
        // Launched through the fragment so that the result is delivered to it, and the tooltip is
        // closed first so it does not stay over the editor.
        mFragment.startActivityForResult(intent, Constants.REQUEST_CODE_VIEW_EDIT_SKILL_REQUEST_CODE);
        ret.dismiss();
      }
    });

    // The description block is collapsed when there is no text, so the tooltip shrinks to the
    // other fields.
    if (StringUtils.isNotEmpty(skill.description)) {
      TextView descView = (TextView) ret.findViewById(R.id.description_text);
      descView.setText(skill.description);

      ret.findViewById(R.id.description_layout).setVisibility(View.VISIBLE);
    } else {
      ret.findViewById(R.id.description_layout).setVisibility(View.GONE);
    }

    return ret;
  }

  private SimpleTooltip getStudentTooltip(View anchor, SkillsResponse.SkillPerson person) {
    SimpleTooltip ret = getTooltipPopup(R.layout.dialog_skills_grid_student_click, anchor, Gravity.END);

    TextView nameView = (TextView) ret.findViewById(R.id.name_view);
    nameView.setText(person.displayName);

    return ret;
  }

  private SimpleTooltip getTooltipPopup(int layoutId, View anchor, int gravity) {
    SimpleTooltip.Builder builder = new SimpleTooltip.Builder(mContext);
    builder.layout(layoutId);
    builder.anchor(anchor);
    builder.gravity(gravity);
    builder.cornerRadius(15.0F);
    builder.margin(0.0F);
    builder.showArrow(false);
    // With tap-dismiss off, the tooltip stays open until dismiss is called, either from
    // tapDismissedPreexistingTooltip or from the edit button.
    builder.dismissOnTap(false);
    builder.fillWidth(true);
    builder.backgroundColor(mFragment.getResources().getColor(R.color.grey_button_color));
    builder.showShadow(false);
    return builder.build();
  }

  private static class SkillsGridStudentHolder {
    ImageView profilePhotoView;
    TextView studentNameView;

    /**
     * Cancels a still-pending photo load, so an earlier student's image cannot land in this
     * recycled cell.
     */
    public void prepareForReuse() {
      ImageLoader.getInstance().cancelDisplayTask(profilePhotoView);
    }
  }
  private View getStudentView(final int row, View convertView, ViewGroup parent) {
    final SkillsGridStudentHolder holder;
    if(convertView == null) {
      convertView =
          mLayoutInflater.inflate(R.layout.activity_skills_grid_student_cell, parent, false);
      holder = new SkillsGridStudentHolder();

      holder.profilePhotoView = (ImageView) convertView.findViewById(R.id.profile_pic_image_view);
      holder.studentNameView = (TextView) convertView.findViewById(R.id.student_display_name);

      convertView.setTag(holder);
    } else {
      holder = (SkillsGridStudentHolder) convertView.getTag();
      holder.prepareForReuse();
    }

    final SkillsResponse.SkillPerson student = mSkillManager.getPersonByRow(row);
    holder.studentNameView.setText(student.displayName);
    ImageUtils.loadImageFromUrl(holder.profilePhotoView, student.profilePhotoUrl);
    convertView.setBackgroundColor(getBackgroundColorForCell(row));
    convertView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (tapDismissedPreexistingTooltip()) return;

        mTooltipPopup = getStudentTooltip(holder.profilePhotoView, student);
        mTooltipPopup.show();
      }
    });
    return convertView;
  }

  /**
   * Returns true when it closed a tooltip, and callers then skip their own action, so one tap
   * either closes a tooltip or acts, never both.
   */
  private boolean tapDismissedPreexistingTooltip() {
    // On tap any other element dismisses last showing dialog.
    if (mTooltipPopup != null) {
      mTooltipPopup.dismiss();
      mTooltipPopup = null;
      return true;
    }
    return false;
  }

  @Override
  public int getColumnCount() {
    return mSkillManager.getSkillCount();
  }

  @Override
  public int getHeight(int row) {
    // Row -1 is the skill header row and gets its own height, while every student row shares one
    // height.
    return row == -1 ? mFragment.getResources().getDimensionPixelSize(R.dimen.skills_header_cell_height):
        mFragment.getResources().getDimensionPixelSize(R.dimen.skills_cell_height);
  }

  @Override
  public int getRowCount() {
    return mSkillManager.getStudentCount();
  }

  @Override
  public View getView(int row, int column, View convertView, ViewGroup parent) {
    int viewType = getItemViewType(row, column);
    switch (viewType) {
      case VIEW_TYPE_PERSON:
        return getStudentView(row, convertView, parent);
      case VIEW_TYPE_SKILL:
        return getSkillHeaderView(column, convertView, parent);
      case VIEW_TYPE_SCORE:
        return getScoreView(row, column, convertView, parent);
      case VIEW_TYPE_BLANK:
      default:
        // The default branch also covers values outside the four types, so it draws a blank cell
        // too.
        return getBlankView(parent);
    }
  }

  @Override
  public int getWidth(int column) {
    return  column == -1 ? mFragment.getResources().getDimensionPixelSize(R.dimen.skills_header_cell_width) :
        mFragment.getResources().getDimensionPixelSize(R.dimen.skills_cell_width);
  }

  @Override
  public int getItemViewType(int row, int column) {
    // Person row is a student.
    if (column == -1 && row >= 0) {
      return VIEW_TYPE_PERSON;
    }

    // Skill row is a skill header.
    if (row == -1 && column >= 0) {
      return VIEW_TYPE_SKILL;
    }

    if (row >= 0 && column >= 0) {
      return VIEW_TYPE_SCORE;
    }

    return VIEW_TYPE_BLANK;
  }

  @Override
  public int getViewTypeCount() {
    // Matches the four VIEW_TYPE constants, 0 through 3, which the table needs to keep separate
    // recycling pools.
    return 4;
  }
}
