/*
 * Plain data holder pairing a skill and a student with a grid filter's name and value.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;

public class SkillFilter {
    public SkillsResponse.Skill skill;
    public SkillsResponse.SkillPerson student;
    public String gridFilterName;
    public String gridFilterValue;
}
