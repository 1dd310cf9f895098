/*
 * Builds the drawer rows that list classes, one per class, each with its name, optional teacher
 * names, an unread-count badge and an expandable panel of sub-menu buttons. The constructor wraps
 * each MCClass in a ClassMenuData. getView inflates or reuses a row, caches its child views in a
 * ViewHolder kept as the view's tag, and then shows or hides buttons according to the current
 * Session flags. The row's CheckableLayout check state drives expansion: its listener toggles the
 * panel and moves the count between the two badges. Taps on the buttons wired in setupButtons go
 * to the single listener passed to the constructor.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import de.halfbit.pinnedsection.PinnedSectionListView;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.NotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.views.CheckableLayout;

/**
 * Adapter class for the class list in the menu.
 */
public class ClassMenuListAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * Built once in the constructor; none of the methods shown replace it afterwards.
     */
    private List<ClassMenuData> mListData;
    private LayoutInflater mLayoutInflater;
    /**
     * Called from every click handler without a null check, so it must be non-null before any row
     * is tapped.
     */
    private ClassMenuListAdapterButtonsListener mButtonsListener;

    public ClassMenuListAdapter(Context context, List<MCClass> listData, ClassMenuListAdapterButtonsListener buttonsListener) {
        // createFromListOfClass calls isEmpty on the list, so a null list throws here.
        mListData = ClassMenuData.createFromListOfClass(listData);
        mLayoutInflater = LayoutInflater.from(context);
        mButtonsListener = buttonsListener;
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public ClassMenuData getItem(int position) {
        // Returns null past the end; getView dereferences the result directly, so it relies on the
        // list only asking for positions below getCount().
        return position < mListData.size() ? mListData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id does not follow a class if the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder rowHolder;
        if (convertView == null) {
            // Inflated with no parent, so the list view supplies the row's layout parameters.
            convertView = mLayoutInflater.inflate(R.layout.navigation_classroom_drawer_row_layout, null);
            convertView.setBackground(convertView.getResources().getDrawable(R.drawable.list_selector));

            rowHolder = new ViewHolder();
            rowHolder.classNameTextView = (TextView) convertView.findViewById(R.id.class_name_text_view);
            rowHolder.expandedContentView = convertView.findViewById(R.id.expanded_content);
            rowHolder.notificationButton = convertView.findViewById(R.id.class_menu_notification_center_button);
            rowHolder.addItemButton = convertView.findViewById(R.id.class_menu_add_item_button);
            rowHolder.feedViewButton = convertView.findViewById(R.id.class_menu_feed_view_button);
            rowHolder.calenderViewButton = convertView.findViewById(R.id.class_menu_calendar_view_button);
            rowHolder.unapprovedItemsButton = convertView.findViewById(R.id.class_menu_unapproved_items_button);
            rowHolder.selectionBackgroundView = convertView.findViewById(R.id.selection_background);
            rowHolder.badgeView = (BadgeView) convertView.findViewById(R.id.badge_view);
            rowHolder.teachersTextView = (TextView) convertView.findViewById(R.id.class_teachers_text_view);
            rowHolder.toolsButtons = convertView.findViewById(R.id.tools_buttons);
            rowHolder.blogItemsButton = convertView.findViewById(R.id.class_menu_blog_items_button);
            rowHolder.skillsViewButton = convertView.findViewById(R.id.skills_button);
            rowHolder.notificationBadgeView = (BadgeView) convertView.findViewById(R.id.notification_badge_view);

            // Click handlers are attached only when a row is first inflated. They carry no
            // position, so a recycled row keeps them unchanged.
            setupButtons(convertView);

            convertView.setTag(rowHolder);
        } else {
            rowHolder = (ViewHolder) convertView.getTag();
        }

        // Captured as final so the check-state listener below badges the class bound now, not one
        // from an earlier use of this recycled row.
        final MCClass classObject = getItem(position).classObject;
        // The row layout's root must be a CheckableLayout, or this cast throws.
        CheckableLayout checkableLayout = (CheckableLayout)convertView;
        // Replaced on every bind, so a recycled row's listener never points at the class it showed
        // before.
        checkableLayout.setCheckStateDidChangeListener(new CheckableLayout.CheckStateDidChangeListener() {
            @Override
            public void updateCheckState(boolean isChecked) {
                if (isChecked) {
                    rowHolder.expandedContentView.setVisibility(View.VISIBLE);
                } else {
                    rowHolder.expandedContentView.setVisibility(View.GONE);

                }
                setupBadges(classObject, rowHolder, isChecked);
            }
        });
        // Badges are also set for the state the row already has, not only when the state changes
        // later.
        setupBadges(classObject, rowHolder, checkableLayout.isChecked());


        // In classroom or student sessions, teacher names are shown and the teacher tools are
        // hidden. For example, teachers with display names A and B give the text "A, B".
        if (Session.getInstance().isClassroomSession() || Session.getInstance().isStudentSession()) {
            rowHolder.teachersTextView.setVisibility(View.VISIBLE);
            if (classObject.teachers != null) {
                // Collections2.transform gives a lazy view, so getDisplayName runs while Joiner
                // iterates. Joiner throws if any of the names is null.
                Collection<String> names = Collections2.transform(classObject.teachers.objects, new Function<Person, String>() {
                    @Override
                    public String apply(Person input) {
                        return input.getDisplayName();
                    }
                });
                rowHolder.teachersTextView.setText(Joiner.on(", ").join(names));
            } else {
                rowHolder.teachersTextView.setText("");
            }

            // Other session types never set these two views here, so they keep whatever the layout
            // gives them.
            rowHolder.unapprovedItemsButton.setVisibility(View.GONE);
            rowHolder.toolsButtons.setVisibility(View.GONE);
            // Add-only classroom mode also hides the feed and calendar entries.
            if (Session.getInstance().isClassroomAddOnlyMode()) {
                rowHolder.feedViewButton.setVisibility(View.GONE);
                rowHolder.calenderViewButton.setVisibility(View.GONE);
            } else {
                rowHolder.feedViewButton.setVisibility(View.VISIBLE);
                rowHolder.calenderViewButton.setVisibility(View.VISIBLE);
            }

        } else {
            rowHolder.teachersTextView.setVisibility(View.GONE);
        }

        // Only teacher sessions get the skills button.
        if (Session.getInstance().isTeacherSession()) {
            rowHolder.skillsViewButton.setVisibility(View.VISIBLE);
        } else {
            rowHolder.skillsViewButton.setVisibility(View.GONE);
        }

        // Looked up on each bind, because the ViewHolder does not cache it.
        Button codeButton = (Button)convertView.findViewById(R.id.code_button);
        // The label depends on the class's sign-in mode. GOOGLE_OR_EMAIL gets "Get Join Code" and
        // every other mode gets "Get Class Code".
        if (classObject.getSignInMode() == MCClass.SignInMode.GOOGLE_OR_EMAIL) {
            codeButton.setText("Get Join Code");
        } else {
            codeButton.setText("Get Class Code");
        }

        if (Session.getInstance().isNotificationCenterVisible()) {
            rowHolder.notificationButton.setVisibility(View.VISIBLE);
        } else {
            rowHolder.notificationButton.setVisibility(View.GONE);
        }


        if (Session.getInstance().isBlogFeatureVisible()) {
            rowHolder.blogItemsButton.setVisibility(View.VISIBLE);
        } else {
            rowHolder.blogItemsButton.setVisibility(View.GONE);
        }

        rowHolder.classNameTextView.setText(classObject.name);

        // Posted so that it runs after layout. Before layout, getTop on the buttons returns 0 and
        // the highlight would sit at the top.
        convertView.post(new Runnable() {
            @Override
            public void run() {
                updateMenuSelection(rowHolder, Session.getInstance().getMenuType());
            }
        });

        return convertView;
    }

    /**
     * At most one badge is visible. An expanded row puts the count on notificationBadgeView, a
     * collapsed row puts it on badgeView, and the unused badge is hidden.
     */
    private void setupBadges(MCClass classObject, ViewHolder rowHolder, boolean isChecked) {
        if (isChecked) {
            updateBadge(classObject, rowHolder.notificationBadgeView);
            rowHolder.badgeView.setVisibility(View.GONE);
        } else {
            updateBadge(classObject, rowHolder.badgeView);
            rowHolder.notificationBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * A count of 3 shows "3" with a margin of 5. A count of 0 or below hides the badge.
     */
    private void updateBadge(MCClass classObject, BadgeView badgeView) {
        int badgeCount = NotificationCountManager.getInstance().badgeCountForClassId(classObject.classId);
        if (badgeCount > 0) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setBadgeMargin(5);
            badgeView.setText(String.valueOf(badgeCount));
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the highlight to 2 pixels above the matching button. For example, a feed button whose
     * top is 120 places it at 118. Menu types not listed leave the highlight where it was.
     */
    public void updateMenuSelection(ViewHolder rowHolder, Session.MenuType menuType) {
        switch (menuType) {
            case ADD_ITEM:
                rowHolder.selectionBackgroundView.setTranslationY(rowHolder.addItemButton.getTop() - 2);
                break;
            case FEED:
                rowHolder.selectionBackgroundView.setTranslationY(rowHolder.feedViewButton.getTop() - 2);
                break;
            case UNAPPROVED_ITEMS:
                rowHolder.selectionBackgroundView.setTranslationY(rowHolder.unapprovedItemsButton.getTop() - 2);
                break;
            case FEED_CALENDAR:
                rowHolder.selectionBackgroundView.setTranslationY(rowHolder.calenderViewButton.getTop() - 2);
                break;
            case BLOG_ITEMS:
                rowHolder.selectionBackgroundView.setTranslationY(rowHolder.blogItemsButton.getTop() - 2);
                break;
            case ACTIVITY_CENTER:
                rowHolder.selectionBackgroundView.setTranslationY(rowHolder.notificationButton.getTop() - 2);
                break;
            case SKILLS_GRID:
                rowHolder.selectionBackgroundView.setTranslationY(rowHolder.skillsViewButton.getTop() - 2);
                break;
        }
    }

    /**
     * No view type is pinned, so every row scrolls like a normal row.
     */
    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return false;
    }

    /**
     * Holds the row's child views so that rebinding a recycled row needs no findViewById calls,
     * except for the code button.
     */
    static class ViewHolder {
        TextView classNameTextView;
        TextView teachersTextView;
        View expandedContentView;
        View addItemButton;
        View feedViewButton;
        View notificationButton;
        View calenderViewButton;
        View unapprovedItemsButton;
        View selectionBackgroundView;
        BadgeView badgeView;
        View toolsButtons;
        View blogItemsButton;
        View skillsViewButton;
        BadgeView notificationBadgeView;
    }

    /**
     * Pairs a class with a row type. CLASS is the only type that exists.
     */
    public static class ClassMenuData {
        public MCClass classObject;
        public ClassMenuType type;

        public enum ClassMenuType {
            CLASS;
        }

        /**
         * Keeps the input order and makes one entry per class. An empty input gives an empty list.
         */
        public static List<ClassMenuData> createFromListOfClass(List<MCClass> listData) {
            List<ClassMenuData> classMenuDataList = new LinkedList<ClassMenuData>();
            if (!listData.isEmpty()) {
                for (MCClass classObject : listData) {
                    ClassMenuData menuData = new ClassMenuData();
                    menuData.classObject = classObject;
                    menuData.type = ClassMenuType.CLASS;
                    classMenuDataList.add(menuData);
                }
            }
            return classMenuDataList;
        }

    }

    /**
     * None of these callbacks carries a class or a position, so the implementer must work out
     * which class is meant on its own.
     */
    public interface ClassMenuListAdapterButtonsListener {
        public void didTapSubMenuStudentSignInCode();
        public void didTapSubMenuManageClass();
        public void didTapSubMenuInviteParents();

        void didTapSubMenuAddItem();

        void didTapSubMenuFeedView();

        void didTapSubMenuCalendarView();

        void didTapSubMenuUnapprovedItems();

        void didTapSubMenuBlogItems();

        void didTapSubMenuNotificationCenter();

        void didTapSkillsView();
    }

    /**
     * Wires ten buttons by id, each to one listener method. A missing id in the row layout would
     * make findViewById return null and throw here.
     */
    private void setupButtons(View rootView) {
        rootView.findViewById(R.id.class_menu_add_item_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mButtonsListener.didTapSubMenuAddItem();
            }
        });

        rootView.findViewById(R.id.class_menu_feed_view_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mButtonsListener.didTapSubMenuFeedView();
            }
        });

        rootView.findViewById(R.id.class_menu_unapproved_items_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mButtonsListener.didTapSubMenuUnapprovedItems();
            }
        });

        rootView.findViewById(R.id.class_menu_calendar_view_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mButtonsListener.didTapSubMenuCalendarView();
            }
        });

        rootView.findViewById(R.id.skills_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mButtonsListener.didTapSkillsView();
            }
        });

        rootView.findViewById(R.id.code_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mButtonsListener.didTapSubMenuStudentSignInCode();
            }
        });

        rootView.findViewById(R.id.manage_class_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mButtonsListener.didTapSubMenuManageClass();
            }
        });

        rootView.findViewById(R.id.invite_parents_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mButtonsListener.didTapSubMenuInviteParents();
            }
        });

        rootView.findViewById(R.id.class_menu_blog_items_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mButtonsListener.didTapSubMenuBlogItems();
            }
        });

        rootView.findViewById(R.id.class_menu_notification_center_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mButtonsListener.didTapSubMenuNotificationCenter();
            }
        });
    }

}
