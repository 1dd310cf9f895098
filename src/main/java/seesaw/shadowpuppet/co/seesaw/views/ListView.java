/*
 * A drop-in subclass of the platform ListView that applies the same look from every constructor: 1
 * dp dividers in the view background colour, single-choice mode and a custom list selector.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class ListView extends android.widget.ListView {

    public ListView(Context context) {
        super(context);
        setup();
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        this.setDivider(new ColorDrawable(getResources().getColor(R.color.view_background_color)));
        this.setDividerHeight(Utils.convertDpToPixel(1, getContext()));
        // CHOICE_MODE_SINGLE resolves to the inherited platform constant, even though this class
        // shadows the name ListView.
        this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.setSelector(getResources().getDrawable(R.drawable.list_selector));
    }

}
