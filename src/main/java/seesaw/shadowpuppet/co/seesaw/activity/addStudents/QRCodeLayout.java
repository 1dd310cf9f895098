/*
 * Shows a class QR code image inside a loading-state container. The image comes from a URL passed
 * to updateWithParams or, when none is given, from a class-info request for the session's current
 * class; that request's qrCodeUrl is then loaded and reported back through QRCodeCallback. Two
 * requests can be pending at once: the class-info call held in mClassInfoCallback and the image
 * load bound to mQRImageView. Each new load cancels both, so a late response cannot replace a
 * newer one.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.nostra13.universalimageloader.core.ImageLoader;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.LoadingViewLayout;

/*
    Displays a QR code to be scanned in order to initiate sign in
 */
public class QRCodeLayout extends LoadingViewLayout {
    /**
     * Receives the URL taken from a fresh class-info response; it is not called when
     * updateWithParams was given a URL directly.
     */
    public interface QRCodeCallback {
        void didLoadNewQRCode(String qrCodeUrl);
    }

    private ImageView mQRImageView;
    private QRCodeCallback mQRCodeCallback;
    private NetworkAdaptor.APICallback<MCClass> mClassInfoCallback;

    /**
     * Builds the only content view, a square of 250dp converted to pixels for this screen and
     * centred in its parent; FIT_XY stretches the QR bitmap to fill both sides of that square.
     */
    @Override
    protected View createContentView() {
        Context context = getContext();

        mQRImageView = new ImageView(context);
        mQRImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        int height = DimensionUtils.dpToPixels(context, 250.0F);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(height, height);
        params.gravity = Gravity.CENTER;
        mQRImageView.setLayoutParams(params);

        return mQRImageView;
    }

    /**
     * Stops any Universal Image Loader task bound to the image view and blanks the view, so an old
     * code does not stay visible while a new one loads.
     */
    private void cancelQRCodeImageRequest() {
        ImageLoader.getInstance().cancelDisplayTask(mQRImageView);
        mQRImageView.setImageDrawable(null);
    }

    @Override
    protected void prepareForDestroy() {
        cancelQRCodeImageRequest();

        if (mClassInfoCallback != null) {
            mClassInfoCallback.cancel();
            mClassInfoCallback = null;
        }
    }

    private void cancelClassInfoRequest() {
        if (mClassInfoCallback != null) {
            mClassInfoCallback.cancel();
            mClassInfoCallback = null;
        }
    }

    /**
     * Cancels pending work and enters REQUESTING before fetching class info for the session's
     * class, so an earlier response cannot land after this one. A failure shows the
     * qr_code_load_failed text with a reload option; a success turns qrCodeUrl into an image load
     * and passes the URL to the stored callback.
     */
    @Override
    protected void requestContent() {
        cancelClassInfoRequest();
        cancelQRCodeImageRequest();

        setLoadingState(LoadingState.REQUESTING);

        mClassInfoCallback = new NetworkAdaptor.APICallback<MCClass>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                setFailedStateWithReloadText(getContext().getString(R.string.qr_code_load_failed));
            }

            @Override
            public void success(MCClass result) {
                String qrCodeUrl = result.qrCodeUrl;
                loadQrCodeImageUrl(qrCodeUrl);

                mQRCodeCallback.didLoadNewQRCode(qrCodeUrl);
            }
        };

        NetworkAdaptor.getClassInfo(Session.getInstance().getClassObject().classId, mClassInfoCallback);
    }

    /**
     * Loads the QR image into mQRImageView through ImageUtils with a Glide listener that sets
     * LOADED on success or the failed state on error. Returning false from both listener methods
     * lets Glide go on with its normal handling of the target.
     */
    private void loadQrCodeImageUrl(String qrCodeImageUrl) {
        cancelQRCodeImageRequest();

        setLoadingState(LoadingState.REQUESTING);

        ImageUtils.loadImageFromUriWithCallback(
                getContext(),
                qrCodeImageUrl,
                mQRImageView,
                new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        setFailedStateWithReloadText(getContext().getString(R.string.qr_code_load_failed));

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        setLoadingState(LoadingState.LOADED);

                        return false;
                    }
                }
        );
    }

    /**
     * Entry point for callers. A non-null URL skips the network lookup and cancels any class-info
     * call still pending, while null falls back to requestContent. The callback is stored first so
     * that the class-info success path can reach it.
     */
    public void updateWithParams(String qrCodeUrl, QRCodeCallback qrCodeCallback) {
        mQRCodeCallback = qrCodeCallback;

        if (qrCodeUrl != null) {
            cancelClassInfoRequest();
            loadQrCodeImageUrl(qrCodeUrl);
        } else {
            requestContent();
        }
    }

    public QRCodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
