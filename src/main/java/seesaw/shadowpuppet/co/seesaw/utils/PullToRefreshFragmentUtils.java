/*
 * Configures a PtrFrameLayout for pull-to-refresh: it builds a MaterialHeader, sets the timing and
 * pull-distance values, and attaches a handler that allows a pull only when swipeView is scrolled
 * to its top. When a refresh starts, control passes to the caller's function, which runs the
 * reload. It is meant to be called once per layout, before the user can pull.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Function;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import seesaw.shadowpuppet.co.seesaw.R;

public class PullToRefreshFragmentUtils {
    public static void setup(final Context context,
                             final View swipeView,
                             final PtrFrameLayout fragmentLayout,
                             final Function<PtrFrameLayout, Void> onRefreshDidBegin) {
        // The header spans the width with 25dp of padding above and below.
        MaterialHeader refreshHeaderView = new MaterialHeader(context);
        refreshHeaderView.setColorSchemeColors(context.getResources().getIntArray(R.array.loading_progress_colors));
        refreshHeaderView.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refreshHeaderView.setPadding(0, Utils.convertDpToPixel(25, context), 0, Utils.convertDpToPixel(25, context));
        refreshHeaderView.setPtrFrameLayout(fragmentLayout);
        refreshHeaderView.setBackgroundResource(R.color.view_background_color);
        // Times are in milliseconds: the spinner stays at least one second even if the reload ends
        // sooner, then closes over the given durations.
        fragmentLayout.setLoadingMinTime(1000);
        fragmentLayout.setDurationToClose(200);
        fragmentLayout.setDurationToCloseHeader(800);
        fragmentLayout.setKeepHeaderWhenRefresh(true);
        // false makes the refresh start when the finger is released past the threshold, not while
        // still pulling.
        fragmentLayout.setPullToRefresh(false);
        fragmentLayout.setResistance(2.5f);
        // The content moves 1/2.5 of the finger distance and must move 1.3 header heights to
        // refresh. Example: a 100 px header needs 130 px of offset, which takes about 325 px of
        // finger travel.
        fragmentLayout.setRatioOfHeaderHeightToRefresh(1.3f);
        fragmentLayout.setHeaderView(refreshHeaderView);
        // The header is both the displayed view and a UI handler, so it receives pull and refresh
        // state changes and animates with them.
        fragmentLayout.addPtrUIHandler(refreshHeaderView);

        fragmentLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Checks the caller's swipeView rather than the content argument, so the
                // scrollable child decides whether a pull may begin.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, swipeView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The function's return value is ignored. Because the header is kept during
                // refresh, it stays open until refreshComplete() is called on the frame.
                onRefreshDidBegin.apply(frame);
            }
        });
    }
}
