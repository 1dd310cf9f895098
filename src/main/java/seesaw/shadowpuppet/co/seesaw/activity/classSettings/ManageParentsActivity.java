/*
 * Shows the students of a class in two sections built from the response's studentsWithParents and
 * studentsWithoutParents lists, with pull-to-refresh, and opens EditStudentParentsActivity for a
 * tapped student. The class comes from the CLASS_KEY_OVERRIDE extra when present, otherwise from
 * Session. Every load goes through reload, which keeps one pending request in mApiCallback; both
 * callbacks clear that field, so a non-null value means a load is in flight. onStop cancels such a
 * load and sets a flag, and onStart reloads when the flag is set.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import de.halfbit.pinnedsection.PinnedSectionListView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ManageParentsAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.ListRowData;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.ParentsInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ManageParentsActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
  private PinnedSectionListView mListView;
  private MCClass mClassObject;
  private NetworkAdaptor.APICallback mApiCallback;
  private PtrFrameLayout mPtrFrameLayout;
  private View mProgressView;
  /**
   * True only between an onStop that cancelled a pending load and the next onStart.
   */
  private boolean mLoadCancelledOnStop;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_manage_parents);

    mProgressView = findViewById(R.id.progress_view);

    mListView = findViewById(R.id.manage_folders_list_view);
    mListView.setOnItemClickListener(this);

    mPtrFrameLayout = findViewById(R.id.material_style_ptr_frame);

    // The override lets this screen work on a class other than the session's current one.
    if (getIntent().hasExtra(Constants.CLASS_KEY_OVERRIDE))
    {
      mClassObject = (MCClass) getIntent().getSerializableExtra(Constants.CLASS_KEY_OVERRIDE);
    }
    else
    {
      mClassObject = Session.getInstance().getClassObject();
    }

    PullToRefreshFragmentUtils.setup(this, mListView, mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
      @Override
      public Void apply(PtrFrameLayout input)
      {
        // Pull-to-refresh reloads without hiding the list behind the progress view.
        reload(false);
        return null;
      }
    });

    reload(true);
  }

  @Override
  protected int getDefaultAnimationType()
  {
    return ANIMATION_TYPE_PUSH;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == Constants.REQUEST_CODE_EDIT_PARENT_INFO_RESULT && resultCode == RESULT_OK)
    {
      // EditStudentParentsActivity always returns RESULT_OK on back, so any parent change there
      // triggers a full reload.
      reload(true);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
  {
    ManageParentsAdapter adapter = (ManageParentsAdapter) mListView.getAdapter();
    Intent intent = new Intent(this, EditStudentParentsActivity.class);
    // The cast assumes the tapped row wraps a Person. The whole Person is passed as Serializable
    // under "STUDENT", with mClassObject under "CLASS", the keys EditStudentParentsActivity reads.
    intent.putExtra("STUDENT", (Serializable) ((ListRowData<Person>) adapter.getItem(position)).item);
    intent.putExtra("CLASS", mClassObject);
    startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_PARENT_INFO_RESULT);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    if (mLoadCancelledOnStop)
    {
      // The flag is cleared before reloading, so it covers a single restart.
      mLoadCancelledOnStop = false;
      reload(true);
    }
  }

  @Override
  public void onStop()
  {
    // Cancelled on stop, so a response arriving while another screen is shown is not applied. Data
    // is refreshed again through onActivityResult, or in onStart if a load was still pending.
    super.onStop();

    // A non-null callback means a request is still pending, since both callbacks clear the field;
    // a finished load is not repeated on return.
    if (mApiCallback != null)
    {
      mApiCallback.cancel();
      mLoadCancelledOnStop = true;
    }
  }

  private void didLoadParents(ParentsInfoResponse response)
  {
    mProgressView.setVisibility(View.GONE);
    mPtrFrameLayout.setVisibility(View.VISIBLE);

    mPtrFrameLayout.refreshComplete();

    // A raw list that mixes header rows, built from a title, with student rows, in this order:
    // header, students with parents, header, students without parents.
    List sectionListRowDatas = new LinkedList<>();

    // A null list counts as 0, and its header is still added; the count goes to
    // StringUtils.getString with a singular and a plural format.
    int withParentsCount = response.studentsWithParents == null ? 0 : response.studentsWithParents.size();
    String withParentTitle = StringUtils.getString(withParentsCount, "Students with Connected Parent(%d)", "Students with Connected Parents(%d)");
    sectionListRowDatas.add(new ListRowData<Person>(withParentTitle));
    
    if (response.studentsWithParents != null)
    {
      // Lists.transform returns a lazy view, and addAll copies the wrapped rows into the
      // LinkedList, so each ListRowData is created at that point.
      List<ListRowData<Person>> rowDataPersons = Lists.transform(response.studentsWithParents.objects, new Function<Person, ListRowData<Person>>() {
        @Override
        public ListRowData<Person> apply(Person input) {
          return new ListRowData<>(input);
        }
      });
      sectionListRowDatas.addAll(rowDataPersons);
    }

    int withoutParentsCount = response.studentsWithoutParents != null ? response.studentsWithoutParents.size() : 0;
    String withoutParentTitle = StringUtils.getString(withoutParentsCount, "Students with No Connected Parent(%d)", "Students with No Connected Parents(%d)");
    sectionListRowDatas.add(new ListRowData<Person>(withoutParentTitle));
    
    if (response.studentsWithoutParents != null)
    {
      List<ListRowData<Person>> rowDataPersons = Lists.transform(response.studentsWithoutParents.objects, new Function<Person, ListRowData<Person>>() {
        @Override
        public ListRowData<Person> apply(Person input) {
          return new ListRowData<>(input);
        }
      });
      sectionListRowDatas.addAll(rowDataPersons);
    }

    // Each load builds a new adapter, replacing every row shown before.
    ManageParentsAdapter manageParentsAdapter = new ManageParentsAdapter(this, sectionListRowDatas);
    mListView.setAdapter(manageParentsAdapter);
  }

  private void reload(boolean showLoading)
  {
    if (showLoading)
    {
      mProgressView.setVisibility(View.VISIBLE);
      mPtrFrameLayout.setVisibility(View.GONE);
    }

    if (mApiCallback != null)
    {
      mApiCallback.cancel();
    }

    // The new callback replaces the cancelled one, so only this request's response is handled.
    mApiCallback = new NetworkAdaptor.APICallback<ParentsInfoResponse>()
    {
      @Override
      public void failure(NetworkAdaptor.Error error)
      {
        // Clearing the field marks that no load is pending, so a later onStop sets no reload flag.
        ManageParentsActivity.this.mApiCallback = null;
        mProgressView.setVisibility(View.GONE);
        mPtrFrameLayout.setVisibility(View.VISIBLE);
        DialogUtils.showApiError(ManageParentsActivity.this, error);
        mPtrFrameLayout.refreshComplete();
      }

      @Override
      public void success(ParentsInfoResponse response)
      {
        // The field is cleared before building the list, for the same pending-load check.
        ManageParentsActivity.this.mApiCallback = null;
        didLoadParents(response);
      }
    };

    NetworkAdaptor.getParents(mClassObject.classId, mApiCallback);
  }

  public void didTapInviteParents(View view)
  {
    startActivity(new Intent(this, InviteParentsActivity.class));
  }
}
