/*
 * Turns an EmptyState.Type into image, message and button settings, stores them in one EmptyState
 * object and hands them to an EmptyStateDelegate that swaps the empty view in for a content view.
 * Each displayEmptyState call records the view being swapped, configures the type and only then
 * asks the delegate to build or add the view, so settings are stored before the delegate reads
 * them. removeEmptyState undoes the swap using the view recorded by the last display call. The
 * delegate is created on first display and kept, so a presenter holds at most one empty view at a
 * time.
 */
package seesaw.shadowpuppet.co.seesaw.family.presenter;

import android.view.View;
import android.view.ViewGroup;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;

public class EmptyStatePresenterImpl implements EmptyStatePresenter {
    // private variables
    private EmptyStateDelegate mDelegate;
    /**
     * Reused for every type, so a value the current type does not set keeps what an earlier type
     * set; the button text id, for instance, stays but is not shown while the button is off.
     */
    private final EmptyState mEmptyStateObject = new EmptyState();
    /**
     * Set by each displayEmptyState call; removeEmptyState needs it to find the parent and to show
     * the view again.
     */
    private View mViewToSwap;

    @Override
    public void configureEmptyState(EmptyState.Type type) {
        // The type is stored before the switch, so getEmptyStateType reports it even for a type
        // with no case below.
        mEmptyStateObject.setEmptyStateType(type);
        //Store all view related pieces of information in EmptyState to be retrieved by the delegate
        switch (type) {
            //Family Story Feed Empty States
            case NO_CONNECTED_CHILDREN:
                //Image, message
                setImageId(R.drawable.empty_state_journal_no_child_connected);
                setMessageId(R.string.empty_state_no_children_connected);

                //Button
                enableActionButton(false);
                break;
            case NO_POSTS_YET:
                //Image, message
                setImageId(R.drawable.empty_state_journal_no_posts_yet);
                setMessageId(R.string.empty_state_no_posts_yet);

                //Button
                enableActionButton(false);
                break;
            // Shares the NO_POSTS_YET image but shows a button; enableActionButton(true) gives it
            // no plus icon.
            case NO_RECENT_POSTS:
                //Image, message
                setImageId(R.drawable.empty_state_journal_no_posts_yet);
                setMessageId(R.string.empty_state_no_recent_posts);

                //Button
                enableActionButton(true);
                setButtonTextId(R.string.btn_go_to_journals);
                break;
            case WAITING_TEACHER_APPROVAL:
                //Image, message
                setImageId(R.drawable.empty_state_journal_waiting_connection);
                setMessageId(R.string.empty_state_connection_waiting_teacher_approval);

                //Button
                enableActionButton(false);
                break;
            // enableActionButton must run before displayActionButtonAddIcon because it resets the
            // add flag to false, so the reverse order would drop the plus icon; EmptyStateDelegate
            // formats this message with an argument.
            case NO_CLASSES_CONNECTED_TO_CHILD:
                //Image, message
                setImageId(R.drawable.empty_state_journal_no_child_connected);
                setMessageId(R.string.empty_state_no_classes);

                //Button
                enableActionButton(true);
                //Set button plus icon
                displayActionButtonAddIcon(true);
                setButtonTextId(R.string.add_child_journal);
                break;

            // EmptyStateDelegate formats this type's message with an argument.
            case ARCHIVED_CLASS:
                //Image, message
                setImageId(R.drawable.empty_state_archived_journal);
                setMessageId(R.string.empty_state_class_archived);

                //Button
                enableActionButton(false);
                break;
            // Messages
            case FAMILY_NO_MESSAGES_YET:
                // Image, message
                setImageId(R.drawable.empty_state_messages);
                setMessageId(R.string.empty_state_inbox_no_messages);

                // button
                enableActionButton(false);
                break;
            case FAMILY_NO_NOTIFICATIONS_YET:
                // image, message
                setImageId(R.drawable.empty_state_notifications);
                setMessageId(R.string.empty_state_family_no_notifications_yet);

                // button
                enableActionButton(false);
                break;
            case CLASS_NO_NOTIFICATIONS_YET:
                // Image, message
                setImageId(R.drawable.empty_state_notifications);
                setMessageId(R.string.empty_state_class_no_notifications_yet);

                // button
                enableActionButton(false);
                break;
            // Journals
            case NO_FOLDERS_IN_CLASS:
                // Image, message
                setImageId(R.drawable.empty_state_no_folders);
                setMessageId(R.string.empty_state_no_folders_for_class);

                // button
                enableActionButton(false);
                break;
            // Teacher Messages
            case TEACHER_NO_STUDENT_ANNOUNCEMENTS:
                // Image, message
                setImageId(R.drawable.empty_state_student_announcements);
                setMessageId(R.string.empty_state_teacher_inbox_no_student_announcements);

                // button
                enableActionButton(false);
                break;
            case TEACHER_NO_FAMILY_ANNOUNCEMENTS:
                // Image, message
                setImageId(R.drawable.empty_state_family_announcements);
                setMessageId(R.string.empty_state_teacher_inbox_no_family_announcements);

                // button
                enableActionButton(false);
                break;
            case TEACHER_NO_MESSAGES_WITH_FAMILY:
                // Image, message
                setImageId(R.drawable.empty_state_family_announcements);
                setMessageId(R.string.empty_state_teacher_inbox_no_messages);

                // button
                enableActionButton(false);
                break;
            case STUDENT_NO_ANNOUNCEMENTS:
                // Image, message
                setImageId(R.drawable.empty_state_student_announcements);
                setMessageId(R.string.empty_state_student_inbox_no_messages);

                // button
                enableActionButton(false);
                break;
            case TEACHER_NO_PROMPTS_IN_CALENDAR_FEED:
                // Image, message
                setImageId(R.drawable.student_activity_response);
                setMessageId(R.string.empty_state_teacher_calendar_prompt_feed);

                // button
                enableActionButton(false);
                break;
            //Prompts tab
            case STUDENT_NO_PROMPTS_TO_DO_IN_FEED:
                // Image, message
                setImageId(R.drawable.boy_w_ipad);
                setMessageId(R.string.prompt_tab_empty_state_student_to_do);

                // button
                enableActionButton(false);
                break;
            case STUDENT_NO_PROMPTS_DONE_IN_FEED:
                // Image, message
                setImageId(R.drawable.boy_w_ipad);
                setMessageId(R.string.prompt_tab_empty_state_student_done);

                // button
                enableActionButton(false);
                break;
            case STUDENT_NO_PROMPTS_IN_PROGRESS_IN_FEED:
                // Image, message
                setImageId(R.drawable.boy_w_ipad);
                setMessageId(R.string.prompt_tab_empty_state_student_in_progress);

                // button
                enableActionButton(false);
                break;
            // Shows a plain button without plus icon, as NO_RECENT_POSTS does.
            case TEACHER_JOURNALS_FEED:
                // Image, message
                setImageId(R.drawable.boy_w_ipad);
                setMessageId(R.string.empty_state_prompt_journals_feed);

                // button
                enableActionButton(true);
                setButtonTextId(R.string.menu_action_options_title_browse_library);
                break;
            // Skills
            case PAID_TEACHER_NO_SKILLS:
                // Image, message
                setImageId(R.drawable.skills_view);
                setMessageId(R.string.paid_no_skills_empty_state);

                // button
                enableActionButton(false);
                break;
            case MANAGE_SKILLS_NO_SKILLS:
                // Image, message
                setImageId(R.drawable.skills_view);
                setMessageId(R.string.free_skills_empty_state_text);

                // button
                enableActionButton(false);
                break;
        }
    }

    @Override
    public void displayActionButtonAddIcon(boolean isAddIcon) {
        // Always turns the button on as well, whatever isAddIcon is; with false it leaves a plain
        // button showing.
        mEmptyStateObject.setHasButton(true, isAddIcon);
    }

    @Override
    public View displayEmptyState(EmptyState.Type type, View viewToSwap) {
        // Create delegate
        if (mDelegate == null) {
            mDelegate = new EmptyStateDelegate(this);
        }
        // Recorded before configuring so a later removeEmptyState can find this view even if
        // inflation fails.
        mViewToSwap = viewToSwap;

        // Load image, message, button into object
        configureEmptyState(type);

        // Swap empty state with current view
        View emptyStateView = mDelegate.inflateEmptyStateViewIfNeeded(viewToSwap);

        // Because the delegate returns an existing view unchanged, a second call with another type
        // updates the stored settings but not the view on screen until removeEmptyState has run.
        return emptyStateView;
    }

    @Override
    public void enableActionButton(boolean enableActionButton) {
        // Always clears the add flag; a plus icon needs displayActionButtonAddIcon called
        // afterwards.
        mEmptyStateObject.setHasButton(enableActionButton, false);
    }

    @Override
    public int getButtonTextId() {
        return mEmptyStateObject.getButtonTextId();
    }

    @Override
    public EmptyState.Type getEmptyStateType() {
        return mEmptyStateObject.getEmptyStateType();
    }

    @Override
    public int getImageId() {
        return mEmptyStateObject.getImageId();
    }

    @Override
    public int getMessageId() {
        return mEmptyStateObject.getMessageId();
    }

    @Override
    public boolean hasActionButton() {
        return mEmptyStateObject.hasButton();
    }

    @Override
    public boolean isAddButton() {
        return mEmptyStateObject.isAddButton();
    }

    // removes the empty state view through the delegate and shows the swapped view again
    @Override
    public void removeEmptyState() {
        // Does nothing before any displayEmptyState call, since both fields are only set there.
        if (mDelegate != null && mViewToSwap != null) {
            // The swapped view's parent is where the delegate added the empty view, so that is
            // where it is removed from.
            mDelegate.removeEmptyStateView((ViewGroup)mViewToSwap.getParent());
            mViewToSwap.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setButtonTextId(int buttonText) {
        mEmptyStateObject.setButtonTextId(buttonText);
    }

    @Override
    public void setImageId(int image) {
        mEmptyStateObject.setImageId(image);
    }

    @Override
    public void setMessageId(int message) {
        mEmptyStateObject.setMessageId(message);
    }

    @Override
    public void displayEmptyState(EmptyState.Type type, View emptyStateView, View viewToSwap) {
        // Create delegate
        if (mDelegate == null) {
            mDelegate = new EmptyStateDelegate(this);
        }
        // Same order as the two-argument form, but the delegate adds the caller's view as it is
        // and applies none of the settings stored by configureEmptyState to it.
        mViewToSwap = viewToSwap;

        // Load image, message, button into object
        configureEmptyState(type);

        // Swap empty state with current view
        mDelegate.inflateCustomEmptyStateView(emptyStateView, viewToSwap);
    }
}
