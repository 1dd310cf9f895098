// Stand-in for the app's web API server: skills (a teacher's skill lists, assessments of items, the
// class skills grid, its filters and the skill feed) and class folders (tags_v2, add/edit/remove),
// with the class setting for who may file items.
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import apiserver.StandInApiServer.ApiError;
import apiserver.StandInApiServer.Request;

class SkillsFoldersApi {
    static final int PLAN_REQUIRED = 620;
    static final String NO_SCORE_COLOR = "#FFFFFF";
    static final String ARCHIVED_LIST = "Archived skills";
    static final String NEW_SKILLS_LIST = "My skills";

    private final StandInApiServer server;
    private final Store store;

    SkillsFoldersApi(StandInApiServer server) {
        this.server = server;
        this.store = server.store;
        Map<String, StandInApiServer.Handler> routes = server.routes;
        routes.put("GET /api/person/skill_list", this::skillLists);
        routes.put("GET /api/skills/skills_info", this::skillsInfo);
        routes.put("POST /api/skills/update_item_assessments", this::updateAssessments);
        routes.put("GET /api/skills/get_skill_stat_grid", this::grid);
        routes.put("GET /api/skills/get_skill_stat_filters", this::gridFilters);
        routes.put("GET /api/class/skills_feed", this::skillFeed);
        routes.put("POST /api/skills/create_skill", this::createSkill);
        routes.put("POST /api/skills/update_skill", this::updateSkill);
        routes.put("POST /api/skills/archive_skill", r -> setArchived(r, true));
        routes.put("POST /api/skills/unarchive_skill", r -> setArchived(r, false));
        routes.put("POST /api/class/tags/add", this::addFolder);
        routes.put("POST /api/class/tags/edit", this::editFolder);
        routes.put("POST /api/class/tags/remove", this::removeFolder);
    }

    // ---- helpers ----

    static boolean hasPlan(Store.Person p) {
        return p.plusStatus.equals("trial") || p.plusStatus.equals("paid") || p.plusStatus.equals("paid_monthly");
    }

    static void requirePlan(Store.Person p) {
        if (!hasPlan(p)) {
            throw new ApiError(PLAN_REQUIRED, "plan_required", "Paid Plan Needed",
                    "Skills need the paid plan.");
        }
    }

    /** The class, taught by the caller. */
    Store.ClassRoom taughtClass(Request r, Store.Person teacher) {
        Store.ClassRoom c = server.classFor(r);
        if (!c.teacherIds.contains(teacher.id)) {
            throw StandInApiServer.notFound("class");
        }
        return c;
    }

    Store.Skill ownSkill(Request r, Store.Person teacher) {
        Store.Skill k = store.skills.get(r.required("skill_id"));
        if (k == null || !k.ownerId.equals(teacher.id)) {
            throw StandInApiServer.notFound("skill");
        }
        return k;
    }

    /** The skills the class's teachers own, archived ones too. */
    List<Store.Skill> skillsOfClass(Store.ClassRoom c) {
        List<Store.Skill> out = new ArrayList<>();
        for (Store.Skill k : store.skills.values()) {
            if (c.teacherIds.contains(k.ownerId)) {
                out.add(k);
            }
        }
        return out;
    }

    static Map<String, Object> skill(Store.Skill k) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", k.id);
        m.put("code", k.code);
        m.put("name", k.name);
        m.put("grade_level", k.gradeLevel);
        m.put("is_archived", k.archived);
        m.put("display_name", k.name);
        m.put("description", k.description);
        m.put("subject", k.subject);
        m.put("category", k.category);
        m.put("is_org", false);
        return m;
    }

    /** Skills grouped into sections by list name, in the order the lists first appear. */
    static List<Object> sections(List<Store.Skill> skills) {
        Map<String, List<Object>> byList = new LinkedHashMap<>();
        for (Store.Skill k : skills) {
            byList.computeIfAbsent(k.archived ? ARCHIVED_LIST : k.listName, n -> new ArrayList<>()).add(skill(k));
        }
        List<Object> out = new ArrayList<>();
        byList.forEach((name, objects) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", name);
            m.put("objects", objects);
            out.add(m);
        });
        return out;
    }

    /** Score colours of the class's rating scale; 0 (not rated) is grey. */
    static Map<Integer, String> scoreColors(Store.ClassRoom c) {
        String[] colors = {"#E05B5B", "#F5B041", "#5DADE2", "#58D68D", "#2E86C1", "#1E8449"};
        Map<Integer, String> m = new LinkedHashMap<>();
        m.put(0, "#BDBDBD");
        for (int score = 1; score <= c.skillsRatingScale; score++) {
            m.put(score, colors[Math.min(score, colors.length) - 1]);
        }
        return m;
    }

    /** An item's assessments as the item JSON carries them (skill_id, score, name, color). */
    static List<Object> assessments(Store store, Store.Item i) {
        Map<Integer, String> colors = scoreColors(store.classes.get(i.classId));
        List<Object> out = new ArrayList<>();
        i.assessments.forEach((skillId, score) -> {
            Store.Skill k = store.skills.get(skillId);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("skill_id", skillId);
            m.put("score", score);
            m.put("name", (k == null) ? null : k.name);
            m.put("color", colors.getOrDefault(score, colors.get(0)));
            out.add(m);
        });
        return out;
    }

    static boolean isFor(Store.Item i, String studentId) {
        return i.taggedWithEveryone || i.studentIds.contains(studentId);
    }

    // ---- skills ----

    Object skillLists(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        List<Store.Skill> own = new ArrayList<>();
        List<Store.Skill> archived = new ArrayList<>();
        for (Store.Skill k : store.skills.values()) {
            if (k.ownerId.equals(p.id)) {
                (k.archived ? archived : own).add(k);
            }
        }
        own.addAll(archived);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sections", sections(own));
        return m;
    }

    Object skillsInfo(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Store.ClassRoom c = taughtClass(r, p);
        List<Store.Skill> active = new ArrayList<>();
        for (Store.Skill k : skillsOfClass(c)) {
            if (!k.archived) {
                active.add(k);
            }
        }
        List<Object> assessed = new ArrayList<>();
        String itemId = r.param("item_id");
        if (itemId != null) {
            Store.Item i = store.items.get(itemId);
            if (i == null || !i.classId.equals(c.id)) {
                throw StandInApiServer.notFound("item");
            }
            i.assessments.forEach((skillId, score) -> {
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("skill_id", skillId);
                a.put("score", score);
                assessed.add(a);
            });
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sections", sections(active));
        m.put("assessments", assessed);
        m.put("score_colors", scoreColors(c));
        return m;
    }

    /** update_dict: {"updates":[{"skill_id","score"}...],"deletes":[{"skill_id"}...]} */
    Object updateAssessments(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Store.ClassRoom c = taughtClass(r, p);
        requirePlan(p);
        Store.Item i = store.items.get(r.required("item_id"));
        if (i == null || !i.classId.equals(c.id)) {
            throw StandInApiServer.notFound("item");
        }
        JsonObject dict;
        try {
            dict = JsonParser.parseString(r.required("update_dict")).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new ApiError(StandInApiServer.MISSING_PARAMETER, "bad_update_dict", "Invalid Request",
                    "The update_dict is not valid.");
        }
        Map<String, Integer> scores = new LinkedHashMap<>(i.assessments);
        if (dict.has("updates")) {
            for (JsonElement e : dict.getAsJsonArray("updates")) {
                String skillId = e.getAsJsonObject().get("skill_id").getAsString();
                if (!store.skills.containsKey(skillId)) {
                    throw StandInApiServer.notFound("skill");
                }
                scores.put(skillId, Math.round(e.getAsJsonObject().get("score").getAsFloat()));
            }
        }
        if (dict.has("deletes")) {
            for (JsonElement e : dict.getAsJsonArray("deletes")) {
                scores.remove(e.getAsJsonObject().get("skill_id").getAsString());
            }
        }
        i.assessments = scores;
        i.version++;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("item", server.shapes.item(i, p));
        return m;
    }

    /** filter_val is "subject:NAME" or "grade:LEVEL"; none shows every assessed skill. */
    static boolean matches(Store.Skill k, String filter) {
        if (filter == null) {
            return true;
        }
        return filter.equals("subject:" + k.subject) || filter.equals("grade:" + k.gradeLevel);
    }

    Object grid(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Store.ClassRoom c = taughtClass(r, p);
        String filter = r.param("filter_val");
        String codePrefix = r.param("code_prefix");
        List<Store.Item> items = store.itemsOfClass(c.id);
        List<Store.Skill> shown = new ArrayList<>();
        int total = 0;
        for (Store.Skill k : skillsOfClass(c)) {
            total += k.archived ? 0 : 1;
            boolean assessed = false;
            for (Store.Item i : items) {
                assessed |= i.assessments.containsKey(k.id);
            }
            if (assessed && matches(k, filter) && (codePrefix == null || (k.code != null && k.code.startsWith(codePrefix)))) {
                shown.add(k);
            }
        }
        Map<Integer, String> colors = scoreColors(c);
        List<Object> data = new ArrayList<>();
        for (String studentId : c.studentIds) {
            for (Store.Skill k : shown) {
                int count = 0;
                int sum = 0;
                for (Store.Item i : items) {
                    if (i.assessments.containsKey(k.id) && isFor(i, studentId)) {
                        count++;
                        sum += i.assessments.get(k.id);
                    }
                }
                int score = (count == 0) ? 0 : Math.round((float) sum / count);
                Map<String, Object> cell = new LinkedHashMap<>();
                cell.put("skill_id", k.id);
                cell.put("student_id", studentId);
                cell.put("score", score);
                cell.put("count", count);
                cell.put("display_text", String.valueOf(count));
                cell.put("background_color", (count == 0) ? NO_SCORE_COLOR : colors.get(score));
                data.add(cell);
            }
        }
        List<Object> skills = new ArrayList<>();
        shown.forEach(k -> skills.add(skill(k)));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("skills", Shapes.page(skills, null));
        m.put("students", Shapes.page(server.shapes.people(c.studentIds), null));
        m.put("data", data);
        m.put("total_skill_count", total);
        return m;
    }

    Object gridFilters(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Store.ClassRoom c = taughtClass(r, p);
        Set<String> subjects = new LinkedHashSet<>();
        Set<String> grades = new LinkedHashSet<>();
        int total = 0;
        for (Store.Skill k : skillsOfClass(c)) {
            if (!k.archived) {
                total++;
                if (k.subject != null && !k.subject.isEmpty()) {
                    subjects.add(k.subject);
                }
                if (k.gradeLevel != null && !k.gradeLevel.isEmpty()) {
                    grades.add(k.gradeLevel);
                }
            }
        }
        List<Object> filters = new ArrayList<>();
        filters.add(filterList("Subject", "subject:", subjects));
        filters.add(filterList("Grade", "grade:", grades));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("filters", filters);
        m.put("total_skill_count", total);
        return m;
    }

    static Map<String, Object> filterList(String name, String prefix, Set<String> values) {
        List<Object> list = new ArrayList<>();
        for (String v : values) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("name", v);
            f.put("filter_val", prefix + v);
            list.add(f);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("values", list);
        return m;
    }

    /**
     * The class items assessed on the skill (on any skill without skill_id), for the student if
     * given, newest first.
     */
    Object skillFeed(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Store.ClassRoom c = taughtClass(r, p);
        String skillId = r.param("skill_id");
        if (skillId != null && !store.skills.containsKey(skillId)) {
            throw StandInApiServer.notFound("skill");
        }
        String studentId = r.param("student_id");
        List<Store.Item> out = new ArrayList<>();
        for (Store.Item i : store.itemsOfClass(c.id)) {
            boolean assessed = (skillId == null) ? !i.assessments.isEmpty() : i.assessments.containsKey(skillId);
            if (assessed && (studentId == null || isFor(i, studentId))) {
                out.add(i);
            }
        }
        out.sort(StandInApiServer.NEWEST_FIRST);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("items", server.itemPage(r, out, p));
        return m;
    }

    /** A skill needs a name or a code. */
    static void fill(Store.Skill k, Request r) {
        k.name = r.param("name");
        k.code = r.param("code");
        if (k.name == null && k.code == null) {
            r.required("name");
        }
        k.subject = r.param("subject");
        k.category = r.param("category");
        k.gradeLevel = r.param("grade");
        k.description = r.param("description");
    }

    Object createSkill(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        requirePlan(p);
        Store.Skill k = new Store.Skill();
        fill(k, r);
        k.id = store.newId("skill");
        k.ownerId = p.id;
        k.listName = NEW_SKILLS_LIST;
        store.skills.put(k.id, k);
        return skill(k);
    }

    Object updateSkill(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        requirePlan(p);
        Store.Skill k = ownSkill(r, p);
        Store.Skill edited = new Store.Skill();
        fill(edited, r);
        k.name = edited.name;
        k.code = edited.code;
        k.subject = edited.subject;
        k.category = edited.category;
        k.gradeLevel = edited.gradeLevel;
        k.description = edited.description;
        return StandInApiServer.empty();
    }

    Object setArchived(Request r, boolean archived) {
        Store.Person p = server.callerWithRole(r, "teacher");
        ownSkill(r, p).archived = archived;
        return StandInApiServer.empty();
    }

    // ---- folders ----

    Store.Folder folder(Request r, Store.ClassRoom c) {
        String id = r.required("tag_id");
        for (Store.Folder f : c.folders) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        throw StandInApiServer.notFound("folder");
    }

    Map<String, Object> tag(Store.ClassRoom c, Store.Folder f) {
        int count = 0;
        for (Store.Item i : store.itemsOfClass(c.id)) {
            count += i.folderIds.contains(f.id) ? 1 : 0;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tag_id", f.id);
        m.put("tag_name", f.name);
        m.put("tag_color", f.color);
        m.put("tag_icon_url", null);
        m.put("count", count);
        m.put("tag_type", "default");
        return m;
    }

    Object addFolder(Request r) {
        Store.ClassRoom c = taughtClass(r, server.callerWithRole(r, "teacher"));
        Store.Folder f = new Store.Folder();
        f.name = r.required("tag_name").trim();
        f.color = r.required("tag_color_value");
        f.id = store.newId("tag");
        c.folders.add(f);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tag", tag(c, f));
        m.put("folder_selection_mode", c.folderSelectionMode);
        return m;
    }

    Object editFolder(Request r) {
        Store.ClassRoom c = taughtClass(r, server.callerWithRole(r, "teacher"));
        Store.Folder f = folder(r, c);
        if (r.param("tag_name") == null && r.param("tag_color_value") == null) {
            r.required("tag_name");
        }
        if (r.param("tag_name") != null) {
            f.name = r.param("tag_name").trim();
        }
        if (r.param("tag_color_value") != null) {
            f.color = r.param("tag_color_value");
        }
        return StandInApiServer.empty();
    }

    Object removeFolder(Request r) {
        Store.ClassRoom c = taughtClass(r, server.callerWithRole(r, "teacher"));
        Store.Folder f = folder(r, c);
        c.folders.remove(f);
        for (Store.Item i : store.itemsOfClass(c.id)) {
            i.folderIds.remove(f.id);
        }
        return StandInApiServer.empty();
    }
}
