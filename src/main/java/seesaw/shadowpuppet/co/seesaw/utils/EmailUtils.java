/*
 * Opens a system share chooser with an email draft: recipients, subject and body, optionally
 * followed by device debug lines. The single-recipient overloads wrap the address in a list, and a
 * null address gives a draft with no recipient.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;

import androidx.core.app.ShareCompat;

import com.google.common.base.Joiner;

import java.util.LinkedList;
import java.util.List;

public class EmailUtils {

  public static void sendEmail(Activity activity, String dialogTitle, String recipient, String subject, String body, boolean asHtml) {
    final List<String> recipients = new LinkedList<>();
    if (recipient != null) recipients.add(recipient);
    sendEmail(activity, dialogTitle, recipients, subject, body, asHtml, false);
  }

  public static void sendEmail(Activity activity, String dialogTitle, String recipient, String subject, String body, boolean asHtml, boolean isSrResponse) {
    final List<String> recipients = new LinkedList<>();
    if (recipient != null) recipients.add(recipient);
    sendEmail(activity, dialogTitle, recipients, subject, body, asHtml, isSrResponse);
  }
  public static void sendEmail(Activity activity, String dialogTitle, List<String> recipients, String subject, String body, boolean asHtml, boolean isSrResponse) {
    ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
    // The message/rfc822 type steers the chooser toward email apps.
    builder.setType("message/rfc822");
    for (String recipient : recipients) {
      builder.addEmailTo(recipient);
    }
    // When this is not a support response the list stays empty, but the body still ends with the
    // "-------" separator line.
    List<String> debugInfos = new LinkedList<String>();
    if (isSrResponse) {
      debugInfos = Utils.getDebugInfo(activity);
    }
    if (asHtml) {
      // The newline replacement runs after formatting, so newlines in the body become <br> too.
      // For example, "Hi\nthere" becomes "Hi<br>there<br><br><br><br>-------<br>".
      builder.setHtmlText(String
          .format("%s<br><br><br><br>-------<br>%s", body,
              Joiner.on("<br>").join(debugInfos))
          .replaceAll("\n", "<br>"));
    } else {
      builder.setText((CharSequence) String.format("%s\n\n\n\n-------\n%s", body,
          Joiner.on("\n").join(debugInfos)));
    }
    builder.setSubject(subject);
    builder.setChooserTitle((CharSequence) dialogTitle);
    builder.startChooser();
  }
}
