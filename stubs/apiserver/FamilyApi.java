// Stand-in for the app's web API server: the family's calls on its children (a child's classes,
// the folders of a child's class, removing or adding a connected child),
// answered from the store's data.
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class FamilyApi {
    private final StandInApiServer server;

    FamilyApi(StandInApiServer server) {
        this.server = server;
        server.routes.put("GET /api/person/parent/child_classes", this::childClasses);
        server.routes.put("GET /api/person/parent/child_class_folders", this::childClassFolders);
        server.routes.put("POST /api/person/parent/remove_child_from_parent", this::removeChild);
        server.routes.put("POST /api/class/add_parent", this::addChild);
    }

    /** The calling parent's connected child of the request's child_id. */
    private String ownChild(StandInApiServer.Request r, Store.Person parent) {
        String childId = r.required("child_id");
        if (!parent.childIds.contains(childId)) {
            throw StandInApiServer.notFound("child");
        }
        return childId;
    }

    /** The child's classes the family may see, newest first as the store lists them. */
    private Object childClasses(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "parent");
        String childId = ownChild(r, p);
        List<Object> classes = new ArrayList<>();
        for (Store.ClassRoom c : server.store.classesAttendedBy(childId)) {
            if (!c.parentAccess) {
                continue;
            }
            Map<String, Object> m = StandInApiServer.empty();
            m.put("class_id", c.id);
            m.put("name", c.name);
            m.put("grade_level", c.gradeLevel);
            m.put("icon_id", null);
            m.put("icon_url", null);
            m.put("sort_date", c.createDate);
            classes.add(m);
        }
        return Shapes.page(classes, null);
    }

    /** The class's folders, each with the number of the child's posts the parent may see in it. */
    private Object childClassFolders(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "parent");
        String childId = ownChild(r, p);
        Store.ClassRoom c = server.classFor(r);
        if (!c.studentIds.contains(childId) || !c.parentAccess) {
            throw StandInApiServer.notFound("class");
        }
        return JournalApi.folderLists(c, server.familyItems(p, childId, c.id, null));
    }

    /** Disconnects the child from the calling parent; its posts leave the family's feeds. */
    private Object removeChild(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "parent");
        p.childIds.remove(ownChild(r, p));
        return StandInApiServer.empty();
    }

    /**
     * Connects the calling parent to a child of the class whose family invite code was scanned;
     * the teacher approves first when the class asks so.
     */
    private Object addChild(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "parent");
        Store.ClassRoom c = server.classFor(r);
        if (!r.required("qr_code").equals(c.familyQrCode)) {
            throw StandInApiServer.notFound("class");
        }
        String childId = r.required("child_id");
        if (!c.studentIds.contains(childId)) {
            throw StandInApiServer.notFound("child");
        }
        if (c.parentsNeedApproval) {
            c.pendingParents.add(new String[] {p.id, childId});
        } else if (!p.childIds.contains(childId)) {
            p.childIds.add(childId);
        }
        Map<String, Object> m = StandInApiServer.empty();
        m.put("class", server.shapes.classFull(c));
        m.put("person", server.shapes.personFull(p, "parent"));
        m.put("student", server.shapes.personBrief(server.store.people.get(childId)));
        m.put("need_approval", c.parentsNeedApproval);
        return m;
    }
}
