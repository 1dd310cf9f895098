/*
 * Flattens a SkillListsResponse into one row list for a sectioned list: a SECTION row per skill
 * list named after it, followed by an ITEM row per skill. Rows exist only after getRows has run,
 * so lookups and hasSkills see an empty list until then.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillListsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;

public class SkillListSectionedDataManager {

    private SkillListsResponse skillListsResponse;
    private List<SectionListRowData<SkillsResponse.Skill>> rowData;

    public SkillListSectionedDataManager(SkillListsResponse skillListsResponse) {
        this.skillListsResponse = skillListsResponse;
        rowData = new ArrayList<>();
    }

    /**
     * Linear scan of the rows built by the last getRows; returns -1 if getRows has not run or no
     * skill matches. Example: lists A with skills s1 and s2 and B with s3 give rows A, s1, s2, B,
     * s3, so s3 is at 4.
     */
    public int getPositionInList(String skillId) {
        for (int index = 0; index < rowData.size(); index++) {
            SectionListRowData<SkillsResponse.Skill> skillRowData = rowData.get(index);
            if (skillRowData.type == SectionListRowData.Type.ITEM && skillRowData.item.id.equals(skillId))
                return index;
        }
        return -1;
    }

    /**
     * Rebuilds from scratch on every call, so repeated calls do not duplicate rows, and returns
     * the same list object each time.
     */
    public List<SectionListRowData<SkillsResponse.Skill>> getRows() {
        rowData.clear();

        for (SkillListsResponse.SkillList skillList : skillListsResponse.skillLists) {
            // This local shadows the rowData field, which is why the adds below go through
            // this.rowData.
            SectionListRowData<SkillsResponse.Skill> rowData;

            rowData = new SectionListRowData<>(SectionListRowData.Type.SECTION, skillList.name, null);
            this.rowData.add(rowData);

            for (SkillsResponse.Skill skill : skillList.skills) {
                rowData = new SectionListRowData<>(skill);
                this.rowData.add(rowData);
            }
        }
        // Returns the field, since the shadowing local is scoped to the loop.
        return rowData;
    }

    public SkillListsResponse getSkillListResponse() {
        return skillListsResponse;
    }

    /**
     * False until getRows has produced at least one row.
     */
    public boolean hasSkills() {
        return rowData != null && !rowData.isEmpty();
    }
}
