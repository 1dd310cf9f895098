package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

import d.d.d.y.SerializedName;

/**
 * Bound to the JSON key itemId, the same key name that EditAttachmentResponse uses.
 */
public final class EditItemPayload {

  @SerializedName("itemId")
  private String itemId;

  public EditItemPayload() {
  }

  public final String getItemId() {
    return this.itemId;
  }

  public final void setItemId(String itemId) {
    this.itemId = itemId;
  }

}
