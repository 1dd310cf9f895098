/*
 * Holds the app-wide sign-in state as one eagerly created singleton: who is signed in and in which
 * role, the current class, the feed and prompt filters, the menu, and account extras. All of this
 * lives in a private SessionData that is written to shared preferences as Gson JSON after most
 * changes. setup must run first, since it opens the preferences and restores the saved JSON;
 * login, loginWithClassCodeResponse and logout then replace that state, and refreshDashboardInfo
 * fetches the role's dashboard and folds it in through the matching mergeDashboardInfo overload.
 * The role predicates check SessionData.hasLogin plus the stored type, and most defaults and
 * getters are chosen from them. The layout type, the last sign-in emails, the canvas auto-save and
 * a creative-tools marker use their own preference keys, outside the session JSON.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.SeesawApplication;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountSettingsConfigs;
import seesaw.shadowpuppet.co.seesaw.model.API.ClassDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.FeatureButton;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.model.API.JoinClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ParentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;
import seesaw.shadowpuppet.co.seesaw.model.API.settings.ObjectCreationLimits;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPerson;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusFeatureAccess;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class Session {


    /**
     * Preference key holding the whole SessionData as JSON, written by synchronize and read back
     * by restoreSession.
     */
    public static final String SESSION_DATA_KEY = "MCSessionDataKey";
    /**
     * Kept outside the session JSON, so login and logout leave the chosen layout untouched.
     */
    private static final String SESSION_LAYOUT_TYPE_KEY = "MCSessionLayoutTypeKey";
    public static final String SESSION_PREVIOUS_PARENT_EMAIL = "MCSessionPreviousEmailKey";
    public static final String SESSION_PREVIOUS_STUDENT_EMAIL = "MCSessionPreviousStudentEmailKey";
    /**
     * Teacher and parent share one stored key, so whichever of those two roles signed in last
     * supplies the remembered email for both.
     */
    public static final String SESSION_PREVIOUS_TEACHER_EMAIL = SESSION_PREVIOUS_PARENT_EMAIL;
    /**
     * Created eagerly by an empty constructor; it holds no preferences and no data until setup
     * runs.
     */
    private static Session ourInstance = new Session();
    /**
     * Stored as an int outside the session JSON; when the key is absent, reads return -1, which
     * means no creative-tools state is pending.
     */
    private static final String SESSION_DEBUG_LAST_CREATIVE_TOOLS_STATE_KEY = "MCDebugLastCreativeToolsStateKey";
    /**
     * The canvas auto-save lives outside the session JSON, like the debug key, so it survives
     * logout and a restart.
     */
    private static final String SESSION_AUTO_SAVE_DATA_KEY = "MCSessionAutoSaveDataKey";
    private static final String SESSION_AUTO_SAVE_TIME_KEY = "MCSessionAutoSaveTimeKey";
    private static final String SESSION_AUTO_SAVE_EDIT_MODE_KEY = "MCSessionAutoSaveEditModeKey";


    /**
     * Picks the prompt filter for the current role, so callers must already have set the type,
     * token, person and feed filters. Teachers get SHARED_TO_CLASS, a shared class-code device
     * gets ALL, and a specific student gets TO_DO or NEEDS_RESPONSE depending on the boolean
     * feature flag. Any other state, such as a parent or a signed-out session, reaches the
     * AssertionError.
     */
    private static PromptsUtils.FilterType getDefaultPromptFilterType() {
        Session instance = Session.getInstance();
        if (instance.isTeacherSession()) {
            return PromptsUtils.FilterType.SHARED_TO_CLASS;
        }
        if (instance.isClassroomSharedDeviceSession()) {
            return PromptsUtils.FilterType.ALL;
        }
        if (instance.isLoggedInAsSpecificStudent()) {
            FeatureFlagManager flagManager = FeatureFlagManager.getInstance();
            if (flagManager.evaluateFlagForBooleanFeature("filter-student-draft-response-in-activity-feed")) {
                return PromptsUtils.FilterType.TO_DO;
            } else {
                return PromptsUtils.FilterType.NEEDS_RESPONSE;
            }
        }
        throw new java.lang.AssertionError();
    }


    public static Session getInstance() {
        return ourInstance;
    }


    /**
     * Maps a session type to the role string used at sign-in. CLASSROOM and UNKNOWN have no such
     * role and return null, whereas getCurrentServerRole reports "class_code" for classroom.
     */
    public static String getLoginRoleForSessionType(Session.SessionType type) {
        switch (type) {
            case TEACHER:
                return "teacher";
            case PARENT:
                return "parent";
            case STUDENT:
                return "student";
            case CLASSROOM:
                return null;
            case UNKNOWN:
                return null;
        }

        throw new AssertionError("Invalid session type");
    }


    /**
     * Opened in setup; every preference read and write in this class goes through it.
     */
    private SharedPreferences mSharedPreferences;
    private SeesawApplication mApplication;
    /**
     * The in-flight dashboard request, kept so that a new refresh or a logout can cancel it.
     */
    private NetworkAdaptor.APICallback mDashboardRequestCallback;
    /**
     * Live session state: setup creates it, restoreSession may replace it, login, logout and the
     * merges change it in place, and synchronize writes it out whole.
     */
    private SessionData mSessionData;


    private Session() {
    }

    /**
     * A stored value of 0 or above means creative tools were still marked as open when the process
     * ended. The value is mapped back to its enum through the sparse array and reported with that
     * state's message, then cleared so the same leftover is reported only once.
     */
    public void checkSessionDebugLastCreativeToolsStateKey() {
        int creativeToolsStateValue = mSharedPreferences.getInt(SESSION_DEBUG_LAST_CREATIVE_TOOLS_STATE_KEY, -1);
        if (creativeToolsStateValue >= 0) {
            // Creative tools was not cleanly closed
            DebugInfoCreativeToolsState state = DebugInfoCreativeToolsState.getCreativeToolsStateByValue(creativeToolsStateValue);
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("state", state);
            NetworkAdaptor.logDebugInfoWithPayload("creative_tools_terminated_in_background", state.getMessage(), payload);
            clearSessionDebugLastCreativeToolsStateKey();
        }
    }

    /**
     * Removing the key makes reads fall back to the -1 default, so
     * checkSessionDebugLastCreativeToolsStateKey finds nothing to report.
     */
    public void clearSessionDebugLastCreativeToolsStateKey() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.remove(SESSION_DEBUG_LAST_CREATIVE_TOOLS_STATE_KEY);
        editor.apply();
    }

    /**
     * The persisted part of the session: Gson writes and reads every field here, so a new field is
     * saved automatically, and a renamed field is not read back from JSON saved under the old
     * name.
     */
    private static class SessionData {
        private SessionType mType;
        private String mSessionToken;
        private Person mPerson;
        /**
         * Set only by class-code login and cleared by person login; hasLogin uses it to validate a
         * CLASSROOM session.
         */
        private MCClass mClassObject;
        /**
         * Starts non-null; login replaces it with a fresh instance, and restoreSession refills it
         * when the saved JSON lacks it.
         */
        private UserInfo mUserInfo = new UserInfo();
        private FeatureButton mFeatureButton;
        /**
         * Owns the current class: Session.getClassObject reads the class from here, not from
         * mClassObject.
         */
        private FeedFilters mFeedFilters;
        private PromptsUtils.FilterType mPromptFilterType;
        private MenuType mMenuType;
        private APIObjectList<String> mPromptLibraryAudiences;
        private GDPRDataProtections mDataProtections;
        private PlusInfo mPlusInfo;
        private Prompt mRecentlyAddedPrompt;
        private PlusFeatureAccess mPlusFeatureAccess;


        /**
         * Unwraps the API list, or returns null when no audiences have been merged.
         */
        public List<String> getPromptLibraryAudiences() {
            return mPromptLibraryAudiences != null ? mPromptLibraryAudiences.objects : null;
        }

        public Prompt getRecentlyAddedPrompt() {
            return mRecentlyAddedPrompt;
        }

        /**
         * A session counts as logged in only with a token plus the object its type needs: the
         * class for CLASSROOM, the person for the three person types. A null or UNKNOWN type is
         * never logged in.
         */
        public boolean hasLogin() {
            if (mSessionToken == null) {
                return false;
            } else if (mType == SessionType.CLASSROOM) {
                return mClassObject != null;
            } else if (mType == SessionType.TEACHER) {
                return mPerson != null;
            } else if (mType == SessionType.PARENT) {
                return mPerson != null;
            } else if (mType == SessionType.STUDENT) {
                return mPerson != null;
            }
            return false;
        }

        /**
         * Rebuilds feed filter state after restoreSession swaps in the saved data. A teacher with
         * no saved class falls back to the first entry of the unsorted teachClassList, which must
         * not be empty.
         */
        public void restoreFeedFilters() {
            if (mFeedFilters == null) {
                mFeedFilters = new FeedFilters();
            }
            if (mType == SessionType.TEACHER) {
                if (mFeedFilters.getClassObject() == null) {
                    // initialize feed filter if no state exists
                    mFeedFilters.restore(mPerson.teachClassList.objects.get(0));
                }
            } else if (mType == SessionType.PARENT) {
                // nothing to do here
            } else if (mType == SessionType.CLASSROOM) {
                // A single-student classroom is always restored again with the class and the
                // signed-in person, replacing whatever filter state was saved.
                if (mClassObject.getSignInMode() == MCClass.SignInMode.SINGLE_STUDENT) {
                    mFeedFilters.restore(mClassObject, mPerson);
                } else if (mFeedFilters.getClassObject() == null) {
                    // initialize feed filter if no state exists
                    mFeedFilters.restore(mClassObject);
                }
            } else if (mType == SessionType.STUDENT) {
                // A student keeps the saved class. The person is passed only when the class, the
                // person and hidden approved items are all present; for example,
                // approvedItemsVisibleToClass true leads to restore(class, null).
                MCClass currentClass = mFeedFilters.getClassObject();
                if (currentClass == null || mPerson == null || currentClass.approvedItemsVisibleToClass) {
                    mFeedFilters.restore(currentClass, null);
                } else {
                    mFeedFilters.restore(currentClass, mPerson);
                }
            }
        }

        public void setRecentlyAddedPrompt(Prompt prompt) {
            this.mRecentlyAddedPrompt = prompt;
        }
    }


    /**
     * Stored in SessionData.mType; UNKNOWN is the value logout sets.
     */
    public enum SessionType {
        UNKNOWN,
        CLASSROOM,
        TEACHER,
        PARENT,
        STUDENT
    }


    /**
     * The main screen being shown. It is saved in the session JSON and reset to getDefaultMenuType
     * on login, and on restore for every role except parents.
     */
    public enum MenuType {
        UNKNOWN,
        ADD_ITEM,
        FEED,
        FEED_CALENDAR,
        PROMPTS_CALENDAR,
        UNAPPROVED_ITEMS,
        BLOG_ITEMS,
        ACTIVITY_CENTER,
        PROMPTS,
        SKILLS_GRID,
    }

    /**
     * Persisted as its int value under its own preference key; the static sparse array maps stored
     * ints back to constants.
     */
    public enum LayoutType {
        UNKNOWN(0),
        BOTTOM_TAB(1),
        RIGHT_PANEL(2);

        private int mValue;
        private static SparseArray<LayoutType> mSparseArray = new SparseArray<>();

        static {
            for (LayoutType type : LayoutType.values()) {
                mSparseArray.put(type.getValue(), type);
            }
        }

        LayoutType(int value) {
            this.mValue = value;
        }

        /**
         * Returns null for an int with no constant, so getLayoutType yields null for any stored
         * value other than 0, 1 or 2.
         */
        private static LayoutType getLayoutTypeByValue(int value) {
            return mSparseArray.get(value);
        }

        private int getValue() {
            return mValue;
        }
    }

    /**
     * Posted by setMenuType when asked to dispatch, carrying the menu type before and after the
     * change.
     */
    public static class SessionMenuViewDidChangeEvent {
        public MenuType fromMenuType;
        public MenuType toMenuType;

        public SessionMenuViewDidChangeEvent(MenuType fromMenuType, MenuType toMenuType) {
            this.fromMenuType = fromMenuType;
            this.toMenuType = toMenuType;
        }
    }

    public static class SessionDidExpireEvent {
        public NetworkAdaptor.Error error;

        public SessionDidExpireEvent(NetworkAdaptor.Error error) {
            this.error = error;
        }
    }

    /**
     * Posted with no data after dashboard merges, child removals and plus-info updates, once the
     * new state has been saved.
     */
    public static class SessionDidRefreshEvent {
    }

    /**
     * Per-account extras: login starts an empty one, and role dashboards replace it through
     * generateUserInfo.
     */
    public static class UserInfo {
        public boolean isRejectedUnapprovedBlogItemWarningDisabled;
        public ObjectCreationLimits objectCreationLimits;
        public AccountSettingsConfigs accountSettingsConfigs;
    }

    /**
     * The int values are the ones stored under the debug preference key, so they must stay unique;
     * the static sparse array maps them back to constants.
     */
    public enum DebugInfoCreativeToolsState {
        IN_USE(0, "Android: App terminated while in background with creative tools open"),
        OPEN_EXTERNAL_LINK(1, "Android: User opened external link from creative tools, app terminated on return");

        private int mValue;
        private String mMessage;
        private static SparseArray<DebugInfoCreativeToolsState> mSparseArray = new SparseArray<>();

        static {
            for (DebugInfoCreativeToolsState state : DebugInfoCreativeToolsState.values()) {
                mSparseArray.put(state.getValue(), state);
            }
        }

        DebugInfoCreativeToolsState(int value, String message) {
            this.mValue = value;
            this.mMessage = message;
        }

        public static DebugInfoCreativeToolsState getCreativeToolsStateByValue(int value) {
            return mSparseArray.get(value);
        }

        public String getMessage() {
            return mMessage;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * refreshDashboardInfo calls sessionWillMergeDashboardInfo just before merging a response,
     * sessionDidMergeDashboardInfo after it, and failedToRefreshSessionInfo when the request
     * fails.
     */
    public interface SessionRefreshCallback {
        void sessionDidMergeDashboardInfo();
        void sessionWillMergeDashboardInfo();
        void failedToRefreshSessionInfo(NetworkAdaptor.Error error);
    }


    public SeesawApplication getApplication() {
        return mApplication;
    }


    /**
     * The edit mode recorded when the last persistent auto-save started, or null if none was.
     */
    public CanvasAutoSave.EditMode getAutoSaveEditMode() {
        // A stored name that matches no EditMode constant makes valueOf throw
        // IllegalArgumentException.
        String editMode = mSharedPreferences.getString(SESSION_AUTO_SAVE_EDIT_MODE_KEY, null);
        return editMode != null ? CanvasAutoSave.EditMode.valueOf(editMode) : null;
    }


    /**
     * Milliseconds since the epoch of the last auto-save write. 0 when nothing was saved, so the
     * elapsed time then exceeds any restore limit.
     */
    public long getAutoSaveTime() {
        return mSharedPreferences.getLong(SESSION_AUTO_SAVE_TIME_KEY, 0);
    }


    /**
     * The current class comes from the feed filters, so this throws NullPointerException once
     * logout has set the feed filters to null.
     */
    public MCClass getClassObject() {
        return mSessionData.mFeedFilters.getClassObject();
    }


    /**
     * The signed-in student's person id in single-student classroom mode, otherwise null.
     */
    public String getClassroomSingleStudentUserId() {
        return isClassroomSingleStudentMode() ? getPerson().personId : null;
    }


    /**
     * Role string sent to the server for the live session; class-code devices report "class_code"
     * and a signed-out session reports "invalid".
     */
    public String getCurrentServerRole() {
        switch (getSessionType()) {
            case TEACHER:
                return "teacher";
            case PARENT:
                return "parent";
            case STUDENT:
                return "student";
            case CLASSROOM:
                return "class_code";
            default:
                return "invalid";
        }
    }


    /**
     * Parents keep their theme on their person; every other role themes the current class, which
     * must be non-null.
     */
    public AppTheme getCurrentTheme() {
        if (isParentSession()) {
            return getPerson().getAppTheme();
        }
        return this.getClassObject().getAppTheme();
    }


    /**
     * Needs the feed filters already set, because a teacher whose filter is on the unapproved feed
     * starts on UNAPPROVED_ITEMS. The other signed-in roles get FEED, and a signed-out session
     * gets UNKNOWN.
     */
    public MenuType getDefaultMenuType() {
        if (Session.getInstance().isTeacherSession()) {
            if (Session.getInstance().getFeedFilters().isUnapprovedFeed()) {
                return MenuType.UNAPPROVED_ITEMS;
            } else {
                return MenuType.FEED;
            }
        } else if (Session.getInstance().isClassroomSession()) {
            return MenuType.FEED;
        } else if (Session.getInstance().isStudentSession()) {
            return MenuType.FEED;
        } else if (Session.getInstance().isParentSession()) {
            return MenuType.FEED;
        } else {
            return MenuType.UNKNOWN;
        }
    }


    public FeatureButton getFeatureButton() {
        return mSessionData.mFeatureButton;
    }


    public FeedFilters getFeedFilters() {
        return mSessionData.mFeedFilters;
    }


    public GDPRDataProtections getGDPRProtections() {
        return mSessionData.mDataProtections;
    }


    /**
     * Reads with UNKNOWN's value 0 as the default, so a layout that was never set returns UNKNOWN
     * rather than null.
     */
    public LayoutType getLayoutType() {
        int layoutTypeValue = mSharedPreferences.getInt(SESSION_LAYOUT_TYPE_KEY, LayoutType.UNKNOWN.getValue());
        return LayoutType.getLayoutTypeByValue(layoutTypeValue);
    }

    public MenuType getMenuType() {
        return mSessionData.mMenuType;
    }


    public Person getPerson() {
        return mSessionData.mPerson;
    }


    public PlusFeatureAccess getPlusFeatureAccess() {
        return mSessionData.mPlusFeatureAccess;
    }


    public PlusInfo getPlusInfo() {
        return mSessionData.mPlusInfo;
    }


    /**
     * CLASSROOM and UNKNOWN have no stored email and return null; teacher and parent read the same
     * key.
     */
    public String getPreviousSignInEmailAddress(SessionType type) {
        String key = null;
        switch (type) {
            case TEACHER:
                key = SESSION_PREVIOUS_TEACHER_EMAIL;
                break;
            case PARENT:
                key = SESSION_PREVIOUS_PARENT_EMAIL;
                break;
            case STUDENT:
                key = SESSION_PREVIOUS_STUDENT_EMAIL;
                break;
            case CLASSROOM:
            case UNKNOWN:
            default:
                break;
        }
        return key != null ? mSharedPreferences.getString(key, null) : null;
    }


    public List<String> getPromptLibraryAudiences() {
        return mSessionData.getPromptLibraryAudiences();
    }


    public PromptsUtils.FilterType getPromptsFilterType() {
        return mSessionData.mPromptFilterType;
    }


    public Prompt getRecentlyAddedPrompt() {
        return mSessionData.getRecentlyAddedPrompt();
    }


    public String getSessionToken() {
        return mSessionData.mSessionToken;
    }


    public SessionType getSessionType() {
        return mSessionData.mType;
    }


    public UserInfo getUserInfo() {
        return mSessionData.mUserInfo;
    }


    /**
     * Signed in as a person with an account; class-code devices are excluded.
     */
    public boolean hasAuthenticatedUser() {
        return isParentSession() || isTeacherSession() || isStudentSession();
    }


    /**
     * Any signed-in role, class-code devices included.
     */
    public boolean hasValidSession() {
        return isParentSession() || isTeacherSession() || isClassroomSession() || isStudentSession();
    }


    /**
     * Teachers always see the blog; other roles see it only when a current class exists and its
     * blog status is ENABLED.
     */
    public boolean isBlogFeatureVisible() {
        return isTeacherSession() || (getClassObject() != null && (getClassObject().getClassBlogStatus() == MCClass.ClassBlogStatus.ENABLED));
    }

    /**
     * True only on a class-code session whose class signs in by class code and hides approved
     * items from the class.
     */
    public boolean isClassroomAddOnlyMode() {
        return isClassroomSession()
                && getClassObject().getSignInMode() == MCClass.SignInMode.CLASS_CODE
                && !getClassObject().approvedItemsVisibleToClass;
    }


    /**
     * Roles that work inside a class; parents are the one signed-in role left out.
     */
    public boolean isClassroomAppSession() {
        return isTeacherSession() || isClassroomSession() || isStudentSession();
    }


    /**
     * Checks hasLogin first, which stops getClassObject from touching feed filters that logout has
     * set to null.
     */
    public boolean isClassroomSession() {
        return mSessionData.hasLogin() && mSessionData.mType == SessionType.CLASSROOM && getClassObject() != null;
    }


    /**
     * A class-code device with no person signed in, shared by the whole class.
     */
    public boolean isClassroomSharedDeviceSession() {
        return isClassroomSession() && Session.getInstance().getPerson() == null;
    }

    /**
     * Needs both the class's SINGLE_STUDENT sign-in mode and a signed-in person.
     */
    public boolean isClassroomSingleStudentMode() {
        return isClassroomSession()
                && getClassObject().getSignInMode() == MCClass.SignInMode.SINGLE_STUDENT
                && getPerson() != null;
    }


    public boolean isLoggedInAsSpecificStudent() {
        return isStudentSession() || isClassroomSingleStudentMode();
    }


    /**
     * Unlike isLoggedInAsSpecificStudent, this also counts a class-code device shared by the class.
     */
    public boolean isLoggedInAsStudentInAnyMode() {
        return isStudentSession() || isClassroomSession();
    }


    public boolean isNotificationCenterVisible() {
        return isTeacherSession() || isStudentSession() || isClassroomSingleStudentMode() || isParentSession();
    }


    /**
     * Any class-code session with a person; unlike isClassroomSingleStudentMode, it does not check
     * the class's sign-in mode.
     */
    public boolean isOneToOneSession() {
        return mSessionData.hasLogin() && mSessionData.mType == SessionType.CLASSROOM && getPerson() != null;
    }


    public boolean isParentSession() {
        return mSessionData.hasLogin() && mSessionData.mType == SessionType.PARENT && getPerson() != null;
    }


    /**
     * Both the prompts list and its calendar view count as the prompts menu.
     */
    public boolean isPromptsMenuType() {
        return mSessionData.mMenuType == MenuType.PROMPTS || mSessionData.mMenuType == MenuType.PROMPTS_CALENDAR;
    }


    /**
     * Whether the new messaging is turned on for this account, by the "enable-reloaded-messaging"
     * flag from the dashboard.
     */
    public boolean isReloadedMessagingEnabled() {
        return FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("enable-reloaded-messaging");
    }


    public boolean isStudentSession() {
        return mSessionData.hasLogin() && mSessionData.mType == SessionType.STUDENT && getPerson() != null;
    }


    public boolean isTeacherSession() {
        return mSessionData.hasLogin() && mSessionData.mType == SessionType.TEACHER && getPerson() != null;
    }


    /**
     * Person sign-in with no preferred class, so a student starts on their first sorted class.
     */
    public void login(Person person, String token, SessionType type) {
        login(person, token, type, null);
    }


    /**
     * Resets the role's state in place: mClassObject is cleared because person roles take their
     * class from the feed filters, and user info and filters start fresh. These fields must be set
     * before getDefaultPromptFilterType and getDefaultMenuType run, because both read them.
     */
    public void login(Person person, String token, SessionType type, String classId) {
        mSessionData.mPerson = person;
        mSessionData.mSessionToken = token;
        mSessionData.mType = type;
        mSessionData.mClassObject = null;
        mSessionData.mUserInfo = new UserInfo();
        mSessionData.mFeedFilters = new FeedFilters();

        String key = null;
        switch (type) {
            case TEACHER:
                // set class to first teacher class
                mSessionData.mFeedFilters.restore(person.getSortedTeachClassList().get(0));
                mSessionData.mPromptFilterType = Session.getDefaultPromptFilterType();
                key = SESSION_PREVIOUS_TEACHER_EMAIL;
                break;
            case PARENT:
                // nothing to set
                key = SESSION_PREVIOUS_PARENT_EMAIL;
                break;
            case STUDENT:
                // set class to first student class if no class id is specified
                List<MCClass> attendClassList = person.getSortedAttendClassList();
                MCClass attendClass = person.getSortedAttendClassList().get(0);
                if (classId != null) {
                    for (MCClass mcClass : attendClassList) {
                        if (mcClass.id().equals(classId)) {
                            attendClass = mcClass;
                            break;
                        }
                    }
                }
                // When approved items are visible to the class, the filters are restored with the
                // class alone; otherwise the student is passed as well.
                if (attendClass.approvedItemsVisibleToClass) {
                    mSessionData.mFeedFilters.restore(attendClass);
                } else {
                    mSessionData.mFeedFilters.restore(attendClass, person);
                }
                mSessionData.mPromptFilterType = Session.getDefaultPromptFilterType();
                key = SESSION_PREVIOUS_STUDENT_EMAIL;
                break;
            default:
                break;
        }

        // Remembers the email to prefill the next sign-in for this role; skipped for classroom and
        // unknown types and for a person with no email.
        if (key != null && person.email != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(key, person.email);
            editor.apply();
        }

        mSessionData.mMenuType = getDefaultMenuType();
        // Saved only after the menu type is set, so the written JSON holds the complete new
        // session.
        synchronize();
    }


    /**
     * Class-code sign-in with no person, which gives a shared device.
     */
    public void loginWithClassCodeResponse(JoinClassResponse response) {
        loginWithClassCodeResponse(response, null);
    }


    /**
     * With the token null, hasLogin fails, so every role predicate returns false and
     * restoreSession will not bring this session back. Fields not cleared here, such as the class
     * object, menu type and user info, stay in memory and in the saved JSON.
     */
    public void logout() {
        if (mDashboardRequestCallback != null) {
            mDashboardRequestCallback.cancel();
        }
        // remember the session kind before the session data is cleared
        boolean wasParentSession = isParentSession();
        mSessionData.mPerson = null;
        mSessionData.mSessionToken = null;
        mSessionData.mType = SessionType.UNKNOWN;
        mSessionData.mFeedFilters = null;
        mSessionData.mPromptFilterType = null;
        mSessionData.mRecentlyAddedPrompt = null;
        mSessionData.mDataProtections = null;
        mSessionData.mPlusFeatureAccess = null;
        mSessionData.mPlusInfo = null;

        // A parent session resets family notification counts; every other case, including a
        // session that was already signed out, resets class counts.
        if (wasParentSession) {
            FamilyNotificationCountManager.getInstance().reset();
        } else {
            ClassNotificationCountManager.getInstance().reset();
        }
        PromptLibraryUtils.clearPromptPromoValueInPrefs(mApplication);
        synchronize();
    }


    /**
     * Teacher refresh replaces the person and the account extras wholesale. The current class is
     * found by id in the new teach list and merged into the existing object, so references to it
     * stay current; a class no longer listed is left as it was. A current class is required.
     */
    public void mergeDashboardInfo(TeacherDashboardInfoResponse response) {
        mSessionData.mPerson = response.teacher;
        mSessionData.mPlusInfo = response.plusInfo;
        mSessionData.mUserInfo = response.generateUserInfo();
        mSessionData.mFeatureButton = response.featureButton;
        mSessionData.mPromptLibraryAudiences = response.promptLibraryAudiences;
        mSessionData.mDataProtections = response.gdprDataProtections;
        mSessionData.mPlusFeatureAccess = response.plusFeatureAccess;

        MCClass teachClass = response.teacher.teachClassList.findObjectById(getClassObject().id());
        if (teachClass != null) {
            getClassObject().mergeClass(teachClass);
        }
        synchronize();
        AppConfig.getInstance().getEventBus().post(new SessionDidRefreshEvent());
    }

    /**
     * A null person gives a shared device, and a person gives a one-to-one session; the token is
     * the class token. The type, class and filters are set before the defaults are computed,
     * because those defaults read them.
     */
    public void loginWithClassCodeResponse(JoinClassResponse response, Person person) {
        mSessionData.mSessionToken = response.classToken;
        mSessionData.mType = SessionType.CLASSROOM;
        mSessionData.mPerson = person;
        mSessionData.mClassObject = response.classObject;
        mSessionData.mFeedFilters = new FeedFilters();
        mSessionData.mFeedFilters.restore(response.classObject, person);

        mSessionData.mMenuType = getDefaultMenuType();
        mSessionData.mPromptFilterType = Session.getDefaultPromptFilterType();
        synchronize();
    }

    /**
     * Only one dashboard request is tracked: the previous one is cancelled, then the role checks
     * run in this order, so a single-student class-code session uses the student dashboard and
     * other class-code sessions use the class dashboard. When no role matches, nothing is sent and
     * the previous, already cancelled callback (or null) is returned.
     */
    public NetworkAdaptor.APICallback refreshDashboardInfo(final SessionRefreshCallback callback) {
        // cancel existing request
        if (mDashboardRequestCallback != null) {
            mDashboardRequestCallback.cancel();
        }
        if (isTeacherSession()) {
            mDashboardRequestCallback = new NetworkAdaptor.APICallback<TeacherDashboardInfoResponse>() {
                @Override
                public void success(TeacherDashboardInfoResponse response) {
                    // Listeners are told before and after the merge, so they can bracket the state
                    // change.
                    callback.sessionWillMergeDashboardInfo();
                    Session.getInstance().mergeDashboardInfo(response);
                    ClassNotificationCountManager.getInstance().resetTeacherCounts(response.counts);
                    callback.sessionDidMergeDashboardInfo();
                    // For teachers, feature flags are updated after the did-merge listeners run;
                    // the other roles update them before.
                    FeatureFlagManager.getInstance().updateFeatureFlags(response.featureFlags);
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    callback.failedToRefreshSessionInfo(error);
                }
            };
            NetworkAdaptor.getTeacherDashboardInfo(mDashboardRequestCallback);
        } else if (isStudentSession() || isClassroomSingleStudentMode()) {
            mDashboardRequestCallback = new NetworkAdaptor.APICallback<StudentDashboardInfoResponse>() {
                @Override
                public void success(StudentDashboardInfoResponse response) {
                    callback.sessionWillMergeDashboardInfo();
                    Session.getInstance().mergeDashboardInfo(response);
                    FeatureFlagManager.getInstance().updateFeatureFlags(response.featureFlags);


                    ClassNotificationCountManager.getInstance().resetStudentCounts(response.counts);
                    callback.sessionDidMergeDashboardInfo();
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    callback.failedToRefreshSessionInfo(error);
                }
            };
            NetworkAdaptor.getStudentDashboardInfo(mDashboardRequestCallback);
        } else if (isClassroomSession()) {
            mDashboardRequestCallback = new NetworkAdaptor.APICallback<ClassDashboardInfoResponse>() {
                @Override
                public void success(ClassDashboardInfoResponse response) {
                    callback.sessionWillMergeDashboardInfo();
                    Session.getInstance().mergeDashboardInfo(response);
                    FeatureFlagManager.getInstance().updateFeatureFlags(response.featureFlags);
                    callback.sessionDidMergeDashboardInfo();
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    callback.failedToRefreshSessionInfo(error);
                }
            };
            // The class dashboard is requested by the current class's classId.
            NetworkAdaptor.getClassDashboardInfo(getClassObject().classId, mDashboardRequestCallback);
        } else if (isParentSession()) {
            mDashboardRequestCallback = new NetworkAdaptor.APICallback<ParentDashboardInfoResponse>() {
                @Override
                public void success(ParentDashboardInfoResponse response) {
                    callback.sessionWillMergeDashboardInfo();
                    Session.getInstance().mergeDashboardInfo(response);
                    FamilyNotificationCountManager.getInstance().mergeParentCounts(response.notificationCounts);
                    FeatureFlagManager.getInstance().updateFeatureFlags(response.featureFlags);
                    callback.sessionDidMergeDashboardInfo();
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    callback.failedToRefreshSessionInfo(error);
                }
            };
            NetworkAdaptor.getFamilyDashboardInfo(mDashboardRequestCallback);
        }
        return mDashboardRequestCallback;
    }

    /**
     * Merges into the existing class only when there is one, but always takes plus access and the
     * feature button from the response.
     */
    public void mergeDashboardInfo(ClassDashboardInfoResponse response) {
        MCClass classObj = getClassObject();
        if (classObj != null) {
            classObj.mergeClass(response.classObj);
        }
        mSessionData.mPlusFeatureAccess = response.classObj.plusFeatureAccess;
        mSessionData.mFeatureButton = response.featureButton;
        synchronize();
        AppConfig.getInstance().getEventBus().post(new SessionDidRefreshEvent());
    }

    /**
     * The student's person and extras are replaced. Plus access comes from the current class's
     * matching entry in the student's class list and stays unchanged when that class is no longer
     * listed.
     */
    public void mergeDashboardInfo(StudentDashboardInfoResponse response) {
        mSessionData.mPerson = response.student;
        mSessionData.mUserInfo = response.generateUserInfo();
        mSessionData.mFeatureButton = response.featureButton;

        // for students, plus feature access is taken from the class object
        MCClass classObj = response.student.attendClassList.findObjectById(getClassObject().id());
        if (classObj != null) {
            getClassObject().mergeClass(classObj);
            mSessionData.mPlusFeatureAccess = classObj.plusFeatureAccess;
        }
        synchronize();
        AppConfig.getInstance().getEventBus().post(new SessionDidRefreshEvent());
    }

    /**
     * Parent refresh leaves plus info, plus access and prompt audiences untouched.
     */
    public void mergeDashboardInfo(final ParentDashboardInfoResponse response) {
        mSessionData.mPerson = response.parent;
        mSessionData.mUserInfo = response.generateUserInfo();
        mSessionData.mFeatureButton = response.featureButton;
        mSessionData.mDataProtections = response.gdprDataProtections;
        synchronize();
        AppConfig.getInstance().getEventBus().post(new SessionDidRefreshEvent());
    }

    /**
     * Removes by id from the signed-in person's children list; state is saved and a refresh
     * announced only when something was removed.
     */
    public void removeChild(Person child) {
        Person teacher = getPerson();
        if (teacher.childrenList.removeObjectById(child.id())) {
            getInstance().synchronize();
            AppConfig.getInstance().getEventBus().post(new SessionDidRefreshEvent());
        }
    }


    /**
     * Like removeChild, but on the family children list of Child objects.
     */
    public void removeFamilyChild(Child child) {
        Person teacher = getPerson();
        if (teacher.getFamilyChildrenList().removeObjectById(child.id())) {
            getInstance().synchronize();
            AppConfig.getInstance().getEventBus().post(new SessionDidRefreshEvent());
        }
    }


    /**
     * Recomputes the role default, so it has the same preconditions as getDefaultPromptFilterType.
     */
    public void resetPromptFilterType(boolean dispatchEvent) {
        setPromptFilterType(Session.getDefaultPromptFilterType(), dispatchEvent);
    }


    /**
     * Saved data replaces the live data only if it parses and passes hasLogin; otherwise the fresh
     * SessionData from setup stays. Parents keep their saved menu and get the default only when it
     * is missing.
     */
    public void restoreSession() {
        String data = mSharedPreferences.getString(SESSION_DATA_KEY, null);
        if (data != null) {
            Gson converter = new Gson();
            SessionData sessionData = null;
            try {
                // Any Gson exception ends the restore and leaves the live data as it was.
                sessionData = converter.fromJson(data, SessionData.class);
            } catch (Exception e) {
                // fail - do not restore session
                return;
            }
            if (sessionData != null && sessionData.hasLogin()) {
                mSessionData = sessionData;
                mSessionData.restoreFeedFilters();
                // JSON without a user info object leaves this null, so it is refilled to keep
                // getUserInfo non-null.
                if (mSessionData.mUserInfo == null) {
                    mSessionData.mUserInfo = new UserInfo();
                }
            }
            if (isTeacherSession() || isClassroomSession() || isStudentSession()) {
                // teacher, student and classroom always start with the default menu and prompt filter
                mSessionData.mMenuType = getDefaultMenuType();
                mSessionData.mPromptFilterType = Session.getDefaultPromptFilterType();
            } else if (isParentSession()) {
                if (mSessionData.mMenuType == null) {
                    mSessionData.mMenuType = getDefaultMenuType();
                }
            }
        }
    }


    /**
     * Stores the canvas snapshot and stamps the save time. It is called from the auto-save timer's
     * background thread; apply() is safe there.
     */
    public void setAutoSaveData(String autoSaveData) {
        // Data and time are put through one editor, so one apply commits them together.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SESSION_AUTO_SAVE_DATA_KEY, autoSaveData);
        editor.putLong(SESSION_AUTO_SAVE_TIME_KEY, Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }


    /**
     * Saves the icon change, then copies the class into the teacher's matching list entry.
     */
    public void setCurrentClassIcon(PredefinedIcon icon) {
        getClassObject().setClassIcon(icon);
        synchronize();
        updateCurrentClassObjectInTeacherList();
    }


    /**
     * For non-parent roles, copying into the teacher list needs a signed-in person with a teach
     * class list.
     */
    public void setCurrentTheme(AppTheme theme) {
        if (isParentSession()) {
            getPerson().setAppTheme(theme);
        } else {
            getClassObject().setAppTheme(theme);
            updateCurrentClassObjectInTeacherList();
        }
        synchronize();
    }

    /**
     * The current class and the matching entry in the teacher's list can be separate objects, as
     * they are after Gson restores the session. Changes to the current class are therefore merged
     * into the entry found by id; when no entry matches, nothing is copied.
     */
    private void updateCurrentClassObjectInTeacherList() {
        MCClass feedFiltersClass = Session.getInstance().getClassObject();
        MCClass classObject = Session.getInstance().getPerson().teachClassList.findObjectById(feedFiltersClass.id());
        if (classObject != null) {
            classObject.mergeClass(feedFiltersClass);
        }
    }


    /**
     * Records the edit mode of a canvas that starts a persistent auto-save. The auto-save logs
     * report it.
     */
    public void setFlagsForPersistentAutoSave(CanvasAutoSave.EditMode editMode) {
        // Stored by enum name so getAutoSaveEditMode can map it back with valueOf.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SESSION_AUTO_SAVE_EDIT_MODE_KEY, editMode.name());
        editor.apply();
    }


    /**
     * Written under its own key rather than through synchronize.
     */
    public void setLayoutType(LayoutType type) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(SESSION_LAYOUT_TYPE_KEY, type.getValue());

        editor.apply();
    }

    /**
     * The event is posted before the change is saved.
     */
    public void setMenuType(MenuType type, boolean dispatchEvent) {
        MenuType fromMenuType = mSessionData.mMenuType;
        mSessionData.mMenuType = type;
        if (dispatchEvent) {
            SessionMenuViewDidChangeEvent event = new SessionMenuViewDidChangeEvent(fromMenuType, mSessionData.mMenuType);
            AppConfig.getInstance().getEventBus().post(event);
        }
        synchronize();
    }


    /**
     * Changes memory only; the person is written out by the next synchronize.
     */
    public void setPerson(Person person) {
        mSessionData.mPerson = person;
    }


    /**
     * The filter type itself is posted as the event object.
     */
    public void setPromptFilterType(PromptsUtils.FilterType filterType, boolean dispatchEvent) {
        mSessionData.mPromptFilterType = filterType;
        if (dispatchEvent) {
            AppConfig.getInstance().getEventBus().post(filterType);
        }
        synchronize();
    }


    /**
     * Kept in memory until the next synchronize saves it; logout clears it.
     */
    public void setRecentlyAddedPrompt(Prompt recentlyAddedPrompt) {
        mSessionData.setRecentlyAddedPrompt(recentlyAddedPrompt);
    }

    /**
     * Marks creative tools as being in a given state until the key is cleared; a value still
     * present is reported by checkSessionDebugLastCreativeToolsStateKey.
     */
    public void setSessionDebugLastCreativeToolsStateKey(DebugInfoCreativeToolsState state) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(SESSION_DEBUG_LAST_CREATIVE_TOOLS_STATE_KEY, state.getValue());
        editor.apply();
    }

    /**
     * Updates the live feed filters without saving; it requires a session that has filters.
     */
    public void setStudentFilter(AbstractPerson person) {
        mSessionData.mFeedFilters.setStudentFilter(person);
    }


    /**
     * Must run before any other instance method, because it creates the data and opens the private
     * preferences that every method uses. Restoring last means a valid saved session is live as
     * soon as setup returns.
     */
    public void setup(SeesawApplication application) {
        mSessionData = new SessionData();
        mSharedPreferences = application.getSharedPreferences("SEESAW-PARENTS", Context.MODE_PRIVATE);
        mApplication = application;

        restoreSession();
    }


    /**
     * Writes the whole SessionData as JSON; apply updates the in-memory preferences at once and
     * writes to disk asynchronously. The layout, email, auto-save and debug keys are not part of
     * this write.
     */
    public void synchronize() {
        Gson converter = new Gson();
        String preferenceData = converter.toJson(mSessionData);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SESSION_DATA_KEY, preferenceData);
        editor.apply();
    }


    public void updatePlusInfo(PlusInfo plusInfo) {
        mSessionData.mPlusInfo = plusInfo;
        synchronize();
        AppConfig.getInstance().getEventBus().post(new SessionDidRefreshEvent());
    }

    /**
     * The class is captured when the call is made, so a success applies the new mode to that
     * object even if the current class has changed meanwhile. The server string is set only after
     * the server accepts the change, then it is saved and announced with signInModeChanged. The
     * caller's callback is skipped when it is null or cancelled.
     */
    public void updateSignInMode(final MCClass.SignInMode signInMode, final NetworkAdaptor.APICallback<SingleClassResponse> callback) {
        final MCClass classObject = getInstance().getClassObject();
        NetworkAdaptor.APICallback<SingleClassResponse> signInModeCallback = new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse singleClassResponse) {
                classObject.signInMode = MCClass.getSignInModeServerString(signInMode);
                Session.this.synchronize();
                ClassSettingsActivity.ClassSettingsDidChangeEvent event = new ClassSettingsActivity.ClassSettingsDidChangeEvent();
                event.signInModeChanged = true;
                AppConfig.getInstance().getEventBus().post(event);
                if (callback != null && !callback.isCancelled()) {
                    callback.success(singleClassResponse);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                if (callback != null && !callback.isCancelled()) {
                    callback.failure(error);
                }
            }
        };
        NetworkAdaptor.updateClassSettings(classObject.classId, "student_sign_in_mode", MCClass.getSignInModeServerString(signInMode), signInModeCallback);
    }


    /**
     * Replaces only the token; the role, person and class stay as they are.
     */
    public void updateUserToken(String userToken) {
        mSessionData.mSessionToken = userToken;
        synchronize();
    }
}
