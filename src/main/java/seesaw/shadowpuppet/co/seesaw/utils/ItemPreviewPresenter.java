/*
 * Builds a preview for one item and places it in a FrameLayout the caller supplies. Both public
 * entry points go through displayPreview. It gets a layout for the item's type from a per-type
 * cache, swaps it into the container, gives it the item, runs a setup step for that type, and then
 * refreshes the caption and audio views. The container's tag records which layout it currently
 * holds, so the next call knows which child to remove. The ViewPagerListener is read only when an
 * album or collection is set up, so it has to be set before those are displayed.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.widget.FrameLayout;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.ConversationMessage;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts.AlbumPreviewLayout;
import seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts.AttachmentPreviewLayout;
import seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts.CollectionPreviewLayout;
import seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts.ImageAndDrawingPreviewLayout;
import seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts.ItemPreviewBaseLayout;
import seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts.NotePreviewLayout;
import seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts.UnknownItemPreviewLayout;
import seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts.VideoPreviewLayout;

public class ItemPreviewPresenter extends NetworkPresenterImpl {

    /**
     * Receives view pager state changes from album and collection layouts, which get this listener
     * when they are set up.
     */
    public interface ViewPagerListener {
        void onViewPagerStateChanged(int state);
    }

    private Context mContext;
    /**
     * Layout chosen by the latest displayPreview call; the setup methods cast it to the subtype
     * they need.
     */
    private ItemPreviewBaseLayout mCurrentPreviewLayout;
    private ViewPagerListener mViewPagerListener;
    /**
     * One cached layout per type group: Image and Drawing share this one, and Link and PDF share
     * the attachment layout.
     */
    private ImageAndDrawingPreviewLayout mImageOrDrawingPreviewLayout;
    private VideoPreviewLayout mVideoPreviewLayout;
    private NotePreviewLayout mNotePreviewLayout;
    private AttachmentPreviewLayout mAttachmentPreviewLayout;
    private AlbumPreviewLayout mAlbumPreviewLayout;
    private CollectionPreviewLayout mCollectionPreviewLayout;
    private UnknownItemPreviewLayout mUnknownPreviewLayout;

    public ItemPreviewPresenter(Context context) {
        super();
        mContext = context;
    }

    private void displayPreview(final FrameLayout layoutContainer, ConversationMessage
            conversationMessage, Item item) {
        // The item type must be one that getPreviewLayout lists; for any other type the layout is
        // null and init() throws.
        mCurrentPreviewLayout = getPreviewLayout(item);
        mCurrentPreviewLayout.init();
        // An empty container gets the layout added directly, and the tag is set so a later call
        // can find and remove this child.
        if (layoutContainer.getChildCount() == 0) {
            layoutContainer.addView(mCurrentPreviewLayout);
            layoutContainer.setTag(mCurrentPreviewLayout);
        } else {
            // A non-empty container is assumed to have been filled by this method, so its tag
            // holds the child to replace.
            ItemPreviewBaseLayout currentLayout =
                    (ItemPreviewBaseLayout) layoutContainer.getTag();
            // getPreviewLayout never returns a layout that already has a parent, so the tagged
            // child is normally swapped out here even when the item type is unchanged.
            if (currentLayout != mCurrentPreviewLayout) {
                layoutContainer.removeView(currentLayout);
                layoutContainer.addView(mCurrentPreviewLayout);
                layoutContainer.setTag(mCurrentPreviewLayout);
            }
        }
        // The item is set before the type-specific setup and the caption and audio updates, which
        // all act on this layout.
        mCurrentPreviewLayout.setItem(item);
        // Album and Collection set up from the conversation message, which is null when called
        // through displayItemPreview.
        switch (item.getItemType()) {
            case Image:
            case Drawing:
                setupImageAndDrawingPreview(item);
                break;
            case Video:
                setupVideoPreview(item);
                break;
            case Note:
                setupNoteTextView((NotePreviewLayout) mCurrentPreviewLayout);
                break;
            case Link:
            case PDF:
                setupAttachmentView(item);
                break;
            case Album:
                setupAlbum(conversationMessage);
                break;
            case Collection:
                setupCollection(conversationMessage);
                break;
            case Unknown:
                // An Unknown item has nothing to load, so the only step is showProgress(false).
                mCurrentPreviewLayout.showProgress(false);
                break;
            default:
                break;
        }
        // Caption and audio are refreshed for every type once the type-specific setup is done.
        mCurrentPreviewLayout.updateCaptionText();
        mCurrentPreviewLayout.updateAudioView();
    }

    /**
     * Returns the cached layout for the item's type. It creates a new one when none is cached or
     * when the cached one is already attached to a parent, because a view can have only one
     * parent. For example, previewing two images in two containers: the first call creates A and
     * attaches it; the second sees that A has a parent, creates B and caches it, and A stays with
     * the first container.
     */
    private ItemPreviewBaseLayout getPreviewLayout(Item item) {
        ItemPreviewBaseLayout layout = null;
        switch (item.getItemType()) {
            case Image:
            case Drawing:
                if (mImageOrDrawingPreviewLayout == null) {
                    mImageOrDrawingPreviewLayout = new ImageAndDrawingPreviewLayout(mContext);
                } else if (mImageOrDrawingPreviewLayout.getParent() != null) {
                    mImageOrDrawingPreviewLayout = new ImageAndDrawingPreviewLayout(mContext);
                }
                layout = mImageOrDrawingPreviewLayout;
                break;
            case Video:
                if (mVideoPreviewLayout == null) {
                    mVideoPreviewLayout = new VideoPreviewLayout(mContext);
                } else if (mVideoPreviewLayout.getParent() != null) {
                    mVideoPreviewLayout = new VideoPreviewLayout(mContext);
                }
                layout = mVideoPreviewLayout;
                break;
            case Note:
                if (mNotePreviewLayout == null) {
                    mNotePreviewLayout = new NotePreviewLayout(mContext);
                } else if (mNotePreviewLayout.getParent() != null) {
                    mNotePreviewLayout = new NotePreviewLayout(mContext);
                }
                layout = mNotePreviewLayout;
                break;
            case Link:
            case PDF:
                if (mAttachmentPreviewLayout == null) {
                    mAttachmentPreviewLayout = new AttachmentPreviewLayout(mContext);
                } else if (mAttachmentPreviewLayout.getParent() != null) {
                    mAttachmentPreviewLayout = new AttachmentPreviewLayout(mContext);
                }
                layout = mAttachmentPreviewLayout;
                break;
            case Album:
                if (mAlbumPreviewLayout == null) {
                    mAlbumPreviewLayout = new AlbumPreviewLayout(mContext);
                } else if (mAlbumPreviewLayout.getParent() != null) {
                    mAlbumPreviewLayout = new AlbumPreviewLayout(mContext);
                }
                layout = mAlbumPreviewLayout;
                break;
            case Collection:
                if (mCollectionPreviewLayout == null) {
                    mCollectionPreviewLayout = new CollectionPreviewLayout(mContext);
                } else if (mCollectionPreviewLayout.getParent() != null) {
                    mCollectionPreviewLayout = new CollectionPreviewLayout(mContext);
                }
                layout = mCollectionPreviewLayout;
                break;
            case Unknown:
                if (mUnknownPreviewLayout == null) {
                    mUnknownPreviewLayout = new UnknownItemPreviewLayout(mContext);
                } else if (mUnknownPreviewLayout.getParent() != null) {
                    mUnknownPreviewLayout = new UnknownItemPreviewLayout(mContext);
                }
                layout = mUnknownPreviewLayout;
                break;
        }
        return layout;
    }

    /**
     * Passes the listener and the conversation message to the album layout; the listener is null
     * if setViewPagerListener was not called. The AssertionError fires only if the current layout
     * is not an album layout.
     */
    private void setupAlbum(ConversationMessage item) {
        if (mCurrentPreviewLayout instanceof AlbumPreviewLayout) {
            AlbumPreviewLayout albumPreviewLayout = (AlbumPreviewLayout) mCurrentPreviewLayout;
            albumPreviewLayout.displayAlbum(mViewPagerListener, item);
        } else {
            throw new AssertionError("Tried to set up an album preview on an ItemType that " +
                    "doesn't support it");
        }
    }

    private void setupAttachmentView(Item item) {
        if (mCurrentPreviewLayout instanceof AttachmentPreviewLayout) {
            AttachmentPreviewLayout previewWithAttachment = (AttachmentPreviewLayout)
                    mCurrentPreviewLayout;
            // The attachment view and preview image are shown only when the item has a link or PDF
            // with an icon URL; otherwise the layout keeps just the item set earlier.
            if (item.hasLinkOrPdf() && item.linkOrPdf.iconUrl != null) {
                previewWithAttachment.displayAttachmentView(item);
                previewWithAttachment.displayPreviewImage(item.rearImageUrl);
            }
        } else {
            throw new AssertionError("Tried to set up an attachment preview on an ItemType that " +
                    "doesn't support it");
        }
    }

    /**
     * Same pattern as setupAlbum: the listener and the message go to the collection layout.
     */
    private void setupCollection(ConversationMessage item) {
        if (mCurrentPreviewLayout instanceof CollectionPreviewLayout) {
            CollectionPreviewLayout collectionPreviewLayout = (CollectionPreviewLayout)
                    mCurrentPreviewLayout;
            collectionPreviewLayout.displayCollection(mViewPagerListener, item);
        } else {
            throw new AssertionError("Tried to set up an collection preview on an ItemType that " +
                    "doesn't support it");
        }
    }

    private void setupImageAndDrawingPreview(Item item) {
        if (mCurrentPreviewLayout instanceof ImageAndDrawingPreviewLayout) {
            ImageAndDrawingPreviewLayout imagePreviewLayout =
                    (ImageAndDrawingPreviewLayout) mCurrentPreviewLayout;
            imagePreviewLayout.displayPreviewImage(item.rearImageUrl);
        } else {
            throw new AssertionError("Tried to set up a preview image on an ItemType that " +
                    "doesn't support it");
        }
    }

    /**
     * Has no type guard because displayPreview casts to NotePreviewLayout before calling.
     */
    private void setupNoteTextView(NotePreviewLayout previewLayout) {
        previewLayout.updateNotebookItemText();
    }

    /**
     * Sets up the play button for the item, then loads the preview from the item's rear image URL.
     */
    private void setupVideoPreview(Item item) {
        if (mCurrentPreviewLayout instanceof VideoPreviewLayout) {
            VideoPreviewLayout videoPreviewLayout = (VideoPreviewLayout) mCurrentPreviewLayout;
            videoPreviewLayout.setupPlayButton(item);
            videoPreviewLayout.displayPreviewImage(item.rearImageUrl);
        } else {
            throw new AssertionError("Tried to set up a video preview on an ItemType that " +
                    "doesn't support it");
        }
    }

    /**
     * The previewed item is the message's attachment; the message itself is passed along for album
     * and collection setup.
     */
    public void displayConversationPreview(FrameLayout layoutContainer, ConversationMessage
            conversationMessage) {
        Item item = conversationMessage.getAttachment();
        displayPreview(layoutContainer, conversationMessage, item);
    }

    /**
     * No conversation message exists here, so album or collection items receive null for it.
     */
    public void displayItemPreview(FrameLayout layoutContainer, Item item) {
        displayPreview(layoutContainer, null, item);
    }

    /**
     * Stored only; it takes effect at the next album or collection setup.
     */
    public void setViewPagerListener(ViewPagerListener listener) {
        mViewPagerListener = listener;
    }
}
