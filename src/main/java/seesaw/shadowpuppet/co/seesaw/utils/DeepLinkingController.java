/*
 * Routes an incoming app link to a screen: getDeepLinkingType turns the URI into a
 * DeepLinkingResult, and handleDeepLinking switches on its type to either start an activity or
 * show an alert that offers to open the link in a browser. Classification runs a fixed chain of
 * regular expressions over the whole URI string. It checks each match against the signed-in
 * Session's role and its class or child lists, and falls back to access-denied or Unknown results.
 * Before launching, several routes write state into the shared Session singleton, such as feed
 * filters and the menu type. Every launch goes through startIntent, and student activity links
 * first wait for an asynchronous network lookup.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.common.base.Function;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import seesaw.shadowpuppet.co.seesaw.activity.CommentsAndPrivateNotesActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PromptShareToken;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.RemoveChildrenActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ManageParentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ManageTeachersActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.PendingParentApprovalActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.fragment.FamilyInboxFilterFragment;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptStudentLinkInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class DeepLinkingController {
    /**
     * Extra keys written into the launch intents below; they are public, so code outside this
     * class can read the same keys back.
     */
    public static final String BUNDLE_KEY_CONVERSATION_ID = "bundle_key_conversation_id";
    public static final String BUNDLE_KEY_FRAGMENT = "bundkle_key_fragment";
    public static final String BUNDLE_KEY_SHOULD_LOAD_PROMPT_LIBRARY = "bundle_key_should_load_prompt_library";
    public static final String BUNDLE_KEY_PROMPT_SHARE_TOKEN = "BUNDLE_KEY_PROMPT_SHARE_TOKEN";
    public static final String BUNDLE_KEY_PROMPT_LIBRARY_AUTHOR_PROFILE = "BUNDLE_KEY_PROMPT_LIBRARY_AUTHOR_PROFILE";
    public static final String BUNDLE_KEY_PROMPT_LIBRARY_COLLECTION = "BUNDLE_KEY_PROMPT_LIBRARY_COLLECTION";
    public static final String BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO = "BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO";
    public static final String BUNDLE_KEY_TOGGLE_TO_INBOX_NOTIFICATIONS = "bundle_key_toggle_to_inbox_notifications";
    private static final String LOG_TAG = DeepLinkingController.class.getSimpleName();
    
    /**
     * Every pattern is applied with find(), not matches(), so it can hit anywhere in the full URI
     * text, scheme, host and query included; groups written as [^/]* stop only at the next slash.
     */
    private static final Pattern ApprovalQueueURLPattern = Pattern.compile("app_redirect/teacher_settings/unapproved_items/([^/]*)");
    private static final Pattern UnapprovedParentsURLPattern = Pattern.compile("app_redirect/teacher_settings/unapproved_parents/([^/]*)");
    /**
     * Unlike most patterns here, the item id also stops at '?', so
     * app_redirect/item/42?click_info=x yields 42. It also matches the start of comment and
     * private-note item links, which is why those are tested before it in getDeepLinkingType.
     */
    private static final Pattern ItemURLPattern = Pattern.compile("app_redirect/item/([^/?]*)");
    private static final Pattern ViewItemCommentPattern = Pattern.compile("app_redirect/item/([^/]*)/comment/([^/]*)");
    private static final Pattern ViewItemCommentsPattern = Pattern.compile("app_redirect/comments/([^/]*)");
    private static final Pattern ViewClassNotificationsPattern = Pattern.compile("app_redirect/class_notifications/([^/]*)");
    private static final Pattern ViewParentNotificationsPattern = Pattern.compile("app_redirect/parent/notifications");
    private static final Pattern AccountSettingsPattern = Pattern.compile("app_redirect/account_settings");
    /**
     * This text also contains the account settings pattern, so manage_children links must be
     * tested before AccountSettingsPattern.
     */
    private static final Pattern ManageChildrenPattern = Pattern.compile("app_redirect/account_settings/manage_children");
    private static final Pattern ChildFeedPattern = Pattern.compile("app_redirect/parent/feed/([^/]*)");
    private static final Pattern TeacherPrivateNotePattern = Pattern.compile("app_redirect/item/([^/]*)/private_note/([^/]*)");
    private static final Pattern ManageParentsPattern = Pattern.compile("app_redirect/teacher_settings/manage_parents/([^/]*)");
    private static final Pattern ManageCoteachersPattern = Pattern.compile("app_redirect/teacher_settings/manage_co_teachers/([^/]*)");
    private static final Pattern ClassFeedPattern = Pattern.compile("app_redirect/class/([^/]*)");
    private static final Pattern MyPromoCodePattern = Pattern.compile("app_redirect/my_promo_code");
    private static final Pattern FamilyConversationPattern = Pattern.compile("app_redirect/inbox/family/conversation/([^/]*)");
    private static final Pattern ClassConversationPattern = Pattern.compile("app_redirect/inbox/class/([^/]*)/conversation/([^/]*)");
    /**
     * This pattern and the three after it start with class_app_redirect, which contains
     * app_redirect as a substring, but none of the app_redirect patterns above match their paths.
     */
    private static final Pattern PromptLibraryPattern = Pattern.compile("class_app_redirect/activities/new");
    private static final Pattern PromptLibraryPromptPreviewPattern = Pattern.compile("class_app_redirect/activity/([^/]*)/share_token/([^/]*)");
    /**
     * The backslash makes '?' a literal, so this matches library?profile=ID; for
     * library?profile=77 group 1 is 77.
     */
    private static final Pattern PromptLibraryAuthorProfilePattern = Pattern.compile("class_app_redirect/activities/library\\?profile=([^/]*)");
    /**
     * Group 1 stops at '/' or '&', so library?collection=abc&sort=new gives abc; only group 1 is
     * read.
     */
    private static final Pattern PromptLibraryCollectionPattern = Pattern.compile("class_app_redirect/activities/library\\?collection=([^/&]*)&?([^/]*)?");
    /**
     * Case-insensitive; group 1 is the prefix (a, abeta, adev or the student_link route) and group
     * 2 is the link id, ending at '/', '?' or '&'. On the text a/XyZ?q=1 group 2 is XyZ.
     */
    private static final Pattern StudentActivityPattern = Pattern.compile("(a|abeta|adev|class_app_redirect/activity/student_link)/([^/?&]*)", Pattern.CASE_INSENSITIVE);

    /**
     * Returns false when there is no URI, when a class-scoped route cannot find its class, or when
     * a conversation id or class is missing. Every other recognized type returns true once it has
     * started an activity, shown an alert or sent a request. errorCallback may be null and is only
     * handed to the alerts and to the student link lookup.
     */
    public static boolean handleDeepLinking(final Activity activity, Uri uri, final FunctionUtils.SimpleCallback errorCallback) {
        if (uri == null) {
            return false;
        }

        DeepLinkingResult result = getDeepLinkingType(uri);
        if (result == null) {
            return false;
        }

        // The click_info query parameter is reported for every classified link, before dispatch
        // and whatever the outcome; both callbacks are empty, so a failed report changes nothing
        // here.
        String click_info = uri.getQueryParameter("click_info");
        if (click_info != null && !StringUtils.isEmpty(click_info)) {
            NetworkAdaptor.registerEmailClicks(click_info, new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override public void success(EmptyResponse object) {}
                @Override public void failure(NetworkAdaptor.Error error) {}
            });
        }

        Session session = Session.getInstance();
        switch (result.type) {
            // This case and the next three are the error results; each shows the same two-button
            // alert carrying result.uri, which their factories set, and reports the link as
            // handled.
            case SignInRequired: {
                showErrorAlert(activity,
                    "Sign In Required",
                    "You need to be signed in to view this in the Seesaw app.",
                    result.uri,
                    errorCallback);
                return true;
            }
            case Unknown: {
                showErrorAlert(activity,
                        "Unknown Link",
                        "Please update to the latest version of Seesaw, or open this link in your browser.",
                        result.uri,
                        errorCallback);
                return true;
            }
            case NoClassAccess: {
                showErrorAlert(activity,
                    "Need Class Access",
                    "You must be a teacher in this class to view the content in the Seesaw app. You may still open it in your browser.",
                    result.uri,
                    errorCallback);
                return true;
            }
            case NoChildAccess: {
                showErrorAlert(activity,
                    "Need Child Access",
                    "You must be a parent of this child to view the content in the Seesaw app. You may still open it in your browser.",
                    result.uri,
                    errorCallback);
                return true;
            }
            case ApprovalQueue: {
                // getDeepLinkingType already confirmed the class is taught; this lookup fetches
                // the MCClass object itself and returns false if it is absent.
                MCClass c = session.getPerson().teachClassList.findObjectById(result.classId);
                if (c == null) {
                    return false;
                }

                // The shared feed filters are set to this class with UNAPPROVED status before
                // ClassMainActivity starts; no extra is added, so the class reaches the activity
                // only through the session filters.
                session.getFeedFilters().reset(c, FeedObjectsController.FeedApprovalStatus.UNAPPROVED);
                Intent intent = new Intent(activity, ClassMainActivity.class);
                // CLEAR_TOP closes activities stacked above an existing ClassMainActivity in the
                // task instead of stacking another copy on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startIntent(intent, activity);

                return true;
            }
            case ParentQueue:
            case ManageParents:
            case ManageCoteachers: {
                MCClass c = session.getPerson().teachClassList.findObjectById(result.classId);
                if (c == null) {
                    return false;
                }

                Intent intent;
                // The case labels admit only these three types, so the final else is unreachable
                // and the AssertionError fires only if a label is added without a branch.
                if (result.type == DeepLinkingResult.DeepLinkingType.ParentQueue) {
                    intent = new Intent(activity, PendingParentApprovalActivity.class);
                } else if (result.type == DeepLinkingResult.DeepLinkingType.ManageParents) {
                    intent = new Intent(activity, ManageParentsActivity.class);
                } else if (result.type == DeepLinkingResult.DeepLinkingType.ManageCoteachers) {
                    intent = new Intent(activity, ManageTeachersActivity.class);
                } else {
                    throw new AssertionError();
                }

                // Unlike the feed routes, these screens get the class object itself as an extra
                // under CLASS_KEY_OVERRIDE rather than through the session filters.
                intent.putExtra(Constants.CLASS_KEY_OVERRIDE, c);
                startIntent(intent, activity);
                return true;
            }
            case Item: {
                Intent intent = new Intent(activity, ItemActivity.class);
                // The item id travels under the literal key ITEM_ID_KEY; the item is not looked up
                // or access-checked on this path.
                intent.putExtra("ITEM_ID_KEY", result.itemId);
                startIntent(intent, activity);
                return true;
            }
            case AccountSettings: {
                Intent intent = new Intent(activity, AccountSettingsActivity.class);
                startIntent(intent, activity);
                return true;
            }
            case ItemComment:
            case ItemComments: {
                // Both comment types share one screen; for ItemComments commentId is null, so
                // HIGHLIGHTED_COMMENT_ID is put as null.
                Intent intent = new Intent(activity, CommentsAndPrivateNotesActivity.class);
                intent.putExtra("ITEM_ID_KEY", result.itemId);
                intent.putExtra("SHOULD_COMPOSE_KEY", false);
                intent.putExtra("IN_BLOG_MODE", false);
                intent.putExtra("HIGHLIGHTED_COMMENT_ID", result.commentId);

                startIntent(intent, activity);

                return true;
            }
            case ClassActivityCenter: {
                // sessionClass must find the class in the list for the session role.
                // Classification tested single-student mode with isAttendingClass, while
                // sessionClass compares the session's class object, so a class must pass both
                // checks or this returns false.
                MCClass c = sessionClass(session, result.classId);

                if (c == null) {
                    return false;
                }

                session.getFeedFilters().reset(c);
                // The menu type is switched to the activity center before launch, and the extra
                // below sets BUNDLE_KEY_TOGGLE_TO_INBOX_NOTIFICATIONS to true.
                session.setMenuType(Session.MenuType.ACTIVITY_CENTER, false);

                Intent intent = new Intent(activity, ClassMainActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle bundle = new Bundle();
                bundle.putBoolean(BUNDLE_KEY_TOGGLE_TO_INBOX_NOTIFICATIONS, true);
                intent.putExtras(bundle);

                startIntent(intent, activity);

                return true;
            }
            // Produced only for teachers; it shows the not-supported alert instead of a screen and
            // still reports the link as handled.
            case TeacherPrivateNote: {
                showErrorAlert(activity,
                    "Feature Not Yet Supported",
                    "We’re still working on building this feature on Android. Please check back soon!",
                    result.uri,
                    errorCallback);
                return true;
            }
            case ParentActivityCenter: {
                // No parent check is needed here because getDeepLinkingType yields this type only
                // for parent sessions; the family screen opens with the menu already set to the
                // activity center.
                session.setMenuType(Session.MenuType.ACTIVITY_CENTER, false);
                Intent intent = new Intent(activity, FamilyMainActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startIntent(intent, activity);

                return true;
            }
            case ChildFeed: {
                // Classification yields ChildFeed only when findObjectById found this id in the
                // same childrenList, and the found Person becomes the feed filter.
                Person child = session.getPerson().childrenList.findObjectById(result.childId);

                session.setMenuType(Session.MenuType.FEED, false);
                session.getFeedFilters().reset(child, true);
                // synchronize runs after the menu type and filter are changed and before the
                // screen starts.
                session.synchronize();

                Intent intent;
                // ChildFeed is produced only for parent sessions, so in this flow the family
                // screen is chosen; ClassMainActivity covers any other session kind.
                if (session.isParentSession()) {
                    intent = new Intent(activity, FamilyMainActivity.class);
                } else {
                    intent = new Intent(activity, ClassMainActivity.class);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startIntent(intent, activity);

                return true;
            }
            case ClassFeed: {
                // Same role-based class lookup as the activity center; the class reaches
                // ClassMainActivity only through the reset filters, since no extra is added.
                MCClass c = sessionClass(session, result.classId);
                if (c == null) {
                    return false;
                }

                session.getFeedFilters().reset(c);
                Intent intent = new Intent(activity, ClassMainActivity.class);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startIntent(intent, activity);

                return true;
            }
            case ManageChildren: {
                Intent intent = new Intent(activity, RemoveChildrenActivity.class);
                startIntent(intent, activity);
                return true;
            }
            case MyPromoCode: {
                // Teacher-only like the private note route, and likewise answered with the
                // not-supported alert.
                showErrorAlert(activity,
                    "Feature Not Yet Supported",
                    "We’re still working on building this feature on Android. Please check back soon!",
                    result.uri,
                    errorCallback);
                return true;
            }
            case FamilyConversationMessage: {
                // A conversation id is required; without one nothing starts and the link is
                // reported as unhandled.
                if (result.conversationId == null) {
                    return false;
                }

                Intent intent = new Intent(activity, FamilyMainActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString(BUNDLE_KEY_CONVERSATION_ID, result.conversationId);
                // The target fragment is named by FamilyInboxFilterFragment's simple class name,
                // stored as a string under BUNDLE_KEY_FRAGMENT next to the conversation id.
                bundle.putString(BUNDLE_KEY_FRAGMENT, FamilyInboxFilterFragment.class.getSimpleName());
                intent.putExtras(bundle);

                Log.d(LOG_TAG, uri.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startIntent(intent, activity);
                return true;
            }
            case ClassConversationMessage: {
                // The helper repeats the role-based class lookup and returns null for a missing
                // conversation id, person or class, which becomes false here.
                Intent intent = classConversationIntentWithResult(result, activity);

                if (intent == null) {
                    return false;
                }

                startIntent(intent, activity);
                return true;
            }
            // All four prompt library cases open ClassMainActivity with
            // BUNDLE_KEY_SHOULD_LOAD_PROMPT_LIBRARY set to true; the three after this one each add
            // a single extra naming the target.
            case PromptLibrary: {
                Intent intent = new Intent(activity, ClassMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(BUNDLE_KEY_SHOULD_LOAD_PROMPT_LIBRARY, true);
                startIntent(intent, activity);
                return true;
            }
            case PromptLibraryPromptPreview: {
                Intent intent = new Intent(activity, ClassMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(BUNDLE_KEY_SHOULD_LOAD_PROMPT_LIBRARY, true);
                // PromptShareToken pairs the prompt id and share token taken from the two groups
                // of the preview pattern.
                intent.putExtra(BUNDLE_KEY_PROMPT_SHARE_TOKEN, result.promptShareToken);
                startIntent(intent, activity);
                return true;
            }
            case PromptLibraryAuthorProfile: {
                Intent intent = new Intent(activity, ClassMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(BUNDLE_KEY_SHOULD_LOAD_PROMPT_LIBRARY, true);
                intent.putExtra(BUNDLE_KEY_PROMPT_LIBRARY_AUTHOR_PROFILE, result.authorProfileId);
                startIntent(intent, activity);
                return true;
            }
            case PromptLibraryCollections: {
                Intent intent = new Intent(activity, ClassMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(BUNDLE_KEY_SHOULD_LOAD_PROMPT_LIBRARY, true);
                intent.putExtra(BUNDLE_KEY_PROMPT_LIBRARY_COLLECTION, result.collectionId);
                startIntent(intent, activity);
                return true;
            }
            case OpenApp: {
                // OpenApp is classified before any session check, so this branch also runs when
                // signed out; it launches the package's own launcher intent.
                String packageName = activity.getPackageName();
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity; then nothing starts, yet the link still counts as handled.
                if (intent != null) {
                    startIntent(intent, activity);
                }
                return true;
            }
            case OpenStudentActivity:
                // The lookup is asynchronous, so true is returned before the server answers;
                // success or failure is handled later in the callbacks.
                handleStudentActivityLink(result.studentLinkId, activity, errorCallback);
                return true;
        }

        // Every DeepLinkingType constant has a case above that returns, so this is reached only if
        // a type is added without a matching case.
        return false;
    }

    /**
     * Asks the server for the link details by id. On success it opens the main screen for the
     * session kind with the whole response as an extra; on failure it shows the API error dialog
     * with a function that runs errorCallback when it is non-null.
     */
    private static void handleStudentActivityLink(String linkId, final Activity context, final FunctionUtils.SimpleCallback errorCallback) {
        NetworkAdaptor.getPromptStudentLinkInfo(linkId, new NetworkAdaptor.APICallback<PromptStudentLinkInfoResponse>() {
            @Override
            public void success(PromptStudentLinkInfoResponse object) {
                Intent intent;
                // The session kind is read when the response arrives, not when the link was
                // classified.
                if (Session.getInstance().isParentSession()) {
                    intent = new Intent(context, FamilyMainActivity.class);
                } else {
                    intent = new Intent(context, ClassMainActivity.class);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(BUNDLE_KEY_STUDENT_ACTIVITY_LINK_INFO, object);

                startIntent(intent, context);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(context, error, new Function<Void, Void>() {
                    @Override
                    public Void apply(Void obj) {
                        if (errorCallback != null) {
                            errorCallback.apply();
                        }
                        return null;
                    }
                });
            }
        });
    }

    /**
     * Builds but does not start the intent; the caller starts it, so FLAG_ACTIVITY_NEW_TASK is
     * added there. Returns null when the conversation id or person is missing or the class is not
     * in the list for the session role.
     */
    private static Intent classConversationIntentWithResult(DeepLinkingResult result, Activity activity) {
        Session session = Session.getInstance();
        if (result.conversationId == null) {
            return null;
        }

        Person p = session.getPerson();
        if (p == null) {
            return null;
        }

        MCClass c = null;
        // Teachers look in teachClassList, students and classroom sessions in attendClassList; any
        // other session kind leaves c null.
        if (session.isTeacherSession() && p.teachClassList != null) {
            c = p.teachClassList.findObjectById(result.classId);
        } else if (session.isStudentSession() || session.isClassroomSession()) {
            if (p.attendClassList != null) {
                c = p.attendClassList.findObjectById(result.classId);
            }
        }
        
        if (c == null) {
            return null;
        }

        // The class filter and activity-center menu type are written to the shared session now,
        // before the caller starts the returned intent.
        session.getFeedFilters().reset(c);
        session.setMenuType(Session.MenuType.ACTIVITY_CENTER, false);

        Intent intent = new Intent(activity, ClassMainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_CONVERSATION_ID, result.conversationId);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Classifies the URI in three stages: an /x/open path gives OpenApp even without a session, no
     * valid session gives SignInRequired, and otherwise the first matching branch of the chain
     * below wins. Unknown is kept if no branch matches, so every path returns a non-null result.
     */
    private static DeepLinkingResult getDeepLinkingType(Uri uri) {
        String open = uri.toString();

        // Example: the path /home/open has two segments with 'open' second, so it is OpenApp;
        // /home/open/x has three segments and falls through.
        if (uri.getPathSegments().size() == 2 && uri.getPathSegments().get(1).equalsIgnoreCase("open")) {
            return DeepLinkingResult.create(DeepLinkingResult.DeepLinkingType.OpenApp);
        }

        Session session = Session.getInstance();
        if (!session.hasValidSession()) {
            return DeepLinkingResult.createSignInRequired(uri);
        }

        DeepLinkingResult result = DeepLinkingResult.createUnknown(uri);

        // All matchers are built up front, but find() runs only when its branch is reached, since
        // the else-if chain stops at the first branch whose condition is true.
        Matcher approvalQueuePattern = ApprovalQueueURLPattern.matcher(open);
        Matcher unapprovedParentsPattern = UnapprovedParentsURLPattern.matcher(open);
        Matcher itemPattern = ItemURLPattern.matcher(open);
        Matcher itemCommentPattern = ViewItemCommentPattern.matcher(open);
        Matcher commentsPattern = ViewItemCommentsPattern.matcher(open);
        Matcher classActivityCenterPattern = ViewClassNotificationsPattern.matcher(open);
        Matcher parentActivityCenterPattern = ViewParentNotificationsPattern.matcher(open);
        Matcher manageSettingsPattern = AccountSettingsPattern.matcher(open);
        Matcher removeChildPattern = ManageChildrenPattern.matcher(open);
        Matcher childFeedPattern = ChildFeedPattern.matcher(open);
        Matcher classFeedPattern = ClassFeedPattern.matcher(open);
        Matcher privateNotePattern = TeacherPrivateNotePattern.matcher(open);
        Matcher manageParents = ManageParentsPattern.matcher(open);
        Matcher manageCoteachers = ManageCoteachersPattern.matcher(open);
        Matcher myPromoCode = MyPromoCodePattern.matcher(open);
        Matcher familyConversationPattern = FamilyConversationPattern.matcher(open);
        Matcher classConversationPattern = ClassConversationPattern.matcher(open);
        Matcher promptLibraryPattern = PromptLibraryPattern.matcher(open);
        Matcher promptPreviewPattern = PromptLibraryPromptPreviewPattern.matcher(open);
        Matcher promptLibraryAuthorProfilePattern = PromptLibraryAuthorProfilePattern.matcher(open);
        Matcher promptLibraryCollectionPattern = PromptLibraryCollectionPattern.matcher(open);
        Matcher studentActivityLinkPattern = StudentActivityPattern.matcher(open);

        // Branches that pair find() with a role test fall through when the role is wrong, so a
        // teacher-only URL seen by another session can still match a later, broader pattern or
        // remain Unknown.
        boolean isTeacher = session.isTeacherSession();
        // Class feed is tested first. Access is granted if a teacher teaches the class, a student
        // attends it, or a single-student classroom session's own class has that id; anything else
        // becomes NoClassAccess.
        if (classFeedPattern.find()) {
            String classId = classFeedPattern.group(1);
            if (isTeacher && session.getPerson().isTeachingClass(classId)) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ClassFeed, classId);
            } else if (session.isStudentSession() && session.getPerson().isAttendingClass(classId)) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ClassFeed, classId);
            } else if (session.isClassroomSingleStudentMode() && session.getClassObject().classId.equals(classId)) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ClassFeed, classId);
            } else {
                result = DeepLinkingResult.createNoClassAccess(uri);
            }
        } else if (privateNotePattern.find() && isTeacher) {
            result = new DeepLinkingResult();
            result.type = DeepLinkingResult.DeepLinkingType.TeacherPrivateNote;
            result.itemId = privateNotePattern.group(1);
            result.commentId = privateNotePattern.group(2);
        } else if (manageParents.find() && isTeacher) {
            String classId = manageParents.group(1);
            if (session.getPerson().isTeachingClass(classId)) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ManageParents, classId);
            } else {
                result = DeepLinkingResult.createNoClassAccess(uri);
            }
        } else if (manageCoteachers.find() && isTeacher) {
            String classId = manageCoteachers.group(1);
            if (session.getPerson().isTeachingClass(classId)) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ManageCoteachers, classId);
            } else {
                result = DeepLinkingResult.createNoClassAccess(uri);
            }
        } else if (myPromoCode.find() && isTeacher) {
            result = DeepLinkingResult.create(DeepLinkingResult.DeepLinkingType.MyPromoCode);
        } else if (approvalQueuePattern.find() && isTeacher) {
            String classId = approvalQueuePattern.group(1);
            if (session.getPerson().isTeachingClass(classId)) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ApprovalQueue, classId);
            } else {
                result = DeepLinkingResult.createNoClassAccess(uri);
            }
        } else if (unapprovedParentsPattern.find() && isTeacher) {
            String classId = unapprovedParentsPattern.group(1);
            if (session.getPerson().isTeachingClass(classId)) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ParentQueue, classId);
            } else {
                result = DeepLinkingResult.createNoClassAccess(uri);
            }
        } else if (itemCommentPattern.find()) {
            String itemId = itemCommentPattern.group(1);
            String commentId = itemCommentPattern.group(2);

            result = DeepLinkingResult.createItemRelatedResult(DeepLinkingResult.DeepLinkingType.ItemComment, itemId, commentId);
        } else if (commentsPattern.find()) {
            String itemId = commentsPattern.group(1);
            result = DeepLinkingResult.createItemRelatedResult(DeepLinkingResult.DeepLinkingType.ItemComments, itemId);
        } else if (itemPattern.find()) {
            String itemId = itemPattern.group(1);
            result = DeepLinkingResult.createItemRelatedResult(DeepLinkingResult.DeepLinkingType.Item, itemId);
        } else if (classActivityCenterPattern.find()) {
            String classId = classActivityCenterPattern.group(1);

            boolean isValidClass = false;
            if (session.isTeacherSession() && session.getPerson().isTeachingClass(classId)) {
                isValidClass = true;
            }
            if (session.isStudentSession() && session.getPerson().isAttendingClass(classId)) {
                isValidClass = true;
            }
            if (session.isClassroomSingleStudentMode() && session.getPerson().isAttendingClass(classId)) {
                isValidClass = true;
            }

            if (isValidClass) {
                result = DeepLinkingResult.createClassRelatedResult(DeepLinkingResult.DeepLinkingType.ClassActivityCenter, classId);
            } else {
                result = DeepLinkingResult.createNoClassAccess(uri);
            }
        } else if (parentActivityCenterPattern.find() && session.isParentSession()) {
            result = DeepLinkingResult.create(DeepLinkingResult.DeepLinkingType.ParentActivityCenter);
        } else if (removeChildPattern.find() && session.isParentSession()) {
            result = DeepLinkingResult.create(DeepLinkingResult.DeepLinkingType.ManageChildren);
        } else if (manageSettingsPattern.find() && session.getPerson() != null) {
            result = DeepLinkingResult.create(DeepLinkingResult.DeepLinkingType.AccountSettings);
        } else if (childFeedPattern.find() && session.isParentSession()) {
            String childId = childFeedPattern.group(1);

            // childrenList may be null; a null list and an unknown child id both give
            // NoChildAccess.
            APIObjectList<Person> children = session.getPerson().childrenList;
            if (children != null && children.findObjectById(childId) != null) {
                result = DeepLinkingResult.createChildFeedRelatedResult(childId);
            } else {
                result = DeepLinkingResult.createNoChildAccess(uri);
            }
        } else if (familyConversationPattern.find() && session.isParentSession()) {
            String conversationId = familyConversationPattern.group(1);

            // Family conversations carry no class, so classId is passed as null; only parent
            // sessions reach this branch.
            result = DeepLinkingResult.createConversationRelatedResult(DeepLinkingResult.DeepLinkingType.FamilyConversationMessage, conversationId, null);
        } else if (classConversationPattern.find() && !session.isParentSession()) {
            String classId = classConversationPattern.group(1);
            String conversationId = classConversationPattern.group(2);

            boolean validConversation = false;
            Person p = session.getPerson();
            if (p != null && (p.isTeachingClass(classId) || p.isAttendingClass(classId))) {
                validConversation = true;
            }

            if (validConversation) {
                result = DeepLinkingResult.createConversationRelatedResult(DeepLinkingResult.DeepLinkingType.ClassConversationMessage,conversationId, classId);
            } else {
                result = DeepLinkingResult.createNoClassAccess(uri);
            }
        } else if (promptLibraryPattern.find() && session.isTeacherSession()) {
            result = DeepLinkingResult.create(DeepLinkingResult.DeepLinkingType.PromptLibrary);
        } else if (promptPreviewPattern.find() && session.isTeacherSession()) {
            result = DeepLinkingResult.createPromptIdRelatedResult(promptPreviewPattern.group(1), promptPreviewPattern.group(2));
        } else if (promptLibraryAuthorProfilePattern.find() && session.isTeacherSession()) {
            result = DeepLinkingResult.createAuthorProfileRelatedResult(promptLibraryAuthorProfilePattern.group(1));
        } else if (promptLibraryCollectionPattern.find() && session.isTeacherSession()) {
            result = DeepLinkingResult.createCollectionsRelatedResult(promptLibraryCollectionPattern.group(1));
        } else if (studentActivityLinkPattern.find()) {
            result = DeepLinkingResult.createStudentActivityLinkResult(studentActivityLinkPattern.group(2));
        }

        return result;
    }

    /**
     * Both buttons dismiss the dialog and then run errorCallback if one was given; 'Open in
     * Browser' first opens the URI in Chrome through Utils.
     */
    private static void showErrorAlert(final Activity activity, String title, String message, final Uri uri, final FunctionUtils.SimpleCallback errorCallback) {
        final MaterialDialog progressDialog = new MaterialDialog(activity);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);

        progressDialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.dismiss();
                if (errorCallback != null) {
                    errorCallback.apply();
                }
            }
        });
        progressDialog.setPositiveButton("Open in Browser", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openUrlInChrome(activity, uri.toString());
                progressDialog.dismiss();
                if (errorCallback != null) {
                    errorCallback.apply();
                }
            }
        });

        progressDialog.show();
    }

    /**
     * Mutable holder filled by the static factories; only the fields for its type are set and the
     * rest stay null. The private constructor leaves the factories and code in this file as the
     * only way to create one.
     */
    public static class DeepLinkingResult {
        public DeepLinkingType type;
        /**
         * Set by the four error factories, whose results pass it to the browser alert.
         */
        public Uri uri;
        public String itemId;
        public String commentId;
        public String classId;
        public String privateNoteId;
        public String conversationId;
        public String childId;
        public String studentLinkId;
        public String authorProfileId;
        public String collectionId;
        public PromptShareToken promptShareToken;

        /**
         * Base factory that every other factory builds on; it sets only the type.
         */
        public static DeepLinkingResult create(DeepLinkingType type) {
            DeepLinkingResult result = new DeepLinkingResult();
            result.type = type;
            return result;
        }

        public static DeepLinkingResult createUnknown(Uri uri) {
            DeepLinkingResult result = create(DeepLinkingType.Unknown);
            result.uri = uri;
            return result;
        }

        public static DeepLinkingResult createSignInRequired(Uri uri) {
            DeepLinkingResult result = create(DeepLinkingType.SignInRequired);
            result.uri = uri;
            return result;
        }

        public static DeepLinkingResult createNoClassAccess(Uri uri) {
            DeepLinkingResult result = create(DeepLinkingType.NoClassAccess);
            result.uri = uri;
            return result;
        }

        /**
         * For ItemComment both ids are set; the two-argument overload leaves commentId null for
         * Item and ItemComments.
         */
        public static DeepLinkingResult createItemRelatedResult(DeepLinkingType type, String itemId, String commentId) {
            DeepLinkingResult result = create(type);
            result.itemId = itemId;
            result.commentId = commentId;
            return result;
        }

        public static DeepLinkingResult createItemRelatedResult(DeepLinkingType type, String itemId) {
            return createItemRelatedResult(type, itemId, null);
        }

        public static DeepLinkingResult createNoChildAccess(Uri uri) {
            DeepLinkingResult result = create(DeepLinkingType.NoChildAccess);
            result.uri = uri;
            return result;
        }

        public static DeepLinkingResult createClassRelatedResult(DeepLinkingType type, String classId) {
            DeepLinkingResult result = create(type);
            result.classId = classId;
            return result;
        }

        /**
         * classId is null for family conversations and holds the class id for class conversations.
         */
        public static DeepLinkingResult createConversationRelatedResult(DeepLinkingType type, String conversationId, String classId) {
            DeepLinkingResult result = create(type);
            result.conversationId = conversationId;
            result.classId = classId;
            return result;
        }
        public static DeepLinkingResult createStudentActivityLinkResult(String linkId) {
            DeepLinkingResult result = create(DeepLinkingType.OpenStudentActivity);
            result.studentLinkId = linkId;
            return result;
        }

        /**
         * Always yields PromptLibraryPromptPreview; the two ids are wrapped into one
         * PromptShareToken that travels as a single extra.
         */
        public static DeepLinkingResult createPromptIdRelatedResult(String promptId, String shareToken) {
            DeepLinkingResult result = create(DeepLinkingType.PromptLibraryPromptPreview);
            result.promptShareToken = new PromptShareToken(promptId, shareToken);
            return result;
        }

        public static DeepLinkingResult createAuthorProfileRelatedResult(String profileId) {
            DeepLinkingResult result = create(DeepLinkingType.PromptLibraryAuthorProfile);
            result.authorProfileId = profileId;
            return result;
        }

        public static DeepLinkingResult createCollectionsRelatedResult(String collectionId) {
            DeepLinkingResult result = create(DeepLinkingType.PromptLibraryCollections);
            result.collectionId = collectionId;
            return result;
        }

        public static DeepLinkingResult createChildFeedRelatedResult(String childId) {
            DeepLinkingResult result = create(DeepLinkingType.ChildFeed);
            result.childId = childId;
            return result;
        }

        private DeepLinkingResult() {}

        /**
         * SignInRequired, Unknown, NoClassAccess and NoChildAccess describe failures and lead to
         * the browser alert; the other constants name a destination.
         */
        public enum DeepLinkingType {
            Unknown,
            SignInRequired,
            Item,
            ItemComment,
            ItemComments,
            AccountSettings,
            OpenApp,
            OpenStudentActivity,
            ApprovalQueue,
            ParentQueue,
            ClassActivityCenter,
            NoClassAccess,
            TeacherPrivateNote,
            ManageParents,
            ManageCoteachers,
            ClassFeed,
            MyPromoCode,
            ClassConversationMessage,
            PromptLibrary,
            PromptLibraryPromptPreview,
            PromptLibraryAuthorProfile,
            PromptLibraryCollections,
            ParentActivityCenter,
            ManageChildren,
            ChildFeed,
            NoChildAccess,
            FamilyConversationMessage
        }
    }

    /**
     * The class is looked up in the list that matches the session role. Single-student mode
     * accepts only the session's own class; any other session kind, or an unknown class, gives null.
     */
    private static MCClass sessionClass(Session session, String classId) {
        if (session.isTeacherSession()) {
            return session.getPerson().teachClassList.findObjectById(classId);
        } else if (session.isStudentSession()) {
            return session.getPerson().attendClassList.findObjectById(classId);
        } else if (session.isClassroomSingleStudentMode()) {
            MCClass c = session.getClassObject();
            // c is checked for null before the ids are compared, so a session without a class
            // object yields null instead of throwing.
            return c != null && c.classId.equals(classId) ? c : null;
        }
        return null;
    }

    /**
     * Every launch from this class goes through here, so each intent gets FLAG_ACTIVITY_NEW_TASK
     * on top of any flags the caller set.
     */
    private static void startIntent(Intent intent, Activity activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(intent, Constants.REQUEST_CODE_DEEP_LINKING_REQUEST_CODE);
    }
}
