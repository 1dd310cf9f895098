/*
 * Abstract loading-state view that shows a join code and its expiry text. The base class builds
 * the views and routes taps to handleDidTapCopyCode, while subclasses supply the data through
 * updateWithJoinCodeInfo and decide what a tap does.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.views.LoadingViewLayout;

/*
    Displays a join code that can be used to register students for that class
 */
public abstract class StudentCodeLayout extends LoadingViewLayout {
    private TextView mJoinCodeTextView;
    private TextView mExpirationTextView;

    @Override
    protected View createContentView() {
        Context context = getContext();

        View layout = View.inflate(context, R.layout.student_code_layout, null);

        mJoinCodeTextView = (TextView) layout.findViewById(R.id.join_code_text_view);
        // A tap anywhere on the layout, not only on the code text, passes the currently shown code
        // text to the subclass.
        layout.setOnClickListener(v -> handleDidTapCopyCode(mJoinCodeTextView.getText().toString()));

        mExpirationTextView = (TextView) layout.findViewById(R.id.expiration_text_view);

        // What alignment to use depends on whether we're working on tablet or phone
        int expirationTextAlignment;

        if (AppUtils.isTablet(context)) {
            expirationTextAlignment = View.TEXT_ALIGNMENT_TEXT_START;
        } else {
            expirationTextAlignment = View.TEXT_ALIGNMENT_CENTER;
        }

        mExpirationTextView.setTextAlignment(expirationTextAlignment);

        return layout;
    }

    /**
     * Receives exactly the text of the join code view, so before updateWithJoinCodeInfo runs it
     * gets whatever text the layout starts with.
     */
    protected abstract void handleDidTapCopyCode(String joinCode);

    /**
     * Needs createContentView to have run first, because the text views are assigned there; date
     * is inserted unchanged into the student_code_expires format string.
     */
    protected void updateWithJoinCodeInfo(
            String joinCode,
            String date
    ) {
        setLoadingState(LoadingState.LOADED);

        mJoinCodeTextView.setText(joinCode);
        mExpirationTextView.setText(
                getContext().getString(
                        R.string.student_code_expires,
                        date
                )
        );
    }

    public StudentCodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
