/*
 * Result returned through the deferred passed to requestEditItem; Gson binds its single id to the
 * JSON key itemId.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessagePayload;

public final class EditAttachmentResponse extends JavascriptMessagePayload {

  @SerializedName("itemId")
  private String itemId;

  public EditAttachmentResponse() {
  }

  public final String getItemId() {
    return this.itemId;
  }

  public final void setItemId(final String itemId) {
    this.itemId = itemId;
  }
}
