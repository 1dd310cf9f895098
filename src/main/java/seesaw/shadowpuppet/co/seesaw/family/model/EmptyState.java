/*
 * Holds the data one empty-state screen is built from: its type, the drawable and string resource
 * ids for image, message and button text, and whether an action button shows and whether it
 * carries an add icon. EmptyStatePresenterImpl fills it for each type, and EmptyStateDelegate
 * reads it back through that presenter's getters.
 */
package seesaw.shadowpuppet.co.seesaw.family.model;

public class EmptyState {
    private Type mType;
    private int mImage;
    private int mMessage;
    private boolean mHasActionButton;
    private boolean mIsAddbutton;
    private int mButtonText;

    public Type getEmptyStateType() {
        return mType;
    }

    public void setEmptyStateType(Type type) {
        mType = type;
    }

    public int getImageId() {
        return mImage;
    }

    public void setImageId(int image) {
        mImage = image;
    }

    public int getMessageId() {
        return mMessage;
    }

    public void setMessageId(int message) {
        mMessage = message;
    }

    public boolean hasButton() {
        return mHasActionButton;
    }

    /**
     * Sets both flags together, so every call also overwrites the add flag; passing false for
     * isAddButton removes an add icon set earlier.
     */
    public void setHasButton(boolean hasActionButton, boolean isAddButton) {
        mHasActionButton = hasActionButton;
        mIsAddbutton = isAddButton;
    }

    public boolean isAddButton() {
        return mIsAddbutton;
    }

    public int getButtonTextId() {
        return mButtonText;
    }

    public void setButtonTextId(int buttonText) {
        mButtonText = buttonText;
    }

    /**
     * EmptyStatePresenterImpl.configureEmptyState maps these values to resources, and
     * EmptyStateDelegate formats the message with an argument for NO_CLASSES_CONNECTED_TO_CHILD
     * and ARCHIVED_CLASS.
     */
    public enum Type {
        NO_CONNECTED_CHILDREN,
        NO_POSTS_YET,
        NO_RECENT_POSTS,
        WAITING_TEACHER_APPROVAL,
        NO_CLASSES_CONNECTED_TO_CHILD,
        ARCHIVED_CLASS,
        FAMILY_NO_MESSAGES_YET,
        FAMILY_NO_NOTIFICATIONS_YET,
        CLASS_NO_NOTIFICATIONS_YET,
        NO_FOLDERS_IN_CLASS,
        TEACHER_NO_STUDENT_ANNOUNCEMENTS,
        TEACHER_NO_FAMILY_ANNOUNCEMENTS,
        TEACHER_NO_MESSAGES_WITH_FAMILY,
        STUDENT_NO_ANNOUNCEMENTS,
        TEACHER_NO_PROMPTS_IN_CALENDAR_FEED,
        TEACHER_NO_PROMPTS_IN_FEED,
        STUDENT_NO_PROMPTS_TO_DO_IN_FEED,
        STUDENT_NO_PROMPTS_IN_PROGRESS_IN_FEED,
        STUDENT_NO_PROMPTS_DONE_IN_FEED,
        TEACHER_JOURNALS_FEED,
        TEACHER_SKILLS_GRID,
        PAID_TEACHER_NO_SKILLS,
        MANAGE_SKILLS_NO_SKILLS,
    }
}
