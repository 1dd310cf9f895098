/*
 * Holds one feed post as parsed by Gson from the server's JSON keys, plus client-only state for
 * drafts and translations. Helper methods derive views of those fields. They map the primary type
 * string to ItemType, turn the epoch-seconds date into a Date and build labels for tagged people.
 * They also produce sized image URLs for the main image, album images and collection pages. Those
 * URL builders call the size calculators, which apply a remote thumbnail size flag or fixed sizes.
 * approvalStatus carries a small code: 1 approved, -2 draft, 0 otherwise. Only setApproved and
 * setAsDraft change it.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import com.google.common.base.Joiner;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.common.album.model.AlbumItem;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.base.TranslatableApiObject;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class Item extends TranslatableApiObject {
	@SerializedName("item_id")
	public String itemId;
	@SerializedName("create_date")
	public Double createDate;
	@SerializedName("text")
	public String text;

	@SerializedName("audio_file_url")
	public String audioFileUrl;
	@SerializedName("audio_file_id")
	public String audioFileId;
	@SerializedName("audio_file_duration")
	public double audioFileDuration;

	@SerializedName("version")
	public String version;
	@SerializedName("rear_image_id")
	public String rearImageId;
	@SerializedName("rear_image_url")
	public String rearImageUrl;

	@SerializedName("original_rear_image_url")
	public String originalRearImageUrl;
	@SerializedName("original_rear_image_size")
	public Size originalRearImageSize;

	/**
	 * Base URL for resizing the main image; when null, createResizableUrlStringWithFallback builds
	 * one from rearImageId instead.
	 */
	@SerializedName("versioned_asset_base_url")
	public String resizableImageUrl;

	@SerializedName("main_image_resize_key")
	public String mainImageResizeKey;

	@SerializedName("video_file_url")
	public String videoFileUrl;

	// note: do not set this directly, use setApproved or setAsDraft.
	@SerializedName("approval_status")
	public int approvalStatus;

	/**
	 * Client-side draft flag with no JSON key, changed only through
	 * setShouldShowDraftContentsInFeed.
	 */
	private boolean mShowDraftContentsInFeed;

	@SerializedName("is_teacher_private")
	public boolean isTeacherPrivate;
	@SerializedName("num_private_notes")
	public int numPrivateNotes;
	
	@SerializedName("num_assessments")
	public int numAssessments;
	
	@SerializedName("num_pages")
	public int numCollectionPages;

	@SerializedName("author_id")
	public String authorId;
	@SerializedName("class_name")
	public String className;
	@SerializedName("class_id")
	public String classId;
	
	@SerializedName("album_image_info_list")
	public List<AlbumItem> albumItemsList;

	/**
	 * getNamesDescription unboxes this, so it must be non-null when that method runs.
	 */
	@SerializedName("is_tagged_with_everyone")
	public Boolean isTaggedWithEveryone;

	@SerializedName("people_tags")
	public APIObjectList<Person> peopleTags;

	/**
	 * The folders the item is filed in.
	 */
	@SerializedName("tags")
	public APIObjectList<Tag> tags;

	@SerializedName("people_tags_summary")
	public APIObjectList<PersonSummary> peopleSummaries;

	@SerializedName("comments")
	public APIObjectList<Comment> comments;

	@SerializedName("liked_by")
	public APIObjectList<Person> likeBy;

	@SerializedName("seen_by")
	public APIObjectList<Person> seenBy;

	@SerializedName("num_comments")
	public int numComments;
	@SerializedName("permissions")
	public ItemPermissions permissions;

	@SerializedName("plus_features_access")
	public PlusFeatureAccess plusFeatureAccess;

	@SerializedName("in_response_to_prompt")
	public Prompt inResponsePrompt;

	@SerializedName("in_response_to_prompt_id")
	public String inResponseToPromptId;

	@SerializedName("published_to_blog")
	public boolean publishedToBlog;

	@SerializedName("is_annotated_multipage")
	public boolean isAnnotatedMultipage;

	/**
	 * Unboxed by isAttachment(), so it must be set before that call.
	 */
	@SerializedName("is_attachment")
	public Boolean isAttachment;

    @SerializedName("has_canvas_audio_objects")
    public boolean hasCanvasAudioObjects;

    @SerializedName("has_canvas_videos")
    public boolean hasCanvasVideos;

    @SerializedName("has_canvas_links")
    public boolean hasCanvasLinks;

	@SerializedName("drawing_image_url")
	public String drawingImageUrl;

	@SerializedName("primary_item_type")
	public String primaryItemType;

	@SerializedName("labels")
	public List<DrawingLabelDecalDescription> labelDescriptions;

	/**
	 * Raw server string; getAttachmentType matches it against AttachmentUtils.AttachmentType
	 * values.
	 */
	@SerializedName("attachment_target_type")
	private String attachmentType;

	@SerializedName("attachment")
	public ItemAttachment linkOrPdf;

	@SerializedName("share_token")
	public String shareToken;

	@SerializedName("pages")
	public APIObjectList<CollectionItemPage> collectionPages;

	@SerializedName("assessments")
	public List<ItemAssessment> assessments;

	@SerializedName("album_image_count")
	public int albumImageCount;

	public enum ItemImageSize {
		Thumbnail,
		Original,
		UnapprovedCommentPreview,
		CalendarPreview
	}

	public enum ItemType {
		Unknown,
		Image,
		Drawing,
		Video,
		Note,
		PDF,
		Link,
		Album,
		Collection
	}

    public enum ItemShareType {
        EmbedCode,
        ShareURL
    }

	// translations
	public transient Map<String, Translation> commentIdToTranslationMap;
	/**
	 * Gson skips transient fields, so these translation maps and itemTranslation are only ever
	 * filled in by client code.
	 */
	public transient Map<String, Translation> pagesIdToTranslationMap;
	public transient Translation itemTranslation;

	/**
	 * obtainItemText uses the translation only when this is true and itemTranslation is non-null.
	 */
	public boolean isTranslated;

	/**
	 * Assumes comments is non-null and keeps numComments in step with the list.
	 */
	public void addComment(Comment c) {
		this.comments.objects.add(c);
		this.numComments++;
	}

	public void addLikePerson(Person person) {
		if (likeBy == null) {
			likeBy = new APIObjectList<>();
		}
		likeBy.addObject(person);
	}

	/**
	 * Two items are equal whenever their itemId values match, whatever their other fields; a null
	 * itemId on this side throws.
	 */
	@Override
	public boolean equals(Object other){
	    if (other instanceof Item){
	        Item item = (Item) other;
            return this.itemId.equals(item.itemId);
        }

        return false;
	}

	/**
	 * Returns null both when no type string was sent and when it matches no known value.
	 */
	public AttachmentUtils.AttachmentType getAttachmentType() {
		if (attachmentType == null) return null;

		for(AttachmentUtils.AttachmentType type: AttachmentUtils.AttachmentType.values()) {
			if (attachmentType.equals(type.getValue())) {
				return type;
			}
		}
		return null;
	}

	public String getAudioFileId() {
		return Utils.cleanUpServerId(audioFileId);
	}

	@Override
	public String id() {
		return this.itemId;
	}

	/**
	 * Seconds become milliseconds, e.g. 1500000000.5 becomes 1500000000500; a null createDate
	 * throws on unboxing.
	 */
	public Date getCreatedDate() {
		Double timeInMillis = createDate * 1000.0;
		return new Date(timeInMillis.longValue());
	}

	public ItemType getItemType() {
		// A switch on a null string throws NullPointerException; any unrecognised string maps to
		// Unknown.
		switch (primaryItemType) {
			case "image":
				return ItemType.Image;
			case "drawing":
				return ItemType.Drawing;
			case "text":
				return ItemType.Note;
			case "video":
				return ItemType.Video;
			case "pdf":
				return ItemType.PDF;
			case "link":
				return ItemType.Link;
			case "album":
				return ItemType.Album;
			case "collection":
				return ItemType.Collection;
			default:
				return ItemType.Unknown;
		}
	}

	/**
	 * In order to make it easier to grab smaller version of the rear image, we support resizing the
	 * image by modifying resizableImageUrl and adding a width param 'w' and a height param 'h'.
	 * If resizableImageUrl is missing, a resizing url is built from the rear image id instead.
	 * The original size returns the rear image url unchanged.
	 */
	public String getMainImageUrlWithSize(ItemImageSize size) {
		String imageUrl = rearImageUrl;
        switch (size) {
            case Thumbnail:
			case UnapprovedCommentPreview:
			case CalendarPreview:
                String urlWithResizeParams = createResizableUrlStringWithFallback(resizableImageUrl, rearImageId, size);
                Uri.Builder builder = Uri.parse(urlWithResizeParams).buildUpon();

                // PDF thumbnails get an extra pos=top parameter after the w and h ones.
                if (getItemType() == ItemType.PDF) {
                    builder.appendQueryParameter("pos", "top");
                }
                imageUrl = builder.build().toString();
                break;
            case Original:
			default:
                imageUrl = rearImageUrl;
                break;
        }
		return imageUrl;
	}

	/**
	 * Computes target pixel dimensions for the size class; fixed previews ignore the original,
	 * while Thumbnail and Original depend on it.
	 */
	private Size getNewSizeForItemImageSize(ItemImageSize size, Size originalImageSize) {
		Size newSize = null;
		switch (size) {
			case Thumbnail: {
				int maxImageSize;
				// A remote integer flag can override the thumbnail width; when it is absent, 600
				// is used.
				Number maxImageSizeRemote = FeatureFlagManager.getInstance().evaluateFlagForIntegerFeature("feed-thumbnail-size");
				if (maxImageSizeRemote != null) {
					maxImageSize = maxImageSizeRemote.intValue();
				}
				else {
			    	maxImageSize = 600;
				}
		    	// With a valid original, width is the max size and height follows the aspect
		    	// ratio, e.g. a 300 wide, 600 high original gives ratio 2 and 600x1200; without
		    	// one the thumbnail is square.
		    	if (originalImageSize != null && originalImageSize.isValid()) {
					// make sure that we keep the original aspect ratio of the image
					double aspectRatio = originalImageSize.height / originalImageSize.width;
					newSize = new Size(maxImageSize, (int)Math.ceil(maxImageSize * aspectRatio));
				} else {
					newSize = new Size(maxImageSize, maxImageSize);
				}
				break;
			}
			case UnapprovedCommentPreview: {
				newSize = new Size(600, 300);
				break;
			}
			case CalendarPreview: {
				newSize = new Size(300, 300);
				break;
			}
			// Returns the original size object itself, or an empty Size when none is known.
			case Original: {
				if (originalImageSize != null) {
					newSize = originalImageSize;
				} else {
					newSize = new Size();
				}
			}
		}
		return newSize;
	}

	/**
	 * Uses the page's own composite image size, so each collection page is scaled by its own
	 * aspect ratio.
	 */
	private Size getMainImageSizeForCollectionPage(ItemImageSize size, int pageIndex) {
		if (this.collectionPages.objects.get(pageIndex)!= null) {
			return getNewSizeForItemImageSize(size, this.collectionPages.objects.get(pageIndex).compositeImageSize);	
		}
		return null;
	}

	public Size getMainImageSize(ItemImageSize size) {
		return getNewSizeForItemImageSize(size, originalRearImageSize);
	}

	/**
	 * "Everyone" takes precedence over any tags, then "Untagged", otherwise display names sorted
	 * by Person.PersonComparator and joined with ", ".
	 */
	public String getNamesDescription() {
		if (isTaggedWithEveryone) {
			return "Everyone";
		} else if (peopleTags == null || peopleTags.isEmpty()) {
			return "Untagged";
		} else {
			Collection<String> names = Collections2.transform(
					peopleTags.sortedObjects(new Person.PersonComparator()),
					new Function<Person, String>() {
						@Override
						public String apply(Person person) {
							return person.getDisplayName();
						}
					});
			return Joiner.on(", ").join(names);
		}
	}

	/**
	 * Prefers the server's summaries and falls back to the tagged people; returns null when
	 * neither exists.
	 */
	public List<? extends AbstractPersonSummary> getPeopleSummaries() {
		if (peopleSummaries != null && !peopleSummaries.isEmpty()) {
			return peopleSummaries.objects;
		} else {
			return (peopleTags == null) ? null : peopleTags.objects;
		}
	}

	/**
	 * Lazily creates and stores a default ItemPermissions, whose boolean flags start at Java's
	 * default false, so callers never get null.
	 */
	public ItemPermissions getPermissions() {
		if (permissions == null) {
			this.permissions = new ItemPermissions();
		}
		return permissions;
	}

	/**
	 * One URL per album entry in list order; albumItemsList must be non-null.
	 */
	public ArrayList<String> getResizedAssetUrlsForAlbum(ItemImageSize size) {
		ArrayList<String> urls = new ArrayList<>();
		for (AlbumItem item : albumItemsList) {
			switch (size) {
				case Thumbnail:
				case UnapprovedCommentPreview:
				case CalendarPreview:
					urls.add(
							createResizableUrlStringWithFallback(item.resizableImageUrl, item.imageId, size));
					break;
				case Original:
				default:
					urls.add(item.imageUrl);
			}
		}

		return urls;
	}

	/**
	 * Each page's position comes from indexOf, which uses equals, so the sized URL uses that
	 * page's own dimensions.
	 */
	public ArrayList<String> getResizedAssetUrlsForCollection(ItemImageSize size) {
		ArrayList<String> urls = new ArrayList<>();

		for (CollectionItemPage item : this.collectionPages.objects) {
			switch (size) {
				case Thumbnail:
				case UnapprovedCommentPreview:
				case CalendarPreview:
					String urlWithResizeParams = createResizableUrlStringWithFallback(
							item.compositeImageResizableUrl, item.compositeImageId, size, this.collectionPages.objects.indexOf(item));

					urls.add(urlWithResizeParams);
					break;
				case Original:
				default:
					urls.add(item.compositeImageUrl);
			}
		}

		return urls;
	}

	/**
     * Returns the url needed to share this item.
     * @param type Type of share url.
     * @return The string with the url for the item desired.
     */
    public String getSharedText( Context context, ItemShareType type ) {
        String sharedText = null;
        String apiEndpoint = context.getString( R.string.api_endpoint );
        switch ( type ) {
            case EmbedCode:
                sharedText = String.format( "<iframe src=\"%s/pages/shared_item?item_id=%s&share_token=%s&mode=embed\"></iframe>", apiEndpoint, this.itemId, this.shareToken );
                break;
            case ShareURL:
                sharedText = String.format( "%s/pages/shared_item?item_id=%s&share_token=%s&mode=share", apiEndpoint, this.itemId, this.shareToken );
                break;
        }

        return sharedText;
    }

	public boolean hasAudio() {
		return this.audioFileUrl != null;
	}

	public boolean hasLinkOrPdf() {
		return this.linkOrPdf != null;
	}

	public boolean hasPeopleSummaries() {
		return peopleSummaries != null && !peopleSummaries.isEmpty();
	}

	public boolean hasPeopleTags() {
		return peopleTags != null && !peopleTags.isEmpty();
	}

	public boolean hasSeenByAnyone() {
		return seenBy != null && !seenBy.isEmpty();
	}

	public boolean isApproved() {
		return this.approvalStatus == 1;
	}

	/**
	 * True when the flag is set or an attachment type string was sent.
	 */
	public boolean isAttachment() {
		return isAttachment || attachmentType != null;
	}

	/**
	 * Every type except Note, Link and Unknown counts as downloadable.
	 */
	public boolean isAvailableToDownload() {
		return (this.getItemType() == ItemType.Image
                ||  this.getItemType() == ItemType.Drawing
                || this.getItemType() == ItemType.Video
                || this.getItemType() == ItemType.PDF
                || this.getItemType() == ItemType.Collection
				|| this.getItemType() == ItemType.Album);
	}

	public boolean isDraft() {
		return this.approvalStatus == -2;
	}

	public boolean isLikedBy(Person person) {
		return likeBy != null && likeBy.objects.contains(person);
	}

	public void removeComment(Comment c) {
		this.comments.objects.remove(c);
		this.numComments--;
	}

	public void removeLikePerson(Person person) {
		if (likeBy == null) {
			return;
		}
		likeBy.objects.remove(person);
	}

	public void setAsDraft(boolean asDraft) {
		// Clearing draft status sets 0, the same value setApproved(false) writes.
		this.approvalStatus = asDraft ? -2 : 0;
	}

	public void setApproved(boolean approved) {
		this.approvalStatus = approved ? 1 : 0;
	}

	public void setShouldShowDraftContentsInFeed(boolean show) {
		mShowDraftContentsInFeed = show;
	}

	public boolean shouldShowDraftContentsInFeed() {
		return mShowDraftContentsInFeed;
	}

	/**
	 * A page index of -1 selects the main image size instead of a collection page.
	 */
	private String createResizableUrlStringWithFallback(String url, String imageId, ItemImageSize size) {
		return createResizableUrlStringWithFallback(url, imageId, size, -1);
	}

	private String createResizableUrlStringWithFallback(String url, String imageId, ItemImageSize size, int pageIndex) {
		Uri.Builder urlBuilder;
		// Check if resizable url is available.
		if (url == null) {
			// Without a resizable URL, the image is requested through the imaging service with url
			// set to the asset bucket plus the image id.
			String key = imageId;
			String bucket = "http://image-assets.example/";
			urlBuilder = Uri.parse("https://imaging.example/").buildUpon();
			urlBuilder.appendQueryParameter("url", bucket + key);
		} else {
			urlBuilder = Uri.parse(url).buildUpon();
		}
		// Put in appropriate width and height.
		Size newSize = null;
		// Any index of 0 or more reads that collection page's size; otherwise the main image's
		// original size is used.
		if (pageIndex > -1) {
			newSize = getMainImageSizeForCollectionPage(size, pageIndex);
		} else {
			newSize = getMainImageSize(size);
		}
		// Dimensions are truncated to whole pixels before being appended as w and h, e.g. an
		// unflagged thumbnail with no known size gets w=600&h=600.
		int cropWidth = (int)newSize.width;
		int cropHeight = (int)newSize.height;

		urlBuilder.appendQueryParameter("w", String.valueOf(cropWidth));
		urlBuilder.appendQueryParameter("h", String.valueOf(cropHeight));

		return urlBuilder.build().toString();
	}

	public String obtainItemText() {
		Translation itemTranslation = this.itemTranslation;
		final boolean itemIsTranslated = this.isTranslated&&itemTranslation!=null;
		return itemIsTranslated ? itemTranslation.text : this.text;
	}
}
