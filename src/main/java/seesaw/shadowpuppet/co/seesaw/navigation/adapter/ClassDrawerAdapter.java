/*
 * Builds the class drawer list. Adapter position 0 is a single action row whose kind depends on
 * the session, and each later position shows one class from a session-derived class list, offset
 * by one. getItemViewType splits positions into two view types, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder wires the click handlers. The header branches in the
 * create and bind methods test the same session conditions in the same order, so the holder that
 * was created matches the cast at bind time. Tapping a class moves the highlight, resets the
 * shared feed filters, switches the session menu to the feed and posts a reload event.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Arrays;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.JoinClassActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.CreateClassActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassBaseActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.OneToOneModeStudentSwitcherActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.navigation.view.activity.ClassDrawerActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.view.activity.DrawerBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * Manages the RecyclerView items for the Class Drawer menu.
 */
public class ClassDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final String LOG_TAG = "ClassDrawerAdapter";
    /**
     * View type for position 0, the action row. onCreateViewHolder chooses its layout from the
     * session.
     */
    private static final int ADD_CLASS = 1;
    /**
     * View type for every position after 0, each of which is a class row.
     */
    private static final int DRAWER_ITEM = 2;

    /**
     * Drives getItemCount. Its strings are otherwise only checked for null before a header click
     * handler is wired. Class row p reads mClassList.get(p - 1), so it must not hold more than one
     * entry per class plus the header.
     */
    private List<String> mItems;
    /**
     * Classes shown below the header, in row order: a teacher's sorted taught classes, a student's
     * sorted attended classes, or otherwise only the session's current class.
     */
    private List<MCClass> mClassList;
    /**
     * Index into mClassList, not an adapter position, of the highlighted class. It is -1 when the
     * session's class is not in the list.
     */
    private int mClassSelectedIndex;
    /**
     * Session-wide feed filters, reset to the tapped class in loadClassFeed.
     */
    private FeedFilters mFeedFilters;


    public ClassDrawerAdapter(List<String> items)
    {
        mItems = items;
        Session session = Session.getInstance();
        if(session.isTeacherSession()) {
            mClassList = session.getPerson().getSortedTeachClassList();
        } else if(session.isStudentSession()) {
            mClassList = session.getPerson().getSortedAttendClassList();
        } else {
            // Arrays.asList gives a fixed-size list with the one current class.
            mClassList = Arrays.asList( session.getClassObject() );
        }
        mFeedFilters = Session.getInstance().getFeedFilters();
        // indexOf matches using MCClass.equals.
        mClassSelectedIndex = mClassList.indexOf( session.getClassObject() );
    }

    /**
     * Wires the one-to-one action row, which closes the drawer and then opens the student
     * switcher. The cast requires the row's context to be a DrawerBaseActivity.
     */
    private void configureSwitchStudentsViewHolder(final SwitchStudentViewHolder holder, int pos) {
        String item = mItems.get(pos);
        final Context context = holder.itemView.getContext();
        // A null entry leaves the row without any click handler.
        if( item != null ) {
            holder.itemView.setOnClickListener( v -> {
                ((DrawerBaseActivity)context).closeDrawer(false);
                context.startActivity(new Intent(context, OneToOneModeStudentSwitcherActivity.class));
            });
        }
    }

    /**
     * pos is already an mClassList index, because onBindViewHolder subtracts one from the adapter
     * position.
     */
    private void configureViewHolderClassRowItem(ClassViewHolder holder, int pos)
    {
        MCClass classObject = mClassList.get(pos);

        if(classObject != null)
        {
            // Both branches set the styling explicitly because holders are recycled. A reused row
            // could otherwise keep the highlight of the class it showed before.
            if( pos == mClassSelectedIndex) {
                setClassRowSelected(true, holder);
            } else {
                setClassRowSelected(false, holder);
            }

            holder.setClassObjectData(classObject);
            ImageUtils.setClassIconWithClass( holder.classIcon, classObject );

            // The listener captures pos, so it is replaced on every bind.
            setupItemClickListener(holder, pos);
        }
    }

    /**
     * Teacher action row. The person and session token are read inside the listener, so the intent
     * carries their values at tap time.
     */
    private void configureViewHolderCreateNewClass(TeacherCreateClassViewHolder holder, int pos)
    {
        String item = mItems.get(pos);
        final Context context = holder.itemView.getContext();

        if(item != null) {
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, CreateClassActivity.class);

                NewClassBaseActivity.configureIntent( intent, Session.getInstance().getPerson(), Session.getInstance().getSessionToken() );

                ((Activity)context).startActivity(intent);
            });
        }
    }

    /**
     * Fallback action row, used when no other header case applies. Tapping it signs out through
     * AppUtils, which needs an Activity context.
     */
    private void configureViewHolderSignOut(SignOutViewHolder holder, int pos)
    {
        String item = mItems.get(pos);
        final Context context = holder.itemView.getContext();

        if(item != null) {
            holder.itemView.setOnClickListener(v -> {
                AppUtils.signOut((Activity) context);
            });
        }
    }

    /**
     * Student action row, shown only when the session is not home learning.
     */
    private void configureViewHolderStudentJoinClass(StudentJoinClassViewHolder holder, int pos) {
        String item = mItems.get(pos);
        final Context context = holder.itemView.getContext();
        if(item != null) {
            // Started for result with REQUEST_CODE_JOIN_CLASS_RESULT, so the hosting Activity's
            // onActivityResult receives the outcome.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, JoinClassActivity.class);
                ((Activity)context).startActivityForResult(intent, Constants.REQUEST_CODE_JOIN_CLASS_RESULT);
            });
        }
    }

    /**
     * Points the feed at the tapped class: it resets the filters for that class, sets the session
     * menu to FEED, and posts DrawerMenuShouldReloadEvent on the app event bus for listeners to
     * reload.
     */
    private void loadClassFeed( int pos ) {
        MCClass mcc = mClassList.get(pos);
        mFeedFilters.reset( mcc );
        Session.getInstance().setMenuType(Session.MenuType.FEED, true);
        AppConfig.getInstance().getEventBus().post( new ClassDrawerActivity.DrawerMenuShouldReloadEvent() );
    }

    /**
     * A highlighted row is the view's selected state plus white label text. An unhighlighted row
     * gets gray text.
     */
    private void setClassRowSelected(boolean isSelected, ClassViewHolder holder) {
        Context appContext = holder.itemView.getContext();
        if( isSelected ) {
            holder.itemView.setSelected(true);
            holder.label.setTextColor(ContextCompat.getColor(appContext, R.color.text_white));
        } else {
            holder.itemView.setSelected(false);
            holder.label.setTextColor(ContextCompat.getColor(appContext, R.color.text_gray));
        }
    }

    private void setupItemClickListener(ClassViewHolder holder, int pos) {
        holder.itemView.setOnClickListener(v -> {
            // Example: class 2 is highlighted and class 0 is tapped. previousIndex is 2, the index
            // becomes 0, and then adapter position 3 is rebound; that rebind sees 2 != 0 and draws
            // the row unselected. Updating the index first is what clears the old highlight. If
            // nothing was highlighted, -1 + 1 rebinds the header row.
            int previousIndex = mClassSelectedIndex;
            mClassSelectedIndex = pos;
            //Deselect previously selected item, + 1 because of the add class item.
            notifyItemChanged(previousIndex + 1);

            // The tapped row is restyled at once instead of waiting for a rebind.
            setClassRowSelected(true, holder);
            loadClassFeed(pos);

            ( (DrawerBaseActivity) holder.itemView.getContext() ).closeDrawer();

            // Runs after loadClassFeed and reads the class from the Session, not from the tapped
            // row.
            updateTabNotificationBadges(holder);
        });
    }

    /**
     * Asks the notification count manager to push badge count update events for the id of the
     * session's current class.
     */
    private void updateTabNotificationBadges(ClassViewHolder holder) {
        String classId = Session.getInstance().getClassObject().id();
        ClassNotificationCountManager.getInstance().pushOnBadgeCountUpdateEventsForClassId(classId);
    }

    @Override
    public int getItemCount()
    {
        // Includes the header row; nothing here checks it against mClassList.
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Example: adapter position 1 binds mClassList index 0.
        switch (holder.getItemViewType()) {
            case DRAWER_ITEM:
                configureViewHolderClassRowItem((ClassViewHolder) holder, position - 1);
                break;
            // The casts below hold only while this branch order matches onCreateViewHolder; any
            // mismatch throws ClassCastException.
            case ADD_CLASS:
                // The header row depends on the session type
                if (Session.getInstance().isTeacherSession()) {
                    configureViewHolderCreateNewClass((TeacherCreateClassViewHolder) holder, position);
                } else if( Session.getInstance().isStudentSession() && ! Session.getInstance().getPerson().isHomeLearningSession ) {
                    configureViewHolderStudentJoinClass((StudentJoinClassViewHolder) holder, position);
                } else if( FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("1-to-1-sign-in-student-switcher")
                        && Session.getInstance().isOneToOneSession() ) {
                    configureSwitchStudentsViewHolder( (SwitchStudentViewHolder) holder, position );
                } else {
                    configureViewHolderSignOut((SignOutViewHolder) holder, position);
                }
                break;
            default:
                // Reached only for a negative position, where getItemViewType returns -1.
                Log.e(LOG_TAG, "Item ViewType not found");
                throw new RuntimeException("ClassDrawerAdapter RecyclerView Item ViewType not found.");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v;
        // Every case either assigns this or throws, so null is never returned.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch( viewType ) {
            case DRAWER_ITEM:
                v = inflater.inflate(R.layout.listrow_class_drawer_item, parent, false);
                viewHolder = new ClassViewHolder(v);
                break;
            // Teacher is tested first, so a teacher session never reaches the later checks. The
            // switcher row also needs the "1-to-1-sign-in-student-switcher" feature flag on.
            case ADD_CLASS:
                // The header row depends on the session type
                if (Session.getInstance().isTeacherSession()) {
                    v = inflater.inflate(R.layout.listrow_create_new_class, parent, false);
                    viewHolder = new TeacherCreateClassViewHolder(v);
                } else if( Session.getInstance().isStudentSession() && ! Session.getInstance().getPerson().isHomeLearningSession ) {
                    v = inflater.inflate(R.layout.listrow_add_class, parent, false);
                    viewHolder = new StudentJoinClassViewHolder(v);
                } else if( FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("1-to-1-sign-in-student-switcher")
                        && Session.getInstance().isOneToOneSession() ) {
                    v = inflater.inflate(R.layout.listrow_switch_student, parent, false);
                    viewHolder = new SwitchStudentViewHolder(v);
                } else {
                    v = inflater.inflate(R.layout.listrow_signout, parent, false);
                    viewHolder = new SignOutViewHolder(v);
                }
                break;
            default:
                Log.e(LOG_TAG, "Item ViewType not found");
                throw new RuntimeException("ClassDrawerAdapter RecyclerView Item ViewType not found.");
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Position 0 is always the action row, and any positive position is a class row. A
        // negative position yields -1, which both the create and bind methods reject with a
        // RuntimeException.
        if(position == 0) {
            return ADD_CLASS;
        } else if(position > 0) {
            return DRAWER_ITEM;
        }

        return -1;
    }


    public static class TeacherCreateClassViewHolder extends RecyclerView.ViewHolder
    {
        public TeacherCreateClassViewHolder( View v )
        {
            super( v );
        }
    }


    public static class SignOutViewHolder extends RecyclerView.ViewHolder
    {
        public SignOutViewHolder( View v )
        {
            super( v );
        }
    }

    public static class SwitchStudentViewHolder extends RecyclerView.ViewHolder {
        public SwitchStudentViewHolder(View v) {
            super(v);
        }
    }

    public static class StudentJoinClassViewHolder extends RecyclerView.ViewHolder {

        public StudentJoinClassViewHolder( View v )
        {
            super( v );
        }
    }


    /**
     * Holds a class row's label, icon and notification badge, each looked up once by id.
     */
    public static class ClassViewHolder extends RecyclerView.ViewHolder
    {
        private TextView label;
        private ImageView classIcon;
        private BadgeView notificationBadge;

        public ClassViewHolder(View v)
        {
            super(v);

            label = (TextView) v.findViewById(R.id.listrow_class_drawer_item);
            classIcon = (ImageView) v.findViewById(R.id.class_icon);
            notificationBadge = (BadgeView) v.findViewById(R.id.class_notification_badge_view);
        }

        private void setText(String text)
        {
            label.setText(text);
        }

        /**
         * The badge background is set to red on every bind. A count above zero shows the number;
         * zero or less hides the badge with GONE so it takes no space.
         */
        private void setNotificationBadge(String classId) {
            notificationBadge.setBadgeBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.red_color));

            int badgeCount = ClassNotificationCountManager.getInstance().badgeCountForClassId(classId);

            if( badgeCount > 0 ) {
                notificationBadge.setText(String.valueOf(badgeCount));
                notificationBadge.setVisibility(View.VISIBLE);
            } else {
                notificationBadge.setVisibility(View.GONE);
            }
        }

        /**
         * Sets the label to the class name and the badge from the count for its classId.
         */
        public void setClassObjectData(MCClass classObject) {
            setText(classObject.name);
            setNotificationBadge(classObject.classId);
        }
    }


}
