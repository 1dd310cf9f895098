/*
 * Hosts MergeStudentFragment for the student passed in the intent. onCreate reads the student and
 * either reuses a fragment already registered under the tag or creates a new one. onStart attaches
 * the fragment with the student as its arguments if it is not yet added, and onDestroy removes it
 * again.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;

public class MergeStudentActivity extends BaseActivity {

    private final String MERGE_STUDENT_FRAGMENT_TAG = "MergeStudentFragment";

    private Person mStudent;

    private MergeStudentFragment mMergeStudentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_merge_student);

        Intent intent = getIntent();

        mStudent = (Person)intent.getSerializableExtra(Constants.SERIALIZED_STUDENT_BUNDLE_KEY);

        // Reusing a fragment found by its tag keeps a second copy from being added.
        mMergeStudentFragment = (MergeStudentFragment) getFragmentManager().findFragmentByTag(MERGE_STUDENT_FRAGMENT_TAG);
        if (mMergeStudentFragment == null) {
            mMergeStudentFragment = new MergeStudentFragment();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FragmentManager fm = getFragmentManager();

        // The fragment is removed only while the manager is still alive. commitAllowingStateLoss
        // lets this commit run even though the activity's state may already be saved.
        if (fm != null && !fm.isDestroyed()) {
            FragmentTransaction t = fm.beginTransaction();

            if (mMergeStudentFragment != null) {
                t.remove(mMergeStudentFragment);
            }
            t.commitAllowingStateLoss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Arguments and the retain flag are set only before the fragment is added. The fragment
        // reads the student from those arguments in its own onCreate.
        if (!mMergeStudentFragment.isAdded()) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(Constants.SERIALIZED_STUDENT_BUNDLE_KEY, mStudent);

            mMergeStudentFragment.setArguments(bundle);
            mMergeStudentFragment.setRetainInstance(true);

            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, mMergeStudentFragment, MERGE_STUDENT_FRAGMENT_TAG);
            transaction.commit();
        }
    }
}
