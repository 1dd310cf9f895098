/*
 * Shows a prompt's teacher notes in one text view inflated from its layout.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;

/**
 * Layout for teacher notes section
 */
public class PromptTeacherNotesLayout extends LinearLayout
{
    private TextView mNotesTextView;

    public PromptTeacherNotesLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        inflate(context, R.layout.prompt_teacher_notes_layout, this);

        mNotesTextView = (TextView) findViewById(R.id.teacher_notes_text_view);
    }

    /**
     * Replaces the text on each call; the view keeps no reference to the prompt.
     */
    public void updateWithPrompt(Prompt prompt)
    {
        mNotesTextView.setText(prompt.teacherNotes);
    }
}
