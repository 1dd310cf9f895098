/*
 * Footer bar that shows how many responses await approval, with singular or plural wording; the
 * count it holds is read back when the approve-all dialog is shown.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class PromptDetailsApprovalFooterLayout extends LinearLayout {

    private TextView mDescriptionTextView;
    /**
     * Last count passed to setResponseCount; zero until then.
     */
    private int mResponseCount;

    public PromptDetailsApprovalFooterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        View.inflate(context, R.layout.prompt_details_approval_footer_layout, this);

        mDescriptionTextView = (TextView) findViewById(R.id.approval_response_description);
    }

    public int getResponseCount() {
        return mResponseCount;
    }

    /**
     * Stores the count and picks the singular or plural string for it; callers pass counts above
     * zero.
     */
    public void setResponseCount(int numberOfResponses) {
        mResponseCount = numberOfResponses;

        final Context context = getContext();

        mDescriptionTextView.setText(StringUtils.getString(numberOfResponses, context.getString(R.string.prompt_approval_footer_response),
                context.getString(R.string.prompt_approval_footer_responses)));
    }
}
