// Stand-in for the app's web API server: the calls the teacher's, student's and parent's homes and
// their tabs make on opening (version check, inbox summaries, the family's connected
// children), answered from the store's data.
package apiserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class HomeTabsApi {
    private final StandInApiServer server;

    HomeTabsApi(StandInApiServer server) {
        this.server = server;
        server.routes.put("GET /api/beta/version_check", this::versionCheck);
        server.routes.put("GET /api/inbox/summary/teacher", r -> inboxSummary(r, "teacher"));
        server.routes.put("GET /api/inbox/summary/student", r -> inboxSummary(r, "student"));
        server.routes.put("GET /api/inbox/summary/parent", r -> inboxSummary(r, "parent"));
        server.routes.put("GET /api/person/parent/info", this::familyChildren);
    }

    /** The class of the request, which the caller must teach or attend. */
    private Store.ClassRoom memberClass(StandInApiServer.Request r, Store.Person p) {
        Store.ClassRoom c = server.classFor(r);
        if (!c.teacherIds.contains(p.id) && !c.studentIds.contains(p.id)) {
            throw StandInApiServer.notFound("class");
        }
        return c;
    }

    /** The stand-in serves every app version, so no update is asked for. */
    private Object versionCheck(StandInApiServer.Request r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", "no");
        m.put("alert_title", null);
        m.put("alert_message", null);
        m.put("alert_update_button_title", null);
        m.put("url", null);
        return m;
    }

    /**
     * The inbox menu: announcements and family conversations with their unread counts (by
     * conversation id); the store keeps no announcements yet.
     */
    private Object inboxSummary(StandInApiServer.Request r, String role) {
        Store.Person p = server.callerWithRole(r, role);
        Store.ClassRoom c = null;
        if (!"parent".equals(role)) {
            c = memberClass(r, p);
        }
        List<Object> announcements = InboxApi.previews(server, p, c, true);
        List<Object> conversations = InboxApi.previews(server, p, c, false);
        Map<String, Object> messages = new LinkedHashMap<>();
        messages.put("announcement_list", "student".equals(role) ? announcements : Shapes.page(announcements, null));
        messages.put("family_conversations", Shapes.page(conversations, null));
        Map<String, Object> menu = new LinkedHashMap<>();
        menu.put("counts", InboxApi.unreadCounts(server, p));
        menu.put("messages", messages);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("menu", menu);
        return m;
    }

    /** The parent's connected children, each with the classes the parent may see. */
    private Object familyChildren(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "parent");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("children", server.shapes.personFull(p, "parent").get("children_family"));
        m.put("children_ids", new ArrayList<>(p.childIds));
        return m;
    }
}
