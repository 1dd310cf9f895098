/*
 * Tracks pending changes to skill assessments on top of a server response that holds skill lists
 * and existing assessments. It also flattens those lists into sectioned rows for display. Edits go
 * through updateAssessment into the inner SkillAssignmentsHolder, which keeps separate update and
 * delete lists. getAssessment reads those lists layered over the server's assessments, so a
 * pending update replaces the original and a pending delete hides it. getRows must run before
 * getPositionInList, since positions are looked up in the row list it builds. getDelta reports the
 * net change in how many skills are assessed, and toJson serializes the pending changes.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillListsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;

public class AssignSkillListSectionedDataManager implements Serializable {
    private SkillListsResponse mSkillListsResponse;

    /**
     * Transient, so it is not written when the manager is serialized; getRows clears and refills
     * it from mSkillListsResponse on each call.
     */
    private transient List<SectionListRowData<SkillsResponse.Skill>> mRowData;

    private SkillAssignmentsHolder mSkillAssignmentsHolder;

    /**
     * Skill ids that already had an assessment in the server response, fixed at construction;
     * getDelta uses it to tell new assessments from changed ones.
     */
    private HashSet<String> mAssessmentSkillIds;

    public AssignSkillListSectionedDataManager(SkillListsResponse skillListsResponse) {
        mSkillListsResponse = skillListsResponse;
        mRowData = new ArrayList<>();
        mSkillAssignmentsHolder = new SkillAssignmentsHolder();

        mAssessmentSkillIds = new HashSet<>();
        SkillListsResponse.Assessment[] assessments = skillListsResponse.assessments;
        // A null assessments array leaves the set empty.
        if (assessments != null) {
            for (SkillListsResponse.Assessment assessment : assessments ) {
                mAssessmentSkillIds.add(assessment.skillId);
            }
        }
    }

    /**
     * Resolves the assessment in effect for a skill: a pending update wins over the server's
     * assessment, and a pending delete for the same id hides either, giving null. For example, a
     * server score for skill s plus a pending update for s returns the update; after a later
     * delete of s, the update is removed and the delete makes the result null.
     */
    public SkillListsResponse.Assessment getAssessment(String skillId) {
        SkillListsResponse.Assessment assessment = null;
        for (SkillListsResponse.Assessment update : mSkillAssignmentsHolder.updates) {
            if (update.skillId.equals(skillId)) {
                assessment = update;
                break;
            }
        }
        if (assessment == null) {
            SkillListsResponse.Assessment[] assessments = mSkillListsResponse.assessments;
            if (assessments != null) {
                for (SkillListsResponse.Assessment ass : assessments) {
                    if (ass.skillId.equals(skillId)) {
                        assessment = ass;
                        break;
                    }
                }
            }
        }
        if (null != assessment) {
            for (SkillListsResponse.Assessment assDelete : mSkillAssignmentsHolder.deletes) {
                if (assDelete.skillId.equals(assessment.skillId)) {
                    assessment = null;
                    break;
                }
            }
        }

        return assessment;
    }

    public SkillAssignmentsHolder getAssessmentUpdates(){
        return mSkillAssignmentsHolder;
    }

    /**
     * Looks the score up in the server's score-to-colour map; a score with no entry falls back to
     * the key equal to the map's size minus one, so with keys 0 to 3 an unknown score gets the
     * colour for 3. The result is null if that fallback key is absent too.
     */
    public String getColorForScore(int score) {
        Map<Integer, String> scoreColorMap = mSkillListsResponse.scoreColors;
        String colorForScore = scoreColorMap.get(score);
        if (null == colorForScore) {
            colorForScore = scoreColorMap.get(scoreColorMap.keySet().size() - 1);
        }

        return colorForScore;
    }

    /**
     * Searches the rows from the last getRows call, counting section headers, so for one list with
     * skills s1 and s2 the rows are header, s1, s2 and s2 is at 2. Returns -1 when no item row has
     * the id.
     */
    public int getPositionInList(String skillId) {
        for (int i = 0; i < mRowData.size(); i++) {
            SectionListRowData rowData = mRowData.get(i);
            if (rowData.type == SectionListRowData.Type.ITEM) {
                SkillsResponse.Skill skill = (SkillsResponse.Skill) rowData.item;
                if (skill.id.equals(skillId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Rebuilds the flattened list: each skill list adds a SECTION row carrying its name, followed
     * by one ITEM row per skill in order. The returned list is the manager's own field, so a later
     * call changes its contents.
     */
    public List<SectionListRowData<SkillsResponse.Skill>> getRows() {
        mRowData.clear();
        List<SkillListsResponse.SkillList> skillLists = mSkillListsResponse.skillLists;
        for (SkillListsResponse.SkillList skillList : skillLists) {
            SectionListRowData section = new SectionListRowData<>(SectionListRowData.Type.SECTION, skillList.name, null);
            mRowData.add(section);

            for (SkillsResponse.Skill skill : skillList.skills) {
                SectionListRowData item = new SectionListRowData<>(skill);
                mRowData.add(item);
            }
        }
        return mRowData;
    }

    /**
     * Gathers ids from pending updates first and then from the server's assessments; pending
     * deletes are not consulted.
     */
    public ArrayList<String> getSelectedSkillIds(){
        ArrayList<String> skillIds = new ArrayList<>();
        List<SkillListsResponse.Assessment> updates = mSkillAssignmentsHolder.updates;
        if (updates != null) {
            for (SkillListsResponse.Assessment update : updates) {
                skillIds.add(update.skillId);
            }
        }
        SkillListsResponse.Assessment[] assessments = mSkillListsResponse.assessments;
        if (assessments != null) {
            for (SkillListsResponse.Assessment assessment : assessments) {
                skillIds.add(assessment.skillId);
            }
        }
        return skillIds;
    }

    /**
     * True once any non-null skill list holds at least one skill; a null response or null
     * skillLists gives false.
     */
    public boolean hasSkills() {
        if (null != mSkillListsResponse) {
            List<SkillListsResponse.SkillList> skillLists = mSkillListsResponse.skillLists;
            if (skillLists != null) {
                for (SkillListsResponse.SkillList skillList : mSkillListsResponse.skillLists) {
                    if (null != skillList) {
                        if (skillList.skills.size() > 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void updateAssessment(String skillId, float score, boolean delete) {
        // A delete ignores the score.
        if (delete) {
            mSkillAssignmentsHolder.addDelete(skillId);
        } else {
            mSkillAssignmentsHolder.addUpdate(skillId, score);
        }
    }

    /**
     * Inner class so that getDelta can read the enclosing manager's response and id set. Its add
     * methods take a skill id out of the other list when adding it to one.
     */
    public class SkillAssignmentsHolder implements Serializable {
        List<SkillListsResponse.Assessment> updates;
        List<SkillListsResponse.Assessment> deletes;

        SkillAssignmentsHolder() {
            updates = new ArrayList<>();
            deletes = new ArrayList<>();
        }

        /**
         * Removes only the first entry with the id, if there is one.
         */
        private void removeAssessmentFromList(List<SkillListsResponse.Assessment> list, String skillId) {
            int index = -1;
            for (int i = 0; i < list.size(); i++) {
                SkillListsResponse.Assessment assess = list.get(i);
                if (assess.skillId.equals(skillId)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                list.remove(index);
            }
        }

        void addDelete(String skillId) {
            SkillListsResponse.Assessment delete = new SkillListsResponse.Assessment();
            delete.skillId = skillId;
            deletes.add(delete);

            // Dropping any pending update makes the delete the effective change for this skill.
            removeAssessmentFromList(updates, skillId);
        }

        /**
         * Replacing any earlier update keeps at most one update per skill, and clearing a matching
         * delete lets the new score show again through getAssessment.
         */
        void addUpdate(String skillId, float score) {
            removeAssessmentFromList(updates, skillId);
            SkillListsResponse.Assessment assess = new SkillListsResponse.Assessment();
            assess.skillId = skillId;
            assess.score = score;
            updates.add(assess);

            removeAssessmentFromList(deletes, skillId);
        }

        /**
         * Counts updates for skills with no original assessment as additions, ignores updates to
         * skills that were already assessed, and subtracts every pending delete. For example, with
         * original assessments a and b, updates for a and c, and a delete of b, the result is 1 -
         * 1 = 0.
         */
        public int getDelta() {
            int updatesCount = 0;
            if (null == mSkillListsResponse.assessments) {
                updatesCount = updates.size();
            } else {
                for (SkillListsResponse.Assessment update : updates) {
                    if (!mAssessmentSkillIds.contains(update.skillId)) {
                        updatesCount++;
                    }
                }
            }

            int deletesCount = deletes.size();
            return updatesCount - deletesCount;
        }

        /**
         * Gson writes the updates and deletes lists as JSON arrays of assessments.
         */
        public String toJson() {
            Gson gson = new Gson();
            String json = gson.toJson(this);
            return json;
        }
    }
}
