/*
 * Gson-mapped message payload carrying optional error and message strings under the JSON keys of
 * the same names; each stays null when the JSON omits it.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessagePayload;

public final class AppConfigJavascriptPayload extends JavascriptMessagePayload {

  @SerializedName("error")
  private String error;
  @SerializedName("message")
  private String message;

  public AppConfigJavascriptPayload() {
  }

  public final String getError() {
    return this.error;
  }

  public final String getMessage() {
    return this.message;
  }

  public final void setError(final String error){
    this.error = error;
  }

  public final void setMessage(final String message){
    this.message = message;
  }
}
