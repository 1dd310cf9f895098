/*
 * Lists archived classes grouped into sections and lets the user delete or restore each one after
 * a confirmation dialog. reload starts a fetch, and its success callback stores the response and
 * passes control to didLoadResponse, which flattens the sections into rows for the adapter. The
 * same rendering runs on restored state, on pull-to-refresh and after a first load cancelled in
 * onStop. The stored response is shared state: the delete and restore callbacks remove classes
 * from its sections as well as from the adapter, so saved state matches the screen. A successful
 * restore sets a flag that makes the back press post a drawer reload event.
 */
package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ArchivedClassesAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.ListRowData;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.ArchivedClassesResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.ArchivedClassesSection;
import seesaw.shadowpuppet.co.seesaw.model.ClassInfo;
import seesaw.shadowpuppet.co.seesaw.navigation.view.activity.ClassDrawerActivity;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.ListView;
import me.drakeet.materialdialog.MaterialDialog;

public class ManageArchivedClassesActivity extends BaseActivity {

    private PtrFrameLayout mPtrFrameLayout;
    private ListView mListView;
    private TextView mEmptyLabel;
    private View mProgressView;
    /**
     * Holds the latest fetch callback so onStop can cancel it; each reload replaces it.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    /**
     * Last loaded response, written to saved state and edited in place after a delete or a
     * restore.
     */
    private ArchivedClassesResponse mArchivedClassesResponse;
    /**
     * Becomes true once any restore succeeds and survives recreation through saved state.
     */
    private boolean mShouldRefreshSession;

    @Override
    protected int getDefaultAnimationType() {
        return ANIMATION_TYPE_PUSH;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_archived_classes);

        mListView = (ListView) findViewById(R.id.list_view);
        mEmptyLabel = (TextView) findViewById(R.id.empty_message_label);
        mProgressView = findViewById(R.id.progress_view);

        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        // A pull reloads without the full-screen progress view, so the current list stays visible
        // while the pull spinner runs.
        PullToRefreshFragmentUtils.setup(this, mListView, mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
            @Override
            public Void apply(PtrFrameLayout ptrFrameLayout) {
                reload(false);
                return null;
            }
        });

        // Restoring both values lets a rotation redraw the cached list with no network call; a
        // full load starts only when no response was saved.
        if (savedInstanceState != null) {
            mShouldRefreshSession = savedInstanceState.getBoolean("mShouldRefreshSession");
            mArchivedClassesResponse = (ArchivedClassesResponse) savedInstanceState.getSerializable("mArchivedClassesResponse");
        }

        if (mArchivedClassesResponse == null) {
            reload(true);
        } else {
            didLoadResponse();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mShouldRefreshSession", mShouldRefreshSession);
        outState.putSerializable("mArchivedClassesResponse", mArchivedClassesResponse);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Starts the first load again if it was cancelled in onStop.
        if (mProgressView.getVisibility() == View.VISIBLE) {
            reload(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the pending fetch when the screen leaves view.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The drawer is told to reload only after a restore, because only a restore brings a class
        // back into the active list.
        if (mShouldRefreshSession) {
            AppConfig.getInstance().getEventBus().post(new ClassDrawerActivity.DrawerMenuShouldReloadEvent());
        }
    }

    /**
     * With showProgress true, the list frame and empty label are hidden behind the progress view;
     * with false, the pull-to-refresh spinner stays up until refreshComplete.
     */
    private void reload(boolean showProgress) {

        if (showProgress) {
            mProgressView.setVisibility(View.VISIBLE);
            mPtrFrameLayout.setVisibility(View.GONE);
            mEmptyLabel.setVisibility(View.GONE);
        }

        mApiCallback = new NetworkAdaptor.APICallback<ArchivedClassesResponse>() {

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // On failure the frame is shown again so the user can pull to retry; any earlier
                // response and adapter are kept.
                mPtrFrameLayout.refreshComplete();
                mProgressView.setVisibility(View.GONE);
                mPtrFrameLayout.setVisibility(View.VISIBLE);
                DialogUtils.showApiError(ManageArchivedClassesActivity.this, error);
            }

            @Override
            public void success(ArchivedClassesResponse response) {
                mArchivedClassesResponse = response;
                didLoadResponse();
            }
        };

        NetworkAdaptor.getArchivedClasses(mApiCallback);
    }

    /**
     * Needs mArchivedClassesResponse to be non-null; both callers set or check it first.
     */
    private void didLoadResponse() {
        mPtrFrameLayout.refreshComplete();
        mProgressView.setVisibility(View.GONE);
        mPtrFrameLayout.setVisibility(View.VISIBLE);

        // The emptiness test is on sections, so a section that has no classes still produces a
        // header row.
        if (mArchivedClassesResponse.classesSection.isEmpty()) {
            mListView.setVisibility(View.GONE);
            mEmptyLabel.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyLabel.setVisibility(View.GONE);

            // Each section gives a header row built from its name, followed by one item row per
            // class; for example, sections A with a1, a2 and B with b1 give the rows [A, a1, a2,
            // B, b1].
            List<ListRowData<ClassInfo>> seesawClasses = new LinkedList<>();
            for (ArchivedClassesSection section : mArchivedClassesResponse.classesSection) {
                seesawClasses.add(new ListRowData<ClassInfo>(section.name));
                for (ClassInfo classInfo : section.classesInfo) {
                    seesawClasses.add(new ListRowData<ClassInfo>(classInfo));
                }
            }

            ArchivedClassesAdapter adapter = new ArchivedClassesAdapter(this, seesawClasses);
            mListView.setAdapter(adapter);
        }
    }

    /**
     * The tapped view's tag carries its row; untagged views and header rows are ignored.
     */
    public void didTapDeleteClass(View view) {
        final ListRowData<ClassInfo> listRowData = (ListRowData<ClassInfo>) view.getTag();
        if (listRowData == null || listRowData.type != ListRowData.Type.ITEM) {
            return;
        }
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setTitle(R.string.activity_manage_archived_classes_dialog_title);
        dialog.setMessage(R.string.activity_manage_archived_classes_dialog_body);
        dialog.setPositiveButton(R.string.activity_manage_archived_classes_dialog_confirm_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(ManageArchivedClassesActivity.this,
                        getString(R.string.activity_manage_archived_classes_dialog_deleting), null);
                // The loading dialog can't be dismissed by the user, so it closes only when the
                // delete callback runs.
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.setCancellable(false);

                NetworkAdaptor.deleteClass(listRowData.item.classId, new NetworkAdaptor.APICallback<EmptyResponse>() {
                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        loadingDialog.dismiss();
                        DialogUtils.showApiError(ManageArchivedClassesActivity.this, error);
                    }

                    @Override
                    public void success(EmptyResponse response) {
                        loadingDialog.dismiss();


                        Toast.makeText(ManageArchivedClassesActivity.this, getString(R.string.activity_manage_archived_classes_dialog_deleted),
                                Toast.LENGTH_SHORT).show();

                        // The local lists are changed only after the server confirms the delete.
                        didDeleteClass(listRowData.item);
                    }
                });
            }
        });
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Removes the class from the stored response so that saved state stays in step, then from the
     * adapter and refreshes it; matching depends on ClassInfo equality.
     */
    private void didDeleteClass(ClassInfo classInfo) {

        for (ArchivedClassesSection section : mArchivedClassesResponse.classesSection) {
            section.classesInfo.remove(classInfo);
        }

        ArchivedClassesAdapter adapter = (ArchivedClassesAdapter) mListView.getAdapter();
        adapter.remove(classInfo);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only a missing tag is rejected here, and the row's item is used for the restore request.
     */
    public void didTapRestoreClass(View v) {
        final ListRowData<ClassInfo> listRowData = (ListRowData<ClassInfo>) v.getTag();
        if (listRowData == null) {
            return;
        }

        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setTitle("Restore Class");
        dialog.setMessage("Are you sure you want to restore this class?");
        dialog.setNegativeButton("No", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                restoreClass(listRowData);
            }
        });
        dialog.show();
    }

    /**
     * Shows a non-cancellable progress dialog while the unarchive request runs. On success it sets
     * the session flag and removes the class from the stored sections and its row from the
     * adapter. On failure it only shows the error.
     */
    private void restoreClass(final ListRowData<ClassInfo> listRowData) {
        final MaterialDialog dialog = DialogUtils.showLoadingDialog(this, "Restoring...", null);
        dialog.setCancellable(false);
        dialog.setCanceledOnTouchOutside(false);
        NetworkAdaptor.unarchiveClass(listRowData.item.classId, new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                dialog.dismiss();
                mShouldRefreshSession = true;
                Toast.makeText(ManageArchivedClassesActivity.this, "Class Restored!", Toast.LENGTH_SHORT).show();
                for (ArchivedClassesSection section : mArchivedClassesResponse.classesSection) {
                    section.classesInfo.remove(listRowData.item);
                }
                ArchivedClassesAdapter adapter = (ArchivedClassesAdapter) mListView.getAdapter();
                adapter.remove(listRowData);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dialog.dismiss();
                DialogUtils.showApiError(ManageArchivedClassesActivity.this, error);
            }
        });
    }
}
