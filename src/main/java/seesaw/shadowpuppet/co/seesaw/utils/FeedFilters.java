/*
 * Holds the feed filter selection (class, child, child class, blog, tags, student, skill and
 * approval status) and posts an event on the app event bus when most of it changes. Setters and
 * the reset methods clear related filters so combinations stay consistent: picking a blog, for
 * example, drops the student, tag and skill filters. Student and approval defaults come from the
 * Session singleton. Only the class, child and child class fields are serialized. The restore
 * methods change state without posting an event, while every reset(MCClass...) variant posts one.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.ChildClass;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPerson;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Tag;

/**
 * Listeners get this same instance inside each event and read the current values through the
 * getters.
 */
public class FeedFilters implements Serializable {

    /**
     * These three fields are the only ones that survive serialization.
     */
    private MCClass mClassObject;
    private Person mChild;
    private ChildClass mChildClass;

    /**
     * Transient fields read back as null after deserialization. mBlogId may hold the
     * UNKNOWN_CLASS_BLOG_ID sentinel instead of a real id.
     */
    private transient String mBlogId;
    private transient Blog mActiveConnectedBlog;
    private transient AbstractPerson mStudentFilter;
    private transient AbstractPerson mOverrideStudentFilter;
    private transient Tag mJournalFeedTag;
    private transient Tag mPromptFeedTag;
    private transient FeedObjectsController.FeedApprovalStatus mApprovalStatus;
    private transient SkillFilter mSkillFilter;

    /**
     * Sentinel stored when a class blog feed is chosen but the class has no blog id, so isBlogFeed
     * stays true while getBlogId returns null.
     */
    public static final String UNKNOWN_CLASS_BLOG_ID = "unknown.class_blog.id";
    public static final String RESULT_OVERRIDDEN_STUDENT_FILTER = "RESULT_OVERRIDDEN_STUDENT_FILTER";

    /**
     * Teacher sessions default to APPROVED items; every other session defaults to ALL.
     */
    public static FeedObjectsController.FeedApprovalStatus getDefaultApprovalStatus() {
        Session session = Session.getInstance();
        return session.isTeacherSession() ? FeedObjectsController.FeedApprovalStatus.APPROVED : FeedObjectsController.FeedApprovalStatus.ALL;
    }

    /**
     * Returns the session's own person in single-student mode, or for a student whose class does
     * not show approved items to the class; otherwise null, meaning no student filter. The class
     * object is only read for student sessions outside single-student mode.
     */
    public static AbstractPerson getDefaultStudentFilter() {
        Session session = Session.getInstance();
        return (session.isClassroomSingleStudentMode() || (session.isStudentSession() && !session.getClassObject().approvedItemsVisibleToClass)) ? session.getPerson() : null;
    }

    /**
     * Changing blogs clears the student, tag and skill filters and restores the default approval
     * status, then posts the event. It leaves mActiveConnectedBlog alone, so callers must set or
     * clear it first. A null id throws NullPointerException.
     */
    private void setBlogId(String blogId) {
        Preconditions.checkNotNull(blogId);
        mBlogId = blogId;
        mStudentFilter = null;
        mJournalFeedTag = null;
        mPromptFeedTag = null;
        mSkillFilter = null;
        mApprovalStatus = FeedFilters.getDefaultApprovalStatus();
        AppConfig.getInstance().getEventBus().post(new FeedFiltersBlogIdDidChangeEvent(this));
    }

    /* accessors */

    public Blog getActiveConnectedBlog() {
        return this.mActiveConnectedBlog;
    }

    /**
     * Lazily fills a null status, which happens after deserialization or setToPromptsCalendarView,
     * with the session default.
     */
    public FeedObjectsController.FeedApprovalStatus getApprovalStatus() {
        if (this.mApprovalStatus == null) {
            this.mApprovalStatus = FeedFilters.getDefaultApprovalStatus();
        }
        return this.mApprovalStatus;
    }

    public String getBlogId() {
        // Maps the sentinel to null so callers never send it as a real blog id.
        return (this.mBlogId != null && this.mBlogId.equals(UNKNOWN_CLASS_BLOG_ID)) ? null : this.mBlogId;
    }

    public Person getChild() {
        return this.mChild;
    }

    public ChildClass getChildClass() {
        return this.mChildClass;
    }

    public MCClass getClassObject() {
        return this.mClassObject;
    }

    public Tag getJournalFeedTag() {
        return this.mJournalFeedTag;
    }

    public AbstractPerson getOverrideStudentFilter() {
        return this.mOverrideStudentFilter;
    }

    public Tag getPromptFeedTag() {
        return this.mPromptFeedTag;
    }

    public String getPromptFeedTagId() {
        Tag tag = this.mPromptFeedTag;
        return tag == null ? null : tag.id();
    }

    public SkillFilter getSkillFilter() {
        return this.mSkillFilter;
    }

    public AbstractPerson getStudentFilter() {
        return this.mStudentFilter;
    }

    public Person getStudentInClassById(String studentId) {
        // Needs a non-null class object. It does a linear scan and returns the first student whose
        // id matches, or null when the list is null, empty or has no match.
        APIObjectList<Person> students = this.mClassObject.students;
        if (students != null && !students.isEmpty()) {
            for (Person student : this.mClassObject.students.objects) {
                if (student.id().equals(studentId)) {
                    return student;
                }
            }
        }
        return null;
    }

    public boolean hasClassFeedFilters() {
        // True when either a student filter or a journal tag is set.
        return (getStudentFilter() == null && getJournalFeedTag() == null) ? false : true;
    }

    public boolean hasParentFilters() {
        // True when any of child, journal tag or child class is set.
        return (getChild() == null && getJournalFeedTag() == null && getChildClass() == null) ? false : true;
    }

    public boolean isBlogFeed() {
        // Also true for the sentinel id, unlike getBlogId.
        return this.mBlogId != null;
    }

    public boolean isClassBlogFeed() {
        // Needs a class object. For example, class blogId "b1" with mBlogId "b1" gives true; a
        // class with no blog id stores the sentinel, so this returns false.
        String classBlogId = getClassObject().blogId;
        return isBlogFeed() && classBlogId != null && classBlogId.equals(this.mBlogId);
    }

    public boolean isConnectedBlogFeed() {
        return this.mActiveConnectedBlog != null;
    }

    public boolean isUnapprovedFeed() {
        return getApprovalStatus() == FeedObjectsController.FeedApprovalStatus.UNAPPROVED;
    }

    /**
     * Clears every filter except the approval status and the override student filter, and keeps
     * the new child. It posts ChildDidChange only when asked.
     */
    public void reset(Person childFilter, boolean sendNotification) {
        this.mChild = childFilter;
        this.mChildClass = null;
        this.mClassObject = null;
        this.mStudentFilter = null;
        this.mJournalFeedTag = null;
        this.mPromptFeedTag = null;
        this.mBlogId = null;
        this.mActiveConnectedBlog = null;
        this.mSkillFilter = null;
        if (sendNotification) {
            AppConfig.getInstance().getEventBus().post(new FeedFiltersChildDidChangeEvent(this));
        }
    }

    /**
     * Like reset(Person, boolean) but keeps the blog, connected blog and prompt-independent
     * approval state, and posts nothing.
     */
    public void restore(Person childFilter) {
        this.mChild = childFilter;
        this.mChildClass = null;
        this.mClassObject = null;
        this.mStudentFilter = null;
        this.mJournalFeedTag = null;
        this.mPromptFeedTag = null;
        this.mSkillFilter = null;
    }

    /**
     * The connected blog is assigned before setBlogId so the posted event already shows it; a null
     * blog throws NullPointerException.
     */
    public void setActiveConnectedBlog(Blog blog) {
        Preconditions.checkNotNull(blog);
        this.mActiveConnectedBlog = blog;
        setBlogId(this.mActiveConnectedBlog.blogId);
    }

    /**
     * A new approval status resets the student filter to the session default and drops blog,
     * connected blog, journal tag and skill. The prompt tag is kept.
     */
    public void setApprovalStatus(FeedObjectsController.FeedApprovalStatus status, boolean sendNotification) {
        this.mApprovalStatus = status;
        this.mStudentFilter = FeedFilters.getDefaultStudentFilter();
        this.mBlogId = null;
        this.mActiveConnectedBlog = null;
        this.mJournalFeedTag = null;
        this.mSkillFilter = null;
        if (sendNotification) {
            AppConfig.getInstance().getEventBus().post(new FeedFiltersApprovalStatusDidChangeEvent(this));
        }
    }

    /**
     * Same clearing as setApprovalStatus but keeps the current student filter and always posts.
     */
    public void setApprovalStatusKeepStudentFilter(FeedObjectsController.FeedApprovalStatus status) {
        this.mApprovalStatus = status;
        this.mBlogId = null;
        this.mActiveConnectedBlog = null;
        this.mJournalFeedTag = null;
        this.mSkillFilter = null;
        AppConfig.getInstance().getEventBus().post(new FeedFiltersApprovalStatusDidChangeEvent(this));
    }

    /**
     * Only the child class and, optionally, the journal tag change; other filters stay.
     */
    public void setChildClass(ChildClass childClass, boolean shouldClearFeedTag, boolean sendNotification) {
        this.mChildClass = childClass;
        if (shouldClearFeedTag) {
            this.mJournalFeedTag = null;
        }
        if (sendNotification) {
            AppConfig.getInstance().getEventBus().post(new FeedFiltersChildDidChangeEvent(this));
        }
    }

    /**
     * Only the child and, optionally, the journal tag change.
     */
    public void setChildFilter(Person childFilter, boolean shouldClearFeedTag, boolean sendNotification) {
        this.mChild = childFilter;
        if (shouldClearFeedTag) {
            this.mJournalFeedTag = null;
        }
        if (sendNotification) {
            AppConfig.getInstance().getEventBus().post(new FeedFiltersChildDidChangeEvent(this));
        }
    }

    /**
     * Clears the connected blog so isConnectedBlogFeed turns false. A null or empty class blog id
     * falls back to the sentinel. Needs a class object.
     */
    public void setClassBlogFeed() {
        this.mActiveConnectedBlog = null;
        String classBlogId = getClassObject().blogId;
        if (StringUtils.isEmpty(classBlogId)) {
            setBlogId(UNKNOWN_CLASS_BLOG_ID);
        } else {
            setBlogId(classBlogId);
        }
    }

    public void setJournalFeedTag(Tag journalFeedTag) {
        this.mJournalFeedTag = journalFeedTag;
        AppConfig.getInstance().getEventBus().post(new FeedFiltersTagDidChangeEvent(this));
    }

    /**
     * Posts no event, and no reset or restore method clears this field.
     */
    public void setOverrideStudentFilter(AbstractPerson person) {
        this.mOverrideStudentFilter = person;
    }

    public void setPromptFeedTag(Tag promptFeedTag) {
        this.mPromptFeedTag = promptFeedTag;
        AppConfig.getInstance().getEventBus().post(new FeedFiltersPromptTagDidChangeEvent(this));
    }

    /**
     * Posts no event, unlike most setters.
     */
    public void setSkillFilter(SkillFilter skill) {
        this.mSkillFilter = skill;
    }

    /**
     * Keeps the current journal tag.
     */
    public void setStudentFilter(AbstractPerson studentFilter) {
        setStudentFilter(studentFilter, false);
    }

    /**
     * After an item is posted, focuses the feed on that student with default approval and no blog,
     * tag or skill filters. The prompt tag is kept.
     */
    public void setStudentFilterFromDidPostItem(Person studentFilter) {
        this.mStudentFilter = studentFilter;
        this.mJournalFeedTag = null;
        this.mBlogId = null;
        this.mSkillFilter = null;
        this.mActiveConnectedBlog = null;
        this.mApprovalStatus = FeedFilters.getDefaultApprovalStatus();
        AppConfig.getInstance().getEventBus().post(new FeedFiltersDidAddItemEvent(this));
    }

    /**
     * Forces APPROVED and clears child, blog and skill filters; the student filter and both tags
     * stay.
     */
    public void setToJournalCalendarView() {
        this.mChild = null;
        this.mChildClass = null;
        this.mApprovalStatus = FeedObjectsController.FeedApprovalStatus.APPROVED;
        this.mBlogId = null;
        this.mActiveConnectedBlog = null;
        this.mSkillFilter = null;
        AppConfig.getInstance().getEventBus().post(new FeedFiltersDidChangeEvent(this));
    }

    public void setToPromptsCalendarView() {
        this.mChild = null;
        this.mChildClass = null;
        // Null here makes the next getApprovalStatus call recompute the session default.
        this.mApprovalStatus = null;
        this.mBlogId = null;
        this.mActiveConnectedBlog = null;
        this.mSkillFilter = null;
        AppConfig.getInstance().getEventBus().post(new FeedFiltersDidChangeEvent(this));
    }

    public void setStudentFilter(AbstractPerson studentFilter, boolean shouldClearFeedTag) {
        this.mStudentFilter = studentFilter;
        if (shouldClearFeedTag) {
            this.mJournalFeedTag = null;
        }
        AppConfig.getInstance().getEventBus().post(new FeedFiltersStudentDidChangeEvent(this));
    }

    /**
     * Switches class without touching tags, blog or approval status, and posts nothing.
     */
    public void restore(MCClass classObject) {
        this.mChild = null;
        this.mChildClass = null;
        this.mClassObject = classObject;
        this.mStudentFilter = null;
        this.mSkillFilter = null;
    }

    /**
     * Always posts ApprovalStatusDidChange.
     */
    public void setApprovalStatus(FeedObjectsController.FeedApprovalStatus status) {
        setApprovalStatus(status, true);
    }

    /**
     * Full reset for a new class with session defaults for student and approval. It always posts
     * ClassDidChange.
     */
    public void reset(MCClass classObject) {
        this.mChild = null;
        this.mChildClass = null;
        this.mClassObject = classObject;
        this.mStudentFilter = FeedFilters.getDefaultStudentFilter();
        this.mApprovalStatus = FeedFilters.getDefaultApprovalStatus();
        this.mJournalFeedTag = null;
        this.mPromptFeedTag = null;
        this.mBlogId = null;
        this.mActiveConnectedBlog = null;
        this.mSkillFilter = null;
        AppConfig.getInstance().getEventBus().post(new FeedFiltersClassDidChangeEvent(this));
    }

    /**
     * Like restore(MCClass) but restores a given student filter; posts nothing.
     */
    public void restore(MCClass classObject, Person studentFilter) {
        this.mChild = null;
        this.mChildClass = null;
        this.mClassObject = classObject;
        this.mStudentFilter = studentFilter;
        this.mSkillFilter = null;
    }

    /**
     * Same as reset(MCClass) except the approval status is given instead of the session default.
     */
    public void reset(MCClass classObject, FeedObjectsController.FeedApprovalStatus status) {
        this.mChild = null;
        this.mChildClass = null;
        this.mClassObject = classObject;
        this.mStudentFilter = FeedFilters.getDefaultStudentFilter();
        this.mApprovalStatus = status;
        this.mJournalFeedTag = null;
        this.mPromptFeedTag = null;
        this.mBlogId = null;
        this.mActiveConnectedBlog = null;
        this.mSkillFilter = null;
        AppConfig.getInstance().getEventBus().post(new FeedFiltersClassDidChangeEvent(this));
    }

    /* event classes */

    public static class FeedFiltersDidChangeEvent {
        /**
         * Holds a reference to the live filters, not a snapshot, so a late reader sees later
         * changes. The subclasses only mark which kind of change occurred.
         */
        private FeedFilters mFilters;

        public FeedFiltersDidChangeEvent(FeedFilters feedFilters) {
            mFilters = feedFilters;
        }

        public FeedFilters getFilters() {
            return mFilters;
        }
    }

    public static class FeedFiltersChildDidChangeEvent extends FeedFiltersDidChangeEvent {
        public FeedFiltersChildDidChangeEvent(FeedFilters feedFilters) {
            super(feedFilters);
        }
    }

    public static class FeedFiltersClassDidChangeEvent extends FeedFiltersDidChangeEvent {
        public FeedFiltersClassDidChangeEvent(FeedFilters feedFilters) {
            super(feedFilters);
        }
    }

    public static class FeedFiltersStudentDidChangeEvent extends FeedFiltersDidChangeEvent {
        public FeedFiltersStudentDidChangeEvent(FeedFilters feedFilters) {
            super(feedFilters);
        }
    }

    public static class FeedFiltersDidAddItemEvent extends FeedFiltersDidChangeEvent {
        public FeedFiltersDidAddItemEvent(FeedFilters feedFilters) {
            super(feedFilters);
        }
    }

    public static class FeedFiltersApprovalStatusDidChangeEvent extends FeedFiltersDidChangeEvent {
        public FeedFiltersApprovalStatusDidChangeEvent(FeedFilters feedFilters) {
            super(feedFilters);
        }
    }

    public static class FeedFiltersBlogIdDidChangeEvent extends FeedFiltersDidChangeEvent {
        public FeedFiltersBlogIdDidChangeEvent(FeedFilters feedFilters) {
            super(feedFilters);
        }
    }

    public static class FeedFiltersTagDidChangeEvent extends FeedFiltersDidChangeEvent {
        public FeedFiltersTagDidChangeEvent(FeedFilters feedFilters) {
            super(feedFilters);
        }
    }

    public static class FeedFiltersPromptTagDidChangeEvent extends FeedFiltersDidChangeEvent {
        public FeedFiltersPromptTagDidChangeEvent(FeedFilters feedFilters) {
            super(feedFilters);
        }
    }
}
