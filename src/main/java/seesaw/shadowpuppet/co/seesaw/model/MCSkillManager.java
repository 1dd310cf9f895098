/*
 * Indexes a SkillsResponse as a grid, with students as rows and skills as columns. The constructor
 * keeps the response's three lists and maps each score under a "studentId_skillId" key. A cell
 * lookup turns the row and column into a person and a skill, builds the same key from their ids
 * and reads the map, so a cell with no score returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;
import seesaw.shadowpuppet.co.seesaw.utils.CollectionUtils;

public class MCSkillManager {

    private List<SkillsResponse.SkillPerson> skillPersonList;
    private List<SkillsResponse.Skill> skillList;
    private List<MCSkill> mcSkills;
    private Map<String, MCSkill> personIdSkillId2MCSkillMap;

    public MCSkillManager(SkillsResponse response) {
        this.skillPersonList = response.students.objects;
        this.skillList = response.skills.objects;
        this.mcSkills = response.mcSkills;
        this.buildPersonMap(mcSkills);
    }

    private void buildPersonMap(List<MCSkill> mcSkills) {
        personIdSkillId2MCSkillMap = new HashMap<>();
        for (MCSkill mcSkill : mcSkills) {
            String key = getSkillKey(mcSkill);
            // A duplicate student and skill pair replaces the earlier score.
            personIdSkillId2MCSkillMap.put(key, mcSkill);
        }
    }

    private String getSkillKey(MCSkill mcSkill) {
        // For example, student "s1" and skill "k2" give "s1_k2"; this must match the key built
        // from a person and a skill below.
        return mcSkill.studentId + "_" + mcSkill.skillId;
    }

    public SkillsResponse.SkillPerson getPersonByRow(int row) {
        // A row outside 0 to getStudentCount()-1 throws IndexOutOfBoundsException.
        return skillPersonList.get(row);
    }

    public SkillsResponse.Skill getSkillByColumn(int column) {
        return skillList.get(column);
    }

    public int getSkillCount() {
        return skillList.size();
    }

    public int getStudentCount() {
        return skillPersonList.size();
    }

    private String getSkillKey(SkillsResponse.SkillPerson person,
                               SkillsResponse.Skill skill) {
        return person.id + "_" + skill.id;
    }

    public MCSkill getMCSkillByRowAndColumn(int row, int column) {
        SkillsResponse.SkillPerson person = getPersonByRow(row);
        SkillsResponse.Skill skill = getSkillByColumn(column);
        String key = getSkillKey(person, skill);
        return personIdSkillId2MCSkillMap.get(key);
    }

    public boolean hasItems() {
        // Checks only the score list, so students and skills without any scores count as no items.
        return CollectionUtils.isNotNullAndNotEmpty(mcSkills);
    }
}
