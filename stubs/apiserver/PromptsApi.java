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
        String submissionStatus = "not_submitted";  // the community library submission
        List<String> orgIds = new ArrayList<>();    // the school libraries it is shared to
        boolean inLibrary;                          // in the community library, seen by all teachers
    }

    /** A teacher's collection of activities. */
    static class Collection {
        String id;
        String authorId;
        String name;
        String description;
        String theme = "theme4";
        List<String> promptIds = new ArrayList<>();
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
        server.routes.put("POST /api/prompt/library_v2/bookmark_prompt", this::bookmark);
        server.routes.put("POST /api/prompt/create_class_copies", this::classCopies);
        server.routes.put("GET /api/prompt/share/links", this::shareLinks);
        server.routes.put("POST /api/prompt/library_v2/submission/submit_prompt", r -> submitted(submission(r, "waiting_for_approval"), server.caller(r), "Community Library"));
        server.routes.put("POST /api/prompt/library_v2/submission/remove_prompt", r -> promptResponse(submission(r, "not_submitted"), server.caller(r)));
        server.routes.put("POST /api/prompt/add_to_school_library", r -> submitted(orgLibrary(r, true), server.caller(r), "school library"));
        server.routes.put("POST /api/prompt/remove_from_school_library", r -> promptResponse(orgLibrary(r, false), server.caller(r)));
        server.routes.put("GET /api/prompt/student_link/info", this::studentLinkInfo);
        server.routes.put("POST /api/prompt/delete", this::delete);
        server.routes.put("POST /api/prompt/to_pdf", this::toPdf);
        server.routes.put("POST /api/prompt/update_tags", this::updateFolders);
        server.routes.put("GET /api/prompt/calendar/count", this::calendarCounts);
        server.routes.put("GET /api/prompt/calendar/prompts", this::feedForDate);
        server.routes.put("POST /api/prompt/create_user_copy", this::userCopy);
        server.routes.put("POST /api/prompt/library_v2/unbookmark_prompt", this::unbookmark);
        server.routes.put("GET /api/prompt/collection/user_collections", this::collections);
        server.routes.put("POST /api/prompt/collection/new", this::newCollection);
        server.routes.put("GET /api/prompt/collection", r -> collectionResponse(null, ownCollection(r), server.caller(r)));
        server.routes.put("POST /api/prompt/collection/add_prompt", r -> collect(r, true));
        server.routes.put("POST /api/prompt/collection/remove_prompt", r -> collect(r, false));
        server.routes.put("POST /api/prompt/collection/edit", this::editCollection);
        server.routes.put("POST /api/prompt/collection/delete", this::deleteCollection);
        server.routes.put("POST /api/profile/edit", this::editProfile);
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
        if (prompt.authorId.equals(p.id) || (prompt.inLibrary && p.roles.contains("teacher"))) {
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
        tabs.add(tab("community", "pages/activity_library/community", "Community Library", "Community", 0));
        tabs.add(tab("my_library", "pages/activity_library/my_library", "My Library", "Mine", mine));
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("person_id", p.id);
        profile.put("public_profile_id", "profile." + p.id);
        profile.put("display_name", p.displayName);
        profile.put("description", "");
        profile.put("library_path", "pages/activity_library/profile/" + p.id);
        profile.put("grade_levels", new ArrayList<>());
        profile.put("theme", Shapes.theme("theme4", "Ocean", "#337AB7"));
        profile.put("profile_photo_url", server.shapes.photoBase + p.id + ".png");
        Map<String, Object> orgs = new LinkedHashMap<>();
        List<Object> schools = new ArrayList<>();
        p.schools.forEach((id, name) -> schools.add(Map.of("object_id", id, "display_name", name)));
        orgs.put("orgs", Shapes.page(schools, null));
        orgs.put("districts", Shapes.page(new ArrayList<>(), null));
        List<Object> subjects = new ArrayList<>();
        for (String[] s : new String[][] {{"math", "Math"}, {"reading", "Reading"}, {"science", "Science"}}) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("keyword", s[0]);
            m.put("display_name", s[1]);
            subjects.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        profile.putAll(server.store.publicProfiles.getOrDefault(p.id, new LinkedHashMap<>()));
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
            List<Store.Item> responses = responses(prompt, null);
            for (Store.Item i : responses) {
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
            m.put("unapproved_response_count", responses.size() - approved);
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
        List<Object> tags = new ArrayList<>();
        Store.ClassRoom room = (prompt.classId == null) ? null : server.store.classes.get(prompt.classId);
        for (Store.Folder f : (room == null) ? new ArrayList<Store.Folder>() : room.folders) {
            if (prompt.folderIds.contains(f.id)) {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("tag_id", f.id);
                t.put("tag_name", f.name);
                t.put("tag_color", f.color);
                t.put("tag_type", "default");
                tags.add(t);
            }
        }
        m.put("tags", Shapes.page(tags, null));
        m.put("community_submission_status", prompt.submissionStatus);
        m.put("orgs_shared_with", prompt.orgIds);
        m.put("collections", Shapes.page(new ArrayList<>(), null));
        m.put("library_audiences", Shapes.page(prompt.orgIds.isEmpty() ? new ArrayList<>() : List.of("org"), null));
        boolean author = prompt.authorId.equals(viewer.id);
        Map<String, Object> permissions = new LinkedHashMap<>();
        permissions.put("can_edit", author);
        permissions.put("can_copy_edit", true);
        permissions.put("can_print", true);
        permissions.put("can_get_share_link", author);
        permissions.put("can_submit_to_community_library", author);
        permissions.put("can_share_to_org_library", author && !viewer.schools.isEmpty());
        m.put("permissions", permissions);
        m.put("can_share", author);
        return m;
    }

    /** The items that respond to the activity (of one student, or of all when studentId is null), newest first. */
    List<Store.Item> responses(Prompt prompt, String studentId) {
        List<Store.Item> out = new ArrayList<>();
        for (Store.Item i : server.store.items.values()) {
            if (prompt.id.equals(i.promptId) && i.approvalStatus != -2 && (studentId == null || i.authorId.equals(studentId))) {
                out.add(i);
            }
        }
        out.sort(StandInApiServer.NEWEST_FIRST);
        return out;
    }

    /** The activity with each assigned student's responses, for its teachers; an assigned student gets only their own. */
    Object details(Request r) {
        Store.Person p = server.caller(r);
        Prompt prompt = visiblePrompt(r);
        Store.ClassRoom c = (prompt.classId == null) ? null : server.store.classes.get(prompt.classId);
        boolean teacher = c != null && c.teacherIds.contains(p.id);
        if (!teacher && (c == null || !prompt.assigneeIds.contains(p.id))) {
            throw StandInApiServer.notFound("activity");
        }
        List<Object> assignees = new ArrayList<>();
        for (String id : prompt.assigneeIds) {
            if (!teacher && !id.equals(p.id)) {
                continue;
            }
            Store.Person s = server.store.people.get(id);
            List<Object> items = new ArrayList<>();
            boolean waiting = false;
            for (Store.Item i : responses(prompt, id)) {
                items.add(server.shapes.item(i, p));
                waiting |= i.approvalStatus == 0;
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
            a.put("response_status", items.isEmpty() ? "no_response" : waiting ? "awaiting_approval" : "approved");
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

    // ---- Bookmark, assign to classes, share links, library submissions ----

    /** A copy of the activity in the caller's own library. */
    Prompt copyFor(Prompt from, Store.Person p) {
        Prompt copy = new Prompt();
        copy.id = server.store.newId("prompt");
        copy.authorId = p.id;
        copy.name = from.name;
        copy.text = from.text;
        copy.teacherNotes = from.teacherNotes;
        copy.state = "new";
        copy.createDate = Store.now();
        copy.gradeLevels = new ArrayList<>(from.gradeLevels);
        copy.skillIds = new ArrayList<>(from.skillIds);
        copy.subjectKeywords = new ArrayList<>(from.subjectKeywords);
        copy.exampleItemId = from.exampleItemId;
        copy.templateItemId = from.templateItemId;
        server.store.prompts.put(copy.id, copy);
        return copy;
    }

    /** Saves a library activity to the teacher's own library (a copy the teacher owns). */
    Object bookmark(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Prompt copy = copyFor(visiblePrompt(r), p);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("duplicated_prompt", shape(copy, p));
        m.put("library_info", libraryInfo(r));
        return m;
    }

    /** Copies the activity into each class of the map {"classId": true | ["studentId", ...]}, now or on a date. */
    Object classCopies(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Prompt from = visiblePrompt(r);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        Map<?, ?> assignees = gson.fromJson(r.required("assignee_ids_map"), Map.class);
        Map<?, ?> folders = (r.param("tag_ids_map") == null) ? new LinkedHashMap<>() : gson.fromJson(r.param("tag_ids_map"), Map.class);
        String date = r.param("scheduled_publish_date");
        for (Map.Entry<?, ?> e : assignees.entrySet()) {
            Store.ClassRoom c = server.store.classes.get(String.valueOf(e.getKey()));
            if (c == null || !c.teacherIds.contains(p.id)) {
                throw StandInApiServer.notFound("class");
            }
            Prompt copy = copyFor(from, p);
            copy.classId = c.id;
            copy.assignedToEntireClass = Boolean.TRUE.equals(e.getValue());
            copy.assigneeIds = new ArrayList<>(c.studentIds);
            if (!copy.assignedToEntireClass) {
                copy.assigneeIds.retainAll((List<?>) e.getValue());
            }
            Object f = folders.get(c.id);
            copy.folderIds = (f instanceof List) ? new ArrayList<>(list(String.join(",", (List<String>) f))) : new ArrayList<>();
            copy.publishDate = (date == null) ? Store.now() : Double.valueOf(date);
            copy.state = (copy.publishDate > Store.now()) ? "scheduled" : "published";
        }
        return StandInApiServer.empty();
    }

    /** The activity's links: its page, embed code and (shared to a class) the student link /a/<prompt id>. */
    Object shareLinks(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Prompt prompt = visiblePrompt(r);
        String link = SHARE_PREFIX + "prompt/" + prompt.id;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("link", link);
        body.put("embed", "<iframe src=\"" + link + "/embed\" width=\"600\" height=\"400\"></iframe>");
        body.put("text", prompt.name + " " + link);
        body.put("student_link", (prompt.classId == null) ? null : SHARE_PREFIX + "a/" + prompt.id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("share_body", body);
        return m;
    }

    static final String SHARE_PREFIX = "https://latest.seesaw.me/";  // the app's link host (its manifest opens /a/ links)

    /** The caller's own activity, for submitting to or removing from the community library. */
    Prompt submission(Request r, String status) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Prompt prompt = visiblePrompt(r);
        if (!prompt.authorId.equals(p.id)) {
            throw StandInApiServer.notFound("activity");
        }
        if (status.equals("waiting_for_approval")) {
            prompt.gradeLevels = list(r.param("grade_levels"));
            prompt.subjectKeywords = list(r.param("subjects"));
        }
        prompt.submissionStatus = status;
        return prompt;
    }

    Map<String, Object> submitted(Prompt prompt, Store.Person p, String library) {
        Map<String, Object> m = promptResponse(prompt, p);
        m.put("success_title", "Submitted");
        m.put("success_message", "\"" + prompt.name + "\" was sent to the " + library + ".");
        return m;
    }

    /** Shares the caller's own activity to (or takes it from) the listed school and district libraries. */
    Prompt orgLibrary(Request r, boolean add) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Prompt prompt = visiblePrompt(r);
        if (!prompt.authorId.equals(p.id)) {
            throw StandInApiServer.notFound("activity");
        }
        prompt.orgIds = add ? list(r.param("orgs_shared_with")) : new ArrayList<>();
        if (add) {
            prompt.orgIds.addAll(list(r.param("districts_shared_with")));
            prompt.gradeLevels = list(r.param("grade_levels"));
            prompt.subjectKeywords = list(r.param("subjects"));
        }
        return prompt;
    }

    /** A student link /a/<prompt id> opens the activity for a student it is assigned to (or its teacher). */
    Object studentLinkInfo(Request r) {
        Store.Person p = server.caller(r);
        Prompt prompt = server.store.prompts.get(r.required("link_id"));
        if (prompt == null || prompt.classId == null || !canSee(prompt, p)) {
            throw StandInApiServer.notFound("activity");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("action", "open_prompt_details");
        m.put("prompt_id", prompt.id);
        m.put("class_id", prompt.classId);
        m.put("response_item_id", null);
        return m;
    }

    // ---- Delete, export, folders, calendar ----

    /** The activity of a class the caller teaches (or the caller's own library activity). */
    Prompt teacherPrompt(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Prompt prompt = visiblePrompt(r);
        Store.ClassRoom c = (prompt.classId == null) ? null : server.store.classes.get(prompt.classId);
        if (c == null ? !prompt.authorId.equals(p.id) : !c.teacherIds.contains(p.id)) {
            throw StandInApiServer.notFound("activity");
        }
        return prompt;
    }

    Object delete(Request r) {
        server.store.prompts.remove(teacherPrompt(r).id);
        return StandInApiServer.empty();
    }

    /** A one-page PDF of the activity's title and instructions, served from /files/. */
    Object toPdf(Request r) {
        server.caller(r);
        Prompt prompt = visiblePrompt(r);
        String text = (prompt.name + ": " + (prompt.text == null ? "" : prompt.text))
                .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 12 Tf 50 740 Td (" + text + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        ItemActionsApi.write(out, "%PDF-1.4\n");
        for (int k = 0; k < objs.length; k++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            ItemActionsApi.write(out, (k + 1) + " 0 obj\n" + objs[k] + "\nendobj\n");
        }
        int at = out.size();
        ItemActionsApi.write(out, xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + at + "\n%%EOF\n");
        String name = server.store.newId("pdf") + ".pdf";
        server.store.files.put(name, out.toByteArray());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", "http://127.0.0.1:" + server.getPort() + "/files/" + name);
        return m;
    }

    /** Adds and removes the class's folders on the activity. */
    Object updateFolders(Request r) {
        Prompt prompt = teacherPrompt(r);
        Store.ClassRoom c = server.store.classes.get(prompt.classId);
        for (String id : list(r.param("added_tag_id_list"))) {
            boolean known = false;
            for (Store.Folder f : (c == null) ? new ArrayList<Store.Folder>() : c.folders) {
                known |= f.id.equals(id);
            }
            if (!known) {
                throw StandInApiServer.notFound("folder");
            }
            if (!prompt.folderIds.contains(id)) {
                prompt.folderIds.add(id);
            }
        }
        prompt.folderIds.removeAll(list(r.param("removed_tag_id_list")));
        return promptResponse(prompt, server.caller(r));
    }

    /** The day (epoch seconds of its start, UTC, as the journal's calendar counts) of a time in epoch seconds. */
    static long day(double epochSeconds) {
        return ((long) epochSeconds) / 86400 * 86400;
    }

    List<Prompt> calendarPrompts(Request r) {
        Store.Person p = server.caller(r);
        Store.ClassRoom c = server.classFor(r);
        if (!c.teacherIds.contains(p.id) && !c.studentIds.contains(p.id)) {
            throw StandInApiServer.notFound("class");
        }
        List<Prompt> out = new ArrayList<>();
        for (Prompt prompt : server.store.prompts.values()) {
            if (c.id.equals(prompt.classId) && "published".equals(prompt.state) && prompt.publishDate != null
                    && canSee(prompt, p) && (r.param("tag_id") == null || prompt.folderIds.contains(r.param("tag_id")))
                    && (r.param("student_id") == null || prompt.assigneeIds.contains(r.param("student_id")))) {
                out.add(prompt);
            }
        }
        return out;
    }

    Object calendarCounts(Request r) {
        Map<Long, Integer> counts = new java.util.TreeMap<>();
        for (Prompt prompt : calendarPrompts(r)) {
            counts.merge(day(prompt.publishDate), 1, Integer::sum);
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Long, Integer> e : counts.entrySet()) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("timestamp", e.getKey());
            d.put("count", e.getValue());
            out.add(d);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("counts", Shapes.page(out, null));
        return m;
    }

    /** The activities published on the day of the timestamp (epoch seconds; milliseconds are read as such too). */
    Object feedForDate(Request r) {
        double t = Double.parseDouble(r.required("timestamp"));
        long want = day(t > 1e11 ? t / 1000 : t);
        Store.Person p = server.caller(r);
        List<Object> out = new ArrayList<>();
        for (Prompt prompt : calendarPrompts(r)) {
            if (day(prompt.publishDate) == want) {
                // The day's list shows each activity's preview picture.
                Map<String, Object> m = shape(prompt, p);
                m.put("preview_item", Map.of("item_id", prompt.id + "-preview", "primary_item_type", "image",
                        "rear_image_url", server.shapes.photoBase + "prompt-" + prompt.id + ".png"));
                out.add(m);
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("prompts", Shapes.page(out, null));
        m.put("assigned_prompt_count", out.size());
        m.put("last_key", null);
        return m;
    }

    // ---- Copies and collections ----

    Object userCopy(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("duplicated_prompt", shape(copyFor(visiblePrompt(r), p), p));
        return m;
    }

    /** Takes the caller's own library copy out of the library. */
    Object unbookmark(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Prompt prompt = visiblePrompt(r);
        if (!prompt.authorId.equals(p.id) || prompt.classId != null) {
            throw StandInApiServer.notFound("activity");
        }
        server.store.prompts.remove(prompt.id);
        server.store.promptCollections.values().forEach(c -> c.promptIds.remove(prompt.id));
        return StandInApiServer.empty();
    }

    Map<String, Object> collectionShape(Collection c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("prompt_collection_id", c.id);
        m.put("name", c.name);
        m.put("description", c.description);
        m.put("prompt_ids", Shapes.page(new ArrayList<>(c.promptIds), null));
        m.put("prompt_count", c.promptIds.size());
        m.put("theme", Shapes.theme(c.theme, "Ocean", "#337AB7"));
        m.put("author_id", c.authorId);
        return m;
    }

    Map<String, Object> collectionResponse(Prompt prompt, Collection c, Store.Person p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("prompt", (prompt == null) ? null : shape(prompt, p));
        m.put("prompt_collection", collectionShape(c));
        return m;
    }

    Object collections(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        List<Object> out = new ArrayList<>();
        for (Collection c : server.store.promptCollections.values()) {
            if (c.authorId.equals(p.id)) {
                out.add(collectionShape(c));
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("prompt_collections", Shapes.page(out, null));
        return m;
    }

    Object newCollection(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Collection c = new Collection();
        c.id = server.store.newId("collection");
        c.authorId = p.id;
        c.name = r.required("name").trim();
        c.description = r.param("description");
        server.store.promptCollections.put(c.id, c);
        return collectionResponse(null, c, p);
    }

    Collection ownCollection(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Collection c = server.store.promptCollections.get(r.required("prompt_collection_id"));
        if (c == null || !c.authorId.equals(p.id)) {
            throw StandInApiServer.notFound("collection");
        }
        return c;
    }

    Object collect(Request r, boolean add) {
        Collection c = ownCollection(r);
        Prompt prompt = visiblePrompt(r);
        c.promptIds.remove(prompt.id);
        if (add) {
            c.promptIds.add(prompt.id);
        }
        return collectionResponse(prompt, c, server.caller(r));
    }

    Object editCollection(Request r) {
        Collection c = ownCollection(r);
        c.name = r.required("name").trim();
        c.description = r.param("description");
        c.theme = (r.param("theme") == null) ? c.theme : r.param("theme");
        return collectionResponse(null, c, server.caller(r));
    }

    Object deleteCollection(Request r) {
        server.store.promptCollections.remove(ownCollection(r).id);
        return StandInApiServer.empty();
    }

    /**
     * The library's web pages (/pages/activity_library/...): a plain stand-in page that lists the
     * community library's activities; the real pages call the app's androidBridge from their buttons.
     */
    static void libraryPage(StandInApiServer s, com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
        StringBuilder html = new StringBuilder("<html><body><p>Stand-in for the activity library page "
                + ex.getRequestURI().getPath() + "</p><ul>");
        synchronized (s.store) {
            for (Prompt prompt : s.store.prompts.values()) {
                if (prompt.inLibrary) {
                    html.append("<li>").append(prompt.name).append("</li>");
                }
            }
        }
        byte[] body = html.append("</ul></body></html>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html");
        ex.sendResponseHeaders(200, body.length);
        try (java.io.OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** The teacher's own public profile: name, about text, theme and (a multipart part) photo, kept. */
    Object editProfile(Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        if (!("profile." + p.id).equals(r.required("public_profile_id"))) {
            throw StandInApiServer.notFound("public profile");
        }
        Map<String, Object> edits = server.store.publicProfiles.computeIfAbsent(p.id, k -> new LinkedHashMap<>());
        edits.put("display_name", r.required("name").trim());
        edits.put("description", (r.param("description") == null) ? "" : r.param("description"));
        if (r.param("theme") != null) {
            String[] t = ClassesApi.theme(r.param("theme"));
            edits.put("theme", Shapes.theme(t[0], t[1], t[2]));
        }
        byte[] photo = ItemActionsApi.part(r, "profile_photo");
        if (photo != null && photo.length > 0) {
            String name = server.store.newId("profile") + ".png";
            server.store.files.put(name, photo);
            edits.put("profile_photo_url", "http://127.0.0.1:" + server.getPort() + "/files/" + name);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("public_profile", ((Map<?, ?>) libraryInfo(r)).get("public_profile"));
        return m;
    }
}
