/*
 * Holds a class icon as an icon id and a thumbnail URL. The id "use_abbreviation" stands for a
 * generated icon whose URL is built from a class abbreviation; any other id uses the stored
 * thumbnail. getCurrentIconUrl takes the class from the current Session, while getIconUrlForClass
 * takes it as an argument. The constructor calls getCurrentIconUrl when no id is given, so a class
 * must be set on the Session at that point.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class PredefinedIcon extends APIObject {
    @SerializedName("icon_id")               public String     iconId;
    @SerializedName("thumbnail_url")         private String    thumbnailUrl;

    public String getCurrentIconUrl() {
        MCClass classObject = Session.getInstance().getClassObject();
        // Uses the Session's current class, which must be non-null when the icon is the generated
        // one.
        if (this.iconId.equals("use_abbreviation")) { //Built-in icon with abbreviation
            return "https://dynassets.example/dynassets/class/generate_class_icon?abbr=" + classObject.getClassAbbreviation();
        } else {
            return this.thumbnailUrl;
        }
    }

    /**
     * Same rule as getCurrentIconUrl, but for a class given by the caller, so it does not depend
     * on the Session.
     */
    public String getIconUrlForClass(MCClass classObject) {
        if (this.iconId.equals("use_abbreviation")) { //Built-in icon with abbreviation
            return "https://dynassets.example/dynassets/class/generate_class_icon?abbr=" + classObject.getClassAbbreviation();
        } else {
            return this.thumbnailUrl;
        }
    }

    public boolean isCustomIcon() {
        // True when iconId contains either of two fixed asset URL prefixes; iconId must be
        // non-null.
        return this.iconId.contains("http://legacy-assets.example/") ||
               this.iconId.contains("https://assets.example/");
    }

    public PredefinedIcon(String iconId, String thumbnailUrl) {
        // A null iconId gives the abbreviation icon.
        if (iconId == null) {
            // iconId has to be set before the next line, because getCurrentIconUrl reads it to
            // choose the generated URL.
            this.iconId = "use_abbreviation";
            this.thumbnailUrl = this.getCurrentIconUrl();
        } else {
            this.iconId = iconId;
            this.thumbnailUrl = thumbnailUrl;
        }
    }

    @Override
    protected String id() {
        return iconId;
    }
}
