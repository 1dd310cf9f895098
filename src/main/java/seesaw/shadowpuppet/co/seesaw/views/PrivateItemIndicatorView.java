/*
 * A RelativeLayout whose only content is the private_item_view layout, inflated into itself by its
 * single constructor, which takes XML attributes.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import seesaw.shadowpuppet.co.seesaw.R;

public class PrivateItemIndicatorView extends RelativeLayout {
	public PrivateItemIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.private_item_view, this);
	}
}
