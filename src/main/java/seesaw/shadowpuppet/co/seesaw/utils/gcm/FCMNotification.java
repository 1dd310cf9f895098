package seesaw.shadowpuppet.co.seesaw.utils.gcm;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.ParentNotificationCounts;
import seesaw.shadowpuppet.co.seesaw.model.API.StudentNotificationCount;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherNotificationCount;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class FCMNotification implements Serializable {
  /**
   * Channel id that FCMNotificationUtils passes to NotificationCompat.Builder.
   */
  public static String ALL_CHANNEL_ID = "all_channel_id";

  private String mMessage;
  private String mActionUri;
  private String mNotificationId;
  private int mBadgeCount;
  private String mClassId = null;
  /**
   * -1 marks a payload without a usable integer; the getters that build count objects clamp it to
   * 0, while getNotificationCount returns it raw.
   */
  private int mNotificationCount = -1;
  private int mUnapprovedItemCount = -1;
  private int mUnapprovedParentCount = -1;
  /**
   * Unseen counts parsed from the "uic" JSON object; null when that key is absent.
   */
  private Map<String, Integer> mUnseenItemCount;
  /**
   * True whenever the "uic" key was present, whatever its JSON parsed to.
   */
  private boolean mHasUnseenItems;
  /**
   * A copy of the whole push payload, kept so it can be handed on as an intent extra.
   */
  private HashMap<String, String> mSourceMap;
  /**
   * Set from the category's prefix, independently of which enum value mCategory got.
   */
  private boolean mIsReloadedNotification;

  /**
   * UNKNOWN stays when the category is missing or matches none of the recognised strings.
   */
  private FCMNotification.Category mCategory = FCMNotification.Category.UNKNOWN;

  public FCMNotification(Map<String, String> data) {
    // The map is copied before anything is read, so later changes to the caller's map don't reach
    // getSourceMap.
    this.mSourceMap = new HashMap<>(data);
    this.mMessage = data.get("message");
    this.mActionUri = data.get("action");
    this.mNotificationId = data.get("id");

    if (data.get("uic") != null) {
      // The TypeToken carries the generic type so Gson builds Integer values, e.g. {"a":2} becomes
      // a mapped to 2.
      Type unseenItemsType = new TypeToken<Map<String, Integer>>(){}.getType();
      mUnseenItemCount = new Gson().fromJson(data.get("uic"), unseenItemsType);
      mHasUnseenItems = true;
    }

    try {
      // parseInt throws NumberFormatException for null as well as for non-numeric text, so a
      // missing key also ends up as -1.
      this.mBadgeCount = Integer.parseInt(data.get("badge_count"));
    }
    catch (NumberFormatException ex) {
      this.mBadgeCount = -1;
    }

    try {
      this.mNotificationCount = Integer.parseInt(data.get("nc"));
      Log.d("FCMNotification", "Notification count = " + mNotificationCount);
    }
    catch (NumberFormatException ex) {
      this.mNotificationCount = -1;
    }

    try {
      this.mUnapprovedItemCount = Integer.parseInt(data.get("ui"));
    }
    catch (NumberFormatException ex) {
      this.mUnapprovedItemCount = -1;
    }

    try {
      this.mUnapprovedParentCount = Integer.parseInt(data.get("up"));
    }
    catch (NumberFormatException ex) {
      this.mUnapprovedParentCount = -1;
    }

    // Null when "c" is absent, which makes the student and teacher count getters return null.
    this.mClassId = data.get("c");
    String categoryString = data.get("category");

    // A missing category leaves UNKNOWN and the reloaded flag false.
    if (categoryString != null) {
      if (categoryString.equals("CLASS")) {
        this.mCategory = FCMNotification.Category.CLASS;
      }
      else if (categoryString.equals("USER")) {
        this.mCategory = FCMNotification.Category.USER;
      }
      else if (categoryString.equals("RELOADED_MESSAGING")) {
        this.mCategory = FCMNotification.Category.RELOADED_MESSAGING;
      }
      // Every category of the new messaging service starts with "RELOADED_", including ones this
      // version does not know yet; those keep UNKNOWN.
      this.mIsReloadedNotification = categoryString.startsWith("RELOADED_");
    }
  }

  public String getMessage() {
    return mMessage;
  }

  public Uri generateDeepLinkingUri() {
    String action = null;
    String id = null;
    String classId = null;

    try {
      // new URI(null) throws NullPointerException, caught below, so a payload without "action"
      // ends in a null result.
      URI actionURI = new URI(mActionUri);

      action = actionURI.getAuthority();
      Map<String, String> params = Utils.getQueryParams(actionURI);

      // "id" wins over "conversationId" when both are present; either fills the same id slot.
      if (params.containsKey("id")) {
        id = params.get("id");
      } else if (params.containsKey("conversationId")) {
        id = params.get("conversationId");
      }

      if (params.containsKey("classId")) {
        classId = params.get("classId");
      }

    } catch (URISyntaxException e) {
      Log.e("APP-PARENTS", "Unsupported Action URL! " + mActionUri);
    } catch (NullPointerException e) {
      // a missing action URI or query map silently yields no ids
    }

    // Null here means parsing failed or the URI had no authority.
    if (action == null) {
      return null;
    }

    List<String> supportedActions = Lists.newArrayList(VIEW_ITEM_ACTION_TYPE,
        VIEW_ITEM_COMMENTS_ACTION_TYPE,
        VIEW_APPROVAL_FEED_ACTION_TYPE,
        VIEW_CLASS_NOTIFICATIONS_TYPE,
        VIEW_PARENT_NOTIFICATIONS_TYPE,
        VIEW_UNAPPROVED_PARENTS_TYPE,
        VIEW_CLASS_CONVERSATION,
        VIEW_FAMILY_CONVERSATION,
        ACCOUNT_SETTINGS_TYPE);

    if (!supportedActions.contains(action)) {
      return null;
    }

    String deepLinkingUri;

    // Only parent notifications and account settings need no id; any other supported action whose
    // ids are missing falls through to null.
    if (action.equals(VIEW_ITEM_ACTION_TYPE) && id != null) {
      deepLinkingUri = String.format("app_redirect/item/%s", id);
    } else if (action.equals(VIEW_ITEM_COMMENTS_ACTION_TYPE) && id != null) {
      deepLinkingUri = String.format("app_redirect/comments/%s", id);
    } else if (action.equals(VIEW_APPROVAL_FEED_ACTION_TYPE) && id != null) {
      deepLinkingUri = String.format("app_redirect/teacher_settings/unapproved_items/%s", id);
    } else if (action.equals(VIEW_CLASS_NOTIFICATIONS_TYPE) && id != null) {
      deepLinkingUri = String.format("app_redirect/class_notifications/%s", id);
    } else if (action.equals(VIEW_PARENT_NOTIFICATIONS_TYPE)) {
      deepLinkingUri = "app_redirect/parent/notifications";
    }
    else if (action.equals(VIEW_UNAPPROVED_PARENTS_TYPE) && id != null) {
      deepLinkingUri = String.format("app_redirect/teacher_settings/unapproved_parents/%s", id);
    }
    else if (action.equals(VIEW_CLASS_CONVERSATION) && id != null && classId != null) {
      deepLinkingUri = String.format("app_redirect/inbox/class/%s/conversation/%s", classId, id);
    }
    else if (action.equals(VIEW_FAMILY_CONVERSATION) && id != null) {
      deepLinkingUri = String.format("app_redirect/family/conversation/%s", id);
    }
    else if (action.equals(ACCOUNT_SETTINGS_TYPE)) {
      deepLinkingUri = "app_redirect/account_settings";
    }
    else {
      return null;
    }

    return Uri.parse("sp://" + deepLinkingUri);
  }

  public boolean hasAction() {
    return mActionUri != null;
  }

  public boolean hasUnseenItems() {
    return mHasUnseenItems;
  }

  public boolean isReloadedNotification() {
    return mIsReloadedNotification;
  }

  /**
   * Builds a one-entry map keyed by the class id, or returns null without one. max turns the -1
   * marker into 0, so an absent "nc" gives notificationCount 0.
   */
  public Map<String, StudentNotificationCount> getStudentNotificationCounts() {
    if (mClassId == null) {
      return null;
    }

    StudentNotificationCount countsForClass = new StudentNotificationCount();
    countsForClass.notificationCount = Math.max(0, mNotificationCount);

    Map<String, StudentNotificationCount> dictionary = Maps.newHashMap();
    dictionary.put(mClassId, countsForClass);

    return dictionary;
  }

  /**
   * Same shape as the student map, with all three counts clamped from -1 to 0.
   */
  public Map<String, TeacherNotificationCount> getTeacherNotificationCounts() {
    if (mClassId == null) {
      return null;
    }

    TeacherNotificationCount countsForClass = new TeacherNotificationCount();
    countsForClass.notificationCount = Math.max(0, mNotificationCount);
    countsForClass.unapprovedItemCount = Math.max(0, mUnapprovedItemCount);
    countsForClass.unapprovedParentCount = Math.max(0, mUnapprovedParentCount);

    Map<String, TeacherNotificationCount> dictionary = Maps.newHashMap();
    dictionary.put(mClassId, countsForClass);

    return dictionary;
  }

  /**
   * Unlike the class getters, this never returns null, though the unseen map inside it may be
   * null.
   */
  public ParentNotificationCounts getParentNotificationCounts() {
    ParentNotificationCounts counts = new ParentNotificationCounts();
    counts.notificationCount = Math.max(0, mNotificationCount);
    counts.unseenItemCountByChildId = mUnseenItemCount;

    return counts;
  }

  public String getClassId() { return mClassId; }

  public int getBadgeCount() {
    return mBadgeCount;
  }

  public int getNotificationCount() {
    return mNotificationCount;
  }

  /**
   * Yields "" rather than null when there is no action URI, it is malformed, or its query has no
   * conversationId. Unlike generateDeepLinkingUri, it ignores "id".
   */
  public String getConversationId() {
    String conversationId = "";

    if (this.mActionUri != null) {
      try {
        URI actionURI = new URI(mActionUri);
        Map<String, String> params = Utils.getQueryParams(actionURI);
        if (params != null && params.containsKey("conversationId")) {
          conversationId = params.get("conversationId");
        }
      } catch (URISyntaxException e) {
        Log.e("APP-PARENTS", "Not valid URI " + mActionUri);
      }
    }

    return conversationId;
  }

  public Category getCategory() {
    return mCategory;
  }

  public String getNotificationId() {
    return mNotificationId;
  }

  /**
   * Hands out the stored map itself; null when "uic" was absent.
   */
  public Map getUnseenItemsMap() {
    return mUnseenItemCount;
  }

  /**
   * The payload the notification was built from, as a serializable map.
   */
  public HashMap<String, String> getSourceMap() {
    return mSourceMap;
  }

  /**
   * Action types compared against the action URI's authority in generateDeepLinkingUri.
   */
  static final public String VIEW_ITEM_ACTION_TYPE = "view_item";
  static final public String VIEW_ITEM_COMMENTS_ACTION_TYPE = "comments";
  static final public String VIEW_APPROVAL_FEED_ACTION_TYPE = "approvalf";
  static final public String VIEW_CLASS_NOTIFICATIONS_TYPE = "c_nc";
  static final public String VIEW_PARENT_NOTIFICATIONS_TYPE = "p_nc";
  static final public String VIEW_UNAPPROVED_PARENTS_TYPE = "paq";
  static final public String VIEW_CLASS_CONVERSATION = "convo_c";
  static final public String VIEW_FAMILY_CONVERSATION = "convo_p";
  static final public String ACCOUNT_SETTINGS_TYPE = "accnt_set";

  public enum Category {
    UNKNOWN, CLASS, USER, RELOADED_MESSAGING
  }
}
