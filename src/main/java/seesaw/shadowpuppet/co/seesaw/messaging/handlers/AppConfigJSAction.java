/*
 * Actions of the app-config namespace; AppConfigJavascriptHandler turns unrecognised names into
 * unknown.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

enum AppConfigJSAction {
  getAppConfig,
  unknown
}
