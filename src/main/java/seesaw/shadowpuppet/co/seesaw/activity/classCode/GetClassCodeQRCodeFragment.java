/*
 * Shows the current class's QR code and opens a printable poster of it. The class-info request
 * started in onViewCreated supplies the QR image URL. onStop cancels that request and any image
 * display, and onStart starts the request again only when none is pending and a view exists.
 * setRetainInstance keeps mCallback across configuration changes, which is how onStart tells a
 * stopped load from a running one.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classCode;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.PdfViewerActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class GetClassCodeQRCodeFragment extends Fragment {
    /**
     * Poster address built from the API endpoint; the two %s slots take the class id and then the
     * session token.
     */
    private final String DOWNLOAD_CLASS_CODE_POSTER_URL_TEMPLATE = NetworkAdaptor.getInstance().getApiEndPoint() + "/api/class/download_classroom_printable?view=1&class_id=%s&auth_token=%s";

    private ImageView mImageView;
    private View mContentView;
    private View mLoadingProgress;
    private Button mPrintQRCodeButton;
    private TextView mClassCodeBody;
    private NetworkAdaptor.APICallback<MCClass> mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_get_class_qr_code, container, false);
        mImageView = (ImageView) view.findViewById(R.id.qr_code_image_view);
        mLoadingProgress = view.findViewById(R.id.loading_progress);
        mContentView = view.findViewById(R.id.content_view);
        mPrintQRCodeButton = (Button) view.findViewById(R.id.print_qr_code_button);
        mClassCodeBody = (TextView) view.findViewById(R.id.class_code_body);
        // Makes links inside the body text respond to taps.
        mClassCodeBody.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load cancelled in onStop is started again.
        if (mCallback == null && getView() != null) {
            loadClassInfo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The request is cancelled on stop and started again in onStart.
        if (mCallback != null) {
            mCallback.cancel();
            mCallback = null;
        }
        // Also stops an image display still in progress; the image is shown again once the class
        // info requested by onStart arrives.
        ImageLoader.getInstance().cancelDisplayTask(mImageView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On first creation this sets mCallback before onStart runs, so onStart does not start a
        // second request.
        loadClassInfo();

        mPrintQRCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session s = Session.getInstance();
                // The session token is embedded in the URL, since the viewer receives only this
                // URL, the cache flag and a title.
                String url = String.format(DOWNLOAD_CLASS_CODE_POSTER_URL_TEMPLATE, s.getClassObject().id(), s.getSessionToken());
                Intent intent = new Intent(getActivity(), PdfViewerActivity.class);
                intent.putExtra("pdf_url", url);
                intent.putExtra("use_pdf_cache", false);
                intent.putExtra("title", getString(R.string.your_class_code_poster));
                startActivity(intent);
            }
        });
    }

    /**
     * Reads the class id from the session's class object when the request starts. On failure an
     * API error dialog is shown and the progress view stays visible. On success the progress view
     * is hidden, the content is shown and Universal Image Loader loads the QR image.
     */
    private void loadClassInfo() {
        Session s = Session.getInstance();
        MCClass classObject = s.getClassObject();

        mCallback = new NetworkAdaptor.APICallback<MCClass>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(getActivity(), error);
            }

            @Override
            public void success(MCClass result) {
                mLoadingProgress.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(result.qrCodeUrl, mImageView);
            }
        };
        NetworkAdaptor.getClassInfo(classObject.classId, mCallback);
    }
}
