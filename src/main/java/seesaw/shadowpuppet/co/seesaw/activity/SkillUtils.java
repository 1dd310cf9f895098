/*
 * Sends one skill score to the server by wrapping it in an AssessmentHolder and posting its JSON
 * for the item in the session's current class, with no completion callback.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemAssessment;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class SkillUtils {

    public static void updateSkillAssessment(Item item, ItemAssessment itemAssessment) {
        AssessmentHolder assessmentHolder = new AssessmentHolder();
        assessmentHolder.addUpdate(itemAssessment.skillId, itemAssessment.score);

        // The class id comes from the session, not from the item, so that class must be set before
        // this is called.
        NetworkAdaptor.updateItemAssessments(
                Session.getInstance().getClassObject().classId,
                item.itemId,
                assessmentHolder.toJson(),
                null
        );
    }

    public static class SkillRatingForClassDidChangeEvent{}
}
