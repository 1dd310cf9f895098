package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.DrawingLabelDecalStyle;

public class LabelStylesResponse extends APIObject {

    @c_2("sections")
    public List<LabelStylesObjects> sections;

    @Override
    protected String id() {
        return null;
    }


    /**
     * Non-static inner class, so every instance is tied to an enclosing LabelStylesResponse.
     */
    public class LabelStylesObjects extends APIObjectList<DrawingLabelDecalStyle> {
        /**
         * Returns the list's own objects field, so changes to the result change this list.
         */
        public List<DrawingLabelDecalStyle> getStyles() {
            return this.objects;
        }
    }
}
