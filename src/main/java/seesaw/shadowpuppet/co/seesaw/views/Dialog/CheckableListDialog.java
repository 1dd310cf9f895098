/*
 * Shows a list of checkable rows in a RecyclerView below a DialogHeaderLayout. Tapping a row
 * passes that item to the callback. The header's left button closes the dialog, and the right
 * button closes it and passes the adapter's items to the callback. Subclasses can change mLayout
 * and override instantiateAdapter or handleRightButtonClicked.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.CheckableListAdapter;
import seesaw.shadowpuppet.co.seesaw.views.DialogHeaderLayout;

public class CheckableListDialog<RO extends CheckableRowObject> extends AlertDialog implements CheckableListAdapter.DialogCallback {
    private DialogHeaderLayout mHeader;
    protected CheckableListAdapter mAdapter;
    private String mTitle;
    /**
     * This is read in onCreate, so a subclass must change it before the dialog is created; the
     * layout must contain dialog_header and checkable_recycler_view.
     */
    protected int mLayout = R.layout.dialog_checkable_list;
    private CheckableDialogCallback mCallback;
    protected RecyclerView mRecyclerView;
    protected List<RO> mList;

    /**
     * Constructor for CheckableListDialog class.
     * @param context The context in which the dialog will be displayed.
     * @param callback Callback object specifying behavior when an item is tapped or the right button in the dialog header is tapped.
     * @param items List of items to display.
     */
    public CheckableListDialog(Context context, CheckableDialogCallback callback, List<RO> items) {
        super(context);
        mCallback = callback;
        mList = items;
    }

    /**
     * The adapter calls this when a row is tapped, and the item is passed straight to the
     * callback.
     */
    @Override
    public void didSelectItem(CheckableRowObject item) {
        mCallback.didTapCheckableDialogItem(item);
    }

    public DialogHeaderLayout getDialogHeader() {
        return mHeader;
    }

    protected boolean isListEmpty() {
        return mList.isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mLayout);

        mHeader = (DialogHeaderLayout) findViewById(R.id.dialog_header);
        mRecyclerView = (RecyclerView) findViewById(R.id.checkable_recycler_view);

        mHeader.setLeftButtonClickListener(v -> {
            CheckableListDialog.this.dismiss();
        });

        // The adapter comes from an overridable factory, so subclasses can supply a different
        // adapter over mList.
        mAdapter = instantiateAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        // Auto-measuring is off and the size is fixed, so the list is sized by its layout
        // parameters rather than by its rows.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean isAutoMeasureEnabled() {
                return false;
            }
        };
        mRecyclerView.setLayoutManager(layoutManager);

        mHeader.setLeftButtonClickListener(v -> {
            CheckableListDialog.this.dismiss();
        });

        //The header's right button hands the current items to the callback.
        mHeader.setRightButtonClickListener(v -> {
            handleRightButtonClicked();
        });

        // The title saved by either setTitle override is applied only here; later setTitle calls
        // change mTitle but not the header.
        mHeader.setTitleText(mTitle);
    }

    protected void handleRightButtonClicked() {
        // The dialog closes before the callback receives the items.
        dismiss();
        mCallback.didTapCheckableDialogRightButton(mAdapter.getItems());
    }

    protected CheckableListAdapter instantiateAdapter() {
        return new CheckableListAdapter<>(this, mList);
    }

    /**
     * There is no call to super, so AlertDialog's own title area stays unset and the text goes to
     * the custom header instead.
     */
    @Override
    public void setTitle(int titleId) {
        mTitle = getContext().getString(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title.toString();
    }

    public interface CheckableDialogCallback {
        void didTapCheckableDialogItem(CheckableRowObject item);
        void didTapCheckableDialogRightButton(List<CheckableRowObject> items);
    }
}
