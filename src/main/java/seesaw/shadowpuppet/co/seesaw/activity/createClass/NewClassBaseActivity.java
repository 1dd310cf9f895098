/*
 * Shared base for the new-class screens: it carries a serializable NewClassInfoBundle between them
 * under the "INFO_BUNDLE" extra, reads it back in onCreate, forwards it with configureIntent, and
 * gives the screens a back toolbar button.
 */
package seesaw.shadowpuppet.co.seesaw.activity.createClass;

import android.content.Intent;
import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class NewClassBaseActivity extends ToolbarBaseActivity {
  protected NewClassInfoBundle mInfoBundle;

  /**
   * Starts the chain by attaching a fresh bundle that holds the teacher and token.
   */
  public static void configureIntent(final Intent intent,
                                     final Person teacher,
                                     final String sessionToken) {
    NewClassInfoBundle infoBundle = new NewClassInfoBundle(teacher, sessionToken);
    intent.putExtra("INFO_BUNDLE", infoBundle);
  }

  @Override protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
    return ToolbarLeftButtonMode.BACK;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mInfoBundle = (NewClassInfoBundle)getIntent().getSerializableExtra("INFO_BUNDLE");
  }

  protected void configureIntent(final Intent intent) {
    // If the launching intent had no bundle, nothing is added, and the next screen's mInfoBundle
    // is null too.
    if (mInfoBundle != null) {
      intent.putExtra("INFO_BUNDLE", mInfoBundle);
    }
  }

  @Override protected String getToolbarCenterTitle() {
    return null;
  }
}
