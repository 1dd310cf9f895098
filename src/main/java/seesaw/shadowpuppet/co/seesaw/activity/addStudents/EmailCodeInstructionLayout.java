/*
 * Wraps an EmailCodeLayout in a container that can only be built in code. The constructor inflates
 * the layout, finds the inner email code view and hands it the cached code, timestamp and
 * callback. prepareForDestroy forwards to that inner view.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import seesaw.shadowpuppet.co.seesaw.R;

public class EmailCodeInstructionLayout extends LinearLayout {
    private EmailCodeLayout mEmailCodeLayout;

    public EmailCodeInstructionLayout(Context context, String classCode, Long timestamp, EmailCodeLayout.EmailCodeCallback callback) {
        super(context);
        View.inflate(context, R.layout.add_student_email_code_layout, this);
        mEmailCodeLayout = (EmailCodeLayout) findViewById(R.id.email_code_layout);

        mEmailCodeLayout.updateWithParams(classCode, timestamp, callback);
    }

    public EmailCodeInstructionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The XML constructor always throws, so this view cannot be declared in layout XML.
        throw new AssertionError("EmailCodeInstructionLayout is not xml compatible");
    }

    public void prepareForDestroy() {
        mEmailCodeLayout.prepareForDestroy();
    }
}
