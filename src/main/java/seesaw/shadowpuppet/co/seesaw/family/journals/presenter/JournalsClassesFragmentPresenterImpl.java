/*
 * Loads the class list for a single child and hands a bound adapter to the fragment. The child
 * must be set through setChild before fetchClasses, because the request uses that child's
 * personId. On success, the response itself becomes mClasses and the view is told to update.
 * populateClassesAdapter then binds only when there is at least one class; a null or empty result
 * leaves the list unbound and shows no empty state.
 */
package seesaw.shadowpuppet.co.seesaw.family.journals.presenter;

import android.util.Log;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.journals.adapter.JournalsClassesAdapter;
import seesaw.shadowpuppet.co.seesaw.family.journals.view.fragment.JournalsClassesFragmentView;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.ChildClass;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.ChildClassesResponse;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class JournalsClassesFragmentPresenterImpl extends NetworkPresenterImpl implements JournalsClassesFragmentPresenter {
	private final String LOG_TAG = JournalsClassesFragmentPresenter.class.getSimpleName();

	private JournalsClassesFragmentView mView;
	private APIObjectList<ChildClass> mClasses;
	private Child mChild;

	public JournalsClassesFragmentPresenterImpl(JournalsClassesFragmentView view) {
		super();
		this.mView = view;
	}

	/*
	 * JournalsClassesFragmentPresenter Implementation
	 */
	@Override
	public void bindRecyclerView() {
		JournalsClassesAdapter mAdapter = new JournalsClassesAdapter(mClasses.objects, mView, mChild);
		mView.bindRecyclerView(mAdapter);
	}

	@Override
	public void fetchClasses() {
		NetworkAdaptor.APICallback<ChildClassesResponse> callback = new NetworkAdaptor.APICallback<ChildClassesResponse>() {
			@Override
			public void success(ChildClassesResponse response) {
				// The response is assigned directly as the class list, so ChildClassesResponse is
				// usable as an APIObjectList of ChildClass.
				mClasses = response;
				mView.updateUiOnFetchClassesSuccess();
				populateClassesAdapter();
				Log.d(LOG_TAG, "success");
			}

			@Override
			public void failure(NetworkAdaptor.Error error) {
				mView.updateUiOnFetchClassesFailure(error);
				Log.d(LOG_TAG, "failure");
			}
		};
		setNetworkAdapterCallback(callback);
		NetworkAdaptor.getClassesForChild(mChild.personId, callback);
	}

	@Override
	public Child getChild() {
		return mChild;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void populateClassesAdapter() {
		// Unlike the children presenter, zero classes binds nothing and shows no empty state.
		if (mClasses != null && mClasses.size() > 0) {
			bindRecyclerView();
		}
	}

	@Override
	public void setChild(Child child) {
		mChild = child;
	}
}
