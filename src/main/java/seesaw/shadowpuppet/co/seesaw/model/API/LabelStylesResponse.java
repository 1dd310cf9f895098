/*
 * Gson-mapped list of label style sections, each section being an APIObjectList of
 * DrawingLabelDecalStyle; the response itself has no identifier.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalStyle;

public class LabelStylesResponse extends APIObject {

    @SerializedName("sections")
    public List<LabelStylesObjects> sections;

    @Override
    protected String id() {
        return null;
    }


    public class LabelStylesObjects extends APIObjectList<DrawingLabelDecalStyle> {
        /**
         * Returns the inherited objects field itself, so callers share that list rather than
         * receive a copy.
         */
        public List<DrawingLabelDecalStyle> getStyles() {
            return this.objects;
        }
    }
}
