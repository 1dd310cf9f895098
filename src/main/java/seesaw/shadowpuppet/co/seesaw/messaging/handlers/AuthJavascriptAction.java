/*
 * Session query actions; AuthJavascriptHandler maps unrecognised names to unknown.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

enum AuthJavascriptAction {
  getAuthToken,
  getClassCodeStudentId,
  getRole,
  getLastAccessedClassId,
  unknown
}
