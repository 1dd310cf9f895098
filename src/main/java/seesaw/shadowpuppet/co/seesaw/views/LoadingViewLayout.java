/*
 * Base for views that load content and show one of three states: a progress view, a retry view, or
 * the subclass's content view. The subclass builds its content in createContentView, fetches it in
 * requestContent, and reports progress through setLoadingState or setFailedStateWithReloadText.
 * Tapping the retry area or the retry button calls requestContent again.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;

public abstract class LoadingViewLayout extends FrameLayout {
    public enum LoadingState {
        REQUESTING,
        LOADED,
        FAILED
    }

    private View mContentView;
    private View mLoadingView;
    private View mLoadingErrorView;
    private TextView mReloadTextView;

    public LoadingViewLayout(Context context) {
        super(context);

        init(context);
    }

    public LoadingViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Runs from the superclass constructor, so createContentView is called before any subclass
     * field initializers or constructor body have run and must not rely on them.
     */
    private void init(Context context) {
        inflate(context, R.layout.loading_view_layout, this);

        mLoadingView = findViewById(R.id.loading_progress);

        mLoadingErrorView = findViewById(R.id.retry_layout);
        mLoadingErrorView.setOnClickListener(v -> requestContent());

        View reloadButton = findViewById(R.id.retry_button);
        reloadButton.setOnClickListener(v -> requestContent());

        mContentView = createContentView();
        // The content view starts hidden and is added after the inflated children, so in this
        // FrameLayout it is drawn above them when shown.
        setContentViewHidden(true);
        addView(mContentView);

        mReloadTextView = (TextView) findViewById(R.id.retry_text);
    }

    private void setContentViewHidden(boolean hide) {
        mContentView.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    private void setLoadingErrorViewHidden(boolean hide) {
        mLoadingErrorView.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    private void setLoadingViewHidden(boolean hide) {
        mLoadingView.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    protected void setFailedStateWithReloadText(String reloadText) {
        setLoadingState(LoadingState.FAILED);
        mReloadTextView.setText(reloadText);
    }

    /**
     * Each state makes exactly one of the three views visible and sets the other two to GONE.
     */
    protected void setLoadingState(LoadingState state) {
        switch (state) {
            case REQUESTING:
                setLoadingViewHidden(false);
                setContentViewHidden(true);
                setLoadingErrorViewHidden(true);
                break;
            case LOADED:
                setContentViewHidden(false);
                setLoadingViewHidden(true);
                setLoadingErrorViewHidden(true);
                break;
            case FAILED:
                setLoadingErrorViewHidden(false);
                setLoadingViewHidden(true);
                setContentViewHidden(true);
                break;
        }
    }

    protected abstract View createContentView();
    protected abstract void prepareForDestroy();
    protected abstract void requestContent();
}
