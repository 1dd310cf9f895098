/*
 * Gson-mapped payload holding one Item under the JSON key "item"; it is read-only after parsing.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.Item;

public final class DownloadItemPayload {

  @SerializedName("item")
  private Item item;

  public DownloadItemPayload() {
  }

  public final Item getItem() {
    return this.item;
  }

}
