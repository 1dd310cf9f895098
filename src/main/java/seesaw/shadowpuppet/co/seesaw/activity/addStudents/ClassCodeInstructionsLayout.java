/*
 * Combines a QR code panel and a class code panel inflated from one layout, giving the same
 * callback object to both.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import seesaw.shadowpuppet.co.seesaw.R;

public class ClassCodeInstructionsLayout extends LinearLayout {
    private ClassCodeLayout mClassCodeLayout;

    /**
     * C must implement both panel callbacks because one object serves both; null code details make
     * the class code panel request a fresh code.
     */
    public <C extends ClassCodeLayout.ClassCodeCallback & QRCodeLayout.QRCodeCallback> ClassCodeInstructionsLayout(Context context, String code, Long issuedAt, Double validDuration, String qrCode, C callback) {
        super(context);
        View.inflate(context, R.layout.add_student_class_code_layout, this);
        // QR code - code instructions
        QRCodeLayout qrCodeLayout = findViewById(R.id.qr_code_layout);
        qrCodeLayout.updateWithParams(qrCode, callback);
        // Class code
        mClassCodeLayout = findViewById(R.id.class_code_layout);
        mClassCodeLayout.updateWithParams(code, issuedAt, validDuration, callback);
    }

    /**
     * Only the class code panel receives this, stopping its pending request and countdown.
     */
    public void prepareForDestroy() {
        mClassCodeLayout.prepareForDestroy();
    }

    /**
     * Throws so the view can only be built in code with its required parameters.
     */
    public ClassCodeInstructionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        throw new AssertionError("ClassCodeInstructionsLayout is not xml compatible");
    }
}
