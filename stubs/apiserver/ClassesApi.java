// Stand-in for the app's web API server: the class endpoints (create a class, join one with a join
// code, change class settings, class icons and themes, archive, restore and delete classes).
package apiserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ClassesApi {
    /** The themes a class or an account may take: id, name, colour. */
    static final String[][] THEMES = {
            {"theme1", "Cherry", "#C0392B"}, {"theme2", "Sunset", "#D35400"}, {"theme3", "Forest", "#1E8449"},
            {"theme4", "Ocean", "#337AB7"}, {"theme5", "Grape", "#7D3C98"}, {"theme6", "Slate", "#34495E"}};
    /** The class icons a teacher may pick. */
    static final String[] ICONS = {"apple", "star", "rocket", "globe", "book", "paint"};

    private final StandInApiServer server;
    private final Store store;

    ClassesApi(StandInApiServer server) {
        this.server = server;
        this.store = server.store;
        server.routes.put("POST /api/class/create_class_v2", this::createClass);
        server.routes.put("POST /api/class/join_class", this::joinClass);
        server.routes.put("POST /api/class/edit", this::editClass);
        server.routes.put("GET /api/class/icons", this::classIcons);
        server.routes.put("GET /api/app/themes", r -> themes());
        server.routes.put("POST /api/class/archive", r -> setArchived(r, true));
        server.routes.put("POST /api/class/unarchive", r -> setArchived(r, false));
        server.routes.put("GET /api/class/archive_list", this::archiveList);
        server.routes.put("POST /api/class/safe_delete", this::deleteClass);
    }

    static Map<String, Object> singleClass(StandInApiServer server, Store.ClassRoom c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("class", server.shapes.classFull(c));
        return m;
    }

    /** A class the caller teaches, archived or not. */
    Store.ClassRoom taughtClass(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Store.ClassRoom c = server.classFor(r);
        if (!c.teacherIds.contains(p.id)) {
            throw StandInApiServer.notFound("class");
        }
        return c;
    }

    Object createClass(StandInApiServer.Request r) {
        Store.Person teacher = server.callerWithRole(r, "teacher");
        String name = r.required("class_name").trim();
        Store.ClassRoom c = new Store.ClassRoom();
        c.id = store.newId("class");
        c.name = name;
        c.gradeLevel = r.param("grade_level");
        c.classCode = store.randomHex(3).toUpperCase();
        c.joinCode = store.randomHex(4).toUpperCase();
        c.signInMode = (r.param("student_sign_in_mode") == null) ? "google" : r.param("student_sign_in_mode");
        c.autoApproval = "1".equals(r.param("enable_auto_approval"));
        c.teacherIds.add(teacher.id);
        c.createDate = Store.now();
        String students = r.param("students");
        if (students != null) {
            for (String full : students.split(",")) {
                String n = full.trim();
                if (n.isEmpty()) {
                    continue;
                }
                int space = n.indexOf(' ');
                Store.Person s = store.addPerson((space < 0) ? n : n.substring(0, space),
                        (space < 0) ? "" : n.substring(space + 1).trim(), n, null, null, "student");
                c.studentIds.add(s.id);
            }
        }
        store.classes.put(c.id, c);
        return singleClass(server, c);
    }

    Object joinClass(StandInApiServer.Request r) {
        Store.Person student = server.callerWithRole(r, "student");
        String code = r.required("join_code").replace(" ", "").toUpperCase();
        for (Store.ClassRoom c : store.classes.values()) {
            if (!c.archived && code.equals(c.joinCode)) {
                if (!c.studentIds.contains(student.id)) {
                    c.studentIds.add(student.id);
                }
                return singleClass(server, c);
            }
        }
        throw new StandInApiServer.ApiError(StandInApiServer.NOT_FOUND, "invalid_join_code", "Invalid Code",
                "That join code is not valid. Check the code with your teacher and try again.");
    }

    static boolean on(String v) {
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    Object editClass(StandInApiServer.Request r) {
        Store.ClassRoom c = taughtClass(r);
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "class_name":
                    if (v.trim().isEmpty()) {
                        throw new StandInApiServer.ApiError(StandInApiServer.MISSING_PARAMETER, "missing_parameter",
                                "Missing Information", "The class needs a name.");
                    }
                    c.name = v.trim();
                    break;
                case "grade_level": c.gradeLevel = v; break;
                case "enable_auto_approval": c.autoApproval = on(v); break;
                case "parent_access": c.parentAccess = on(v); break;
                case "likes_enabled": c.likesEnabled = on(v); break;
                case "comments_enabled": c.commentsEnabled = on(v); break;
                case "comments_require_approval": c.commentsRequireApproval = on(v); break;
                case "parent_item_sharing_enabled": c.parentSharingEnabled = on(v); break;
                case "student_likes_enabled": c.studentLikesEnabled = on(v); break;
                case "student_comments_enabled": c.studentCommentsEnabled = on(v); break;
                case "student_comments_require_approval": c.studentCommentsRequireApproval = on(v); break;
                case "student_editing_enabled": c.studentEditingEnabled = on(v); break;
                case "save_to_camera_roll_enabled": c.saveToCameraRollEnabled = on(v); break;
                case "approved_items_visible_to_class": c.approvedItemsVisibleToClass = on(v); break;
                case "video_settings": c.videoSettings = v; break;
                case "folder_selection_mode": c.folderSelectionMode = v; break;
                case "student_sign_in_mode": c.signInMode = v; break;
                case "skills_rating_scale": c.skillsRatingScale = Integer.parseInt(v); break;
                case "icon_id":
                    c.iconId = v;
                    c.iconUrl = server.shapes.photoBase.replace("/profile/", "/icons/") + v + ".png";
                    break;
                case "theme_id":
                    String[] t = theme(v);
                    c.themeId = t[0];
                    c.themeName = t[1];
                    c.themeColor = t[2];
                    break;
                default:
                    break;
            }
        }
        return singleClass(server, c);
    }

    static String[] theme(String id) {
        for (String[] t : THEMES) {
            if (t[0].equals(id)) {
                return t;
            }
        }
        throw StandInApiServer.notFound("theme");
    }

    static Object themes() {
        List<Object> out = new ArrayList<>();
        for (String[] t : THEMES) {
            out.add(Shapes.theme(t[0], t[1], t[2]));
        }
        return Shapes.page(out, null);
    }

    Object classIcons(StandInApiServer.Request r) {
        taughtClass(r);
        List<Object> out = new ArrayList<>();
        for (String icon : ICONS) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("icon_id", icon);
            m.put("thumbnail_url", server.shapes.photoBase.replace("/profile/", "/icons/") + icon + ".png");
            out.add(m);
        }
        return Shapes.page(out, null);
    }

    Object setArchived(StandInApiServer.Request r, boolean archived) {
        taughtClass(r).archived = archived;
        return StandInApiServer.empty();
    }

    Object archiveList(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        List<Object> classes = new ArrayList<>();
        for (Store.ClassRoom c : store.classes.values()) {
            if (c.archived && c.teacherIds.contains(p.id)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("class_id", c.id);
                m.put("title", c.name);
                m.put("subtitle", c.studentIds.size() + " students");
                classes.add(m);
            }
        }
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("section_name", "Archived Classes");
        section.put("classes", classes);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("archived_classes", classes.isEmpty() ? List.of() : List.of(section));
        return m;
    }

    Object deleteClass(StandInApiServer.Request r) {
        Store.ClassRoom c = taughtClass(r);
        store.classes.remove(c.id);
        store.items.values().removeIf(i -> i.classId.equals(c.id));
        return StandInApiServer.empty();
    }
}
