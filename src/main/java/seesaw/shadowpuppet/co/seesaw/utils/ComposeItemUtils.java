/*
 * Sizes images and drawing canvases for upload. A Size is scaled so its longer side fits a cap,
 * and each side is then rounded down to an even number. The cap depends on the device: 480 px on a
 * Kindle Fire, otherwise a value chosen by memory bucket. Also builds a white bitmap canvas at
 * that size, and puts a draft item into an intent.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

public class ComposeItemUtils {

    public static final String DRAFT_ITEM_KEY = "DRAFT_ITEM";
    /**
     * These caps are static but not final, so they can be changed at runtime.
     */
    public static int SCALED_DIMENSION_LARGEST_SIDE_IN_PX_FULL_RES = 1000;
    public static int SCALED_DIMENSION_LARGEST_SIDE_IN_PX_MED_RES = 720;
    public static int SCALED_DIMENSION_LARGEST_SIDE_IN_PX_LOW_RES = 480;
    private static final String LOG_TAG = "ComposeItemUtils";

    /**
     * Mutates and returns the same Size object. Example: 2000x1000 with a cap of 1000 gives a
     * proportion of 0.5 and a result of 1000x500. A size already within the cap comes back
     * untouched.
     */
    public static Size calculateDimensionsWithLargestSide(Size dimens, int maxWidthOrHeight) {
        float originalWidth = dimens.width;
        float originalHeight = dimens.height;

        if (originalWidth <= maxWidthOrHeight && originalHeight <= maxWidthOrHeight) {
            return dimens;
        }

        double scaledProportion = -1.0f;

        if (originalWidth > originalHeight) { // horizontal
            scaledProportion = (float) maxWidthOrHeight / originalWidth;
        } else { // either square or vertical
            // Square sizes scale by height, which gives the same result as scaling by width.
            scaledProportion = (float) maxWidthOrHeight / originalHeight;
        }

        dimens.width = (int) (originalWidth * scaledProportion);
        dimens.height = (int) (originalHeight * scaledProportion);
        return dimens;
    }

    public static void configIntent(Intent intent, DraftItem item) {
        intent.putExtra(DRAFT_ITEM_KEY, item);
    }

    public static Bitmap createWhiteDrawingBackgroundCanvas(Size uploadDimensions) {
        // The canvas cap comes from the device, not from the caller.
        uploadDimensions = getScaledDimensionsDivisibleByTwo(uploadDimensions, getScaledRecordingSizeInPixels());
        Bitmap whiteBitmap = DraftItem.generateMutableWhiteBitmap(uploadDimensions.getWidthAsInt(), uploadDimensions.getHeightAsInt());

        Log.d(LOG_TAG, "Drawing background created: width = " + uploadDimensions.getWidthAsInt() + " height = " + uploadDimensions.getHeightAsInt());
        return whiteBitmap;
    }

    public static Size getBlankCanvasRecordingDimensionsDivisibleByTwo(Context context, int maxWidthOrHeight) {
        Size displayDimensions = ViewUtils.getDisplayDimensions(context);
        Size uploadDimensions = calculateDimensionsWithLargestSide(displayDimensions, maxWidthOrHeight);
        // Example: a width of 721 after scaling becomes 720.
        uploadDimensions.width = getSingleDimensionDivisibleByTwo(Math.round(uploadDimensions.width));
        uploadDimensions.height = getSingleDimensionDivisibleByTwo(Math.round(uploadDimensions.height));
        return uploadDimensions;
    }

    /**
     * Same as the blank-canvas version but works on a caller-supplied size, which is modified in
     * place.
     */
    public static Size getScaledDimensionsDivisibleByTwo(Size photoDimensions, int maxWidthOrHeight) {
        photoDimensions = ComposeItemUtils.calculateDimensionsWithLargestSide(photoDimensions, maxWidthOrHeight);
        photoDimensions.width = getSingleDimensionDivisibleByTwo(photoDimensions.getWidthAsInt());
        photoDimensions.height = getSingleDimensionDivisibleByTwo(photoDimensions.getHeightAsInt());
        return photoDimensions;
    }

    public static int getScaledRecordingSizeInPixels() {
        // if kindle fire, return 480
        if (Utils.isKindleFire()) {
            return SCALED_DIMENSION_LARGEST_SIDE_IN_PX_LOW_RES;
        }

        // if other android, base on memory
        switch (MemoryUtils.getDeviceMemorySizeBucket()) {
            case 1:
                return SCALED_DIMENSION_LARGEST_SIDE_IN_PX_LOW_RES;
            case 2:
                return SCALED_DIMENSION_LARGEST_SIDE_IN_PX_MED_RES;
            case 3:
                return SCALED_DIMENSION_LARGEST_SIDE_IN_PX_FULL_RES;
            // default is same as three
            default:
                return SCALED_DIMENSION_LARGEST_SIDE_IN_PX_FULL_RES;
        }
    }

    public static int getSingleDimensionDivisibleByTwo(int dimension) {
        // Odd values drop by one, so 721 becomes 720; even values are returned unchanged.
        return !MathUtils.isDivisbleByTwo(dimension)? dimension - 1: dimension;
    }
}
