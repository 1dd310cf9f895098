// Stand-in for the app's web API server: turns the stored records into the JSON shapes the app's
// model classes read (field names as in their @SerializedName annotations; dates in epoch seconds).
package apiserver;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Shapes {
    private final Store store;
    /** Where the server hands out profile photos: http://127.0.0.1:port/images/profile/ */
    String photoBase = "";
    /** Where the server hands out item files: http://127.0.0.1:port/media/ */
    String mediaBase = "";

    Shapes(Store store) {
        this.store = store;
    }

    /** A list page: {"last_key": ..., "objects": [...]}; a null last_key means no more pages. */
    static Map<String, Object> page(List<?> objects, String lastKey) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("last_key", lastKey);
        m.put("objects", objects);
        return m;
    }

    static Map<String, Object> theme(String id, String name, String color) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("theme_id", id);
        m.put("name", name);
        m.put("color", color);
        return m;
    }

    /** The fields every person record carries, also when it appears inside another object. */
    Map<String, Object> personBrief(Store.Person p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("person_id", p.id);
        m.put("first_name", p.firstName);
        m.put("last_name", p.lastName);
        m.put("display_name", p.displayName);
        m.put("profile_photo_url", photoBase + (p.photoId != null ? p.photoId : p.id) + ".png");
        m.put("account_type", "seesaw");
        m.put("parent_email_notification_setting", p.parentEmailSetting);
        m.put("parent_push_notification_setting", p.parentPushSetting);
        m.put("is_sample_student", false);
        m.put("is_home_learning_session", false);
        return m;
    }

    /**
     * The signed-in person as the role implies: a teacher with the classes taught, a student with
     * the classes attended, a parent with the children (and the classes each child attends).
     */
    Map<String, Object> personFull(Store.Person p, String role) {
        Map<String, Object> m = personBrief(p);
        m.put("email", p.email);
        m.put("push_notification_enabled", p.pushEnabled);
        m.put("email_notification_enabled", p.emailEnabled);
        m.put("marketing_emails_enabled", false);
        m.put("sms_notification_enabled", false);
        String[] t = ClassesApi.theme(p.themeId);
        m.put("theme", theme(t[0], t[1], t[2]));
        if ("teacher".equals(role)) {
            List<Object> classes = new ArrayList<>();
            for (Store.ClassRoom c : store.classesTaughtBy(p.id)) {
                classes.add(classFull(c));
            }
            m.put("teaches", page(classes, null));
        } else if ("student".equals(role)) {
            List<Object> classes = new ArrayList<>();
            for (Store.ClassRoom c : store.classesAttendedBy(p.id)) {
                classes.add(classFull(c));
            }
            m.put("attends", page(classes, null));
        } else if ("parent".equals(role)) {
            List<Object> children = new ArrayList<>();
            List<Object> family = new ArrayList<>();
            for (String childId : p.childIds) {
                Store.Person child = store.people.get(childId);
                if (child == null) {
                    continue;
                }
                List<Object> attends = new ArrayList<>();
                List<Object> attendsIds = new ArrayList<>();
                for (Store.ClassRoom c : store.classesAttendedBy(child.id)) {
                    if (c.parentAccess) {
                        attends.add(classBrief(c));
                        attendsIds.add(c.id);
                    }
                }
                Map<String, Object> cm = personBrief(child);
                cm.put("attends", page(attends, null));
                children.add(cm);

                Map<String, Object> fm = personBrief(child);
                fm.put("attends", page(attends, null));
                fm.put("attends_ids", attendsIds);
                fm.put("sort_date", child.createDate);
                family.add(fm);
            }
            m.put("children", page(children, null));
            m.put("children_family", page(family, null));
        }
        return m;
    }

    /** Class settings without the member lists. */
    Map<String, Object> classBrief(Store.ClassRoom c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("class_id", c.id);
        m.put("name", c.name);
        m.put("class_code", c.classCode);
        m.put("grade_level", c.gradeLevel);
        m.put("create_date", c.createDate);
        m.put("student_sign_in_mode_v2", c.signInMode);
        m.put("video_settings", c.videoSettings);
        m.put("auto_approval", c.autoApproval);
        m.put("can_student_blog", false);
        m.put("has_published_prompt", false);
        m.put("blog_enabled", c.blogEnabled);
        m.put("blog_id", c.blogId);
        m.put("qr_code_url", photoBase.replace("/profile/", "/qr/") + c.id + ".png");
        m.put("pending_parent_signup_count", c.pendingParents.size());
        m.put("connected_blog_count", c.connectedBlogIds.size());
        m.put("student_editing_enabled", c.studentEditingEnabled);
        m.put("student_likes_enabled", c.studentLikesEnabled);
        m.put("student_comments_enabled", c.studentCommentsEnabled);
        m.put("student_comments_require_approval", c.studentCommentsRequireApproval);
        m.put("can_merge_students", c.studentIds.size() > 1);
        Map<String, Object> plus = new LinkedHashMap<>();
        // A class whose teacher has a paid plan lets its students keep drafts.
        boolean paid = c.teacherIds.stream().anyMatch(id -> "paid".equals(store.people.get(id).plusStatus));
        plus.put("draft_access", paid ? "enabled_with_no_modal" : "disabled");
        plus.put("multipage_access", new LinkedHashMap<String, String>());
        m.put("plus_features_access", plus);
        m.put("parent_access", c.parentAccess);
        m.put("likes_enabled", c.likesEnabled);
        m.put("parent_item_sharing_enabled", c.parentSharingEnabled);
        m.put("approved_items_visible_to_class", c.approvedItemsVisibleToClass);
        m.put("comments_enabled", c.commentsEnabled);
        m.put("comments_require_approval", c.commentsRequireApproval);
        m.put("save_to_camera_roll_enabled", c.saveToCameraRollEnabled);
        m.put("folder_selection_mode", c.folderSelectionMode);
        m.put("skills_color_scheme_colors", List.of("#E05B5B", "#F5B041", "#5DADE2", "#58D68D"));
        m.put("skills_rating_scale", c.skillsRatingScale);
        m.put("num_with_access", store.familiesConnected(c));
        m.put("num_students", c.studentIds.size());
        m.put("sample_student_enabled", false);
        m.put("theme", theme(c.themeId, c.themeName, c.themeColor));
        m.put("icon_id", c.iconId);
        m.put("icon_url", c.iconUrl);
        return m;
    }

    /** Class settings with its students and teachers. */
    Map<String, Object> classFull(Store.ClassRoom c) {
        Map<String, Object> m = classBrief(c);
        m.put("students", page(people(c.studentIds), null));
        m.put("teachers", page(people(c.teacherIds), null));
        return m;
    }

    List<Object> people(List<String> ids) {
        List<Object> out = new ArrayList<>();
        for (String id : ids) {
            Store.Person p = store.people.get(id);
            if (p != null) {
                out.add(personBrief(p));
            }
        }
        return out;
    }

    /**
     * A journal item as the viewer may see it. Parents see only their own children among the
     * people tags; the class's own device sees them all. Permissions follow the viewer's place in the class and the class settings.
     */
    Map<String, Object> item(Store.Item i, Store.Person viewer) {
        Store.ClassRoom c = store.classes.get(i.classId);
        boolean teacher = c.teacherIds.contains(viewer.id);
        boolean student = c.studentIds.contains(viewer.id);
        boolean author = i.authorId.equals(viewer.id);

        List<String> tagIds = new ArrayList<>();
        for (String s : i.studentIds) {
            if (teacher || student || viewer.id.equals(c.deviceId) || viewer.childIds.contains(s)) {
                tagIds.add(s);
            }
        }
        List<String> likedIds = new ArrayList<>(i.likedBy);
        List<String> seenIds = new ArrayList<>(i.seenBy);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("item_id", i.id);
        m.put("create_date", i.createDate);
        m.put("text", i.text);
        m.put("version", String.valueOf(i.version));
        m.put("approval_status", i.approvalStatus);
        m.put("primary_item_type", i.type);
        m.put("author_id", i.authorId);
        m.put("class_id", c.id);
        m.put("class_name", c.name);
        m.put("is_tagged_with_everyone", i.taggedWithEveryone);
        m.put("is_attachment", false);
        m.put("is_teacher_private", false);
        m.put("num_private_notes", teacher ? i.privateNotes.size() : 0);
        m.put("num_assessments", i.assessments.size());
        m.put("num_pages", 1);
        List<Object> comments = new ArrayList<>();
        for (Store.Comment k : i.comments) {
            if (k.approved || teacher || k.authorId.equals(viewer.id)) {
                comments.add(comment(k, viewer));
            }
        }
        m.put("num_comments", comments.size());
        m.put("album_image_count", 0);
        m.put("published_to_blog", i.publishedToBlog);
        m.put("share_token", i.shareToken);
        m.put("people_tags", page(people(tagIds), null));
        m.put("comments", page(comments, null));
        m.put("text_lang", i.textLang);
        m.put("text_can_translate", i.textLang != null);
        m.put("liked_by", page(people(likedIds), null));
        m.put("seen_by", page(teacher ? people(seenIds) : new ArrayList<>(), null));
        m.put("assessments", SkillsFoldersApi.assessments(store, i));

        Map<String, Object> perms = new LinkedHashMap<>();
        perms.put("can_share", teacher || c.parentSharingEnabled);
        perms.put("can_blog", teacher && c.blogEnabled);
        perms.put("can_delete", teacher || (author && i.approvalStatus != 1));
        perms.put("can_comment", teacher || (student ? c.studentCommentsEnabled : c.commentsEnabled));
        perms.put("can_duplicate", teacher);
        perms.put("can_edit_item", teacher || (author && c.studentEditingEnabled));
        perms.put("can_edit_date", teacher);
        perms.put("can_edit_folder", teacher);
        perms.put("can_edit_people", teacher);
        perms.put("can_like", teacher || (student ? c.studentLikesEnabled : c.likesEnabled));
        perms.put("can_tag_skill", teacher);
        perms.put("is_private_note_button_visible", teacher);
        perms.put("is_private_note_toggle_visible", teacher);
        m.put("permissions", perms);
        JournalApi.addMedia(m, i, mediaBase);
        m.putAll(i.media);
        return m;
    }

    /** A comment (or private note) on an item; teachers may approve it, they and its author delete it. */
    Map<String, Object> comment(Store.Comment k, Store.Person viewer) {
        boolean teacher = store.classes.get(store.items.get(k.itemId).classId).teacherIds.contains(viewer.id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("comment_id", k.id);
        m.put("private_note_id", k.id);
        m.put("item_id", k.itemId);
        m.put("type", k.type);
        m.put("text", k.text);
        m.put("text_lang", k.textLang);
        m.put("text_can_translate", k.textLang != null);
        m.put("audio_url", k.audioUrl);
        m.put("audio_duration", k.audioDuration);
        m.put("is_approved", k.approved);
        m.put("version", String.valueOf(k.version));
        m.put("create_date", k.createDate);
        m.put("is_blog_comment", k.blogComment);
        m.put("author", personBrief(store.people.get(k.authorId)));
        Map<String, Object> perms = new LinkedHashMap<>();
        perms.put("can_delete_comment", teacher || k.authorId.equals(viewer.id));
        perms.put("can_approve_comment", teacher && !k.approved);
        m.put("permissions", perms);
        return m;
    }

    Map<String, Object> feedObject(Store.Item i, Store.Person viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "item");
        m.put("item", item(i, viewer));
        return m;
    }

    /** Which account settings the role may change ("editable", "readonly" or "hidden"). */
    static Map<String, Object> accountSettings(String role) {
        boolean student = "student".equals(role);
        boolean parent = "parent".equals(role);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("display_name", student ? "readonly" : "editable");
        m.put("first_name", student ? "readonly" : "editable");
        m.put("last_name", student ? "readonly" : "editable");
        m.put("email", "editable");
        m.put("password", "editable");
        m.put("phone", parent ? "editable" : "hidden");
        m.put("icon", "editable");
        m.put("remove_children", parent ? "editable" : "hidden");
        m.put("push_notifications", "editable");
        m.put("email_notifications", student ? "hidden" : "editable");
        m.put("product_updates", student ? "hidden" : "editable");
        m.put("parent_notification_settings", parent ? "editable" : "hidden");
        return m;
    }

    static Map<String, Object> creationLimits() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("max_prompts_per_prompt_collection", 100);
        m.put("max_prompt_collections_per_account", 50);
        m.put("prompt_name_character_limit", 100);
        m.put("prompt_text_character_limit", 5000);
        m.put("prompt_teacher_notes_character_limit", 5000);
        m.put("prompt_collection_description_character_limit", 500);
        m.put("prompt_collection_name_character_limit", 100);
        m.put("public_profile_description_character_limit", 500);
        m.put("public_profile_display_name_character_limit", 100);
        m.put("announcement_character_limit", 5000);
        m.put("message_character_limit", 5000);
        return m;
    }

    static Map<String, Object> dataProtections() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tos_and_privacy_policy", false);
        m.put("parental_consent", false);
        return m;
    }

    static final DateTimeFormatter PLAN_END = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US).withZone(ZoneId.systemDefault());

    /** Plan info of a teacher; a stand-in never sells anything, so the plan stays as stored. */
    static Map<String, Object> plusInfo(Store.Person p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", p.plusStatus);
        m.put("status_description", "trial".equals(p.plusStatus)
                ? "Plus trial, ends " + PLAN_END.format(Instant.ofEpochSecond((long) p.plusExpiration))
                : "paid".equals(p.plusStatus) ? "Plus plan" : "Free plan");
        m.put("expiration_date", p.plusExpiration);
        m.put("has_subscription", false);
        m.put("has_stripe_account", false);
        m.put("trial_available", p.trialAvailable && "free".equals(p.plusStatus));
        m.put("trial_button_title", "Start 60-day Free Trial");
        Map<String, Object> nux = new LinkedHashMap<>();
        for (String k : new String[] {"ASSESSMENT", "PRIVATE_ITEM", "PRIVATE_NOTE", "MULTIPAGE", "DRAFT_ITEM", "SEND_TO_DRAFT"}) {
            nux.put(k, false);
        }
        m.put("visible_nux", nux);
        Map<String, Object> limits = new LinkedHashMap<>();
        limits.put("active_classes", Map.of("max_count", 10));
        limits.put("co_teachers", Map.of("max_count", 2, "error_dict", Map.of("error_id", "co_teacher_limit",
                "error_title", "Co-teacher Limit", "error_message", "The free plan allows 2 teachers in a class.")));
        limits.put("prompts", Map.of("max_count", 100));
        m.put("limits", limits);
        return m;
    }
}
