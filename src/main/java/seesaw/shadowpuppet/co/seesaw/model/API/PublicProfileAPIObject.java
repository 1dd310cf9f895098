/*
 * Holds a public profile decoded from JSON: identity, display text, grade levels, theme and photo
 * URL.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;

public class PublicProfileAPIObject extends APIObject
{
    @SerializedName("person_id")
    public String personId;

    @SerializedName("public_profile_id")
    public String publicProfileId;

    @SerializedName("display_name")
    public String displayName;

    @SerializedName("description")
    public String description;

    @SerializedName("library_path")
    public String libraryPath;

    /**
     * Null when the JSON omits grade_levels.
     */
    @SerializedName("grade_levels")
    public List<String> gradeLevels;

    @SerializedName("theme")
    public AppTheme colorTheme;

    @SerializedName("profile_photo_url")
    public String profilePhotoUrl;

    /**
     * Identity is the public profile id, not personId; the two come from different JSON keys.
     */
    @Override
    protected String id()
    {
        return publicProfileId;
    }
}
