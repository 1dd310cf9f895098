/*
 * Backs a list of rows of four kinds (comment, item preview, likes and seen-by), each built by its
 * own method and recycled per view type through the row type's ordinal. Comment rows keep a view
 * holder in the view tag and load the author photo with Universal Image Loader. They show either
 * an audio player or text, using translated text when translations are on and one exists. They
 * show approval controls or a waiting label depending on approval state and permission. Approve
 * and reject taps go to CommentListAdapterListener together with the row's data.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.CommentListAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.translation.model.api.Translation;
import seesaw.shadowpuppet.co.seesaw.utils.PersonController;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.TextViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.views.ApprovalControlView;
import seesaw.shadowpuppet.co.seesaw.views.AudioPlayerView;

public class CommentListAdapter extends ArrayAdapter<CommentListAdapterRowData> {
	private LayoutInflater mLayoutInflater;
	private CommentListAdapterListener mListener;
	/**
	 * The map may be null; it is read only while mShowTranslations is true.
	 */
	private boolean mShowTranslations;
	private Map<String, Translation> mCommentIdToTranslationMap;

	public CommentListAdapter(Context context, List<CommentListAdapterRowData> data, CommentListAdapterListener listener) {
		super(context, 0, data);
		this.mLayoutInflater = LayoutInflater.from(context);
		this.mListener = listener;
	}

	/**
	 * The ordinal doubles as the view type, so it must stay below getViewTypeCount; the four types
	 * handled in getView give 0 to 3.
	 */
	@Override
	public int getItemViewType(int position) {
		return getItem(position).type.ordinal();
	}

	@Override
	public int getViewTypeCount() {
		// Must match the number of row types, because ListView recycles views by the index
		// returned from getItemViewType.
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentListAdapterRowData rowData = getItem(position);
		View result = null;

		switch (rowData.type) {
		case COMMENT:
			result = getCommentView(convertView, rowData);
			break;
		case ITEM_PREVIEW:
			result = getItemPreviewView(convertView, rowData.item);
			break;
		case LIKES:
			result = getLikesView(convertView, rowData);
			break;
		case SEEN_BY:
			result = getSeenByView(convertView, rowData.seenByList);
			break;
		}
		
		return result;
	}

	/**
	 * Scans rows in order and returns the index of the first comment row whose id matches,
	 * skipping other row kinds; returns -1 when no comment matches.
	 */
	public int getIndex(String commentId) {
		CommentListAdapterRowData rowData;
		for (int i = 0; i < getCount(); i++) {
			rowData = getItem(i);
			if (rowData.type == CommentListAdapterRowData.Type.COMMENT && rowData.comment.id().equals(commentId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Recycling is keyed by view type, so a reused view always came from this method and needs no
	 * holder. Every call restarts the thumbnail load, with memory and disk caching.
	 */
	private View getItemPreviewView(View convertView, Item item) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_preview_row_layout, null);
		}
		ImageView mainImageView = (ImageView)convertView.findViewById(R.id.item_preview_image_view);

		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.cacheInMemory(true);
		optionsBuilder.cacheOnDisk(true);
		DisplayImageOptions options = optionsBuilder.build();

		ImageLoader.getInstance().displayImage(item.getMainImageUrlWithSize(Item.ItemImageSize.Thumbnail), mainImageView, options);

		return convertView;
	}
	
	private View getSeenByView(View convertView, APIObjectList<Person> seenBy) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_seen_by_row_layout, null);
		}
		
		TextView seenByTextView = (TextView)convertView.findViewById(R.id.seen_by_label);
		String names = PersonController.getDisplayNames(seenBy);
		seenByTextView.setText(String.format("Seen by: %s", names));
		
		return convertView;
	}
		
	/**
	 * Shows the liker names, or a placeholder when getDisplayNames returns null. The icon switches
	 * to unlike when the logged-in person is in likerList, compared through Person's equals. With
	 * nobody logged in, the like icon is shown.
	 */
	private View getLikesView(View convertView, final CommentListAdapterRowData rowData) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_likes_row_layout, null);
			// The selector background is set only at inflation; recycled views keep it.
			Drawable selectedBackground = convertView.getResources().getDrawable(R.drawable.list_selector);
			convertView.setBackground(selectedBackground);
		}
		final APIObjectList<Person> likerList = rowData.likerList;

		ImageView likeIcon = (ImageView)convertView.findViewById(R.id.item_like_header_icon);
		TextView likesTextView = (TextView)convertView.findViewById(R.id.item_like_header_usernames);

		String likerNames = PersonController.getDisplayNames(likerList);
		if (likerNames == null) {
			likesTextView.setText("Nobody has liked this item yet.");
		} else {
			likesTextView.setText(likerNames);
		}

		boolean loggedInUserHasLiked = false;
		Person loggedInPerson = Session.getInstance().getPerson();

		if (loggedInPerson != null) {
			loggedInUserHasLiked = likerList.objects.contains(loggedInPerson);
		}

		if (loggedInUserHasLiked) {
			likeIcon.setImageResource(R.drawable.unlike_button_icon);
		} else {
			likeIcon.setImageResource(R.drawable.like_button_icon);
		}
		
		return convertView;
	}
	
	private View getCommentView(View convertView, final CommentListAdapterRowData rowData) {
		CommentViewHolder holder;
		
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.comment_item_row_layout, null);
			Drawable selectedBackground = convertView.getResources().getDrawable(R.drawable.list_selector);
			convertView.setBackground(selectedBackground);
			
			holder = new CommentViewHolder();
			holder.profilePictureView = (ImageView)convertView.findViewById(R.id.profile_pic_image_view);
			holder.usernameTextView = (TextView)convertView.findViewById(R.id.username_text_view);
			holder.commentTextView = (TextView)convertView.findViewById(R.id.comment_text_view);
			holder.timestampTextView = (TextView)convertView.findViewById(R.id.timestamp_text_view);
			holder.audioPlayerView = (AudioPlayerView)convertView.findViewById(R.id.audio_player);
			holder.approvalControlView = (ApprovalControlView) convertView.findViewById(R.id.approval_control);
			holder.waitingForApprovalTextView = (TextView) convertView.findViewById(R.id.waiting_approval_label);

			convertView.setTag(holder);
		} else {
			holder = (CommentViewHolder)convertView.getTag();
			// A recycled holder has its audio player reset through prepareForReuse before the new
			// comment is bound.
			holder.prepareForReuse();
		}

		Comment comment = rowData.comment;
		
		setupProfilePictureView(comment, holder);

		// Each branch sets the visibility of both the text view and the audio view, because a
		// recycled row may have shown the other kind.
		switch (comment.getCommentType()) {
			case Audio:
				holder.audioPlayerView.setup(comment.audioDuration, comment.audioUrl, comment.commentId);
				holder.commentTextView.setVisibility(View.GONE);
				holder.audioPlayerView.setVisibility(View.VISIBLE);
				holder.audioPlayerView.setBackgroundColor(Color.parseColor("#D0707c89"));
				break;
			case Text:
				// NB: convertView may be reused here, so we have to reset the textview to 'visible'
				Translation translation = null;
				// The translation is used only when translations are on, the map is set and it has
				// an entry for this id. For example, with translations on but no entry for this
				// id, comment.text is shown.
				if (mShowTranslations && mCommentIdToTranslationMap != null) {
					translation = mCommentIdToTranslationMap.get(comment.commentId);
				}
				String text = translation != null ? translation.text : comment.text;

				holder.commentTextView.setText(TextViewUtils.getLinkifySafeText(text));
				holder.commentTextView.setVisibility(View.VISIBLE);

				// Keeps the text view from taking focus or clicks, so taps reach the list row
				// instead.
				holder.commentTextView.setFocusable(false);
				holder.commentTextView.setClickable(false);
				holder.commentTextView.setFocusableInTouchMode(false);
				holder.audioPlayerView.setVisibility(View.GONE);
				break;
		}

		// Three states: approved hides both views; unapproved with approve permission shows the
		// controls; any other unapproved comment shows the waiting label.
		if (comment.isApproved) {
			holder.waitingForApprovalTextView.setVisibility(View.GONE);
			holder.approvalControlView.setVisibility(View.GONE);
		} else if (comment.permissions.canApproveComment){
			holder.approvalControlView.setVisibility(View.VISIBLE);
			holder.waitingForApprovalTextView.setVisibility(View.GONE);
		} else {
			holder.waitingForApprovalTextView.setVisibility(View.VISIBLE);
			holder.approvalControlView.setVisibility(View.GONE);
		}

		holder.usernameTextView.setText(comment.getAuthorDisplayName());
		holder.timestampTextView.setText(Utils.getPrettyTime((long)comment.createDate, getContext()));
		// The send-back button is always hidden in this list; only approve and reject are offered.
		holder.approvalControlView.sendBackButton.setVisibility(View.GONE);
		// Listeners are rebound on every bind, so a recycled row reports its current row data and
		// not the data it showed earlier.
		holder.approvalControlView.approveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onCommentListAdapterDidTapApprove(rowData);
			}
		});
		holder.approvalControlView.rejectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onCommentListAdapterDidTapReject(rowData);
			}
		});

		return convertView;
	}
	
	private void setupProfilePictureView(Comment comment, CommentViewHolder holder) {
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.cacheInMemory(true);
		optionsBuilder.cacheOnDisk(true);
		DisplayImageOptions options = optionsBuilder.build();

		// Cancels any pending load on this ImageView before starting a new one, so a recycled row
		// does not end up with the previous comment's photo.
		ImageLoader.getInstance().cancelDisplayTask(holder.profilePictureView);
		ImageLoader.getInstance().displayImage(comment.person.profilePhotoUrl, holder.profilePictureView, options);
	}

	/**
	 * Only stores the state; rows change on the next getView, so the caller must refresh the list,
	 * for example with notifyDataSetChanged.
	 */
	public void setTranslationState(boolean shouldShowTranslations, Map<String, Translation> commentIdToTranslationMap) {
		this.mCommentIdToTranslationMap = commentIdToTranslationMap;
		this.mShowTranslations = shouldShowTranslations;
	}
	
	/**
	 * Stored in the row's tag so the findViewById lookups run only when a row is inflated.
	 */
	static class CommentViewHolder {
		ImageView profilePictureView;
		TextView usernameTextView;
		TextView commentTextView;
		TextView timestampTextView;
		ApprovalControlView approvalControlView;
		TextView waitingForApprovalTextView;
		AudioPlayerView audioPlayerView;
		
		public void prepareForReuse() {
			audioPlayerView.prepareForReuse();
		}
	}
	
	public interface CommentListAdapterListener {
		void onCommentListAdapterDidTapApprove(CommentListAdapterRowData rowData);
		void onCommentListAdapterDidTapReject(CommentListAdapterRowData rowData);
	}
}
