/*
 * Takes a URL from the clipboard and requests a link screenshot for it. While shown, the dialog
 * listens for clipboard changes and copies the first clip item into a label. OK validates the
 * label text, swaps the input area for a progress view and calls NetworkAdaptor.getLinkScreenshot.
 * Success hands the URL and response to the callback and dismisses; failure shows a toast and
 * restores the input area. The clipboard listener is added in show() and removed in dismiss().
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseDialog;

import java.net.MalformedURLException;
import java.net.URL;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.LinkScreenshotResponse;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class LinkURLInputDialog extends BaseDialog implements ClipboardManager.OnPrimaryClipChangedListener {
    private Context mContext;
    private TextView mLabel;
    private ClipboardManager mClipboardManager;
    private LinkURLInputDialogCallback mCallback;

    public interface LinkURLInputDialogCallback {
        void onLinkURLInputDialogDidSnapshot(String urlString, LinkScreenshotResponse response);
    }

    public LinkURLInputDialog(Context context, LinkURLInputDialogCallback callback) {
        super (context);

        mContext = context;
        mCallback = callback;

        // Fetched once at construction so show() and dismiss() add and remove the listener on the
        // same manager.
        mClipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void fetchURL(URL url) {
        // Hides the input and shows progress while the request runs; the failure path reverses
        // both.
        findViewById(R.id.input_area).setVisibility(View.INVISIBLE);
        findViewById(R.id.item_progress).setVisibility(View.VISIBLE);

        // Captured as a final string so the callback passes the same URL that was requested.
        final String urlString = url.toString();
        NetworkAdaptor.getLinkScreenshot(urlString, new NetworkAdaptor.APICallback<LinkScreenshotResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                Toast.makeText(mContext, error.getErrorMessage(), Toast.LENGTH_SHORT).show();

                findViewById(R.id.input_area).setVisibility(View.VISIBLE);
                findViewById(R.id.item_progress).setVisibility(View.GONE);
            }

            @Override
            public void success(LinkScreenshotResponse response) {
                // The callback runs before dismiss.
                mCallback.onLinkURLInputDialogDidSnapshot(urlString, response);
                dismiss();
            }
        });
    }

    /**
     * Two checks: StringUtils.getURL returns null when it finds no URL, and java.net.URL rejects
     * malformed text such as an unknown protocol; both cases return null.
     */
    private URL getURL() {
        String urlStr = StringUtils.getURL(mLabel.getText().toString());
        if (urlStr == null) {
            return null;
        }

        try {
            URL url = new URL(urlStr);
            return url;
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    private void refreshInputFiled() {
        ClipData clip = mClipboardManager.getPrimaryClip();
        if (clip != null && clip.getItemCount() >= 0) {
            // Only the first clip item's text is used.
            mLabel.setText(clip.getItemAt(0).getText());
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removing the listener here pairs with adding it in show(), so clipboard changes stop
        // updating the label after dismissal.
        mClipboardManager.removePrimaryClipChangedListener(this);
    }

    @Override
    public void onPrimaryClipChanged() {
        refreshInputFiled();
    }

    @Override
    public void show() {
        super.show();
        setCancellable(false);
        setContentView(R.layout.dialog_link_url_input);

        mLabel = (TextView) findViewById(R.id.url_edit_text);
        mClipboardManager.addPrimaryClipChangedListener(this);

        findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.dialog_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                URL url = getURL();
                if (url != null) {
                    fetchURL(url);
                } else {
                    // Shown when getURL returns null; the input stays visible so the user can copy
                    // again.
                    Toast.makeText(mContext, "There's no valid URL on the clipboard. Please copy a URL.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Fills the label once at show time, since the listener fires only on later clipboard
        // changes.
        refreshInputFiled();
    }
}
