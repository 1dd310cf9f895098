/*
 * Shows an album item as a swipeable pager of images with a one-based "current/total" page
 * counter. The views are looked up in initViews and must be bound before displayAlbum runs, since
 * it uses them directly. displayAlbum hides progress, shows page 1, picks a detail-screen intent
 * depending on whether a conversation message is given, and installs an adapter whose taps launch
 * that intent. A page-change listener keeps the counter in step and forwards scroll-state changes
 * to the optional presenter listener. prepareForReuse removes those listeners and hides the
 * counter, so a recycled view starts from a clean state.
 */
package seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.common.album.AlbumPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.ConversationMessage;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemPreviewPresenter;

public class AlbumPreviewLayout extends ItemPreviewBaseLayout {
    private TextView mAlbumPageCounter;
    private ViewPager mAlbumViewPager;

    /**
     * Page number shown first; the page counter is one-based
     */
    private static final int STARTING_PAGE_NUMBER = 1;

    public AlbumPreviewLayout(Context context) {
        super(context);
        inflate(context, R.layout.album_item_preview_layout, this);
    }

    public void displayAlbum(ItemPreviewPresenter.ViewPagerListener pagerListener, ConversationMessage message) {
        final Context context = this.getContext();

        showProgress(false);

        // The counter only appears when there is more than one image; an album of 3 starts at
        // "1/3".
        setAlbumPageCounter(STARTING_PAGE_NUMBER, mItem.albumImageCount);

        // detail view intent for listener
        Intent albumDetailIntent;
        // With no message, the plain item screen opens; otherwise the attachment helper builds the
        // intent from the message and its attachment.
        if (message == null) {
            albumDetailIntent = new Intent(context, ItemActivity.class);
        } else {
            albumDetailIntent = AttachmentUtils.getIntentForAttachmentDetailView(context, message.getAttachment(), message);
        }

        // adapter
        View.OnClickListener listener = view -> {
            // The item id is added at tap time, so it reflects whichever item is bound when the
            // user taps.
            albumDetailIntent.putExtra("ITEM_ID_KEY", mItem.itemId);
            context.startActivity(albumDetailIntent);
        };

        AlbumPagerAdapter adapter = new AlbumPagerAdapter(mItem, listener, false);
        mAlbumViewPager.setAdapter(adapter);
        // addOnPageChangeListener adds rather than replaces, so each display call adds one more
        // listener until prepareForReuse clears them.
        mAlbumViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (pagerListener != null) {
                    pagerListener.onViewPagerStateChanged(state);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The pager position is zero-based, so position 2 of 5 shows "3/5".
                setAlbumPageCounter(position + 1, mItem.albumImageCount);
            }
        });
    }

    @Override
    void initViews() {
        mAlbumViewPager = (ViewPager) findViewById(R.id.album_viewpager);
        mAlbumPageCounter = (TextView) findViewById(R.id.album_page_counter);
    }

    @Override
    void prepareForReuse() {
        // Without this, listeners from earlier displays would pile up and each would fire on every
        // page change.
        mAlbumViewPager.clearOnPageChangeListeners();

        mAlbumPageCounter.setVisibility(GONE);
    }

    public Item getItem() {
        return mItem;
    }

    /**
     * Display the paging indicator and current page if number of pages is greater than 1
     *
     * @param currentPage the current page in the album, one-based
     * @param pageCount the number of pages in the album
     */
    public void setAlbumPageCounter(int currentPage, int pageCount) {
        // With 0 or 1 pages the counter is left untouched, which is why prepareForReuse hides it
        // explicitly.
        if (pageCount > 1) {
            mAlbumPageCounter.setText(currentPage + "/" + pageCount);
            mAlbumPageCounter.setVisibility(VISIBLE);
        }
    }
}
