// Stand-in for the app's web API server: the family's calls on its children (a child's classes,
// the folders of a child's class, removing a connected child), answered from the store's data.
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
        List<Store.Item> items = server.familyItems(p, childId, c.id, null);
        List<Object> tags = new ArrayList<>();
        for (Store.Folder folder : c.folders) {
            int count = 0;
            for (Store.Item i : items) {
                count += i.folderIds.contains(folder.id) ? 1 : 0;
            }
            Map<String, Object> t = StandInApiServer.empty();
            t.put("tag_id", folder.id);
            t.put("tag_name", folder.name);
            t.put("tag_color", folder.color);
            t.put("tag_icon_url", null);
            t.put("count", count);
            t.put("tag_type", "default");
            tags.add(t);
        }
        Map<String, Object> list = StandInApiServer.empty();
        list.put("name", null);
        list.put("tags", Shapes.page(tags, null));
        Map<String, Object> m = StandInApiServer.empty();
        m.put("tag_lists", List.of(list));
        return m;
    }

    /** Disconnects the child from the calling parent; its posts leave the family's feeds. */
    private Object removeChild(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "parent");
        p.childIds.remove(ownChild(r, p));
        return StandInApiServer.empty();
    }
}
