/*
 * Debug screen that switches NetworkAdaptor's API and upload endpoints at runtime and can force a
 * crash. Each text field applies its value when it loses focus and does nothing if the value is
 * unchanged. The spinner sets both endpoints at once from preset names, and row 0 is only a title.
 * A change to the API endpoint, from the field or the spinner, then refreshes the session's
 * dashboard info from the new server. Success is reported with a toast and failure with an API
 * error dialog. Changing only the upload endpoint shows a toast and triggers no refresh.
 */
package seesaw.shadowpuppet.co.seesaw.activity.debug;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class DebugActivity extends ToolbarBaseActivity implements AdapterView.OnItemSelectedListener {

  private EditText mApiEndpointEditText;
  private EditText mUploadEndpointEditText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_debug);

    // Editor
    mApiEndpointEditText = (EditText) findViewById(R.id.api_endpoint_edit_text);
    mUploadEndpointEditText = (EditText) findViewById(R.id.upload_endpoint_edit_text);

    // Populate Endpoint Values
    mApiEndpointEditText.setText(NetworkAdaptor.getInstance().getApiEndPoint());
    mUploadEndpointEditText.setText(NetworkAdaptor.getInstance().getUploadEndPoint());

    // Setup Change Action
    KeyboardUtils.AutoHideKeyboardEditorAction actionListener = new KeyboardUtils
        .AutoHideKeyboardEditorAction();
    mApiEndpointEditText.setOnEditorActionListener(actionListener);
    mUploadEndpointEditText.setOnEditorActionListener(actionListener);

    // The value is applied on focus loss, not on each keystroke, so partly typed URLs are never
    // sent to NetworkAdaptor.
    mApiEndpointEditText.setOnFocusChangeListener((v, hasFocus) -> {

      if (!hasFocus) {
        String apiEndPoint = mApiEndpointEditText.getText().toString();

        // An unchanged value returns early, so simply leaving the field causes no endpoint write
        // and no network refresh.
        if (apiEndPoint.equals(NetworkAdaptor.getInstance().getApiEndPoint())) {
          return;
        }

        NetworkAdaptor.getInstance().setApiEndpoint(apiEndPoint);
        mApiEndpointEditText.setText(apiEndPoint);

        // The refresh runs against the new API endpoint, so an invalid URL shows up here as a
        // failure dialog.
        Session.getInstance().refreshDashboardInfo(new Session.SessionRefreshCallback() {
          @Override
          public void sessionWillMergeDashboardInfo() {

          }

          @Override
          public void sessionDidMergeDashboardInfo() {
            Toast.makeText(DebugActivity.this, R.string.debug_settings_api_updated, Toast
                .LENGTH_SHORT).show();

          }

          @Override
          public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {
            DialogUtils.showApiError(DebugActivity.this, error);
          }
        });
      }
    });

    mUploadEndpointEditText.setOnFocusChangeListener((v, hasFocus) -> {

      if (!hasFocus) {
        String uploadEndpoint = mUploadEndpointEditText.getText().toString();

        if (uploadEndpoint.equals(NetworkAdaptor.getInstance().getUploadEndPoint())) {
          return;
        }

        // Only the upload endpoint changes here, so the session is not refreshed.
        NetworkAdaptor.getInstance().setUploadEndpoint(uploadEndpoint);
        mUploadEndpointEditText.setText(uploadEndpoint);

        Toast.makeText(
            this,
            getString(R.string.debug_settings_upload_updated),
            Toast.LENGTH_LONG
        ).show();
      }
    });

    // Set up Spinner
    Spinner spinner = (Spinner) findViewById(R.id.api_options_spinner);

    String[] values = { "Set Both Endpoints", "Default", "Latest", "QA", "Beta", "App" };
    ArrayAdapter adapter = new ArrayAdapter(this,
        android.R.layout.simple_spinner_dropdown_item, values);
    spinner.setAdapter(adapter);
    // The listener also fires for the spinner's initial selection, which is row 0 and is ignored
    // in onItemSelected.
    spinner.setOnItemSelectedListener(this);


  }

  @Override protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
    return ToolbarLeftButtonMode.DISMISS_BUTTON;
  }

  @Override protected String getToolbarCenterTitle() {
    return getString(R.string.debug_settings_title);
  }

  @Override
  public void onBackPressed() {
    // The keyboard is hidden for both fields before the screen closes.
    resignFirstResponder();
    super.onBackPressed();
  }


  /**
   * ## Actions
   */

  public void didTapCrashApp(View view) {
    // Throws an unhandled exception on the main thread, which ends the app process.
    throw new RuntimeException("This is a FAKE crash!");
  }



  /**
   * ## Utility
   */

  private void resignFirstResponder() {
    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context
        .INPUT_METHOD_SERVICE);
    inputManager.hideSoftInputFromWindow(mApiEndpointEditText.getWindowToken(), 0);
    inputManager.hideSoftInputFromWindow(mUploadEndpointEditText.getWindowToken(), 0);
  }


  /**
   * ## Spinner
   */

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    // User tapped on the title
    if (position == 0) {
      return;
    }

    String newEndpoint;

    if (position == 1) { // Default
      // "Default" uses the endpoint stored in resources, not a host built from its label.
      newEndpoint = getString(R.string.api_endpoint);
    } else { // Others
      newEndpoint = String.format("https://%s.api-host.example", parent.getItemAtPosition
          (position).toString().toLowerCase());
    }

    NetworkAdaptor networkAdaptor = NetworkAdaptor.getInstance();

    // Abort if they didn't choose a different server
    if (newEndpoint.equals(networkAdaptor.getApiEndPoint().toLowerCase()) &&
        newEndpoint.equals(networkAdaptor.getUploadEndPoint().toLowerCase())) {
      return;
    }

    // Choose new server
    networkAdaptor.setEndpoints(newEndpoint);
    // The fields only display the new value. Their focus listeners act on focus loss, not on
    // setText, so they do not apply it a second time.
    mApiEndpointEditText.setText(newEndpoint);
    mUploadEndpointEditText.setText(newEndpoint);

    // The session is refreshed against the new server, as the API field's focus listener does.
    Session.getInstance().refreshDashboardInfo(new Session.SessionRefreshCallback() {
      @Override
      public void sessionWillMergeDashboardInfo() {

      }

      @Override
      public void sessionDidMergeDashboardInfo() {
        Toast.makeText(DebugActivity.this, getString(R.string.debug_settings_both_endpoints_updated),
            Toast.LENGTH_LONG).show();
      }

      @Override
      public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(DebugActivity.this, error);
      }
    });
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // Nothing
  }
}
