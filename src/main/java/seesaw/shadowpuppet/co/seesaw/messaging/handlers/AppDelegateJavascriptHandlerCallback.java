/*
 * Host hooks for a finished page load, a render failure with its message, and exit.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

public interface AppDelegateJavascriptHandlerCallback {
  void finishedLoadingApp();

  void failedToRender(String message);

  void exitApp();

}
