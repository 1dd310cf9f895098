package seesaw.shadowpuppet.co.seesaw.model;

import android.content.Context;
import android.net.Uri;

import c.e.d.y.c_2;

import com.google.common.base.Joiner;
import com.google.common.base.g_2;
import com.google.common.collect.n;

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

/**
 * Translation fields are transient, so they are not part of the serialized form and are filled in
 * on the client.
 */
public class Item extends TranslatableApiObject {
	@c_2("item_id")
	public String itemId;
	@c_2("create_date")
	public Double createDate;
	@c_2("text")
	public String text;

	@c_2("audio_file_url")
	public String audioFileUrl;
	@c_2("audio_file_id")
	public String audioFileId;
	@c_2("audio_file_duration")
	public double audioFileDuration;

	@c_2("version")
	public String version;
	@c_2("rear_image_id")
	public String rearImageId;
	@c_2("rear_image_url")
	public String rearImageUrl;

	@c_2("original_rear_image_url")
	public String originalRearImageUrl;
	@c_2("original_rear_image_size")
	public Size originalRearImageSize;

	@c_2("versioned_asset_base_url")
	public String resizableImageUrl;

	@c_2("main_image_resize_key")
	public String mainImageResizeKey;

	@c_2("video_file_url")
	public String videoFileUrl;

	// note: do not set this directly, use setApproved or setAsDraft.
	@c_2("approval_status")
	public int approvalStatus;

	private boolean mShowDraftContentsInFeed;

	@c_2("is_teacher_private")
	public boolean isTeacherPrivate;
	@c_2("num_private_notes")
	public int numPrivateNotes;
	
	@c_2("num_assessments")
	public int numAssessments;
	
	@c_2("num_pages")
	public int numCollectionPages;

	@c_2("author_id")
	public String authorId;
	@c_2("class_name")
	public String className;
	@c_2("class_id")
	public String classId;
	
	@c_2("album_image_info_list")
	public List<AlbumItem> albumItemsList;

	@c_2("is_tagged_with_everyone")
	public Boolean isTaggedWithEveryone;

	@c_2("people_tags")
	public APIObjectList<Person> peopleTags;

	@c_2("people_tags_summary")
	public APIObjectList<PersonSummary> peopleSummaries;

	@c_2("comments")
	public APIObjectList<Comment> comments;

	@c_2("liked_by")
	public APIObjectList<Person> likeBy;

	@c_2("seen_by")
	public APIObjectList<Person> seenBy;

	@c_2("num_comments")
	public int numComments;
	@c_2("permissions")
	public ItemPermissions permissions;

	@c_2("plus_features_access")
	public PlusFeatureAccess plusFeatureAccess;

	@c_2("in_response_to_prompt")
	public Prompt inResponsePrompt;

	@c_2("in_response_to_prompt_id")
	public String inResponseToPromptId;

	@c_2("published_to_blog")
	public boolean publishedToBlog;

	@c_2("is_annotated_multipage")
	public boolean isAnnotatedMultipage;

	@c_2("is_attachment")
	public Boolean isAttachment;

    @c_2("has_canvas_audio_objects")
    public boolean hasCanvasAudioObjects;

    @c_2("has_canvas_videos")
    public boolean hasCanvasVideos;

    @c_2("has_canvas_links")
    public boolean hasCanvasLinks;

	@c_2("drawing_image_url")
	public String drawingImageUrl;

	@c_2("primary_item_type")
	public String primaryItemType;

	@c_2("labels")
	public List<DrawingLabelDecalDescription> labelDescriptions;

	@c_2("attachment_target_type")
	private String attachmentType;

	@c_2("attachment")
	public ItemAttachment linkOrPdf;

	@c_2("share_token")
	public String shareToken;

	@c_2("pages")
	public APIObjectList<CollectionItemPage> collectionPages;

	@c_2("assessments")
	public List<ItemAssessment> assessments;

	@c_2("album_image_count")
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
	public transient Map<String, Translation> pagesIdToTranslationMap;
	public transient Translation itemTranslation;

	public boolean isTranslated;

	/**
	 * comments must already be non-null; unlike likes, it is not created here. numComments is kept
	 * in step with the list.
	 */
	public void addComment(Comment c) {
		this.comments.objects.add(c);
		this.numComments++;
	}

	/**
	 * The like list is created on first use, so it may be null until someone likes the item.
	 */
	public void addLikePerson(Person person) {
		if (likeBy == null) {
			likeBy = new APIObjectList<>();
		}
		likeBy.addObject(person);
	}

	@Override
	public boolean equals(Object other){
	    // Equality is by itemId only, and this item's itemId must be non-null.
	    if (other instanceof Item){
	        Item item = (Item) other;
            return this.itemId.equals(item.itemId);
        }

        return false;
	}

	/**
	 * Matches the raw attachment_target_type string against each AttachmentType value. Null when
	 * missing or unrecognized.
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
	 * createDate must be set. A value of 1.5 seconds gives 1500 ms, with the fraction truncated by
	 * longValue.
	 */
	public Date getCreatedDate() {
		Double timeInMillis = createDate * 1000.0;
		return new Date(timeInMillis.longValue());
	}

	/**
	 * primaryItemType must be non-null for the string switch. Unrecognized strings map to Unknown.
	 */
	public ItemType getItemType() {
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

                // PDF previews also carry pos=top on top of the w and h parameters.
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
	 * Thumbnail width comes from the "feed-thumbnail-size" flag, or 600 when the flag is unset.
	 * Height keeps the original aspect ratio, rounded up: a 500 by 1000 original becomes 600 by
	 * 1200. A missing or invalid original gives a square. The other preview sizes are fixed.
	 * Original returns the original size, or an empty Size when none is known.
	 */
	private Size getNewSizeForItemImageSize(ItemImageSize size, Size originalImageSize) {
		Size newSize = null;
		switch (size) {
			case Thumbnail: {
				int maxImageSize;
				Number maxImageSizeRemote = FeatureFlagManager.getInstance().evaluateFlagForIntegerFeature("feed-thumbnail-size");
				if (maxImageSizeRemote != null) {
					maxImageSize = maxImageSizeRemote.intValue();
				}
				else {
			    	maxImageSize = 600;
				}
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
	 * pageIndex must be within collectionPages. A null page entry returns null.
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
	 * isTaggedWithEveryone must be non-null here. Names are sorted with PersonComparator and
	 * joined with ", ". "Everyone" and "Untagged" are fixed strings, not resources.
	 */
	public String getNamesDescription() {
		if (isTaggedWithEveryone) {
			return "Everyone";
		} else if (peopleTags == null || peopleTags.isEmpty()) {
			return "Untagged";
		} else {
			Collection<String> names = n.a(
					peopleTags.sortedObjects(new Person.PersonComparator()),
					new g_2<Person, String>() {
						@Override
						public String apply(Person person) {
							return person.getDisplayName();
						}
					});
			return Joiner.c(", ").join(names);
		}
	}

	/**
	 * Summaries are preferred when present. Otherwise falls back to the tag list, or null when
	 * there are no tags.
	 */
	public List<? extends AbstractPersonSummary> getPeopleSummaries() {
		if (peopleSummaries != null && !peopleSummaries.isEmpty()) {
			return peopleSummaries.objects;
		} else {
			return (peopleTags == null) ? null : peopleTags.objects;
		}
	}

	/**
	 * Never returns null. A missing block is replaced by a new ItemPermissions, whose boolean
	 * fields start false.
	 */
	public ItemPermissions getPermissions() {
		if (permissions == null) {
			this.permissions = new ItemPermissions();
		}
		return permissions;
	}

	/**
	 * albumItemsList must be non-null. Original uses each album item's imageUrl unchanged.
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
	 * Each page's index is found with indexOf, so pages that are equal share the index of the
	 * first match.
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

	/**
	 * approvalStatus values used here: 1 approved, 0 not approved, -2 draft.
	 */
	public boolean isApproved() {
		return this.approvalStatus == 1;
	}

	/**
	 * The isAttachment Boolean must be non-null. Either that flag or any attachment type string
	 * counts.
	 */
	public boolean isAttachment() {
		return isAttachment || attachmentType != null;
	}

	/**
	 * Note, Link and Unknown items are the only types not offered for download.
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

	/**
	 * numComments is decremented whether or not the comment was in the list.
	 */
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

	/**
	 * Clearing the draft flag sets 0, not 1, so un-drafting does not approve the item.
	 */
	public void setAsDraft(boolean asDraft) {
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

	private String createResizableUrlStringWithFallback(String url, String imageId, ItemImageSize size) {
		return createResizableUrlStringWithFallback(url, imageId, size, -1);
	}

	/**
	 * pageIndex -1 sizes the main image, and any other value sizes that collection page. Without a
	 * resizable url, the image id is appended to the bucket prefix and passed as the "url"
	 * parameter. The computed size must be non-null. Its width and height are truncated to int for
	 * w and h.
	 */
	private String createResizableUrlStringWithFallback(String url, String imageId, ItemImageSize size, int pageIndex) {
		Uri.Builder urlBuilder;
		// Check if resizable url is available.
		if (url == null) {
			String key = imageId;
			String bucket = "http://image-assets.example/";
			urlBuilder = Uri.parse("https://imaging.example/").buildUpon();
			urlBuilder.appendQueryParameter("url", bucket + key);
		} else {
			urlBuilder = Uri.parse(url).buildUpon();
		}
		// Put in appropriate width and height.
		Size newSize = null;
		if (pageIndex > -1) {
			newSize = getMainImageSizeForCollectionPage(size, pageIndex);
		} else {
			newSize = getMainImageSize(size);
		}
		int cropWidth = (int)newSize.width;
		int cropHeight = (int)newSize.height;

		urlBuilder.appendQueryParameter("w", String.valueOf(cropWidth));
		urlBuilder.appendQueryParameter("h", String.valueOf(cropHeight));

		return urlBuilder.build().toString();
	}

	/**
	 * Translated text is used only when isTranslated is set and a translation is present.
	 * Otherwise the original text is returned.
	 */
	public String obtainItemText() {
		Translation itemTranslation = this.itemTranslation;
		final boolean itemIsTranslated = this.isTranslated&&itemTranslation!=null;
		return itemIsTranslated ? itemTranslation.text : this.text;
	}
}
