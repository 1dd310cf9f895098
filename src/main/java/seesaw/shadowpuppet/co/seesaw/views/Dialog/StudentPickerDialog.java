/*
 * Shows a dialog listing the students of the session's current class, hands the tapped student to
 * StudentPickerDialogCallback, then closes. The constructor wires the list and pull-to-refresh,
 * then calls reloadStudents. When the class already has its students, didReload shows them at once
 * while a fetch still runs in the background. Otherwise the content stays hidden behind a spinner
 * until the fetch succeeds. Only the latest request is kept in mAPICallback, and a new reload or
 * dismiss cancels it.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.google.common.base.Function;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import in.srain.cube.views.ptr.PtrFrameLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.StudentPickerAdapter;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentListResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.ActionBarSimple;
import seesaw.shadowpuppet.co.seesaw.views.ListView;

public class StudentPickerDialog extends Dialog implements AdapterView.OnItemClickListener {
    private View mContentView;
    /**
     * Holds the one pending student request so a newer reload or dismiss can cancel it; it is null
     * until the first reload.
     */
    private NetworkAdaptor.APICallback mAPICallback;
    private CircularProgressBar mProgressView;
    private PtrFrameLayout mPtrFrameLayout;
    private ListView mListView;
    private StudentPickerDialogCallback mCallback;

    /**
     * Reads the students back from the session class object, not from a response, so the same path
     * serves both the cached list and a fresh fetch. refreshComplete also ends any pull-to-refresh
     * animation.
     */
    private void didReload() {
        mContentView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
        mPtrFrameLayout.refreshComplete();
        MCClass mcClass = Session.getInstance().getClassObject();

        mListView.setAdapter(new StudentPickerAdapter(getContext(), mcClass.getStudents()));
    }

    private void reloadStudents(boolean initialLoad) {
        // Cancelling the previous request keeps an older response from replacing the list after a
        // newer refresh.
        if (null != mAPICallback) {
            mAPICallback.cancel();
        }

        // Pull-to-refresh passes false, so the current list stays visible while the header shows
        // its own indicator.
        if (initialLoad) {
            mContentView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
        }

        mAPICallback = new NetworkAdaptor.APICallback<StudentListResponse>() {
            public void success(StudentListResponse studentListResponse) {
                // The students must be stored on the session class before didReload runs, because
                // didReload reads them from there.
                Session.getInstance().getClassObject().students = studentListResponse.students;
                Session.getInstance().synchronize();

                didReload();
            }

            public void failure(NetworkAdaptor.Error error) {
                // On failure only the refresh animation ends; after an initial load the content
                // stays hidden and the progress view stays up.
                mPtrFrameLayout.refreshComplete();
                DialogUtils.showApiError(getContext(), error);
            }

        };

        MCClass mcClass = Session.getInstance().getClassObject();
        NetworkAdaptor.getStudents(mcClass.classId, mAPICallback);
    }

    public StudentPickerDialog(Context context, final StudentPickerDialogCallback callback) {
        super(context);
        mCallback = callback;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_student_picker);

        setCanceledOnTouchOutside(true);
        ActionBarSimple actionBar = (ActionBarSimple) findViewById(R.id.action_bar);

        actionBar.setTitle(context.getString(R.string.title_dialog_student_picker));
        actionBar.setDismissButtonOnClickListener(view -> dismiss());

        mProgressView = (CircularProgressBar) findViewById(R.id.progress_view);
        mContentView = findViewById(R.id.content_view);
        
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);

        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        MCClass mcClass = Session.getInstance().getClassObject();


        PullToRefreshFragmentUtils.setup(getContext(), mListView, mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
            @Override
            public Void apply(final PtrFrameLayout ptrFrameLayout) {
                reloadStudents(false);
                return null;
            }
        });

        // If the students are already loaded, reloadStudents(false) refreshes in the background
        // while didReload shows the cached list right away.
        boolean shouldInitialzeByLoadingFromAPI = mcClass.studentsListNotLoaded();

        reloadStudents(shouldInitialzeByLoadingFromAPI);

        if(!shouldInitialzeByLoadingFromAPI){
            didReload();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Any pending request is cancelled whenever the dialog closes, including right after a
        // pick.
        if(null != mAPICallback){
            mAPICallback.cancel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StudentPickerAdapter adapter = (StudentPickerAdapter) mListView.getAdapter();
        mCallback.onStudentPickerDialogDidPickStudent((Person) adapter.getItem(position));
        dismiss();
    }

    @Override
    public void show() {
        super.show();

        // Resizes the window after super.show() from a copy of its attributes: each side is the
        // screen's pixel size times the float in full_screen_dialog_size. For example, a 1080x1920
        // screen with 0.9 gives a 972x1728 dialog.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)  getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        TypedValue typedValue = new TypedValue();

        getContext().getResources().getValue(R.dimen.full_screen_dialog_size, typedValue, true);
        float multiplier = typedValue.getFloat();

        params.width = (int) (displayMetrics.widthPixels * multiplier);
        params.height = (int) (displayMetrics.heightPixels * multiplier);
        getWindow().setAttributes(params);
    }

    public interface StudentPickerDialogCallback {
        void onStudentPickerDialogDidPickStudent(Person student);
    }
}
