/*
 * Shows the confirmation after a share, listing the target classes as bold, tappable names.
 * newInstance packs a callback, the class list and a scheduled flag into arguments; onCreateView
 * reads them and fills a flex container with text views. One class shows its name alone, two are
 * joined by "and", and more show the first two with a comma followed by a count of the rest.
 * Tapping a name sets up session filters for that class and opens ClassMainActivity.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.flexbox.FlexboxLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class SharePromptConfirmationFragment extends Fragment{

    private static final String REQUEST_KEY_SHARE_CONFIRMATION_CALLBACK = "REQUEST_KEY_SHARE_CONFIRMATION_CALLBACK";
    private static final String REQUEST_KEY_SHARE_CONFIRMATION_CLASSES = "REQUEST_KEY_SHARE_CONFIRMATION_CLASSES";
    private static final String REQUEST_KEY_SHARE_CONFIRMATION_SCHEDULED = "REQUEST_KEY_SHARE_CONFIRMATION_SCHEDULED";

    private SharePromptConfirmationCallback mCallback;
    /**
     * Read in onCreateView and checked later by the click listeners, so it must be set before any
     * name is tapped.
     */
    private boolean mIsScheduledPrompt;

    /**
     * The class list is stored as Serializable and must not be empty, because addClassNameButtons
     * rejects an empty list.
     */
    public static SharePromptConfirmationFragment newInstance(SharePromptConfirmationCallback didTapBrowseMoreCallback,
                                                              ArrayList<MCClass> tabbedClasses, boolean isScheduledPrompt) {

        Bundle args = new Bundle();
        args.putSerializable(REQUEST_KEY_SHARE_CONFIRMATION_CALLBACK, didTapBrowseMoreCallback);
        args.putSerializable(REQUEST_KEY_SHARE_CONFIRMATION_CLASSES, tabbedClasses);
        args.putBoolean(REQUEST_KEY_SHARE_CONFIRMATION_SCHEDULED, isScheduledPrompt);

        SharePromptConfirmationFragment fragment = new SharePromptConfirmationFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prompt_share_confirmation, container, false);

        Bundle args = getArguments();
        mCallback = (SharePromptConfirmationCallback) args.getSerializable(REQUEST_KEY_SHARE_CONFIRMATION_CALLBACK);

        ArrayList<MCClass> classes = (ArrayList<MCClass>) args.getSerializable(REQUEST_KEY_SHARE_CONFIRMATION_CLASSES);
        mIsScheduledPrompt = args.getBoolean(REQUEST_KEY_SHARE_CONFIRMATION_SCHEDULED);

        FlexboxLayout classContainer = (FlexboxLayout) view.findViewById(R.id.class_container);
        addClassNameButtons(classes, classContainer);

        return view;
    }

    /**
     * An empty list throws AssertionError. With 5 classes, for example, the output is name 1, ",
     * ", name 2, then the "more" text formatted with 5 - 2 = 3.
     */
    private void addClassNameButtons(List<MCClass> classes, FlexboxLayout classContainer) {
        if (classes.size() == 0) {
            throw new AssertionError("Class list must not be empty");
        }

        Activity activity = getActivity();
        if (classes.size() == 1) {
            MCClass classToUse = classes.get(0);
            LinkStyleTextView classTextView = new LinkStyleTextView(activity,
                    classToUse.name, setClassTextViewClickListener(classToUse));
            classContainer.addView(classTextView);
        } else { // Greater than 1 class

            Resources res = getResources();
            MCClass class1 = classes.get(0);
            MCClass class2 = classes.get(1);

            LinkStyleTextView classTextView1 = new LinkStyleTextView(activity, class1.name,
                    setClassTextViewClickListener(class1));
            LinkStyleTextView classTextView2 = new LinkStyleTextView(activity, class2.name,
                    setClassTextViewClickListener(class2));

            if (classes.size() == 2) {

                // Padded with spaces on both sides because the views sit next to each other with
                // no gap.
                String classAndText = String.format(" %s ", res.getString(R.string.share_prompt_confirmation_and));
                PlainStyleTextView andTextView = new PlainStyleTextView(activity, classAndText);
                classContainer.addView(classTextView1);
                classContainer.addView(andTextView);
                classContainer.addView(classTextView2);

            } else {  // Greater than 2 classes
                PlainStyleTextView commaTextView = new PlainStyleTextView(activity, ", ");
                // The leading space separates the count text from the second class name.
                String moreClasses = " " + getString(R.string.share_prompt_confirmation_more, classes.size() - 2);
                PlainStyleTextView moreTextView = new PlainStyleTextView(activity, moreClasses);

                classContainer.addView(classTextView1);
                classContainer.addView(commaTextView);
                classContainer.addView(classTextView2);
                classContainer.addView(moreTextView);
            }
        }
    }

    /** Plain text between the class names, such as separators and the count of further classes. */
    private static class PlainStyleTextView extends AppCompatTextView {

        public PlainStyleTextView(Context context, String text) {
            super(context);

            Resources res = context.getResources();
            float textSize = res.getDimension(R.dimen.share_prompt_confirmation_class_text_size);
            // getDimension returns pixels, so the unit is set to pixels; the default sp unit would
            // scale the size a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            int textColor = res.getColor(R.color.default_text_color);
            setTextColor(textColor);

            setText(text);
        }
    }

    /** Bold, clickable class name that opens the class. */
    private static class LinkStyleTextView extends AppCompatTextView {

        public LinkStyleTextView(Context context, String text, View.OnClickListener listener) {
            super(context);

            Resources res = context.getResources();
            float textSize = res.getDimension(R.dimen.share_prompt_confirmation_class_text_size);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // Keeps the current typeface and only adds bold.
            setTypeface(getTypeface(), Typeface.BOLD);
            // A color state list lets the link color change with the view's state, such as when
            // pressed.
            ColorStateList colorStateList = res.getColorStateList(R.color.link_textview_background);
            setTextColor(colorStateList);

            setText(text);

            setOnClickListener(listener);
        }
    }

    /**
     * Only builds the listener; the caller attaches it. On tap, the session is pointed at this
     * class and the prompts menu (plus the scheduled filter for scheduled shares) before the
     * activity starts, so the opened screen shows that view.
     */
    private View.OnClickListener setClassTextViewClickListener(MCClass cls) {
        return v -> {
            Session session = Session.getInstance();
            session.getFeedFilters().reset(cls);
            session.setMenuType(Session.MenuType.PROMPTS, false);
            if (mIsScheduledPrompt) {
                session.setPromptFilterType(PromptsUtils.FilterType.SCHEDULED_FOR_LATER, false);
            }

            Intent intent = new Intent(getActivity(), ClassMainActivity.class);
            // With CLEAR_TOP, an existing ClassMainActivity in the task is brought forward and the
            // activities above it are finished, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        };
    }

    /**
     * Extends Serializable because the callback is stored in the argument Bundle.
     */
    public interface SharePromptConfirmationCallback extends Serializable {
        void didSelectKeepBrowsing();
    }
}
