package seesaw.shadowpuppet.co.seesaw.activity;

import c.e.d.f_2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.SkillListsResponse;

public class AssessmentHolder implements Serializable {
    private List<SkillListsResponse.Assessment> updates = new ArrayList<>();
    /**
     * Each call appends a new entry. Repeating a skillId adds a second score instead of replacing
     * the first.
     */
    void addUpdate(String skillId, float value){
        SkillListsResponse.Assessment update = new SkillListsResponse.Assessment();
        update.skillId = skillId;
        update.score = value;
        updates.add(update);
    }
    String toJson(){
        f_2 serializer =  new f_2();
        String res = serializer.a(this);
        return res;
    }
}
