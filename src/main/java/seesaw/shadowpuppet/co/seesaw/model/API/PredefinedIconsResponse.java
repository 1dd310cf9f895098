/*
 * Gson envelope reading the "objects" array straight into an ArrayList of PredefinedIcon rather
 * than an APIObjectList; it reports no id.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;

public class PredefinedIconsResponse extends APIObject {
    @SerializedName("objects")
    public ArrayList<PredefinedIcon> icons;

    @Override
    protected String id() {
        return null;
    }
}
