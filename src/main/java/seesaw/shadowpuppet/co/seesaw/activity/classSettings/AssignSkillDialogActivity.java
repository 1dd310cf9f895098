/*
 * A dialog-styled activity for tagging an Item or a Prompt with skills, done by hosting one of two
 * fragments under a fixed tag. When PlusPromoActivity offers a promo for skills, that promo runs
 * first. The fragment is loaded only if the promo reports that Plus was started or that its intro
 * was shown to a Plus user; any other result finishes this activity. The green check in the
 * toolbar asks the hosted fragment to update its skills, or finishes the activity when no fragment
 * exists.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.AssignSkillForItemFragment;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.AssignSkillForPromptFragment;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/*** Used for tagging items or prompts with skills */
public class AssignSkillDialogActivity extends ToolbarBaseActivity {

    /**
     * Fragment tag used to find the skills fragment again after recreation, for both the item and
     * the prompt variant.
     */
    private static final String ASSIGN_SKILL_FRAGMENT_TAG = "ASSIGN_SKILLS_FRAGMENT";

    /**
     * Intent extra keys. Only the item and prompt keys are read here; the others are public for
     * use by other code.
     */
    public static final String CONSTANT_ASSIGN_SKILLS_ITEM_TAG = "CONSTANT_ASSIGN_SKILLS_ITEM_TAG";
    public static final String CONSTANT_ASSIGN_SKILLS_PROMPT_TAG = "CONSTANT_ASSIGN_SKILLS_PROMPT_TAG";

    public static final String CONSTANT_ASSIGN_SKILLS_CLASS_TAG = "CONSTANT_ASSIGN_SKILLS_CLASS_TAG";
    public static final String CONSTANT_ASSIGN_SKILLS_IN_PROMPT_LIBRARY = "CONSTANT_ASSIGN_SKILLS_IN_PROMPT_LIBRARY";
    public static final String CONSTANT_ASSIGN_SKILLS_PRETAGGED_SKILLS = "CONSTANT_ASSIGN_SKILLS_PRETAGGED_SKILLS";

    private static final int PLUS_PROMO_REQUEST_CODE = 1;

    /** ****************************
     *  Member Vars
     ***************************** */
    private Item mItem;
    /**
     * Filled from the intent extras in loadActivityContent. An item takes precedence over a prompt
     * when both are present.
     */
    private Prompt mPrompt;
    private Fragment mAssignSkillFragment;

    /** Event signalling changes to tagged skills */
    public static class TaggedSkillsDidChangeEvent {
    }

    /**
     * Builds an intent that carries the item under the item key. This overloads
     * Activity.getIntent() by its parameters and does not replace it. Prompt callers must put the
     * prompt extra themselves.
     */
    public static Intent getIntent(Context context, Item item) {
        Intent intent = new Intent(context, AssignSkillDialogActivity.class);
        intent.putExtra(CONSTANT_ASSIGN_SKILLS_ITEM_TAG, item);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        /* Start as dialog */
        DialogUtils.showActivityAsDialog(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_skills);
        Session session = Session.getInstance();
        PlusInfo plusInfo = session.getPlusInfo();

        // A non-null intent means a promo should be shown, so loading the content waits for its
        // result.
        Intent promoIntent = PlusPromoActivity.getIntentIfPromoAvailable(this,
                PlusPromoActivity.DisplayContentType.SKILLS, plusInfo);
        if (promoIntent != null) {
            // On first creation the promo is launched. On recreation only the fragment the
            // FragmentManager restored is looked up; if the promo never finished, this is null and
            // the check button just finishes.
            if (savedInstanceState == null) {
                startActivityForResult(promoIntent, PLUS_PROMO_REQUEST_CODE);
            } else {
                mAssignSkillFragment = getFragmentManager()
                        .findFragmentByTag(ASSIGN_SKILL_FRAGMENT_TAG);
            }
        } else {
            // With no promo, the content loads at once. On recreation, loadSkillsFragment finds
            // the existing fragment by its tag instead of creating another.
            loadActivityContent();
        }

        setGreenCheckToolbarRightButton(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Saving is left to the fragment's updateSkills; this branch does not finish the
                // activity itself.
                if( mAssignSkillFragment != null) {
                    if (mAssignSkillFragment instanceof AssignSkillForItemFragment) {
                        ((AssignSkillForItemFragment) mAssignSkillFragment).updateSkills();
                    } else if (mAssignSkillFragment instanceof AssignSkillForPromptFragment) {
                        ((AssignSkillForPromptFragment) mAssignSkillFragment).updateSkills();
                    }
                }else{
                    finish();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles three outcomes. "Plus started" shows a success dialog and loads the content when
        // it is dismissed. The intro shown to a Plus user loads at once. Any other result,
        // including a cancel, finishes the activity.
        if (requestCode == PLUS_PROMO_REQUEST_CODE) {
            if (resultCode == PlusPromoActivity.PLUS_STARTED_RESULT) {
                DialogUtils.showSuccess(AssignSkillDialogActivity.this,
                        R.string.dialog_success_plus_started)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                loadActivityContent();
                            }
                        });
            } else if(resultCode == PlusPromoActivity.NUX_SHOWN_FOR_PLUS_USER_RESULT){
                loadActivityContent();
            }else{
                finish();
            }
        }
    }

    private void loadActivityContent() {
        // The item extra is checked first, so the prompt is read only when no item extra exists.
        Intent intent = getIntent();
        /* Check for tagging item */
        if (intent.hasExtra(CONSTANT_ASSIGN_SKILLS_ITEM_TAG)) {
            mItem = (Item) intent.getSerializableExtra(CONSTANT_ASSIGN_SKILLS_ITEM_TAG);

        /* Check for tagging prompt */
        } else if (intent.hasExtra(CONSTANT_ASSIGN_SKILLS_PROMPT_TAG)){
            mPrompt = (Prompt) intent.getSerializableExtra(CONSTANT_ASSIGN_SKILLS_PROMPT_TAG);
        }
        loadSkillsFragment();
    }

    /**
     * Reuses a fragment already registered under the tag. Otherwise it creates an item fragment,
     * or a prompt fragment that also receives the Session class's id.
     */
    private void loadSkillsFragment(){
        /* Attempt to restore fragment */
        mAssignSkillFragment = getFragmentManager()
                .findFragmentByTag(ASSIGN_SKILL_FRAGMENT_TAG);

        /* If no fragment, and we have an item to tag, show the tag for item fragment */
        if( mAssignSkillFragment == null && mItem != null){
            mAssignSkillFragment = new AssignSkillForItemFragment();

            //Pass item along as a bundle
            mAssignSkillFragment.setArguments(AssignSkillForItemFragment.getBundle(mItem));

        /* If no fragment, and no item to tag, but we have a prompt to attach skills to,
         * show the assign skill for prompt fragment */

        } else if( mAssignSkillFragment == null && mPrompt != null ) {
            mAssignSkillFragment = AssignSkillForPromptFragment
                    .newInstance(AssignSkillForPromptFragment.getBundle(
                            mPrompt,
                            Session.getInstance().getClassObject().classId));
        }

        //Load the fragment
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // A restored fragment is already added, so it is replaced under the same tag; a newly
        // created fragment is added to the container.
        if (mAssignSkillFragment.isAdded()) {
            transaction.replace(R.id.fragment_container, mAssignSkillFragment, ASSIGN_SKILL_FRAGMENT_TAG);
        } else {
            transaction.add(R.id.fragment_container, mAssignSkillFragment, ASSIGN_SKILL_FRAGMENT_TAG);
        }
        // The commit is carried out asynchronously by the FragmentManager, not before this method
        // returns.
        transaction.commit();
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        // The left toolbar button dismisses the dialog.
        return ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.assign_skills_header);
    }
}
