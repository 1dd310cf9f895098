/*
 * Names the string keys of server-managed feature flags in the map that FeatureFlagManager loads,
 * persists and diffs. Each lookup matches the string value exactly, so the Java identifier may
 * differ from the key. Changing a value makes that flag read as absent.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

/**
 * Repository of constants for all the Feature Flags managed on the server
 */
public class FeatureFlagConstants {

    /**
     * When a key is missing, evaluateFlagForBooleanFeature returns false and
     * evaluateFlagForFeatureName returns null, so an absent flag reads as off rather than failing.
     */
    final public static String DRAWING_CANVAS_AUTOSAVE_CREATIVE_TOOLS = "enable-drawing-canvas-autosave";

    final public static String BACKGROUND_PICKER_CREATIVE_TOOLS = "show-background-picker";

    final public static String REACT_CREATIVE_TOOLS = "react-creative-tools";
    final public static String MULTIPAGE_CREATIVE_TOOLS = "enable-multipage-creative-tools";
    final public static String MAX_PAGES_CREATIVE_TOOLS = "max-pages-creative-tools";
    /**
     * Read by evaluateMaxVideoRecordingDuration, which falls back to 300 when the key is absent or
     * not a Number; a value such as 45.9 is truncated to 45 by intValue.
     */
    final public static String MAX_VIDEO_RECORDING_DURATION = "max-video-recording-duration";
    /**
     * Read by evaluateMaxVideoDuration with a fallback of 600; Gson restores JSON numbers from
     * SharedPreferences as Double, so 600 comes back as 600.0 and intValue still yields 600.
     */
    final public static String MAX_UPLOADABLE_VIDEO_DURATION = "max-uploadable-video-duration";
    /**
     * Read by evaluateMaxVideoSizeInBytes, which returns the number as a long or 500 when absent;
     * a string such as "500" fails the Number check and also yields the fallback.
     */
    final public static String MAX_UPLOADABLE_VIDEO_SIZE = "max-video-size-creative-tools";
    /**
     * Byte limit for imported PDF and audio files, read by evaluateMaxFileSizeInBytes.
     */
    final public static String MAX_UPLOADABLE_FILE_SIZE = "max-file-size-creative-tools";
    final public static String ENABLE_VIDEO_TRANSCODER = "android-client-video-transcoder";
    final public static String CANVAS_VIDEO_CREATIVE_TOOLS = "enable-canvas-video";
    final public static String CANVAS_OBJECT_LOCKING = "canvas-object-locking";
    final public static String ENABLE_CREATIVE_TOOLS_PDF_IMPORT = "enable-creative-tools-pdf-import";

    public final static String DISABLE_PAGE_LIMIT = "disable-page-limit";

    public final static String LOG_CANVAS_ASSETS_UPLOAD_PROGRESS = "log-canvas-assets-upload-progress";

    public static final String STUDENT_LOGIN_FLOW_V2 = "bts-student-login-flow-v-2";

    public static final String LOG_ONE_UP_TIMING = "log-1-up-loading-time";

    public final static String ONE_TO_ONE_SIGN_IN_SWITCHER = "1-to-1-sign-in-student-switcher";

    /**
     * This key uses underscores where most neighbours use hyphens; the lookup is exact, so the two
     * spellings would be different flags.
     */
    public final static String ALLOW_PROMPT_COMMUNITY_SUBMISSIONS = "allow_prompt_community_submissions";
    public final static String REVISE_AND_RESUBMIT = "revise-and-resubmit-flow";
    public final static String ALLOW_CANVAS_INTERACTION_BEHIND_PENS = "allow-canvas-interaction-behind-pens";

    final public static String ENABLE_PROMPT_LIBRARY_V2 = "enable_prompt_library_v2";

    public static final String FILTER_ACTIVITY_FEED_CALENDAR_VIEW = "activity-calendar";

    public static final String FILTER_STUDENT_DRAFT_RESPONSE_IN_ACTIVITY_FEED = "filter-student-draft-response-in-activity-feed";

    public static final String FIlTER_ACTIVITY_FEED_IN_FOLDERS = "filter-activity-feed-in-folders";

    public static final String ENABLE_RATING_SCALE_CLASS_SETTING = "show-rating-scale-class-setting";

    public final static String NEW_ADD_STUDENT_FLOW = "new-add-student-flow";
    public final static String INVITE_TEACHERS_IN_SCHOOL_SELECTION_FLAG = "teacher-invite-banner-in-school-selection";

    public final static String ENABLE_EXPLICIT_DRAFTS = "enable-explicit-drafts";
    public final static String ENABLE_MULTIPAGE_GLOBAL_UNDO_REDO = "enable-multipage-global-undo-redo";
    public final static String SHAPES_CREATIVE_TOOLS = "enable-shapes-creative-tool";
    public final static String ENABLE_COLLAPSED_CONTEXT_MENU = "enable-collapsed-context-menu";
    /**
     * The identifier says prompts while the key says activities; readers must go through the
     * constant, since only the string is searched for.
     */
    public final static String ENABLE_RELATED_PROMPTS = "enable-related-activities";
    public final static String ENABLE_SKILLS_FLOW_IMPROVEMENTS = "skills-activity-share-flow-and-approval-flow-improvements";

    public final static String ENABLE_POST_CONSUMPTION_CLICKMAP = "post-consumption-click-map";

    public final static String UPDATE_THUMBNAILS_MORE_OFTEN = "update-page-thumbnails-more-often";

    public final static String ENABLE_LINKS_CREATIVE_TOOLS = "enable-links-creative-tools";

    public final static String STUDENT_ACTIVITY_LINK="student-activity-link";

    public final static String ENABLE_PROMPT_COLLECTIONS="enable_prompt_collections";
    public final static String ENABLE_PROMPT_COLLECTIONS_EDITING="enable_prompt_collections_editing";

    public final static String SHOW_LABEL_STYLING = "show-label-styling-menu";

    public final static String ENABLE_FLIPPED_ROTATION_HANDLE = "enable-flipped-rotation-handle";

    public final static String ENABLE_CONTRIBUTE_BANNER = "enable-contribute-banner";

    public final static String SAMPLE_STUDENT_ENABLED = "enable_sample_student";

    public final static String FEED_THUMBNAIL_SIZE = "feed-thumbnail-size";

    public final static String ENABLE_PAN_AND_ZOOM = "pan-and-zoom-enabled";

    public final static String ENABLE_SHOW_HIDE_BUTTON = "enable-show-hide-tools-button";
}
