/*
 * Reads a prompt's list of library audience keys: each has-method checks whether one fixed key is
 * in the list, and the constructor uses two of those checks to build display names once.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.util.ArrayList;
import java.util.List;

public class PromptLibraryAudiences {

    private List<String> mAudiences;
    private List<String> mDisplayNames;

    private static final String AUDIENCE_PUBLIC_LIBRARY = "community_prod_v2";
    private static final String AUDIENCE_AUTHOR = "author";
    private static final String AUDIENCE_SCHOOL_ORG = "org";
    private static final String AUDIENCE_LIBRARY_SUBMISSION_QUEUE = "community_submission_queue";

    private static final String DISPLAY_NAME_AUDIENCE_SCHOOL_ORG = "School Library";
    private static final String DISPLAY_NAME_AUDIENCE_PUBLIC_LIBRARY = "Seesaw Library";

    /**
     * The list is stored as given, not copied, and must not be null, because every has-method
     * calls contains on it.
     */
    public PromptLibraryAudiences(List<String> strings) {
        mAudiences = strings;

        // Names keep school before public order and are not rebuilt later; e.g. keys
        // [community_prod_v2, org] give [School Library, Seesaw Library].
        mDisplayNames = new ArrayList<>();
        if (hasSchoolOrg()) {
            mDisplayNames.add(DISPLAY_NAME_AUDIENCE_SCHOOL_ORG);
        }
        if (hasPublicLibrary()) {
            mDisplayNames.add(DISPLAY_NAME_AUDIENCE_PUBLIC_LIBRARY);
        }
    }

    public boolean hasSchoolOrg() {
        return mAudiences.contains(AUDIENCE_SCHOOL_ORG);
    }

    public boolean hasPublicLibrary() {
        return mAudiences.contains(AUDIENCE_PUBLIC_LIBRARY);
    }

    public boolean hasLibrarySubmissionQueue() {
        return mAudiences.contains(AUDIENCE_LIBRARY_SUBMISSION_QUEUE);
    }

    public boolean hasAuthor() {
        return mAudiences.contains(AUDIENCE_AUTHOR);
    }

    public List<String> getLibraryAudiences() {
        return mAudiences;
    }

    public List<String> getLibraryAudienceDisplayNames() {
        return mDisplayNames;
    }

}
