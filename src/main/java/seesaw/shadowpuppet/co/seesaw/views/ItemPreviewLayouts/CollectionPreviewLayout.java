/*
 * Shows a multi-page collection item in the album pager layout, with per-page caption text, audio
 * caption, canvas metadata, document buttons and a page counter. displayCollection sets up the
 * first page and installs an adapter and a page-change listener. On each page change, the listener
 * refreshes the per-page views and notifies the optional CollectionLayoutCallback. If fewer pages
 * are loaded than numCollectionPages, it fetches the full item, then replaces the pages and
 * refreshes again. mCallback holds the single in-flight request; it is cancelled when replaced, on
 * detach and on reuse.
 */
package seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.CollectionPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.ConversationMessage;
import seesaw.shadowpuppet.co.seesaw.model.CollectionItemPage;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemAttachment;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ChooserUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.ItemPreviewPresenter;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.AudioPlayerView;
import seesaw.shadowpuppet.co.seesaw.views.CanvasContentsMetadataLayout;
import seesaw.shadowpuppet.co.seesaw.views.ViewDocumentButtonsLayout;

public class CollectionPreviewLayout extends ItemPreviewBaseLayout implements ViewDocumentButtonsLayout.ViewDocumentButtonsLayoutCallback {
    private TextView mCollectionPageCounter;
    private ViewPager mCollectionViewPager;
    /**
     * Updated by the audio player through setAudioPlaying, so prepareForReuse knows whether to
     * stop audio.
     */
    private boolean mIsAudioPlaying;
    private CanvasContentsMetadataLayout mCanvasContentMetadataLayout;
    private ViewDocumentButtonsLayout mViewDocumentButtonsLayout;
    /**
     * Only the latest item request is kept, so an older one can be cancelled before it updates the
     * views.
     */
    private NetworkAdaptor.APICallback<ItemResponse> mCallback;

    /**
     * Page number shown first; the page counter is one-based
     */
    private static final int STARTING_PAGE_NUMBER = 1;
    /**
     * Selects the public blog endpoint and is passed on to the detail screen. prepareForReuse
     * resets it to false, so it has to be set again for each display.
     */
    private boolean mIsBlogMode;
    private CollectionLayoutCallback mCollectionLayoutCallback;

    // mark: Public methods
    public CollectionPreviewLayout(Context context) {
        super(context);
        // Reuses the album layout; initViews finds the pager and counter by their album ids.
        inflate(context, R.layout.album_item_preview_layout, this);
    }

    public void displayCollection(ItemPreviewPresenter.ViewPagerListener pagerListener, ConversationMessage message) {
        final Context context = this.getContext();

        showProgress(false);

        // The counter uses the total page count, not the number of pages loaded so far.
        setCollectionPageCounter(STARTING_PAGE_NUMBER, mItem.numCollectionPages);

        // detail view intent for listener
        final Intent detailIntent;
        if (message == null) {
            detailIntent = new Intent(context, ItemActivity.class);
        } else {
            detailIntent = AttachmentUtils.getIntentForAttachmentDetailView(context, message.getAttachment(), message);
        }

        // These helpers read the page at the pager's current position. When that page is not
        // loaded, the lookup yields null and the audio view is reset.
        updateAudioCaption();

        updateCanvasContentsMetadataLayout();
        updateViewDocumentButtons();

        // adapter
        CollectionPagerAdapter.CollectionEventListener listener
            = new CollectionPagerAdapter.CollectionEventListener() {
                @Override
                public void onPageImageLoad() {
                    // no-op
                }

                @Override
                public void onCollectionItemClick(int pageIndex) {
                    // The tap time is stamped here and passed to the detail screen under
                    // LOG_START_TIME_KEY.
                    long startTime = System.currentTimeMillis();

                    // The same intent is reused for every tap, so each tap overwrites the extras,
                    // including the page index.
                    detailIntent.putExtra("IN_BLOG_MODE", mIsBlogMode);
                    detailIntent.putExtra("ITEM_ID_KEY", mItem.itemId);
                    detailIntent.putExtra("CLASS_ID_KEY", mItem.classId);
                    detailIntent.putExtra("ITEM_PAGE_KEY", pageIndex);
                    detailIntent.putExtra("LOG_START_TIME_KEY", startTime);

                    context.startActivity(detailIntent);
                }
            };

        CollectionPagerAdapter adapter = new CollectionPagerAdapter(
            mItem,
            listener,
            Item.ItemImageSize.Thumbnail,
            false
        );

        mCollectionViewPager.setAdapter(adapter);
        // This adds to the existing listeners; prepareForReuse clears them so they don't
        // accumulate.
        mCollectionViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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
                // Position 0 of a 5-page collection shows "1/5".
                setCollectionPageCounter(position + 1, mItem.numCollectionPages);

                // Stop the audio of the previous view
                resetAudioView();
                // The old page's caption and audio are cleared first; the new page's values are
                // filled in below or after the fetch.
                resetCaptionTextView();
                updateCanvasContentsMetadataLayout();
                AudioPlayerView.pauseActiveAudio();
                if (mCollectionLayoutCallback != null) {
                    mCollectionLayoutCallback.onCollectionPageChanged(position, getCurrentCollectionItemPage());
                }

                // Reason: collection preview doesn't come with all the pages
                if (mItem.numCollectionPages != mItem.collectionPages.size()) {
                    // Position 0 is refreshed immediately; other positions wait for the fetch to
                    // finish.
                    if (position == 0) {
                        updateAudioCaption();
                        updateCaptionText();
                    }

                    if (mCallback != null) {
                        // An earlier in-flight fetch is cancelled so that only the newest result
                        // updates the views.
                        mCallback.cancel();
                    }
                    mCallback = new NetworkAdaptor.APICallback<ItemResponse>() {
                        @Override
                        public void success(ItemResponse response) {
                            // The whole page list is replaced, and the adapter is reset with the
                            // new objects.
                            mItem.collectionPages = response.item.collectionPages;
                            adapter.reset(mItem.collectionPages.objects);
                            // The page is looked up again after the reset; it can still be null if
                            // the position lies beyond the loaded pages.
                            CollectionItemPage page = getCurrentCollectionItemPage();

                            if (page != null) {
                                Map<String, Translation> pagesIdToTranslationMap = mItem.pagesIdToTranslationMap;
                                // A translation is copied onto the page only when the map holds a
                                // non-null entry for that page's id.
                                if (pagesIdToTranslationMap != null && pagesIdToTranslationMap.get(page.itemPageId) != null) {
                                    page.itemTranslation = mItem.pagesIdToTranslationMap.get(page.itemPageId);
                                }
                            }
                            updateAudioCaption();
                            updateCaptionText();
                            updateCanvasContentsMetadataLayout();
                            if (mCollectionLayoutCallback != null) {
                                // The callback can receive null when the current page is still not
                                // available.
                                mCollectionLayoutCallback.onItemLoaded(page);
                            }
                        }

                        @Override
                        public void failure(NetworkAdaptor.Error error) {
                            // no op
                        }
                    };

                    // The source is chosen in this order: the conversation attachment if a message
                    // was given, then the public blog, then the plain item.
                    if (message != null) {
                        NetworkAdaptor.getItemFromAttachment(mItem.itemId, false, message.conversationId, message.createDate, mCallback);
                    } else if (mIsBlogMode) {
                        NetworkAdaptor.getPublicBlogItem(mItem.itemId, mItem.classId, mCallback);
                    } else {
                        NetworkAdaptor.getItem(mItem.itemId, mCallback);
                    }
                } else {
                    // All pages are already loaded, so the translation is applied and the caption
                    // and audio are refreshed without a network call.
                    CollectionItemPage page = getCurrentCollectionItemPage();

                    if (page != null) {
                        Map<String, Translation> pagesIdToTranslationMap = mItem.pagesIdToTranslationMap;
                        if (pagesIdToTranslationMap != null && pagesIdToTranslationMap.get(page.itemPageId) != null) {
                            page.itemTranslation = mItem.pagesIdToTranslationMap.get(page.itemPageId);
                        }
                    }
                    updateAudioCaption();
                    updateCaptionText();
                }
            }
        });
    }

    /**
     * Display the paging indicator and current page if number of pages is greater than 1
     *
     * @param currentPage the current page in the collection, one-based
     * @param pageCount the number of pages in the collection
     */
    public void setCollectionPageCounter(int currentPage, int pageCount) {
        // Same rule as the album: with 0 or 1 pages the counter is left alone, and prepareForReuse
        // hides it.
        if (pageCount > 1) {
            mCollectionPageCounter.setText(currentPage + "/" + pageCount);
            mCollectionPageCounter.setVisibility(VISIBLE);
        }
    }

    public Item getItem() {
        return mItem;
    }

    @Override
    public void updateCaptionText() {
        CollectionItemPage collectionItemPage = getCurrentCollectionItemPage();
        // A missing page gives an empty caption, which leads to the reset branch below.
        String captionText = (collectionItemPage != null) ? collectionItemPage.obtainItemPageCaptionText(mItem.isTranslated) : "";

        if (StringUtils.isNotEmpty(captionText)) {
            mCaptionTextView.setLinksClickable(true);
            mCaptionTextView.setVisibility(VISIBLE);
            mCaptionTextView.setText(captionText);
            // bringToFront raises the caption above its siblings, such as the pager.
            mCaptionTextView.bringToFront();
        } else {
            resetCaptionTextView();
        }
    }

    public void setAudioPlaying(boolean isPlaying) {
        mIsAudioPlaying = isPlaying;
    }

    public void setIsBlogMode(boolean isBlogMode) {
        mIsBlogMode = isBlogMode;
    }

    public void setCollectionLayoutCallback(CollectionLayoutCallback collectionLayoutCallback) {
        mCollectionLayoutCallback = collectionLayoutCallback;
    }

    public interface CollectionLayoutCallback {
        void onItemLoaded(CollectionItemPage item);
        void onCollectionPageChanged(int position, CollectionItemPage page);
    }

    // mark: ViewDocumentButtonsLayoutCallback
    @Override
    public void onFollowDocumentUri(Uri uri) {
        // Handles taps from the document buttons by opening the URI through the chooser helper.
        ChooserUtils.openLinkAtUri(getContext(), uri);
    }

    // mark: Internal
    private CollectionItemPage getCurrentCollectionItemPage() {
        // Returns null when no pages are loaded or the position is past the loaded list; for
        // example, position 3 with 1 loaded page gives null.
        int position = mCollectionViewPager.getCurrentItem();

        if (mItem.collectionPages == null || position >= mItem.collectionPages.objects.size()) {
            return null;
        }

        return mItem.collectionPages.objects.get(position);
    }

    @Override
    void initViews() {
        mCollectionViewPager = (ViewPager) findViewById(R.id.album_viewpager);
        mCollectionPageCounter = (TextView) findViewById(R.id.album_page_counter);

        // When this feature flag is on, the counter is restyled as a centred, black-text oval of
        // fixed height.
        if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("post-consumption-click-map")) {
            Context context = getContext();
            mCollectionPageCounter.setBackground(ContextCompat.getDrawable(context, R.drawable.white_oval_button_background));
            mCollectionPageCounter.setTextColor(
                    ContextCompat.getColor(context, R.color.black_color));
            mCollectionPageCounter.setHeight((int)getResources().getDimension(R.dimen.paging_indicator_height));
            mCollectionPageCounter.setGravity(Gravity.CENTER);
        }

        mCanvasContentMetadataLayout = (CanvasContentsMetadataLayout) findViewById(R.id.album_item_canvas_contents_metadata_layout);

        mViewDocumentButtonsLayout = (ViewDocumentButtonsLayout) findViewById(R.id.album_item_preview_view_document_buttons_layout);
        // Registering this layout routes document-button taps to onFollowDocumentUri.
        mViewDocumentButtonsLayout.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops a late success from updating a view that is no longer attached.
        if (mCallback != null) {
            mCallback.cancel();
            mCallback = null;
        }

        super.onDetachedFromWindow();
    }

    @Override
    void prepareForReuse() {
        if (mCallback != null) {
            mCallback.cancel();
            mCallback = null;
        }

        mIsBlogMode = false;

        mCollectionPageCounter.setVisibility(GONE);

        mCollectionViewPager.clearOnPageChangeListeners();
        // Audio is stopped only when the player reported playback through setAudioPlaying.
        if (mIsAudioPlaying) {
            AudioPlayerView.stopAudio();
            mIsAudioPlaying = false;
        }

        mViewDocumentButtonsLayout.setVisibility(GONE);
        mCanvasContentMetadataLayout.prepareForReuse();
    }

    private void updateAudioCaption() {
        CollectionItemPage currentItem = getCurrentCollectionItemPage();
        // With no page or no audio URL, the audio view is reset instead of being set up.
        if (currentItem == null || currentItem.audioCaptionUrl == null) {
            resetAudioView();
        } else {
            showAudioView(true);
            // Passing setAudioPlaying keeps mIsAudioPlaying in step with the player.
            getAudioPlayerView().setup(
                    currentItem.audioCaptionDuration,
                    currentItem.audioCaptionUrl,
                    null,
                    this::setAudioPlaying
            );
        }
    }

    private void updateCanvasContentsMetadataLayout() {
        CollectionItemPage currentItem = getCurrentCollectionItemPage();
        mCanvasContentMetadataLayout.updateWithCollectionPage(currentItem);
    }

    private void updateViewDocumentButtons() {
        ItemAttachment itemAttachment = mItem.linkOrPdf;

        // The document buttons are shown only when the item has an attachment with a URL.
        if (itemAttachment == null || itemAttachment.url == null) {
            mViewDocumentButtonsLayout.setVisibility(GONE);
            return;
        }

        mViewDocumentButtonsLayout.setVisibility(VISIBLE);
        mViewDocumentButtonsLayout.setItemAttachment(itemAttachment);
    }
}
