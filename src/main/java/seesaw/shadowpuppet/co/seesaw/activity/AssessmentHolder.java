/*
 * Collects skill score updates as Assessment entries and serializes the whole holder to JSON with
 * Gson, so the output carries an updates array in the order entries were added.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.SkillListsResponse;

public class AssessmentHolder implements Serializable {
    private List<SkillListsResponse.Assessment> updates = new ArrayList<>();
    /**
     * No deduplication: adding the same skillId twice yields two separate entries.
     */
    void addUpdate(String skillId, float value){
        SkillListsResponse.Assessment update = new SkillListsResponse.Assessment();
        update.skillId = skillId;
        update.score = value;
        updates.add(update);
    }
    String toJson(){
        Gson serializer =  new Gson();
        String res = serializer.toJson(this);
        return res;
    }
}
