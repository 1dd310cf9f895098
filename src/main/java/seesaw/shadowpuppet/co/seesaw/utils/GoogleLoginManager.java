/*
 * Runs Google sign-in and exchanges the result for an app login. signInWithGoogle shows a loading
 * dialog that cannot be cancelled and starts the Google sign-in activity. The host activity must
 * pass its activity results to handleActivityResult. On an OK result, that method sends the
 * account's ID token and the role to the backend through NetworkAdaptor. The backend reply either
 * asks the listener for terms acceptance or reports the login, and in every case the dialog is
 * dismissed and the Google client is signed out.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class GoogleLoginManager {

  public interface GoogleLoginManagerListener {
    void onGoogleLoginManagerDidLogin(final AccountLoginResponse response);
    void onGoogleLoginManagerRequiresTOSAcceptance(final GDPRDataProtections gdprDataProtections, final GoogleSignInAccount account);
  }
  
  private Activity mActivity;
  private GoogleSignInClient mGoogleSignInClient;
  private MaterialDialog mLoadingDialog;
  private GoogleLoginManagerListener mListener;
  private String mRole;

  /**
   * The role is stored here and sent unchanged with every backend login call this instance makes.
   */
  public GoogleLoginManager(final Activity caller, final GoogleLoginManagerListener listener, final String role) {
    mRole = role;
    mActivity = caller;
    mListener = listener;

    GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
    // Asks Google for an ID token for the server client id from resources, because continueSignIn
    // sends that token to the backend.
    gsoBuilder.requestIdToken(caller.getString(R.string.oath_server_client_id));
    gsoBuilder.requestEmail();
    mGoogleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(caller, gsoBuilder.build());
  }

  private void dismissLoadingDialog() {
    // Setting the field to null makes repeated calls do nothing, so both the network callbacks and
    // handleActivityResult can call this safely.
    if (mLoadingDialog != null) {
      mLoadingDialog.dismiss();
      mLoadingDialog = null;
    }
  }

  private void showLoadingDialog() {
    mLoadingDialog = DialogUtils.showLoadingDialog(mActivity, mActivity.getString(R.string.dialog_loading), null);
    if (mLoadingDialog != null) {
      // The dialog cannot be cancelled, so it stays up until a backend reply or a non-matching
      // activity result dismisses it.
      mLoadingDialog.setCancellable(false);
    }
  }

  private void signOut() {
    mGoogleSignInClient.signOut();
  }

  /**
   * The confirmation value goes to the backend unchanged; the private one-argument overload passes
   * null.
   */
  public void continueSignIn(final GoogleSignInAccount account, final String tokenMismatchConfirmation) {
    NetworkAdaptor.logInWithGoogleV3(mRole, tokenMismatchConfirmation, account.getIdToken(), new NetworkAdaptor.APICallback<AccountLoginResponse>() {

      @Override
      public void failure(final NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        DialogUtils.showApiError(mActivity, error);
        // The Google client is signed out on failure as well, and the user sees the API error.
        signOut();
      }

      @Override
      public void success(final AccountLoginResponse response) {
        dismissLoadingDialog();
        final GDPRDataProtections gdprDataProtections = response.gdprDataProtections;
        // Terms acceptance is requested only when protections are present and report that
        // acceptance is required. The account is passed along with them; otherwise the full
        // response counts as a login.
        if (gdprDataProtections != null && gdprDataProtections.requiresProtectionsAcceptance()) {
          mListener.onGoogleLoginManagerRequiresTOSAcceptance(gdprDataProtections, account);
        } else {
          mListener.onGoogleLoginManagerDidLogin(response);
        }
        signOut();
      }
    });
  }

  private void continueSignIn(final GoogleSignInAccount account) {
    continueSignIn(account, null);
  }

  public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Only a matching request code with RESULT_OK is handled, and only then does this return true.
    // Any other result, including one for another request code, dismisses the loading dialog and
    // returns false.
    if (requestCode == Constants.REQUEST_CODE_GOOGLE_SIGN_IN_ACTIVITY_RESULT && resultCode == Activity.RESULT_OK) {
      GoogleSignInAccount account = (GoogleSignInAccount) com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data).getResult();
      continueSignIn(account);
      return true;
    }
    dismissLoadingDialog();
    return false;
  }

  public void signInWithGoogle() {
    // On Kindle Fire devices only an error message is shown, with no dialog and no sign-in
    // activity.
    if (Utils.isKindleFire()) {
      DialogUtils.showErrorMessage(mActivity, mActivity.getString(R.string.google_sign_in_kindle_support));
    } else {
      showLoadingDialog();
      Intent intent = mGoogleSignInClient.getSignInIntent();
      mActivity.startActivityForResult(intent, Constants.REQUEST_CODE_GOOGLE_SIGN_IN_ACTIVITY_RESULT);
    }
  }
}
