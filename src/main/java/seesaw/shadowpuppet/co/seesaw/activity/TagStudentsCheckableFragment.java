/*
 * Lists a class's students as checkable rows and reports the selected students, together with the
 * class, to a serializable callback. On first creation it reads the class, the pretagged students,
 * the "everyone" flag and the callback from the arguments. It then shows a progress bar and asks
 * LoadClassDataPresenter to load the class. The presenter answers through didLoadClass or
 * didFailToReloadCurrentClass. didLoadClass builds fresh rows, swaps them into both the fragment
 * and the adapter, and reports the initial selection. The class and the callback are saved across
 * recreation.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.CheckableListAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.TagStudentCheckableAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * This checkable fragment that gets the list of all students for a given class and
 * lets the user choose who to tag in the media object. It also provides a shortcut
 * for tagging everyone in a class.
 */
public class TagStudentsCheckableFragment
        extends CheckableListFragment<TagStudentCheckableAdapter.StudentCheckableRowObject>
        implements LoadClassDataPresenter.LoadClassDataCallback
{
    public static final String SAVED_KEY_TAG_STUDENT_CALLBACK = "SAVED_KEY_TAG_STUDENT_CALLBACK";
    public static final String SAVED_KEY_CLASS_OBJECT = "SAVED_KEY_CLASS_OBJECT";
    public static final String SAVED_KEY_PRE_TAGGED_STUDENTS = "SAVED_KEY_PRE_TAGGED_STUDENTS";
    public static final String SAVED_KEY_IS_EVERYONE_SELECTED = "SAVED_KEY_IS_EVERYONE_SELECTED";

    /**
     * Restored from saved state only when it is still null, so a callback given through
     * setCallback takes precedence.
     */
    private TagStudentCheckableCallback mCallback;
    /**
     * Used to load the students and passed along with every selection report.
     */
    private MCClass mClass;
    private List<Person> mPretaggedStudents;
    /**
     * Initial "everyone" choice, passed to getRowObjectsForClass when the rows are built.
     */
    private boolean mWasEveryoneSelected;
    private View mProgressView;

    //
    // Overrides
    //

    @Override
    protected CheckableListAdapter instantiateAdapter()
    {
        // Gives the adapter a non-null list before the class has loaded; didLoadClass later
        // replaces it.
        if (mList == null)
            mList = new ArrayList<>();
        return new TagStudentCheckableAdapter(this, mList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        final Bundle args;

        args = getArguments();
        // Only first creation starts a load; recreation restores the class and callback and reuses
        // mList.
        if (savedInstanceState == null)
        {
            mClass = (MCClass) args.getSerializable(SAVED_KEY_CLASS_OBJECT);
            mPretaggedStudents = (List<Person>) args.getSerializable(SAVED_KEY_PRE_TAGGED_STUDENTS);
            // Reads false when the key is absent.
            mWasEveryoneSelected = args.getBoolean(SAVED_KEY_IS_EVERYONE_SELECTED);
            mCallback = (TagStudentCheckableCallback) args.getSerializable(SAVED_KEY_TAG_STUDENT_CALLBACK);
            // Dismissed in both presenter callbacks.
            mProgressView = ViewUtils.displayIndeterminateProgressBar(getActivity());
            // The presenter is given this fragment as its LoadClassDataCallback, so the result
            // arrives in didLoadClass or didFailToReloadCurrentClass.
            new LoadClassDataPresenter(this).loadClassList(mClass);
        }
        else
        {
            if (mCallback == null)
                mCallback = (TagStudentCheckableCallback) savedInstanceState.getSerializable(TagStudentsCheckableFragment.SAVED_KEY_TAG_STUDENT_CALLBACK);
            // Unlike the pretagged students and the everyone flag, the class is restored from
            // saved state.
            mClass = (MCClass) savedInstanceState.getSerializable(SAVED_KEY_CLASS_OBJECT);
            if (mList.isEmpty())
                showEmptyStateViewWithText(getString(R.string.share_prompt_no_students));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putSerializable(SAVED_KEY_TAG_STUDENT_CALLBACK, mCallback);
        outState.putSerializable(SAVED_KEY_CLASS_OBJECT, mClass);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void didSelectItem(TagStudentCheckableAdapter.StudentCheckableRowObject tro)
    {
        // Reports the whole current selection, not just the tapped row.
        mCallback.didUpdateTaggedStudents(mClass, getTaggedStudents());
    }

    @Override
    public void didLoadClass()
    {
        ViewUtils.dismissIndeterminateProgressBar(mProgressView);

        // Builds a new list rather than appending, so the adapter must be handed it explicitly
        // below.
        mList = new ArrayList<>(TagStudentCheckableAdapter.getRowObjectsForClass(getActivity(), mClass, mPretaggedStudents, mWasEveryoneSelected));

        // Fires before the adapter is updated, so the caller sees the selection implied by the
        // pretagged students or the everyone flag before any tap.
        mCallback.didUpdateTaggedStudents(mClass, getTaggedStudents());

        // Keeps the adapter's data set in sync with the new class list
        mAdapter.setAdapterList(mList);

        configureRecyclerView();

        if (mList.isEmpty())
            showEmptyStateViewWithText(getString(R.string.share_prompt_no_students));
    }

    @Override
    public void didFailToReloadCurrentClass(NetworkAdaptor.Error error)
    {
        ViewUtils.dismissIndeterminateProgressBar(mProgressView);
        // Only the progress bar is cleared; the list keeps the empty list from instantiateAdapter.
        DialogUtils.showApiError(getActivity(), error);
    }

    //
    // Public Methods
    //

    public static TagStudentsCheckableFragment newInstance(Bundle args)
    {
        TagStudentsCheckableFragment fragment = new TagStudentsCheckableFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * wasEveryoneTagged is boxed to a Boolean by putSerializable.
     */
    public static void putArgumentsForInstance(Bundle args, MCClass inClass, ArrayList<Person> pretaggedStudents, boolean wasEveryoneTagged, TagStudentCheckableCallback callback)
    {
        args.putSerializable(SAVED_KEY_CLASS_OBJECT, inClass);
        args.putSerializable(SAVED_KEY_TAG_STUDENT_CALLBACK, callback);
        args.putSerializable(SAVED_KEY_PRE_TAGGED_STUDENTS, pretaggedStudents);
        args.putSerializable(SAVED_KEY_IS_EVERYONE_SELECTED, wasEveryoneTagged);
    }

    public ArrayList<Person> getTaggedStudents()
    {
        // Computed from the rows' current checked state, so the result reflects the latest taps.
        return TagStudentCheckableAdapter.StudentCheckableRowObject.getSelectedStudents(mList);
    }

    public MCClass getClassObject()
    {
        return mClass;
    }

    public void setCallback(TagStudentCheckableCallback mCallback){
        this.mCallback = mCallback;
    }


    //
    // Subclasses
    //

    /**
     * The user can implement this interface to be notified when the tagged students change.
     */
    public interface TagStudentCheckableCallback extends Serializable
    {
        /**
         * This callback is fired when the class has loaded and whenever the selection changes.
         * @param course The class associated with the tagged students.
         * @param taggedStudents The students who have been tagged.
         */
        void didUpdateTaggedStudents(MCClass course, ArrayList<Person> taggedStudents);
    }

}
