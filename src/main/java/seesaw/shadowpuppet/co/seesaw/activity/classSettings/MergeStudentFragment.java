/*
 * Lists the students that a given student's journal can be combined with, and merges the two on
 * the server after the user confirms. The student arrives in the fragment arguments. The fragment
 * acts as its own data provider, returning a MergeStudentOptionsSectionDataList that fetches the
 * options for that student. Tapping an option opens a confirm dialog, and then performMerge sends
 * the request. On success and acknowledgement, it posts a ClassSettingsDidChangeEvent and opens
 * ManageStudentsActivity.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.SectionedDataFragment;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.MergeStudentOptionSectionDataAdapter;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class MergeStudentFragment extends SectionedDataFragment<Person, SectionDataResponse<Person>, MergeStudentOptionsSectionDataList> implements SectionedDataFragment.SectionDataProvider<MergeStudentOptionsSectionDataList> {
    private Person mStudent;

    /**
     * The fragment registers itself as the provider, so the base class gets its data list from
     * onSectionDataProviderDidProvide below.
     */
    public MergeStudentFragment() {
        setDataListProvider(this);
        setEmptyMessageId(R.string.activity_merge_students_no_journals);
    }

    /**
     * Each label is a display name, followed by the email in parentheses when that email is not
     * empty. With no emails, the text reads "Combine A with B?" plus the warning line.
     */
    private String getMergeConfirmText(Person currentStudent, Person pendingStudent) {
        String firstStudentEmailText = "";
        if (StringUtils.isNotEmpty(currentStudent.email)) {
            firstStudentEmailText = " (" + currentStudent.email + ")";
        }
        String firstStudentLabelText =  mStudent.getDisplayName() + firstStudentEmailText;

        String secondStudentEmailText = "";
        if (StringUtils.isNotEmpty(pendingStudent.email)) {
            secondStudentEmailText = " (" + pendingStudent.email + ")";
        }
        String secondStudentLabelText = pendingStudent.getDisplayName() + secondStudentEmailText;

        return String.format("Combine %s with %s? \n This cannot be undone.", firstStudentLabelText, secondStudentLabelText);
    }

    private void performMerge(final Person pendingStudent) {
        // Not cancellable, so the user cannot dismiss this dialog while the merge request is
        // running.
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(getActivity(), getString(R.string.merging_students),null);
        loadingDialog.setCancellable(false);

        // The class id comes from the session's current class. The two student ids come from
        // mStudent and the tapped option, in that order.
        NetworkAdaptor.mergeStudents(Session.getInstance().getClassObject().classId, mStudent.id(), pendingStudent.id(), new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(getActivity(), error);
            }

            @Override
            public void success(EmptyResponse response) {
                loadingDialog.dismiss();

                final MaterialDialog dialog = new MaterialDialog(getActivity());
                dialog.setTitle(R.string.success);
                dialog.setMessage(R.string.may_take_few_min_for_merge);
                dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // The change is broadcast on the event bus, flagged as a student merge,
                        // only after the user taps OK on the success dialog.
                        ClassSettingsActivity.ClassSettingsDidChangeEvent event = new ClassSettingsActivity.ClassSettingsDidChangeEvent();
                        event.studentMerged = true;
                        AppConfig.getInstance().getEventBus().post(event);

                        // If we've just merged students, flush out the students view
                        Intent intent = new Intent(getActivity(), ManageStudentsActivity.class);
                        // If ManageStudentsActivity is already in the task, CLEAR_TOP finishes
                        // every activity above it, including the one hosting this fragment.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                dialog.show();
            }
        });
    }

    private void setItemCallbacks() {
        // A tapped option is merged only through this dialog's positive button. Cancel dismisses
        // it and does nothing else.
        super.setDidTapItemCallback(new SectionedDataFragmentDidTapCallback<Person>() {
            @Override
            public void onSectionDataFragmentDidTapItem(final Person object) {
                final MaterialDialog dialog = new MaterialDialog(getActivity());

                dialog.setTitle(R.string.confirm_combine_journals);
                dialog.setMessage(getMergeConfirmText(mStudent, object));
                dialog.setPositiveButton(R.string.permanently_combine, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        performMerge(object);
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
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The merge-option adapter is set before the base onActivityCreated runs.
        super.setAdapter(new MergeStudentOptionSectionDataAdapter(getActivity()));
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // The arguments must hold the student under SERIALIZED_STUDENT_BUNDLE_KEY. The header, the
        // confirm text and the data list all depend on it.
        mStudent = (Person) arguments.getSerializable(Constants.SERIALIZED_STUDENT_BUNDLE_KEY);
        // The header string is parsed as HTML, with the student's display name filled into it.
        super.setListTitleText(Html.fromHtml(getString(R.string.fragment_merge_student_list_header, mStudent.getDisplayName())));
        super.setListFooterText(R.string.fragment_merge_student_list_footer);

        setItemCallbacks();
    }

    @Override
    public MergeStudentOptionsSectionDataList onSectionDataProviderDidProvide() {
        // Builds a new list each time the base fragment asks, keyed by the student's id.
        return new MergeStudentOptionsSectionDataList(mStudent.id());
    }
}
