/*
 * Shows a class's students as checkable list rows, possibly with an "everyone" row, and reports
 * which students are checked. Configuration arrives either through the argument Bundle keys read
 * in onCreateView or through setters called by the host. setClass is the trigger that builds the
 * adapter and starts fetching students, so pre-tagged students and the prompt must be set before
 * it. Checked state lives only in the ListView's checked positions, and getTaggedStudents maps it
 * back to Person objects. The adapter's two listener callbacks keep the everyone row and the
 * student rows consistent, using mIgnoreEveryoneDidChange to stop one change from cascading into
 * the other.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.TagStudentAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.TagStudentAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentListResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class TagStudentFragment extends BaseFragment implements TagStudentAdapter.TagStudentAdapterListener {

    public static final String SAVED_KEY_CLASS_OBJECT = "SAVED_KEY_CLASS_OBJECT";
    public static final String SAVED_KEY_TAGGED_STUDENTS = "SAVED_KEY_TAGGED_STUDENTS";
    public static final String SAVED_KEY_SHOULD_TAG_ALL_STUDENTS = "SAVED_KEY_SHOULD_TAG_ALL_STUDENTS";
    public static final String SAVED_KEY_TAG_STUDENT_CALLBACK = "SAVED_KEY_TAG_STUDENT_CALLBACK";

    private View mProgressView;
    private PinnedSectionListView mListView;
    private TextView mEmptyLabel;

    private MCClass mClassObject;
    private Prompt mInResponseToPrompt;
    private List<Person> mAssigneesToPrompt;

    /**
     * The student fetch in flight; it is kept so that a new reload or onDestroy can cancel it.
     */
    private NetworkAdaptor.APICallback mApiCallback;

    private List<Person> mPreTaggedStudents;
    /**
     * Read from the arguments; didLoadStudents uses it once and then clears it.
     */
    private boolean mShouldTagAllStudentsOnStudentsLoad;

    private TagStudentFragmentCallback mTagStudentsCallback;

    private TagStudentAdapter mTagStudentAdapter;

    public static TagStudentFragment newInstance(Bundle args) {
        TagStudentFragment fragment = new TagStudentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rows come from the prompt's assignees when those were resolved, otherwise from all of the
     * class's students; mClassObject must already be set. findIndex can yield several positions
     * for one person, and each of them is checked.
     */
    private void configureAdapter() {
        List<Person> listOfPeople = mAssigneesToPrompt == null ? mClassObject.getStudents() : mAssigneesToPrompt;
        mTagStudentAdapter = TagStudentAdapter.create(getActivity(), listOfPeople, null);
        mTagStudentAdapter.setListener(this);

        mListView.setAdapter(mTagStudentAdapter);

        if (mPreTaggedStudents != null) {
            for (Person person : mPreTaggedStudents) {
                for (int index : mTagStudentAdapter.findIndex(person)) {
                    mListView.setItemChecked(index, true);
                }
            }
        }

        if (mTagStudentAdapter.findEveryoneIndex() != -1) {
            if (isEveryoneTagged()) {
                checkEverybodyTaggedRow();
            }
        }
    }

    /**
     * Compares counts only. Two pre-tagged students in a class where getNumStudents(true) returns
     * 2 count as everyone, whichever two they are.
     */
    private boolean isEveryoneTagged() {
        return (mPreTaggedStudents != null) && mPreTaggedStudents.size() == mClassObject.getNumStudents(true);
    }

    public void checkEverybodyTaggedRow() {
        int index = mTagStudentAdapter.findEveryoneIndex();
        if (index != -1) {
            mListView.setItemChecked(index, true);
        }
    }

    /**
     * Returns an empty set before any adapter exists or while the class reports its student list
     * as not loaded. Only PERSON rows are collected, so the everyone row and any other row types
     * are skipped.
     */
    public Set<Person> getTaggedStudents() {
        Set<Person> taggedStudents = new HashSet<>();
        if (mListView.getAdapter() == null || mClassObject.studentsListNotLoaded()) {
            return taggedStudents;
        }
        SparseBooleanArray checkedRows = mListView.getCheckedItemPositions();
        for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
            if (checkedRows.get(i)) {
                TagStudentAdapterRowData row = (TagStudentAdapterRowData) mListView.getItemAtPosition(i);
                if (row.type == TagStudentAdapterRowData.Type.PERSON) {
                    taggedStudents.add(row.person);
                }
            }
        }
        return taggedStudents;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tag_student, container, false);

        mProgressView = view.findViewById(R.id.progress_view);

        mListView = (PinnedSectionListView) view.findViewById(R.id.class_filter_list_view);
        // This reads the selection after the list has toggled the clicked row, so the callback
        // receives the updated set.
        mListView.setOnItemClickListener((parent, view1, position, id) -> {
            if (mTagStudentsCallback != null) {
                mTagStudentsCallback.didUpdateTaggedStudents(getTaggedStudents());
            }
        });

        mEmptyLabel = (TextView) view.findViewById(R.id.empty_text_view);

        // Read the configuration passed in the arguments.
        Bundle bundle = getArguments();
        // Without arguments, none of this runs and the host must call setClass itself, as
        // TagStudentActivity does.
        if (bundle != null) {
            mPreTaggedStudents = (List<Person>) bundle.getSerializable(SAVED_KEY_TAGGED_STUDENTS);
            mShouldTagAllStudentsOnStudentsLoad = bundle.getBoolean(SAVED_KEY_SHOULD_TAG_ALL_STUDENTS, false);
            mTagStudentsCallback = (TagStudentFragmentCallback) bundle.getSerializable(SAVED_KEY_TAG_STUDENT_CALLBACK);
            // setClass comes last so that the pre-tags and the tag-all flag read above are already
            // in place when it builds the adapter.
            setClass((MCClass) bundle.getSerializable(SAVED_KEY_CLASS_OBJECT));
        }

        return view;
    }

    /**
     * Shows the spinner in place of the list only when asked, which setClass does when no students
     * are cached. Any earlier fetch is cancelled first, so only the newest callback stays
     * registered. On success nothing changes if CompareList returns true for the cached and
     * fetched lists. On failure an error is shown, and an empty cache is still passed to
     * didLoadStudents so the spinner gives way to the empty label.
     */
    private void reloadStudents(boolean shouldPresentLoadingAnimation) {
        if (shouldPresentLoadingAnimation) {
            mProgressView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mEmptyLabel.setVisibility(View.GONE);
        }

        if (mApiCallback != null) {
            mApiCallback.cancel();
        }

        mApiCallback = new NetworkAdaptor.APICallback<StudentListResponse>() {
            @Override
            public void success(StudentListResponse response) {
                if (APIObjectList.CompareList(mClassObject.students, response.students))
                    return;
                didLoadStudents(response.students);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(getActivity(), error);
                // With students already cached, the list on screen is left as it is.
                if (mClassObject.students.isEmpty())
                    didLoadStudents(mClassObject.students);
            }
        };

        NetworkAdaptor.getStudents(mClassObject.classId, mApiCallback);
    }

    @Override
    public void onDestroy() {

        if (mApiCallback != null)
            mApiCallback.cancel();

        super.onDestroy();
    }

    /**
     * Runs when the everyone row is toggled. If the flag was set by the student-row handler, only
     * the everyone row is updated. Otherwise every student row follows it; for example, unchecking
     * everyone unchecks all students.
     */
    @Override
    public void onTagStudentAdapterEveryoneDidChange(boolean didCheck) {
        int index = mTagStudentAdapter.findEveryoneIndex();

        if (index == -1) {
            return;
        }

        mListView.setItemChecked(index, didCheck);

        if (mIgnoreEveryoneDidChange) {
            mIgnoreEveryoneDidChange = false;
        } else {

            for (int studentIndex : mTagStudentAdapter.getStudentIndices()) {
                mListView.setItemChecked(studentIndex, didCheck);
            }
        }
    }

    /**
     * Set just before the student-row handler changes the everyone row, and cleared by the next
     * everyone callback.
     */
    private boolean mIgnoreEveryoneDidChange;

    /**
     * Updates every row for this person, then brings the everyone row in line with the students.
     * With three students, two of them checked, checking the third finds no unchecked student and
     * checks everyone. Unchecking any student unchecks everyone if it was checked.
     */
    @Override
    public void onTagStudentAdapterStateDidChange(Person person, boolean didCheck) {

        for (int index : mTagStudentAdapter.findIndex(person)) {
            mListView.setItemChecked(index, didCheck);
        }

        int everyoneIndex = mTagStudentAdapter.findEveryoneIndex();

        if (everyoneIndex == -1) {
            return;
        }

        if (didCheck) {
            if (!mListView.isItemChecked(everyoneIndex)) {
                for (int studentIndex : mTagStudentAdapter.getStudentIndices()) {
                    if (!mListView.isItemChecked(studentIndex)) {
                        return;
                    }
                }
                mIgnoreEveryoneDidChange = true;
                mListView.setItemChecked(everyoneIndex, true);
            }

        } else {
            if (mListView.isItemChecked(everyoneIndex)) {
                mIgnoreEveryoneDidChange = true;
                mListView.setItemChecked(everyoneIndex, false);
            }
        }
    }

    /**
     * An empty list shows the empty label and leaves the adapter as it was. Otherwise the list
     * replaces the class's cached students and the session is synchronised. Then the one-time
     * tag-all request is applied, the prompt assignees are resolved, and the adapter is rebuilt.
     */
    private void didLoadStudents(APIObjectList<Person> students) {
        mProgressView.setVisibility(View.GONE);

        if (students.isEmpty()) {
            mEmptyLabel.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyLabel.setVisibility(View.GONE);
            mClassObject.students = students;
            Session.getInstance().synchronize();

            /*
             * If we were asked to prePopulate a bunch of students,
             * do it now that the class list is filled in.
             */
            if (mShouldTagAllStudentsOnStudentsLoad) {
                // If the pre-tags already count as everyone they are kept; otherwise every loaded
                // student becomes pre-tagged and the callback is told.
                if (!isEveryoneTagged()) {
                    mPreTaggedStudents = students.objects;

                    if (mTagStudentsCallback != null)
                        mTagStudentsCallback.didUpdateTaggedStudents(new HashSet<>(mPreTaggedStudents));
                }
                mShouldTagAllStudentsOnStudentsLoad = false;
            }

            // For a prompt not assigned to the whole class, only its assignees are listed, each
            // replaced by the loaded Person with the same id. If getAssignees returns null,
            // mAssigneesToPrompt stays null and all students are listed.
            if (mInResponseToPrompt != null && !mInResponseToPrompt.assignedToEntireClass) {
                List<Person> assignees = mInResponseToPrompt.getAssignees();
                List<Person> fullPeopleAssignees = null;
                if (assignees != null) {
                    fullPeopleAssignees = new ArrayList<>();
                    for (Person peep : assignees) {
                        fullPeopleAssignees.add(mClassObject.students.findObjectById(peep.id()));
                    }
                }
                mAssigneesToPrompt = fullPeopleAssignees;
            }

            configureAdapter();
        }
    }

    /**
     * Builds the adapter from the cached students at once and then always starts a fetch. For
     * example, with 20 cached students the list appears immediately without a spinner, and a
     * fetched list only replaces it when CompareList returns false. With no cache, the spinner
     * shows until the fetch finishes.
     */
    public void setClass(MCClass classObject) {
        mClassObject = classObject;

        configureAdapter();

        boolean shouldRefreshClass = mClassObject.students.isEmpty();
        reloadStudents(shouldRefreshClass);

        /* Populated already, populate */
        if (!shouldRefreshClass)
            didLoadStudents(mClassObject.students);
    }

    public void setPreTaggedStudents(List<Person> students) {
        mPreTaggedStudents = students;
    }

    public void setInResponseToPrompt(Prompt prompt) {
        mInResponseToPrompt = prompt;
    }

    /**
     * Serializable so it can travel in the argument Bundle under SAVED_KEY_TAG_STUDENT_CALLBACK.
     */
    public interface TagStudentFragmentCallback extends Serializable {
        void didUpdateTaggedStudents(Set<Person> taggedStudents);
    }
}
