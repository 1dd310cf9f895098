// Stand-in for the app's web API server: browsing the class journal (students and folder filters,
// calendar counts and day items, seen states) and opening one item (getItem).
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class JournalApi {
    private static final long DAY = 24 * 3600;
    private final StandInApiServer server;

    JournalApi(StandInApiServer server) {
        this.server = server;
        server.routes.put("GET /api/class/feed/students_filter", this::studentsFilter);
        server.routes.put("GET /api/class/tags_v2", this::tags);
        server.routes.put("GET /api/class/calendar/count", this::calendarCounts);
        server.routes.put("GET /api/class/calendar/items", this::calendarItems);
        server.routes.put("POST /api/item/update_seen_state_v2", this::updateSeenState);
        server.routes.put("GET /api/item_v2", this::getItem);
    }

    /** The class journal as the viewer sees it, with the calendar's tag_id read as folder_id. */
    private List<Store.Item> journal(StandInApiServer.Request r, Store.ClassRoom c, Store.Person p) {
        if (r.param("tag_id") != null) {
            r.params.put("folder_id", r.param("tag_id"));
        }
        return server.classItems(r, c, p);
    }

    private Object studentsFilter(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.ClassRoom c = server.classFor(r);
        List<Store.Item> all = server.classItems(r, c, p);
        List<Object> students = new ArrayList<>();
        for (String id : c.studentIds) {
            Store.Person s = server.store.people.get(id);
            int count = 0;
            for (Store.Item i : all) {
                count += (i.taggedWithEveryone || i.studentIds.contains(id)) ? 1 : 0;
            }
            Map<String, Object> f = StandInApiServer.empty();
            f.put("id", s.id);
            f.put("name", s.displayName);
            f.put("profile_photo_url", server.shapes.photoBase + s.id + ".png");
            f.put("count", count);
            students.add(f);
        }
        Map<String, Object> m = StandInApiServer.empty();
        m.put("students", Shapes.page(students, null));
        m.put("item_count", all.size());
        return m;
    }

    /** The class folders, each with the number of the person's (or everyone's) items in it. */
    private Object tags(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.ClassRoom c = server.classFor(r);
        r.params.remove("folder_id");
        if (r.param("person_id") != null) {
            r.params.put("student_id", r.param("person_id"));
        }
        List<Store.Item> items = server.classItems(r, c, p);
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

    /** Items per day (the start of the day in UTC, epoch seconds), oldest day first. */
    private Object calendarCounts(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.ClassRoom c = server.classFor(r);
        TreeMap<Long, Integer> perDay = new TreeMap<>();
        for (Store.Item i : journal(r, c, p)) {
            perDay.merge(((long) i.createDate) / DAY * DAY, 1, Integer::sum);
        }
        List<Object> counts = new ArrayList<>();
        for (Map.Entry<Long, Integer> day : perDay.entrySet()) {
            Map<String, Object> d = StandInApiServer.empty();
            d.put("timestamp", day.getKey());
            d.put("count", day.getValue());
            counts.add(d);
        }
        Map<String, Object> m = StandInApiServer.empty();
        m.put("counts", Shapes.page(counts, null));
        return m;
    }

    /** The items of the day that holds the timestamp, newest first. */
    private Object calendarItems(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.ClassRoom c = server.classFor(r);
        long day;
        try {
            day = Long.parseLong(r.required("timestamp")) / DAY * DAY;
        } catch (NumberFormatException e) {
            throw new StandInApiServer.ApiError(StandInApiServer.MISSING_PARAMETER, "bad_timestamp",
                    "Invalid Request", "The timestamp is not valid.");
        }
        List<Object> items = new ArrayList<>();
        for (Store.Item i : journal(r, c, p)) {
            if (((long) i.createDate) / DAY * DAY == day) {
                items.add(server.shapes.item(i, p));
            }
        }
        Map<String, Object> m = StandInApiServer.empty();
        m.put("items", Shapes.page(items, null));
        return m;
    }

    private Object updateSeenState(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        for (String id : r.required("item_ids").split(",")) {
            Store.Item i = server.store.items.get(id.trim());
            if (i != null && server.visible(i, server.store.classes.get(i.classId), p)) {
                i.seenBy.add(p.id);
            }
        }
        return StandInApiServer.empty();
    }

    private Object getItem(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.Item i = server.store.items.get(r.required("item_id"));
        if (i == null || !server.visible(i, server.store.classes.get(i.classId), p)) {
            throw StandInApiServer.notFound("item");
        }
        Map<String, Object> m = StandInApiServer.empty();
        m.put("item", server.shapes.item(i, p));
        return m;
    }
}
