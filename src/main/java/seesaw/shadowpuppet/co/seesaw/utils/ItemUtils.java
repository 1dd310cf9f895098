/*
 * Static helpers for items: deleting through NetworkAdaptor, a list adapter for picking people to
 * tag, choosing which person an item is filtered by for the current session, sizing an image
 * preview from the item's thumbnail dimensions, and opening the item detail activity.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class ItemUtils {

    // Delete the item from the feed
    public static void deleteItem(String itemId) {
        // Fire-and-forget delete; NetworkAdaptor gets a null callback.
        deleteItem(itemId, null);
    }

    public static void deleteItem(String itemId, NetworkAdaptor.APICallback<EmptyResponse> callback) {
        NetworkAdaptor.deleteItem( itemId, callback );
    }

    /**
     * ArrayAdapter inflates the row and fills R.id.username from each Person's toString. getView
     * then overwrites that with the display name and loads the profile photo, once for every row
     * it binds, recycled rows included.
     */
    public static ListAdapter getAdapterForTaggingPersonDialog(final Context context, final List<Person> people) {
        return new ArrayAdapter<Person>( context, R.layout.person_picker_row_layout,
                R.id.username, people ) {
            @Override
            public View getView(int position, View convertView, final ViewGroup parent) {

                View row = super.getView( position, convertView, parent );
                TextView username = (TextView) row.findViewById( R.id.username );
                username.setText( people.get( position ).getDisplayName() );
                ImageView profilePicture =
                        (ImageView) row.findViewById( R.id.profile_pic_image_view );
                ImageUtils.loadImageFromUri(context, people.get( position ).profilePhotoUrl,
                        profilePicture );
                return row;
            }
        };
    }

    /**
     * Chooses the person from the session type. A parent session gets null. A teacher session gets
     * the first people tag, unless the item is tagged with everyone or has no tags. Any other
     * session gets its own person when logged in as a specific student; otherwise it gets the
     * class student matching the first tag when the item has no author, or the author when it has
     * one. Every remaining case ends at null.
     */
    public static Person getPersonFilterFromItem(Item item) {
        Session session = Session.getInstance();
        if (session.isParentSession()) {
            return null;
        } else if (session.isTeacherSession()) {
            if (!item.isTaggedWithEveryone && item.hasPeopleTags()) {
                return item.peopleTags.objects.get(0);
            }
        } else {
            FeedFilters filters = session.getFeedFilters();
            if (session.isLoggedInAsSpecificStudent()) {
                return session.getPerson();
            } else if (item.authorId == null && item.hasPeopleTags()) {
                return filters.getStudentInClassById(item.peopleTags.get(0).id());
            } else if (item.authorId != null) {
                return filters.getStudentInClassById(item.authorId);
            }
        }
        return null;
    }

    public static void resizeImagePreviewForItem(Context context, Item item, int widthMeasureSpec,
            ImageView previewImage) {
        // Starts from the width the parent offered through the measure spec.
        int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        context.getResources().getDimensionPixelSize(R.dimen.feed_rear_image_height);

        // Resize the image view based on image width/height
        // Few rules:
        // - Width is the measured width; if `feed_should_scale_up_photo` is false it also
        //      can't exceed the original image width.
        // - Height follows the image's aspect ratio and can't exceed the width.
        Size size = item.getMainImageSize(Item.ItemImageSize.Thumbnail);
        // An invalid thumbnail size leaves the view's layout params unchanged.
        if (!size.isValid()) {
            return;
        }
        if (context.getResources().getBoolean(R.bool.feed_should_scale_up_photo)) {
            previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            // Don't stretch the image beyond its own width
            previewImage.setScaleType(ImageView.ScaleType.CENTER);
            // Without scale-up the width is capped at the image's own width, so the CENTER scale
            // type never needs to enlarge it.
            if (maxWidth > size.width) {
                maxWidth = (int) size.width;
            }
        }
        // Example: offered width 1080 and a 400x300 thumbnail without scale-up give width 400,
        // ratio 0.75 and height 300. With scale-up the width stays 1080 and the height is
        // ceil(810) = 810. A 300x600 image scaled up gives 2160, which is capped to 1080, a
        // square.
        float imageRatio = size.height / size.width;
        int newHeight = (int) Math.ceil((double) maxWidth * imageRatio);
        if (newHeight > maxWidth) {
            newHeight = maxWidth;
        }

        // The image view must sit in a ConstraintLayout, or this cast throws ClassCastException;
        // the width and height are written into its existing params.
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) previewImage.getLayoutParams();
        params.width = maxWidth;
        params.height = newHeight;
    }

    public static void startDetailActivity(Context context, Item item) {
        Intent intent = new Intent(context, ItemActivity.class);
        // Item is passed as an extra under "ITEM_JSON_KEY", which the detail activity must read
        // with the same key.
        intent.putExtra("ITEM_JSON_KEY", item);
        context.startActivity(intent);
    }
}
