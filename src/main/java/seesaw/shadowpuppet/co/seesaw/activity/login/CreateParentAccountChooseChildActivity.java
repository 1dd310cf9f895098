/*
 * Lists the students of the class held in the shared wrapper and asks the user to confirm one,
 * naming the class's first teacher. In add-child mode the confirmed child is linked straight away;
 * otherwise the wrapper, with the child set, goes on to the account-details screen. A successful
 * link finishes this screen with RESULT_OK, which the scanner passes up.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.common.base.Function;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PeopleListAdapter;
import seesaw.shadowpuppet.co.seesaw.base.PushActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AddChildResponse;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.CreateParentAccountWrapper;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class CreateParentAccountChooseChildActivity extends PushActivity implements AdapterView.OnItemClickListener {

    /**
     * Result extra key under which both this screen and the scanner return the newly linked child.
     */
    public static final String ADDED_CHILD = "ADDED_CHILD";

    private CreateParentAccountWrapper mWrapper = null;
    private ListView mListView = null;
    /**
     * Raw type because it only ever holds the add-child callback. It stays null unless a link has
     * started.
     */
    private NetworkAdaptor.APICallback mCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_parent_account_choose_child);

        mWrapper = (CreateParentAccountWrapper)getIntent().getSerializableExtra("CreateParentAccountWrapperKey");
        // The wrapper must already carry mcClass, which the scanner sets from the lookup response.
        setTitle(mWrapper.mcClass.name);

        mListView = (ListView)findViewById(R.id.create_account_choose_child_list_view);
        // Rows follow the class's student list, so getItemAtPosition yields the Person at that
        // position.
        mListView.setAdapter(new PeopleListAdapter(this, mWrapper.mcClass.students.objects));
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        if (mCallback != null) {
            mCallback.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Clears the tapped row's highlight before the confirmation dialog covers the list.
        view.setSelected(false);

        final Person person = (Person)parent.getItemAtPosition(position);
        Person teacher = mWrapper.mcClass.teachers.objects.get(0);
        final MaterialDialog d = new MaterialDialog(this);
        String childName = person.getDisplayName();
        d.setTitle(String.format("Is %s your child?", childName));
        // Example: a child displayed as "Ana Li" with first name "Ana" makes the message end
        // "...access to Ana's journal."
        d.setMessage(String.format("%s and %s's parents will be notified that you have requested access to %s's journal.", teacher.getDisplayName(), childName, person.firstName));
        d.setPositiveButton("Request Access", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before dismiss, so the loading dialog or the next screen follows straight
                // from the confirmation.
                didSelectChild(person);
                d.dismiss();
            }
        });

        d.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();
    }

    private void didSelectChild(Person person) {
        // Set in both modes: account creation reads mSelectedChild.personId from the wrapper
        // passed on below.
        mWrapper.mSelectedChild = person;
        if(mWrapper.mIsInAddChildMode) {
            // Cancelling aborts only the request; the list stays open for another choice.
            final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this,"Processing...", new Function<Void, Void>() {
                @Override
                public Void apply(Void input) {
                    mCallback.cancel();
                    return null;
                }
            });
            mCallback = new NetworkAdaptor.APICallback<AddChildResponse>() {
                @Override
                public void success(final AddChildResponse addChildResponse) {
                    materialDialog.dismiss();
                    if (addChildResponse.needApproval) {
                        MaterialDialog d = new MaterialDialog(CreateParentAccountChooseChildActivity.this);
                        d.setTitle("Success!");
                        d.setMessage("Your account needs to be approved by the teacher. We will notify you when it's approved.");
                        d.setPositiveButton("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                                setResult(Activity.RESULT_OK, new Intent());
                                finish();
                            }
                        });
                        d.show();
                    } else {
                        String s = String.format("You have subscribed to %s's journal.", person.getDisplayName());
                        Toast.makeText(CreateParentAccountChooseChildActivity.this, s, Toast.LENGTH_SHORT).show();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra(ADDED_CHILD, person);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    // The screen stays open after a failure, so the user can pick again.
                    materialDialog.dismiss();
                    DialogUtils.showApiError(CreateParentAccountChooseChildActivity.this, error);
                }
            };
            // Same credential choice as the scanner: the wrapper's mAuthToken is sent only when
            // there is no session token.
            if (Session.getInstance().getSessionToken() == null) {
                NetworkAdaptor.addChild(mWrapper.mcClass.classId, person.personId, mWrapper.mQRCode, mWrapper.mAuthToken, mCallback);
            } else {
                NetworkAdaptor.addChild(mWrapper.mcClass.classId, person.personId, mWrapper.mQRCode, mCallback);
            }
        } else {
            // This screen stays on the stack underneath the details screen.
            Intent i = new Intent(CreateParentAccountChooseChildActivity.this, CreateParentAccountInfoActivity.class);
            i.putExtra("CreateParentAccountWrapperKey", mWrapper);
            startActivity(i);
        }
    }
}
