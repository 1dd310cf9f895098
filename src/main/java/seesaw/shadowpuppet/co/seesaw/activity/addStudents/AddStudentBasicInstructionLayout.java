/*
 * A view built only in code that shows one instruction as a text line and an image, both filled
 * from the constructor arguments.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;

public class AddStudentBasicInstructionLayout extends LinearLayout {

    public AddStudentBasicInstructionLayout(Context context, String text, Drawable image) {
        super(context);

        // Inflating with this view as the root attaches the layout's children to it, so the
        // findViewById calls below search those children.
        View.inflate(context, R.layout.add_student_basic_instruction_layout, this);

        TextView textView = (TextView) findViewById(R.id.instruction_text_view);
        textView.setText(text);

        ImageView imageView = (ImageView) findViewById(R.id.instruction_image_view);
        imageView.setImageDrawable(image);
    }

    public AddStudentBasicInstructionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation from XML always ends here with an AssertionError, because the text and image
        // can only come through the other constructor.
        throw new AssertionError("AddStudentBasicInstructionLayout does not support being contained in xml");
    }

}
