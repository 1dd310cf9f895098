/*
 * Payload naming the item to edit by its id, bound by Gson to the JSON key itemId.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

import com.google.gson.annotations.SerializedName;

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
