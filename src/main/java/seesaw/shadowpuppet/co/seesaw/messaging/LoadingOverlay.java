/*
 * View laid over content while it loads: the constructor inflates the loading_overlay layout into
 * this LinearLayout, setText changes its label, and hideForView fades a target view in while the
 * overlay fades out. Both fades run for 500 ms at once, and the overlay is removed from layout
 * only when its own fade ends.
 */
package seesaw.shadowpuppet.co.seesaw.messaging;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import seesaw.shadowpuppet.co.seesaw.R;

public final class LoadingOverlay extends LinearLayout {
   public LoadingOverlay(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(attributeSet, "attributeSet");
      // View.inflate with this as root attaches the layout's views as children of the overlay.
      inflate(context, R.layout.loading_overlay, this);
   }

   public final void hideForView(View view) {
      Intrinsics.checkNotNullParameter(view, "view");
      // Alpha drops to 0 before the view becomes visible, so it never shows at full opacity before
      // the fade starts.
      view.setAlpha(0.0F);
      view.setVisibility(View.VISIBLE);
      // Clears any listener left on this view's animator by an earlier animation, so that listener
      // cannot fire again.
      view.animate().alpha(1.0F).setDuration(500L).setListener(null);
      this.animate().alpha(0.0F).setDuration(500L).setListener(new AnimatorListenerAdapter() {
         public void onAnimationEnd(Animator animation) {
            Intrinsics.checkNotNullParameter(animation, "animation");
            // Set only after the fade; a view with alpha 0 still takes layout space and receives
            // touches, and GONE removes both.
            LoadingOverlay.this.setVisibility(View.GONE);
         }
      });
   }

   public final void setText(String text) {
      Intrinsics.checkNotNullParameter(text, "text");
      // Looked up on each call; if the layout lacks this id, the check below throws.
      TextView textView = (TextView)this.findViewById(R.id.loading_overlay_text_view);
      Intrinsics.checkNotNullExpressionValue(textView, "loading_overlay_text_view");
      textView.setText(text);
   }
}
