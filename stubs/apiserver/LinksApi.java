// Stand-in for the app's web API server: links, push notifications and QR shortcuts —
// so far the e-mail link clicks the app reports, kept in the in-memory store, and the
// shortcut QR codes: an item's code reads `item-qr-<item id>`, a student activity link's
// `activity-qr-<activity id>`.
package apiserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class LinksApi {

    static final String ITEM_CODE_PREFIX = "item-qr-";
    static final String ACTIVITY_CODE_PREFIX = "activity-qr-";

    private final StandInApiServer server;
    private final Store store;

    LinksApi(StandInApiServer server) {
        this.server = server;
        this.store = server.store;
        server.routes.put("POST /api/email/click", this::registerEmailClick);
        // The family invite codes (ADD_CHILD) stay with the sign-up area's handler.
        StandInApiServer.Handler otherScans = server.routes.get("GET /api/qr_code/scan");
        server.routes.put("GET /api/qr_code/scan",
                r -> "SHORTCUT_SCAN".equals(r.param("context")) ? scanShortcut(r) : otherScans.handle(r));
        server.routes.put("GET /api/notification/info", this::notificationInfo);
        server.routes.put("POST /api/notification/mark_clicked_v2", this::markNotificationSeen);
        server.routes.put("GET /api/class/teacher_notifications", r -> classNotifications(r, "teacher"));
        server.routes.put("GET /api/class/student_notifications", r -> classNotifications(r, "student"));
        server.routes.put("GET /api/person/parent/notifications", this::parentNotifications);
    }

    /** A scanned shortcut: an item the caller may see, else type UNKNOWN. */
    Object scanShortcut(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        String code = r.required("qr_code");
        Map<String, Object> m = StandInApiServer.empty();
        synchronized (store) {
            Store.Item i = code.startsWith(ITEM_CODE_PREFIX) ? store.items.get(code.substring(ITEM_CODE_PREFIX.length())) : null;
            PromptsApi.Prompt a = code.startsWith(ACTIVITY_CODE_PREFIX) ? store.prompts.get(code.substring(ACTIVITY_CODE_PREFIX.length())) : null;
            Store.ClassRoom c = (a == null) ? null : store.classes.get(a.classId);
            if (i != null && server.visible(i, store.classes.get(i.classId), p)) {
                m.put("type", "ITEM");
                m.put("item", server.shapes.item(i, p));
            } else if (c != null && !"archived".equals(a.state) && (c.teacherIds.contains(p.id) || c.studentIds.contains(p.id))) {
                // A student activity link: a student who responded opens the response, others the activity.
                Store.Item response = null;
                for (Store.Item r2 : store.itemsOfClass(c.id)) {
                    if (a.id.equals(r2.promptId) && r2.authorId.equals(p.id) && r2.approvalStatus != -2) {
                        response = r2;
                    }
                }
                m.put("type", "PROMPT_STUDENT_LINK");
                m.put("action", (response == null) ? "open_prompt_details" : "open_prompt_response");
                m.put("prompt_id", a.id);
                m.put("class_id", c.id);
                m.put("response_item_id", (response == null) ? null : response.id);
            } else {
                m.put("type", "UNKNOWN");
            }
        }
        return m;
    }

    /** A followed e-mail link: its click_info, and who followed it (links work signed out too). */
    Object registerEmailClick(StandInApiServer.Request r) {
        Map<String, Object> click = new LinkedHashMap<>();
        click.put("click_info", r.required("click_info"));
        Store.Person p = store.personForToken(r.token);
        click.put("person_id", p == null ? null : p.id);
        synchronized (store) {
            store.emailClicks.add(click);
        }
        return StandInApiServer.empty();
    }

    /** A notification of one person (of a class, or a parent's with no class); its link opens in the app. */
    static class Notice {
        String id;
        String personId;
        String classId;
        String html;
        String path;        // the web host's path of its link, e.g. /app_redirect/item/<id>
        double timestamp;
        boolean seen;
    }

    static final String LINK_HOST = "https://latest.seesaw.me";

    static Notice addNotice(Store s, Store.Person to, Store.ClassRoom c, String html, String path, double at) {
        Notice n = new Notice();
        n.id = s.newId("notification");
        n.personId = to.id;
        n.classId = (c == null) ? null : c.id;
        n.html = html;
        n.path = path;
        n.timestamp = at;
        s.notifications.put(n.id, n);
        return n;
    }

    /** The notification's text as the app shows it (its html without tags). */
    static String text(Notice n) {
        return n.html.replaceAll("<[^>]*>", "");
    }

    /** How many of the person's notifications (of the class, or all for null) are not yet seen. */
    static int unseen(Store s, String personId, String classId) {
        int count = 0;
        for (Notice n : s.notifications.values()) {
            if (n.personId.equals(personId) && !n.seen && (classId == null || classId.equals(n.classId))) {
                count++;
            }
        }
        return count;
    }

    private Map<String, Object> shape(Notice n) {
        Map<String, Object> url = new LinkedHashMap<>();
        url.put("url", LINK_HOST + n.path);
        url.put("url_type", "UNIVERSAL_LINK");
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("action_type", "URL_ACTION");
        action.put("url_content", url);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("timestamp", n.timestamp);
        m.put("id", n.id);
        m.put("background_color", n.seen ? "#FFFFFF" : "#E8F4FD");
        m.put("display_type", "NOTIFICATION");
        m.put("image_url", server.shapes.photoBase + "notification-" + n.id + ".png");
        m.put("html", n.html);
        m.put("action", action);
        return m;
    }

    /** The caller's own notification with the request's notification_id. */
    private Notice ownNotice(StandInApiServer.Request r, Store.Person p) {
        Notice n = store.notifications.get(r.required("notification_id"));
        if (n == null || !n.personId.equals(p.id)) {
            throw StandInApiServer.notFound("notification");
        }
        return n;
    }

    /** The full notification a push names. */
    Object notificationInfo(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Map<String, Object> m = new LinkedHashMap<>();
        synchronized (store) {
            m.put("notification", shape(ownNotice(r, p)));
        }
        return m;
    }

    /** The opened push's notification is seen; a parent gets the counts back. */
    Object markNotificationSeen(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Map<String, Object> m = new LinkedHashMap<>();
        synchronized (store) {
            ownNotice(r, p).seen = true;
            m.put("parent_counts", p.roles.contains("parent") ? parentCounts(r, p) : null);
        }
        return m;
    }

    /** The parent's counts as the dashboard gives them. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> parentCounts(StandInApiServer.Request r, Store.Person p) {
        return (Map<String, Object>) ((Map<String, Object>) server.parentDashboard(r)).get("parent_notification_count");
    }

    /** The notifications, newest first, in "New" and "Earlier" sections; listing them sees them all. */
    private Map<String, Object> sections(Store.Person p, String classId) {
        List<Notice> mine = new ArrayList<>();
        for (Notice n : store.notifications.values()) {
            if (n.personId.equals(p.id) && (classId == null || classId.equals(n.classId))) {
                mine.add(n);
            }
        }
        mine.sort((a, b) -> Double.compare(b.timestamp, a.timestamp));
        List<Object> fresh = new ArrayList<>();
        List<Object> earlier = new ArrayList<>();
        for (Notice n : mine) {
            (n.seen ? earlier : fresh).add(shape(n));
            n.seen = true;
        }
        List<Object> sections = new ArrayList<>();
        for (Object[] s : new Object[][] {{"New", fresh}, {"Earlier", earlier}}) {
            if (!((List<?>) s[1]).isEmpty()) {
                Map<String, Object> section = new LinkedHashMap<>();
                section.put("name", s[0]);
                section.put("objects", s[1]);
                sections.add(section);
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sections", sections);
        m.put("last_key", null);
        return m;
    }

    /** A teacher's or student's activity centre of a class they teach or attend. */
    Object classNotifications(StandInApiServer.Request r, String role) {
        Store.Person p = server.callerWithRole(r, role);
        synchronized (store) {
            Store.ClassRoom c = server.classFor(r);
            if (!("teacher".equals(role) ? c.teacherIds : c.studentIds).contains(p.id)) {
                throw StandInApiServer.notFound("class");
            }
            Map<String, Object> m = sections(p, c.id);
            Map<String, Object> counts = new LinkedHashMap<>();
            counts.put("notification_count", 0);
            counts.put("message_count", InboxApi.unreadInClass(server, p, c.id));
            if ("teacher".equals(role)) {
                counts.put("unapproved_parent_count", c.pendingParents.size());
                counts.put("unapproved_item_count", server.unapproved(c).size());
            } else {
                counts.put("assigned_prompt_count", 0);
            }
            m.put("counts", counts);
            return m;
        }
    }

    /** A parent's activity centre. */
    Object parentNotifications(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "parent");
        synchronized (store) {
            Map<String, Object> m = sections(p, null);
            m.put("counts", parentCounts(r, p));
            return m;
        }
    }
}
