package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.PredefinedIcon;
import seesaw.shadowpuppet.co.seesaw.utils.objects.Size;

/**
 * Image loading into views, drawable tinting, and bitmap scaling, rotation and saving.
 *
 * The loaders that take a Context go through Glide, bound to that context's lifecycle. The ones
 * without a Context go through the shared ImageLoader, so ImageLoader.cancelDisplayTask cancels
 * them.
 */
public class ImageUtils {

    private static final String LOG_TAG = "ImageUtils";

    private static final int JPEG_QUALITY = 90;
    private static final float ROUNDED_CORNER_RADIUS_DP = 5.0f;

    /**
     * The side of a button a compound drawable is placed on.
     */
    public enum Side {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM
    }

    /**
     * Paints every visible pixel of the view's image white. The filter belongs to the view, so it
     * also applies to images set later.
     */
    public static void addWhiteFilter(ImageView imageView) {
        imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Writes the bitmap as a PNG under a new random name in the cache directory and returns the
     * absolute path, or null if it could not be written.
     */
    public static String getAbsolutePathForBitmap(Context context, Bitmap bitmap) {
        String outputPath = context.getCacheDir().getAbsolutePath() + File.separator + UUID.randomUUID() + ".png";
        return writeBitmapToPath(bitmap, outputPath, Bitmap.CompressFormat.PNG);
    }

    /**
     * The request is returned unstarted: callers add a listener and then submit it or load it
     * into a target. uriString may be a web URL, a content or file URI, or a plain file path. Local
     * files are read fresh every time, because draft files are overwritten under the same path.
     */
    public static RequestBuilder<Bitmap> getBitmapFromUriAsync(Context context, String uriString) {
        RequestBuilder<Bitmap> requestBuilder = Glide.with(context).asBitmap().load(uriString);
        if (isLocalUri(uriString)) {
            requestBuilder = requestBuilder.apply(new RequestOptions()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE));
        }
        return requestBuilder;
    }

    /**
     * Blocks until the full-size bitmap is decoded, so it must not run on the main thread. Returns
     * null for a null URI or when the image cannot be loaded.
     */
    public static Bitmap getBitmapFromUriSync(Context context, String uriString) {
        if (uriString == null) {
            return null;
        }
        try {
            return getBitmapFromUriAsync(context, uriString).submit().get();
        } catch (ExecutionException | InterruptedException e) {
            Log.e(LOG_TAG, "Failed to load bitmap from " + uriString, e);
            return null;
        }
    }

    /**
     * Shows the image cropped to a circle inside a white ring borderWidth pixels wide.
     */
    public static void getCircleImageWithBorder(ImageView imageView, String url, int borderWidth) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .displayer(new CircleBitmapDisplayer(Color.WHITE, borderWidth))
                .build();
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    /**
     * The rotation, in degrees clockwise, that makes the photo at path upright according to its
     * EXIF orientation. 0 when the file has no orientation or cannot be read.
     */
    public static float getExifOrientation(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            return exifInterface.getRotationDegrees();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to read EXIF orientation of " + path, e);
            return 0;
        }
    }

    /**
     * Scales the bitmap down, keeping its aspect ratio, until its longest side fits the full
     * resolution canvas size. A bitmap that already fits, or null, is returned as it is.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Size scaledSize = ComposeItemUtils.calculateDimensionsWithLargestSide(
                new Size(bitmap.getWidth(), bitmap.getHeight()),
                ComposeItemUtils.SCALED_DIMENSION_LARGEST_SIDE_IN_PX_FULL_RES);
        int width = scaledSize.getWidthAsInt();
        int height = scaledSize.getHeightAsInt();
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Returns the request so a recycled view can clear it before loading another image.
     */
    public static Request loadCircleImage(Context context, String url, ImageView imageView) {
        return Glide.with(context)
                .load(url)
                .apply(RequestOptions.circleCropTransform())
                .into(imageView)
                .getRequest();
    }

    public static void loadImageFromUri(Context context, String uriString, ImageView imageView) {
        Glide.with(context).load(uriString).into(imageView);
    }

    /**
     * The listener hears whether the image loaded or failed; returning false from it lets the
     * image, or the failure, reach the view as usual.
     */
    public static void loadImageFromUriWithCallback(Context context, String uriString, ImageView imageView, RequestListener<Drawable> requestListener) {
        Glide.with(context).load(uriString).listener(requestListener).into(imageView);
    }

    /**
     * The view is cleared first, so a recycled view never shows its previous image.
     */
    public static void loadImageFromUrl(ImageView imageView, String url) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .build();
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    /**
     * Options for profile pictures shown through ImageLoader: cropped to a circle and cached in
     * memory and on disk.
     */
    public static DisplayImageOptions loadRoundedBitmapForProfileOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new CircleBitmapDisplayer())
                .build();
    }

    public static void loadRoundedCornersImage(Context context, String url, ImageView imageView) {
        int cornerRadius = Math.round(ROUNDED_CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density);
        Glide.with(context)
                .load(url)
                .apply(RequestOptions.bitmapTransform(new RoundedCorners(cornerRadius)))
                .into(imageView);
    }

    /**
     * Shows the class's icon. A class without an icon of its own gets the generated icon with its
     * abbreviation.
     */
    public static void setClassIconWithClass(ImageView imageView, MCClass classObject) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (classObject == null) {
            imageLoader.cancelDisplayTask(imageView);
            imageView.setImageDrawable(null);
            return;
        }

        // The abbreviation id is passed explicitly, because a PredefinedIcon made with a null id
        // reads the session's class rather than this one.
        String iconId = classObject.iconId != null ? classObject.iconId : "use_abbreviation";
        String iconUrl = new PredefinedIcon(iconId, classObject.iconUrl).getIconUrlForClass(classObject);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .build();
        imageLoader.displayImage(iconUrl, imageView, options);
    }

    /**
     * Puts the drawable on the given side of the button, at its intrinsic size, and removes the
     * drawables of the other sides.
     */
    public static void setSingleButtonDrawableForSide(Button button, Drawable drawable, Side side) {
        button.setCompoundDrawablesWithIntrinsicBounds(
                side == Side.LEFT ? drawable : null,
                side == Side.TOP ? drawable : null,
                side == Side.RIGHT ? drawable : null,
                side == Side.BOTTOM ? drawable : null);
    }

    /**
     * colorResId is a color resource. The drawable is mutated first, so other users of the same
     * resource keep their color.
     */
    public static Drawable tintDrawable(Context context, Drawable drawable, int colorResId) {
        Drawable tintedDrawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tintedDrawable, ContextCompat.getColor(context, colorResId));
        return tintedDrawable;
    }

    /**
     * Compresses the bitmap into the file at path, creating missing folders and replacing any
     * file already there. Returns path on success, or null if the bitmap is null or could not be
     * written.
     */
    public static String writeBitmapToPath(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return null;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // PNG is lossless and ignores the quality.
            if (!bitmap.compress(format, JPEG_QUALITY, outputStream)) {
                return null;
            }
            outputStream.flush();
            return path;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to write bitmap to " + path, e);
            return null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Failed to close " + path, e);
                }
            }
        }
    }

    private static boolean isLocalUri(String uriString) {
        return uriString != null && !uriString.startsWith("http://") && !uriString.startsWith("https://");
    }
}
