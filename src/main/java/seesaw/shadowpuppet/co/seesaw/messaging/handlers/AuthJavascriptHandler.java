/*
 * Answers the page's session queries. The action string selects one of four private handlers; each
 * reads the current Session singleton and returns an already-completed deferred. Class and student
 * ids fall back to a JavascriptSuccessEmptyResult when the session has none. Roles are passed
 * through unchanged except "class_code", which is reported as "student". Unrecognised actions
 * return null.
 */
package seesaw.shadowpuppet.co.seesaw.messaging.handlers;

import com.google.common.base.Enums;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.CompletableDeferredKt;

import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessage;
import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptMessagePayload;
import seesaw.shadowpuppet.co.seesaw.messaging.JavascriptSuccessEmptyResult;
import seesaw.shadowpuppet.co.seesaw.messaging.ServerBridgeWebView;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public final class AuthJavascriptHandler extends
    JavascriptHandler<JavascriptMessagePayload, AuthNamespace> {

  public AuthJavascriptHandler(ServerBridgeWebView webView) {
    super(webView);
  }

  @Override
  public AuthNamespace getNamespace() {
    return new AuthNamespace();
  }

  @Override
  protected Object handleJavascriptMessageAsync(
      JavascriptMessage<JavascriptMessagePayload> message, Continuation<? super Deferred<? extends Object>> $completion) {
    // The action name must match a constant exactly; anything else becomes unknown.
    AuthJavascriptAction action = Enums
        .getIfPresent(AuthJavascriptAction.class, message.getAction()).or(AuthJavascriptAction.unknown);
    switch (action) {
      case getAuthToken:
        return this.handleGetAuthTokenMessageAsync(message);
      case getClassCodeStudentId:
        return this.handleGetClassCodeStudentIdMessageAsync(message);
      case getRole:
        return this.handleGetRoleMessageAsync(message);
      // The getLastAccessedClassId action is served by the class-id handler, which reads the
      // session's current class object.
      case getLastAccessedClassId:
        return this.handleGetCurrentClassIdMessageAsync(message);
      case unknown:
        return null;
      default:
        throw new NoWhenBranchMatchedException();
    }
  }

  private final Deferred<String> handleGetAuthTokenMessageAsync(
      JavascriptMessage<JavascriptMessagePayload> message) {
    // The token is passed on as read, so a missing token completes the deferred with null rather
    // than with an empty result.
    return CompletableDeferredKt.CompletableDeferred(Session.getInstance().getSessionToken());
  }

  private final Deferred<Object> handleGetCurrentClassIdMessageAsync(
      JavascriptMessage<JavascriptMessagePayload> message) {
    // Wrapped in a one-element array, so the loop below amounts to a null check on classId: null
    // gives JavascriptSuccessEmptyResult, while "c1" gives "c1".
    String classId = Session.getInstance().getClassObject().classId;

    String[] classIds = new String[]{classId};
    boolean allPresent = true;
    for (String value : classIds) {
      if (value == null) {
        allPresent = false;
        break;
      }
    }
    if (!allPresent) {
      return CompletableDeferredKt.CompletableDeferred(new JavascriptSuccessEmptyResult());
    } else {
      return CompletableDeferredKt.CompletableDeferred(ArraysKt.asList(classIds).get(0));
    }
  }

  private final Deferred<String> handleGetRoleMessageAsync(
      JavascriptMessage<JavascriptMessagePayload> message) {
    // A null role fails the equals test below and is returned as null.
    String role = Session.getInstance().getCurrentServerRole();
    // Class code users are presented as students
    if ("class_code".equals(role)) {
      return CompletableDeferredKt.CompletableDeferred("student");
    } else {
      return CompletableDeferredKt.CompletableDeferred(role);
    }
  }

  private final Deferred<Object> handleGetClassCodeStudentIdMessageAsync(
      JavascriptMessage<JavascriptMessagePayload> message) {
    // The same single-value null check as the class-id handler: a missing id becomes
    // JavascriptSuccessEmptyResult, otherwise the id itself is returned.
    String studentUserId = Session.getInstance().getClassroomSingleStudentUserId();

    String[] studentUserIds = new String[]{studentUserId};
    boolean allPresent = true;
    for (String value : studentUserIds) {
      if (value == null) {
        allPresent = false;
        break;
      }
    }
    if (!allPresent) {
      return CompletableDeferredKt.CompletableDeferred(new JavascriptSuccessEmptyResult());
    }

    return CompletableDeferredKt.CompletableDeferred(ArraysKt.asList(studentUserIds).get(0));
  }

}
