// Stand-in for the app's web API server: the activities (prompts) endpoints. A teacher creates and
// edits activities (kept in the store), the activity library tells its tabs, and the class's
// Activities tab reads the class's activities.
package apiserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import apiserver.StandInApiServer.Request;

class PromptsApi {

    /** One activity: in the author's library (state "new") or shared to a class. */
    static class Prompt {
        String id;
        String authorId;
        String classId;
        String name;
        String text;
        String teacherNotes;
        String state;
        double createDate;
        Double publishDate;
        boolean assignedToEntireClass;
        List<String> assigneeIds = new ArrayList<>();
        List<String> gradeLevels = new ArrayList<>();
        List<String> folderIds = new ArrayList<>();
        List<String> skillIds = new ArrayList<>();
        List<String> subjectKeywords = new ArrayList<>();
        String exampleItemId;
        String templateItemId;
    }

    private final StandInApiServer server;

    PromptsApi(StandInApiServer server) {
        this.server = server;
        server.routes.put("GET /api/prompt/library_v2/info", this::libraryInfo);
        server.routes.put("POST /api/prompt/add", r -> save(r, null));
        server.routes.put("POST /api/prompt/edit", r -> save(r, r.required("prompt_id")));
        server.routes.put("GET /api/prompt", r -> promptResponse(visiblePrompt(r), server.caller(r)));
        server.routes.put("GET /api/prompt/share/get", r -> promptResponse(visiblePrompt(r), server.caller(r)));
        server.routes.put("GET /api/prompt/feed", this::feed);
        server.routes.put("GET /api/prompt/responses", this::details);
        server.routes.put("POST /api/prompt/archive", r -> setState(r, "archived"));
        server.routes.put("POST /api/prompt/unarchive", r -> setState(r, "published"));
    }

    static List<String> list(String commaSeparated) {
        return (commaSeparated == null) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(commaSeparated.split(",")));
    }

    Prompt visiblePrompt(Request r) {
        Store.Person p = server.caller(r);
        Prompt prompt = server.store.prompts.get(r.required("prompt_id"));
        if (prompt == null || !canSee(prompt, p)) {
            throw StandInApiServer.notFound("activity");
        }
        return prompt;
    }

    boolean canSee(Prompt prompt, Store.Person p) {
        if (prompt.authorId.equals(p.id)) {
            return true;
        }
        Store.ClassRoom c = (prompt.classId == null) ? null : server.store.classes.get(prompt.classId);
        return c != null && (c.teacherIds.contains(p.id)
                || (c.studentIds.contains(p.id) && prompt.assigneeIds.contains(p.id)));
    }

    Object libraryInfo(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        int mine = 0;
        for (Prompt prompt : server.store.prompts.values()) {
            if (prompt.authorId.equals(p.id) && prompt.classId == null) {
                mine++;
            }
        }
        List<Object> tabs = new ArrayList<>();
        tabs.add(tab("community", "/library/community", "Community Library", "Community", 0));
        tabs.add(tab("my_library", "/library/my_library", "My Library", "Mine", mine));
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("person_id", p.id);
        profile.put("public_profile_id", "profile." + p.id);
        profile.put("display_name", p.displayName);
        profile.put("description", "");
        profile.put("library_path", "/library/profile/" + p.id);
        profile.put("grade_levels", new ArrayList<>());
        profile.put("theme", Shapes.theme("theme4", "Ocean", "#337AB7"));
        profile.put("profile_photo_url", server.shapes.photoBase + p.id + ".png");
        Map<String, Object> orgs = new LinkedHashMap<>();
        orgs.put("orgs", Shapes.page(new ArrayList<>(), null));
        orgs.put("districts", Shapes.page(new ArrayList<>(), null));
        List<Object> subjects = new ArrayList<>();
        for (String[] s : new String[][] {{"math", "Math"}, {"reading", "Reading"}, {"science", "Science"}}) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("keyword", s[0]);
            m.put("display_name", s[1]);
            subjects.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("public_profile", profile);
        m.put("tabs", Shapes.page(tabs, null));
        m.put("subjects", Shapes.page(subjects, null));
        m.put("orgs_and_districts", orgs);
        m.put("user_prompt_count", mine);
        m.put("initial_tab_id", "community");
        return m;
    }

    static Map<String, Object> tab(String id, String path, String name, String mobileName, int count) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("page_path", path);
        m.put("display_name", name);
        m.put("mobile_display_name", mobileName);
        m.put("count", count);
        return m;
    }

    /** Creates an activity (promptId null) or edits the caller's own one. */
    Object save(Request r, String promptId) {
        Store.Person p = server.callerWithRole(r, "teacher");
        String classId = r.param("class_id");
        if (classId != null && !server.classFor(r).teacherIds.contains(p.id)) {
            throw StandInApiServer.notFound("class");
        }
        Prompt prompt;
        if (promptId == null) {
            prompt = new Prompt();
            prompt.id = server.store.newId("prompt");
            prompt.authorId = p.id;
            prompt.classId = classId;
            prompt.createDate = Store.now();
        } else {
            prompt = server.store.prompts.get(promptId);
            if (prompt == null || !canSee(prompt, p)) {
                throw StandInApiServer.notFound("activity");
            }
        }
        prompt.name = r.required("name");
        prompt.text = r.param("text");
        prompt.teacherNotes = r.param("teacher_notes");
        prompt.exampleItemId = r.param("example_item_id");
        prompt.templateItemId = r.param("template_item_id");
        prompt.gradeLevels = list(r.param("grade_levels"));
        prompt.skillIds = list(r.param("skill_ids"));
        prompt.subjectKeywords = list(r.param("display_keywords"));
        if (prompt.classId != null) {
            String date = r.param("scheduled_publish_date");
            prompt.publishDate = (date == null) ? null : Double.valueOf(date);
            prompt.folderIds = list(r.param("folder_ids"));
            prompt.assignedToEntireClass = "true".equals(r.param("assigned_to_entire_class"));
            prompt.assigneeIds = prompt.assignedToEntireClass
                    ? new ArrayList<>(server.store.classes.get(prompt.classId).studentIds) : list(r.param("assignee_ids"));
            prompt.state = (prompt.publishDate != null && prompt.publishDate > Store.now()) ? "scheduled" : "published";
        } else {
            prompt.state = "new";
        }
        server.store.prompts.put(prompt.id, prompt);
        return promptResponse(prompt, p);
    }

    Map<String, Object> promptResponse(Prompt prompt, Store.Person viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("prompt", shape(prompt, viewer));
        return m;
    }

    Map<String, Object> shape(Prompt prompt, Store.Person viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("prompt_id", prompt.id);
        m.put("name", prompt.name);
        m.put("text", prompt.text);
        m.put("teacher_notes", prompt.teacherNotes);
        m.put("class_id", prompt.classId);
        m.put("create_date", prompt.createDate);
        m.put("publish_date", prompt.publishDate);
        m.put("state", prompt.state);
        m.put("author", server.shapes.personBrief(server.store.people.get(prompt.authorId)));
        m.put("grade_levels", prompt.gradeLevels);
        m.put("is_shared", prompt.classId != null);
        if (prompt.classId != null) {
            List<Object> assignees = new ArrayList<>();
            for (String id : prompt.assigneeIds) {
                assignees.add(server.shapes.personBrief(server.store.people.get(id)));
            }
            m.put("assignee_ids", Shapes.page(new ArrayList<>(prompt.assigneeIds), null));
            m.put("assignees", Shapes.page(assignees, null));
            m.put("assigned_to_entire_class", prompt.assignedToEntireClass);
            List<String> respondentIds = new ArrayList<>();
            int approved = 0;
            for (Store.Item i : responses(prompt, null)) {
                approved += (i.approvalStatus == 1) ? 1 : 0;
                if (!respondentIds.contains(i.authorId)) {
                    respondentIds.add(i.authorId);
                }
            }
            List<Object> respondents = new ArrayList<>();
            for (String id : respondentIds) {
                respondents.add(server.shapes.personBrief(server.store.people.get(id)));
            }
            m.put("respondent_ids", Shapes.page(respondentIds, null));
            m.put("respondents", Shapes.page(respondents, null));
            m.put("has_respondents", !respondentIds.isEmpty());
            m.put("approved_response_count", approved);
            m.put("unapproved_response_count", responses(prompt, null).size() - approved);
            m.put("assignees_without_response_count", prompt.assigneeIds.size() - respondentIds.size());
        }
        List<Object> subjects = new ArrayList<>();
        for (String k : prompt.subjectKeywords) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("keyword", k);
            s.put("display_name", k);
            subjects.add(s);
        }
        m.put("subjects", Shapes.page(subjects, null));
        m.put("skills", Shapes.page(new ArrayList<>(), null));
        m.put("tags", Shapes.page(new ArrayList<>(), null));
        m.put("collections", Shapes.page(new ArrayList<>(), null));
        m.put("library_audiences", Shapes.page(new ArrayList<>(), null));
        boolean author = prompt.authorId.equals(viewer.id);
        Map<String, Object> permissions = new LinkedHashMap<>();
        permissions.put("can_edit", author);
        permissions.put("can_copy_edit", true);
        permissions.put("can_print", true);
        permissions.put("can_get_share_link", author);
        permissions.put("can_submit_to_community_library", author);
        permissions.put("can_share_to_org_library", false);
        m.put("permissions", permissions);
        m.put("can_share", author);
        return m;
    }

    /** The items that respond to the activity (of one student, or of all when studentId is null). */
    List<Store.Item> responses(Prompt prompt, String studentId) {
        List<Store.Item> out = new ArrayList<>();
        for (Store.Item i : server.store.items.values()) {
            if (prompt.id.equals(i.promptId) && i.approvalStatus != -2 && (studentId == null || i.authorId.equals(studentId))) {
                out.add(i);
            }
        }
        return out;
    }

    /** The activity with each assigned student's responses, for its teachers. */
    Object details(Request r) {
        Store.Person p = server.caller(r);
        Prompt prompt = visiblePrompt(r);
        Store.ClassRoom c = (prompt.classId == null) ? null : server.store.classes.get(prompt.classId);
        if (c == null || !c.teacherIds.contains(p.id)) {
            throw StandInApiServer.notFound("activity");
        }
        List<Object> assignees = new ArrayList<>();
        for (String id : prompt.assigneeIds) {
            Store.Person s = server.store.people.get(id);
            List<Object> items = new ArrayList<>();
            for (Store.Item i : responses(prompt, id)) {
                items.add(server.shapes.item(i, p));
            }
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("person_id", s.id);
            a.put("profile_photo", server.shapes.photoBase + s.id + ".png");
            a.put("first_name", s.firstName);
            a.put("last_name", s.lastName);
            a.put("display_name", s.displayName);
            a.put("create_date", s.createDate);
            a.put("is_student_override", false);
            a.put("responses", Shapes.page(items, null));
            boolean approved = !items.isEmpty() && responses(prompt, id).get(0).approvalStatus == 1;
            a.put("response_status", items.isEmpty() ? "no_response" : approved ? "approved" : "awaiting_approval");
            assignees.add(a);
        }
        Map<String, Object> m = promptResponse(prompt, p);
        m.put("assignees", assignees);
        return m;
    }

    /** Archives or unarchives an activity of a class the caller teaches. */
    Object setState(Request r, String state) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Prompt prompt = visiblePrompt(r);
        Store.ClassRoom c = (prompt.classId == null) ? null : server.store.classes.get(prompt.classId);
        if (c == null || !c.teacherIds.contains(p.id)) {
            throw StandInApiServer.notFound("activity");
        }
        prompt.state = state;
        return promptResponse(prompt, p);
    }

    /** The class's activities: a teacher's in the asked states, a student's those assigned to them. */
    Object feed(Request r) {
        Store.Person p = server.caller(r);
        Store.ClassRoom c = server.classFor(r);
        boolean teacher = c.teacherIds.contains(p.id);
        if (!teacher && !c.studentIds.contains(p.id)) {
            throw StandInApiServer.notFound("class");
        }
        List<String> states = list(r.param("prompt_states"));
        List<Object> out = new ArrayList<>();
        int assigned = 0;
        for (Prompt prompt : server.store.prompts.values()) {
            if (!c.id.equals(prompt.classId)) {
                continue;
            }
            if (teacher ? (!states.isEmpty() && !states.contains(prompt.state))
                    : !("published".equals(prompt.state) && prompt.assigneeIds.contains(p.id))) {
                continue;
            }
            String folderId = r.param("folder_id");
            if (folderId != null && !prompt.folderIds.contains(folderId)) {
                continue;
            }
            assigned++;
            out.add(0, shape(prompt, p));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("prompts", Shapes.page(out, null));
        m.put("assigned_prompt_count", assigned);
        m.put("last_key", null);
        return m;
    }
}
