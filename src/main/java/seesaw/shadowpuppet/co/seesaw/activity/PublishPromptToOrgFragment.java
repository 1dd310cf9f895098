/*
 * Lets a user share a prompt with the school and district libraries it can reach, or take it out
 * of them, choosing which schools and districts receive it. Base-class hooks supply the wording,
 * which switches to district phrasing when any available entry is a district. They also supply the
 * submission state: contribute, update or remove. Submitting splits the selection into school and
 * district ID lists and hands them to the base class. Removal first asks for confirmation. The
 * presenter created in onCreate reports results back to this fragment, which replaces mPrompt with
 * the returned prompt and shows a toast.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.OrgOrDistrictAPIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.Subject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryUtils;

/**
 * The fragment used by users who look into pushing a {@link Prompt}
 * to school-library.
 */
public class PublishPromptToOrgFragment extends PublishPromptFragment {
    /**
     * Created in onCreate with this fragment as its callback, so getPublishPresenter returns null
     * until onCreate has run.
     */
    private PublishPromptToOrgPresenter mPublishPromptPresenter;

    /**
     * Returns true as soon as any entry of mSchoolAndDistrictList is a district, and false for an
     * empty list or a list of schools only; this single check chooses between school and district
     * wording everywhere in the fragment.
     */
    private boolean hasDistrict() {
        for (OrgOrDistrictAPIObject school: mSchoolAndDistrictList) {
            if (school.isDistrict()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Packs every input through the base class's createArgs into the fragment arguments and does
     * no other setup, since the presenter is only built in onCreate.
     */
    public static PublishPromptToOrgFragment newInstance(
            APIObjectList<Subject> subjectList,
            List<OrgOrDistrictAPIObject> schoolAndDistricts,
            Prompt prompt,
            PublishPromptPresenterCallback callback) {
        Bundle bundle = createArgs(subjectList, schoolAndDistricts, prompt, callback);
        PublishPromptToOrgFragment fragment = new PublishPromptToOrgFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    protected String getContributeButtonText() {
        return hasDistrict()
                ? getString(R.string.publish_prompt_contribute_org_or_district_activity)
                : getString(R.string.publish_prompt_contribute_org_activity);
    }

    @Override
    protected PublishPromptPresenter getPublishPresenter() {
        return mPublishPromptPresenter;
    }

    @Override
    protected String getRemoveButtonText() {
        return hasDistrict()
                ? getString(R.string.publish_prompt_remove_from_org_land_district_library)
                : getString(R.string.publish_prompt_remove_from_org_library);
    }

    @Override
    protected String getStatusText() {
        if (mPrompt.getLibraryAudiences().hasSchoolOrg()) {
            return getString(R.string.publish_prompt_shared_to_org);
        } else {
            return getString(R.string.publish_prompt_not_shared_to_org);
        }
    }

    /**
     * Decides which action the base screen offers. A prompt already shared to an org and edited
     * since loading gets UPDATE. A shared prompt that is unchanged gets REMOVE. A prompt not
     * shared at all gets CONTRIBUTE.
     */
    @Override
    protected SubmissionState getSubmissionState() {
        if (mPrompt.isSharedToOrg()) {
            if (isDiffedFromOriginalPrompt()) {
                return SubmissionState.UPDATE;
            } else {
                return SubmissionState.REMOVE;
            }
        } else {
            return SubmissionState.CONTRIBUTE;
        }
    }

    @Override
    protected String getSubtitleText() {
        return hasDistrict() ? getString(R.string.publish_prompt_district_subtitle) : getString(R.string.publish_prompt_org_subtitle);
    }

    @Override
    protected String getUpdateButtonText() {
        return getString(R.string.publish_prompt_update_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation, preselect the orgs the prompt is shared to, or all of them if not shared yet.
        if (savedInstanceState == null) {
            if (mPrompt.isSharedToOrg()) {
                // For a restored fragment (non-null savedInstanceState) neither branch runs, so
                // the selection is whatever super.onCreate left in place.
                mSelectedSchoolsAndDistricts = mPrompt.getOrgsAndDistricts(mSchoolAndDistrictList);
            } else {
                // Assigns the available list object itself rather than building a new list.
                mSelectedSchoolsAndDistricts = mSchoolAndDistrictList;
            }
        }

        // Runs after super.onCreate so the presenter exists before any view or submit hook can ask
        // for it; a recreated fragment gets a new presenter each time.
        mPublishPromptPresenter = new PublishPromptToOrgPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        View schoolsDistrictsContainer =
                rootView.findViewById(R.id.publish_prompt_schools_districts_container);
        // The schools/districts picker is shown and the status block hidden, since this screen
        // lets the user pick targets instead of reporting a review status.
        schoolsDistrictsContainer.setVisibility(View.VISIBLE);

        View statusContainer =
                rootView.findViewById(R.id.publish_prompt_status_container);
        statusContainer.setVisibility(View.GONE);

        TextView schoolsAndDistrictsLabel =
                (TextView) rootView.findViewById(R.id.publish_prompt_schools_and_districts_text);
        schoolsAndDistrictsLabel.setText(hasDistrict()
                ? R.string.publish_prompt_schools_and_districts
                : R.string.publish_prompt_schools);

        return rootView;
    }

    @Override
    public void promptPublishDidSucceed(String title, String message, Prompt prompt) {
        // The message is picked from mPrompt before it is replaced: a prompt that already had a
        // school-org audience reports an update, otherwise a first submission.
        int successMsg = mPrompt.getLibraryAudiences().hasSchoolOrg()
                ? R.string.publish_prompt_updated_from_org_library
                : R.string.publish_prompt_submitted_to_org_library;
        Toast.makeText(getActivity(), successMsg, Toast.LENGTH_LONG).show();
        // mPrompt is replaced before calling super, so the superclass handler sees the prompt
        // returned by the server.
        mPrompt = prompt;
        super.promptPublishDidSucceed(title, message, prompt);
    }

    @Override
    public void promptRemovalDidSucceed(Prompt prompt) {
        // The superclass handler runs while mPrompt still holds the prompt from before the
        // removal; it is replaced only afterwards.
        super.promptRemovalDidSucceed(prompt);
        mPrompt = prompt;
        int successMsg = R.string.publish_prompt_removed_from_org_library;
        Toast.makeText(getActivity(), successMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void submitPromptForPublishing() {
        List<String> schoolIDs = new ArrayList<>();
        List<String> districtIDs = new ArrayList<>();

        // An empty selection shows a validation alert in district or school wording and returns
        // without sending any request.
        if (mSelectedSchoolsAndDistricts.isEmpty()) {
            Activity context = getActivity();

            if (hasDistrict()) {
                DialogUtils.showAlert(context,
                        getString(R.string.publish_prompt_district_library_validation_title),
                        getString(R.string.publish_prompt_district_library_validation_subtitle));
            } else {
                DialogUtils.showAlert(context,
                        getString(R.string.publish_prompt_org_library_validation_title),
                        getString(R.string.publish_prompt_org_library_validation_subtitle));
            }
            return;
        }

        // Splits the selection by type; for example, selected [school A, district B, school C]
        // gives schoolIDs [A, C] and districtIDs [B].
        for (OrgOrDistrictAPIObject org: mSelectedSchoolsAndDistricts) {
            if (org.isDistrict()) {
                districtIDs.add(org.id);
            } else {
                schoolIDs.add(org.id);
            }
        }

        // Only a prompt that also has a public-library audience and has been edited needs
        // confirmation; otherwise the ID lists go straight to the base class.
        if (mPrompt.getLibraryAudiences().hasPublicLibrary() && isDiffedFromOriginalPrompt()) {
            // Ask for confirmation from user if changes are made to a public prompt.
            PromptLibraryUtils.showUpdatePublishedSeesawPromptDialog(getActivity(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The qualified super call reaches the base class's two-list overload from
                    // inside the anonymous listener, where a plain super would refer to the
                    // listener's own superclass.
                    PublishPromptToOrgFragment.super.submitPromptForPublishing(schoolIDs, districtIDs);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        } else {
            super.submitPromptForPublishing(schoolIDs, districtIDs);
        }
    }

    /**
     * Removal always goes through a confirmation dialog whose title and message follow
     * hasDistrict.
     */
    @Override
    protected void submitPromptForRemoval() {
        AlertDialog dialog;

        Activity context = getActivity();

        if (hasDistrict()) {
            dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.remove_prompt_district_validation_title)
                    .setMessage(R.string.remove_prompt_district_validation_subtitle)
                    .setPositiveButton(R.string.remove, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        // Only the Remove button proceeds to the base removal, after closing the
                        // dialog; Cancel just closes it.
                        PublishPromptToOrgFragment.super.submitPromptForRemoval();
                    })
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                    .create();
        } else {
            dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.remove_prompt_school_validation_title)
                    .setMessage(R.string.remove_prompt_school_validation_subtitle)
                    .setPositiveButton(R.string.remove, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        PublishPromptToOrgFragment.super.submitPromptForRemoval();
                    })
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                    .create();
        }

        dialog.show();
    }

    @Override
    protected String getDisclaimerText() {
        return "";
    }
}
