package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;

/**
 * Public profile details. Identity is publicProfileId, not personId.
 */
public class PublicProfileAPIObject extends APIObject
{
    @c_2("person_id")
    public String personId;

    @c_2("public_profile_id")
    public String publicProfileId;

    @c_2("display_name")
    public String displayName;

    @c_2("description")
    public String description;

    @c_2("library_path")
    public String libraryPath;

    @c_2("grade_levels")
    public List<String> gradeLevels;

    @c_2("theme")
    public AppTheme colorTheme;

    @c_2("profile_photo_url")
    public String profilePhotoUrl;

    @Override
    protected String id()
    {
        return publicProfileId;
    }
}
