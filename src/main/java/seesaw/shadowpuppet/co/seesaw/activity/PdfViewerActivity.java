package seesaw.shadowpuppet.co.seesaw.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.loopj.android.http.RequestHandle;
import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.i;

import java.io.File;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PDFUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkUtils;
import seesaw.shadowpuppet.co.seesaw.views.PDFReader;

/**
 * Downloads the PDF at the "pdf_url" extra and shows it. With "use_pdf_cache" (true when absent) a
 * copy downloaded earlier from the same URL is shown without downloading again. "title" sets the
 * toolbar title. A failed download or an unreadable file shows an alert that closes the screen.
 */
public class PdfViewerActivity extends ToolbarBaseActivity {

    private static final String PDF_URL_KEY = "pdf_url";
    private static final String USE_PDF_CACHE_KEY = "use_pdf_cache";
    private static final String TITLE_KEY = "title";

    private PDFReader mPdfView;
    private TextView mPageLabel;
    private Document mPDFDocument = null;
    private RequestHandle mDownloadRequestHandle;

    @Override
    protected String getToolbarCenterTitle() {
        String title = getIntent().getStringExtra(TITLE_KEY);
        return title != null ? title : getString(R.string.title_activity_pdf_viewer);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        PDFUtils.initReader(this);

        mPdfView = (PDFReader) findViewById(R.id.pdf_view);
        mPageLabel = (TextView) findViewById(R.id.pdf_page_label);

        String pdfUrl = getIntent().getStringExtra(PDF_URL_KEY);
        boolean usePdfCache = getIntent().getBooleanExtra(USE_PDF_CACHE_KEY, true);
        // The file is named after the URL, so the cache only matches the same URL.
        String savePath = getCacheDir().getAbsolutePath() + File.separator + StringUtils.md5(pdfUrl) + ".pdf";

        // Cancelling the dialog only hides it; back still leaves the screen and stops the download.
        showLoadingDialog(true);
        mDownloadRequestHandle = NetworkUtils.downloadFile(pdfUrl, savePath, usePdfCache, new NetworkUtils.NetworkUtilsDownloadListener() {
            @Override
            public void didFinishDownloadFile(String fileURI) {
                dismissLoadingDialog();
                openPdf(fileURI);
            }

            @Override
            public void didFailToDownloadFile(String errorMessage) {
                dismissLoadingDialog();
                showErrorAndFinish(errorMessage);
            }

            @Override
            public void updateDownloadProgress(int progress) {
                // The loading dialog shows no progress.
            }
        });
    }

    @Override
    protected void onDestroy() {
        NetworkUtils.cancelRequest(mDownloadRequestHandle);
        if (mPDFDocument != null) {
            mPdfView.PDFClose();
            mPDFDocument.b();
        }
        super.onDestroy();
    }

    private void openPdf(String path) {
        Document document = new Document();
        // Anything but 0 means the file could not be read as an unprotected PDF.
        if (document.a(path, "") != 0) {
            document.b();
            showErrorAndFinish(getString(R.string.pdf_viewer_open_failed));
            return;
        }
        mPDFDocument = document;
        mPdfView.PDFOpen(mPDFDocument, false, new PDFReader.PDFReaderListener() {
            @Override
            public void OnPageChanged(int pageNumber) {
                showPdfPage(pageNumber);
            }

            @Override
            public void OnOpenURI(String url) {
                Utils.openURL(PdfViewerActivity.this, url);
            }

            // currently unimplemented
            public void OnAnnotClicked(i view, Page.a_2 annot) {
            }

            public void OnSelectEnd(String text) {
            }

            public void OnPageModified(int pageno) {
            }

            public void OnOpen3D(String jsonOptions) {
            }

            public void OnOpenAttachment(String jsonOptions) {
            }

            public void OnOpenMovie(String jsonOptions) {
            }

            public void OnOpenSound(int[] cropRect, String jsonOptions) {
            }

            public void OnOpenJS(String script) {
            }

            public void OnZoomStart() {
            }

            public void OnZoomEnd() {
            }
        });
        showPdfPage(0);
    }

    private void showPdfPage(int pageNumber) {
        // The label shows at full alpha, then fades out after 2000 ms, as in the compose screen.
        mPageLabel.animate().cancel();
        mPageLabel.setText(String.format("%d/%d", pageNumber + 1, mPDFDocument.d()));
        mPageLabel.setAlpha(1);
        mPageLabel.animate().setStartDelay(2000).alpha(0).start();
    }

    private void showErrorAndFinish(String message) {
        DialogUtils.showAlert(this, getString(R.string.pdf_viewer_error_title), message, v -> finish());
    }
}
