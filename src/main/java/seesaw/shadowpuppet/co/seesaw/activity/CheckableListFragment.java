/*
 * Abstract fragment that shows checkable row objects in a RecyclerView through a
 * CheckableListAdapter and serves as that adapter's dialog callback. The list arrives as a
 * serializable ArrayList under one bundle key, from saved state if present and otherwise from the
 * fragment arguments, and is written back under that key on save. The adapter is built in
 * onCreate, the views are found in onCreateView, and the two are joined in onViewCreated, so that
 * lifecycle order is required.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.CheckableListAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;

public abstract class CheckableListFragment<RO extends CheckableRowObject> extends BaseFragment implements CheckableListAdapter.DialogCallback<RO> {
    protected CheckableListAdapter mAdapter;
    public static String SAVED_KEY_CHECKABLE_LIST = "SAVED_KEY_CHECKABLE_LIST";
    private TextView mEmptyStateTextView;
    protected ArrayList<RO> mList;
    /**
     * Subclasses may replace this before onCreateView runs; the replacement layout must still
     * contain the checkable_recycler_view and empty_state_text_view ids, or the lookups return
     * null.
     */
    protected int mLayout = R.layout.fragment_checkable_list;
    protected RecyclerView mRecyclerView;

    protected void configureRecyclerView(){
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        // Use a linear layout manager with automeasure off.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setAutoMeasureEnabled(false);
        mRecyclerView.setLayoutManager(llm);
    }

    protected CheckableListAdapter instantiateAdapter(){
        return new CheckableListAdapter<>(this, mList);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        // Saved state wins over arguments; if neither bundle exists, mList stays null and the
        // adapter is built with null.
        if(savedInstanceState != null){
            mList = (ArrayList<RO>) savedInstanceState.getSerializable(SAVED_KEY_CHECKABLE_LIST);
        } else if (args != null) {
            mList = (ArrayList<RO>) args.getSerializable(SAVED_KEY_CHECKABLE_LIST);
        }

        mAdapter = instantiateAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(mLayout, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.checkable_recycler_view);
        mEmptyStateTextView = (TextView) rootView.findViewById(R.id.empty_state_text_view);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVED_KEY_CHECKABLE_LIST, mList);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        configureRecyclerView();
    }

    /**
     * Needs onCreateView to have run first; nothing in this class makes the list visible again.
     */
    protected void showEmptyStateViewWithText(String message){
        mRecyclerView.setVisibility(View.GONE);
        mEmptyStateTextView.setVisibility(View.VISIBLE);
        mEmptyStateTextView.setText(message);
    }
}
