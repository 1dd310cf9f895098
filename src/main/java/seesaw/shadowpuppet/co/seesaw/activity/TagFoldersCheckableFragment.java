/*
 * Fetches a class's tag folders over the network and shows them as a checkable list, with folders
 * from the pretagged list already checked. Every check or uncheck passes the full set of checked
 * tags to a serializable callback. Callers fill a Bundle with putArgumentsForInstance and pass it
 * to newInstance. On first creation, onCreateView reads those arguments and calls loadTags. The
 * response goes to didLoadTags, which appends rows to mList (the list handed to the adapter) and
 * then configures the recycler view. On recreation only the callback is restored, and no request
 * is sent.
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
import seesaw.shadowpuppet.co.seesaw.model.API.TagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.model.TagFolderCheckableObject;
import seesaw.shadowpuppet.co.seesaw.model.TagList;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.CheckableListAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.TagFolderCheckableAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Presents a checkable list of all the available tag folders.
 */
public class TagFoldersCheckableFragment
        extends CheckableListFragment<TagFolderCheckableObject>
{
    /**
     * Keys for the arguments bundle; the callback key is also reused for saved instance state.
     */
    public static final String SAVED_KEY_CLASS_OBJECT = "SAVED_KEY_CLASS_OBJECT";
    public static final String SAVED_KEY_TAG_FOLDER_CALLBACK = "SAVED_KEY_TAG_FOLDER_CALLBACK";
    public static final String SAVED_KEY_PRETAGGED_FOLDERS = "SAVED_KEY_PRETAGGED_FOLDERS";

    /**
     * Taken from the arguments on first creation; after recreation it is read from saved state
     * only if setCallback has not already set it.
     */
    private TagFolderCheckableCallback mCallback;
    /**
     * Only read with contains(), so whether a loaded folder starts checked depends on Tag
     * equality.
     */
    private ArrayList<Tag> mPretaggedFolders;
    private View mProgressView;
    /**
     * Kept so the pending request can be cancelled in onDestroy and before a new request is
     * issued.
     */
    private NetworkAdaptor.APICallback mApiCallback;

    //
    // Overrides
    //

    @Override
    protected CheckableListAdapter instantiateAdapter()
    {
        // The adapter must get a non-null list, because didLoadTags later appends rows to this
        // same list object.
        if (mList == null)
            mList = new ArrayList<>();
        return new TagFolderCheckableAdapter(this, mList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view;

        view = super.onCreateView(inflater, container, savedInstanceState);

        final Bundle args;

        args = getArguments();
        // First creation reads everything from the arguments and starts the load. Recreation keeps
        // whatever mList already holds and only restores the callback.
        if (savedInstanceState == null)
        {
            // Arguments must have been set, as newInstance does; otherwise args is null and this
            // line throws.
            mCallback = (TagFolderCheckableCallback) args.getSerializable(SAVED_KEY_TAG_FOLDER_CALLBACK);
            mPretaggedFolders = (ArrayList<Tag>) args.getSerializable(SAVED_KEY_PRETAGGED_FOLDERS);
            // The class object argument must be present, since loadTags reads classObject.classId.
            loadTags((MCClass) args.getSerializable(SAVED_KEY_CLASS_OBJECT));
        }
        else
        {
            if (mCallback == null)
                mCallback = (TagFolderCheckableCallback) savedInstanceState.getSerializable(SAVED_KEY_TAG_FOLDER_CALLBACK);
            if (mList.isEmpty())
                showEmptyStateViewWithText(getString(R.string.share_prompt_no_folders));
        }

        return view;
    }

    @Override
    public void onDestroy()
    {
        // Cancelling here keeps a late response from reaching the success or failure callbacks
        // once the fragment is destroyed.
        if (mApiCallback != null)
            mApiCallback.cancel();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the callback is saved here; the class object and the pretagged folders are not.
        outState.putSerializable(SAVED_KEY_TAG_FOLDER_CALLBACK, mCallback);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void didSelectItem(TagFolderCheckableObject tfco)
    {
        // The tapped item is ignored, and the whole checked set is reported each time. mCallback
        // must be non-null by now.
        mCallback.didUpdateTaggedFolders(getTags());
    }

    //
    // Public Methods
    //

    public static TagFoldersCheckableFragment newInstance(Bundle args)
    {
        final TagFoldersCheckableFragment fragment = new TagFoldersCheckableFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Helper method that is used to pass data into a fragment instance via setArguments().
     */
    public static void putArgumentsForInstance(Bundle args, MCClass classObject, ArrayList<Tag> preTaggedFoldersList, TagFolderCheckableCallback callback)
    {
        // The callback can go into a Bundle because TagFolderCheckableCallback extends
        // Serializable.
        args.putSerializable(SAVED_KEY_CLASS_OBJECT, classObject);
        args.putSerializable(SAVED_KEY_TAG_FOLDER_CALLBACK, callback);
        args.putSerializable(SAVED_KEY_PRETAGGED_FOLDERS, preTaggedFoldersList);
    }

    public ArrayList<Tag> getTags()
    {
        // Derived from the current checked state of the rows in mList.
        return TagFolderCheckableObject.getTagsFromCheckableObjects(mList);
    }

    //
    // Private Methods
    //

    private void loadTags(MCClass classObject)
    {
        // Shown before the request; both failure and didLoadTags dismiss it.
        mProgressView = ViewUtils.displayIndeterminateProgressBar(getActivity());

        // Cancels an earlier request so that only one in-flight request can append rows.
        if (mApiCallback != null)
            mApiCallback.cancel();

        mApiCallback = new NetworkAdaptor.APICallback<TagsResponse>()
        {
            @Override
            public void failure(NetworkAdaptor.Error error)
            {
                ViewUtils.dismissIndeterminateProgressBar(mProgressView);
                // Only display the error while the fragment is not hidden
                if(!isHidden())
                {
                    DialogUtils.showApiError(getActivity(), error);
                }
            }

            @Override
            public void success(TagsResponse response)
            {
                didLoadTags(response.tagLists);
            }
        };

        // Passes the same mApiCallback stored above, which is what lets onDestroy cancel it.
        NetworkAdaptor.getTags(classObject.classId, null, TagsResponse.RequestMode.TAG_LIST_MODE, mApiCallback);
    }

    private void didLoadTags(List<TagList> tagLists)
    {
        ViewUtils.dismissIndeterminateProgressBar(mProgressView);

        // Flattens every TagList into one list, in order. For example, two lists with 2 and 3 tags
        // give 5 rows. A tag that appears in both lists gets two rows.
        for (TagList tagList : tagLists)
        {
            for (Tag tag : tagList.tags.objects)
            {
                final TagFolderCheckableObject tfco;

                // mPretaggedFolders must be non-null; callers with nothing pretagged should pass
                // an empty list.
                tfco = new TagFolderCheckableObject(mPretaggedFolders.contains(tag), tag);
                mList.add(tfco);
            }
        }

        configureRecyclerView();

        // An empty response still configures the recycler view, then shows the no-folders text.
        if (mList.isEmpty())
            showEmptyStateViewWithText(getString(R.string.share_prompt_no_folders));
    }

    //
    // Callback
    //

    public void setCallback(TagFolderCheckableCallback mCallback){
        this.mCallback = mCallback;
    }

    public interface TagFolderCheckableCallback extends Serializable
    {
        void didUpdateTaggedFolders(ArrayList<Tag> tags);
    }

}
