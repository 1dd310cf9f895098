/*
 * Adapts grade levels to checkable rows, showing each level's display name and exposing its code.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.util.ArrayList;
import java.util.List;

public class GradeLevelCheckableObject extends CheckableRowObject {

    private GradeLevelEnum.GradeLevelType mGradeType;

    public GradeLevelCheckableObject(GradeLevelEnum.GradeLevelType gradeType, boolean isChecked) {
        super(isChecked);
        mGradeType = gradeType;
    }

    @Override
    public String getDisplayString() {
        return mGradeType.getDisplayName();
    }

    /**
     * Makes one row per GradeLevelType in declaration order and checks a row when its code is in
     * checked. A null list leaves every row unchecked, and codes that match no level are ignored.
     */
    public static List<CheckableRowObject> getGradeLevelsAsCheckboxObjects(List<String> checked) {
        List<CheckableRowObject> results = new ArrayList<>();
        for(GradeLevelEnum.GradeLevelType gradeType : GradeLevelEnum.GradeLevelType.values()) {
            boolean isChecked = false;
            if(checked != null) {
                isChecked = checked.contains(gradeType.getCode());
            }

            results.add (new GradeLevelCheckableObject(gradeType, isChecked));
        }

        return results;
    }

    public String getCode() {
        return mGradeType.getCode();
    }
}
