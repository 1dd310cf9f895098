// Stand-in for the app's web API server: acting on journal items (likes, comments, machine
// translation, the parent's question email, editing/re-dating/copying/deleting/exporting items,
// approving pending items and comments, teachers' private notes). Machine translation can't be had:
// a "translation" here is the text marked with its language pair, e.g. "[es>en] Hola".
package apiserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import apiserver.StandInApiServer.ApiError;
import apiserver.StandInApiServer.Request;

class ItemActionsApi {
    private final StandInApiServer server;
    private final Store store;

    ItemActionsApi(StandInApiServer server) {
        this.server = server;
        this.store = server.store;
        Map<String, StandInApiServer.Handler> r = server.routes;
        r.put("POST /api/item/add_like", q -> like(q, true));
        r.put("POST /api/item/remove_like", q -> like(q, false));
        r.put("POST /api/item/add_comment", this::addComment);
        r.put("POST /api/item/delete_comment", this::deleteComment);
        r.put("POST /api/class/bulk_approve_items_v3", this::bulkApprove);
        r.put("POST /api/class/send_back_as_draft_item", this::sendBackAsDraft);
        r.put("GET /api/translate/item/comments", this::translateComments);
        r.put("GET /api/translate/comment", this::translateComment);
        r.put("GET /api/translate/item_and_comments", this::translateItemAndComments);
        r.put("GET /api/item/get_parent_question_email", this::parentQuestionEmail);
        r.put("POST /api/item/update_person_tags", this::editPeopleTags);
        r.put("POST /api/item/update_create_date", this::updateDate);
        r.put("POST /api/item/duplicate_v2", this::duplicate);
        r.put("POST /api/item/delete", this::deleteItem);
        r.put("POST /api/item/to_pdf", this::exportToPdf);
        r.put("GET /api/item/private_notes", this::privateNotes);
        r.put("POST /api/item/private_notes/add", this::addPrivateNote);
        r.put("POST /api/item/private_notes/edit", this::editPrivateNote);
        r.put("POST /api/item/private_notes/remove", this::deletePrivateNote);
        r.put("POST /api/item/update_item_tags", this::editFolderTags);
    }

    // ---- helpers ----

    /** The item the caller may see, from item_id. */
    Store.Item itemFor(Request q, Store.Person p) {
        Store.Item i = store.items.get(q.required("item_id"));
        if (i == null || !server.visible(i, store.classes.get(i.classId), p)) {
            throw StandInApiServer.notFound("item");
        }
        return i;
    }

    Store.Item itemAsTeacher(Request q, Store.Person p) {
        Store.Item i = itemFor(q, p);
        if (!teaches(p, i)) {
            throw new ApiError(StandInApiServer.WRONG_ROLE, "wrong_role", "Not Allowed", "Only the class's teachers may do this.");
        }
        return i;
    }

    boolean teaches(Store.Person p, Store.Item i) {
        return store.classes.get(i.classId).teacherIds.contains(p.id);
    }

    /** The person acting: user_id (a student picked on a shared device, whose token is the class's device) or the caller. */
    Store.Person actor(Request q, Store.Person caller, Store.Item i) {
        String id = q.param("user_id");
        if (id == null || id.equals(caller.id)) {
            return caller;
        }
        Store.ClassRoom c = store.classes.get(i.classId);
        if (!c.studentIds.contains(id) || !(c.teacherIds.contains(caller.id) || c.studentIds.contains(caller.id) || caller.id.equals(c.deviceId))) {
            throw StandInApiServer.notFound("person");
        }
        return store.people.get(id);
    }

    Map<String, Object> one(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    static String translate(String text, String from, String to) {
        return "[" + from + ">" + to + "] " + text;
    }

    /** The file part named audio_file of a multipart body, kept by the server under /files/. */
    String keepAudio(Request q) {
        byte[] data = part(q, "audio_file");
        if (data == null) {
            throw new ApiError(StandInApiServer.MISSING_PARAMETER, "missing_parameter", "Missing Information",
                    "The request is missing audio_file.");
        }
        String name = store.newId("audio") + ".m4a";
        store.files.put(name, data);
        return "http://127.0.0.1:" + server.getPort() + "/files/" + name;
    }

    /** A part of a multipart/form-data body, or null. */
    static byte[] part(Request q, String name) {
        if (q.contentType == null || !q.contentType.contains("boundary=") || q.body == null) {
            return null;
        }
        String boundary = q.contentType.substring(q.contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String all = new String(q.body, StandardCharsets.ISO_8859_1);
        String s = new String(sep, StandardCharsets.ISO_8859_1);
        for (String chunk : all.split(java.util.regex.Pattern.quote(s))) {
            int head = chunk.indexOf("\r\n\r\n");
            if (head < 0 || !chunk.substring(0, head).contains("name=\"" + name + "\"")) {
                continue;
            }
            String content = chunk.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    /** A form value sent either in the query or as a multipart part. */
    static String value(Request q, String name) {
        String v = q.param(name);
        if (v == null) {
            byte[] b = part(q, name);
            v = (b == null) ? null : new String(b, StandardCharsets.UTF_8).trim();
        }
        return (v == null || v.isEmpty()) ? null : v;
    }

    /** Serves the files the server keeps (recorded comments and notes, exported PDFs). */
    static void serveFile(StandInApiServer s, HttpExchange ex) throws IOException {
        byte[] data;
        synchronized (s.store) {
            data = s.store.files.get(ex.getRequestURI().getPath().substring("/files/".length()));
        }
        if (data == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", ex.getRequestURI().getPath().endsWith(".pdf") ? "application/pdf" : "audio/mp4");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    // ---- items, likes, comments ----

    Object like(Request q, boolean like) {
        Store.Person p = server.caller(q);
        Store.Item i = itemFor(q, p);
        Store.Person who = actor(q, p, i);
        if (like) {
            i.likedBy.add(who.id);
        } else {
            i.likedBy.remove(who.id);
        }
        return StandInApiServer.empty();
    }

    Object addComment(Request q) {
        Store.Person p = server.caller(q);
        String itemId = value(q, "item_id");
        q.params.put("item_id", itemId == null ? "" : itemId);
        Store.Item i = itemFor(q, p);
        Store.Person who = actor(q, p, i);
        Store.ClassRoom c = store.classes.get(i.classId);
        Store.Comment k = new Store.Comment();
        if ("audio".equals(q.param("type"))) {
            k.type = "audio";
            k.audioUrl = keepAudio(q);
            String d = value(q, "audio_duration");
            k.audioDuration = (d == null) ? 0 : Double.parseDouble(d);
        } else {
            k.text = q.required("comment_text");
        }
        boolean teacher = c.teacherIds.contains(who.id);
        boolean student = c.studentIds.contains(who.id);
        k.approved = teacher || (student ? !c.studentCommentsRequireApproval : !c.commentsRequireApproval);
        k.id = store.newId("comment");
        k.itemId = i.id;
        k.authorId = who.id;
        k.createDate = Store.now();
        i.comments.add(k);
        return server.shapes.item(i, p);
    }

    Store.Comment comment(Store.Item i, String id) {
        for (Store.Comment k : i.comments) {
            if (k.id.equals(id)) {
                return k;
            }
        }
        throw StandInApiServer.notFound("comment");
    }

    Object deleteComment(Request q) {
        Store.Person p = server.caller(q);
        Store.Item i = itemFor(q, p);
        Store.Comment k = comment(i, q.required("comment_id"));
        if (!teaches(p, i) && !k.authorId.equals(p.id)) {
            throw new ApiError(StandInApiServer.WRONG_ROLE, "wrong_role", "Not Allowed", "You may not delete this comment.");
        }
        i.comments.remove(k);
        return StandInApiServer.empty();
    }

    // ---- approval ----

    Object bulkApprove(Request q) {
        Store.Person p = server.caller(q);
        Store.ClassRoom c = server.classFor(q);
        if (!c.teacherIds.contains(p.id)) {
            throw new ApiError(StandInApiServer.WRONG_ROLE, "wrong_role", "Not Allowed", "Only the class's teachers may approve.");
        }
        List<?> infos = new com.google.gson.Gson().fromJson(q.required("item_approval_info"), List.class);
        for (Object o : infos) {
            String id = String.valueOf(((Map<?, ?>) o).get("obj_id"));
            Store.Item i = store.items.get(id);
            if (i != null && i.classId.equals(c.id)) {
                i.approvalStatus = 1;
                continue;
            }
            boolean found = false;
            for (Store.Item it : store.itemsOfClass(c.id)) {
                for (Store.Comment k : it.comments) {
                    if (k.id.equals(id)) {
                        k.approved = true;
                        found = true;
                    }
                }
            }
            if (!found) {
                throw StandInApiServer.notFound("item");
            }
        }
        return StandInApiServer.empty();
    }

    Object sendBackAsDraft(Request q) {
        Store.Person p = server.caller(q);
        Store.Item i = itemAsTeacher(q, p);
        if (!i.classId.equals(server.classFor(q).id)) {
            throw StandInApiServer.notFound("item");
        }
        i.approvalStatus = -2;
        return StandInApiServer.empty();
    }

    // ---- translation ----

    Map<String, Object> translations(List<Store.Comment> comments, List<String> ids, String to) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Store.Comment k : comments) {
            if (k.text != null && k.textLang != null && (ids == null || ids.contains(k.id))) {
                m.put(k.id, one("text", translate(k.text, k.textLang, to)));
            }
        }
        return m;
    }

    Object translateComments(Request q) {
        Store.Person p = server.caller(q);
        Store.Item i = itemFor(q, p);
        return one("comments_translated_data", translations(i.comments, null, q.required("target_lang")));
    }

    Object translateComment(Request q) {
        Store.Person p = server.caller(q);
        String id = q.required("comment_id");
        for (Store.Item i : store.items.values()) {
            for (Store.Comment k : i.comments) {
                if (k.id.equals(id) && server.visible(i, store.classes.get(i.classId), p)) {
                    String from = (k.textLang == null) ? "auto" : k.textLang;
                    return one("translated_data", one("text", translate(k.text, from, q.required("target_lang"))));
                }
            }
        }
        throw StandInApiServer.notFound("comment");
    }

    Object translateItemAndComments(Request q) {
        Store.Person p = server.caller(q);
        Store.Item i = itemFor(q, p);
        String to = q.required("target_lang");
        String ids = q.param("comment_ids");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("item_translated_data", one("text", translate(i.text, i.textLang == null ? "auto" : i.textLang, to)));
        m.put("pages_translated_data", new LinkedHashMap<>());
        m.put("comments_translated_data", translations(i.comments, ids == null ? new ArrayList<>() : Arrays.asList(ids.split(",")), to));
        m.put("has_translated_all", true);
        return m;
    }

    // ---- share ----

    Object parentQuestionEmail(Request q) {
        Store.Person p = server.callerWithRole(q, "parent");
        Store.Item i = itemFor(q, p);
        Store.ClassRoom c = store.classes.get(i.classId);
        List<String> to = new ArrayList<>();
        for (String t : c.teacherIds) {
            to.add(store.people.get(t).email);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("subject", "Question about a post in " + c.name);
        m.put("html_body", "<p>" + p.displayName + " has a question about this post:</p><p>" + i.text + "</p>");
        m.put("to", to);
        return m;
    }

    // ---- editing ----

    Object editPeopleTags(Request q) {
        Store.Person p = server.caller(q);
        Store.Item i = itemAsTeacher(q, p);
        Store.ClassRoom c = store.classes.get(i.classId);
        String added = q.param("tagged_person_id_list");
        String removed = q.param("remove_tagged_person_id_list");
        for (String id : (added == null) ? new String[0] : added.split(",")) {
            if (!c.studentIds.contains(id)) {
                throw StandInApiServer.notFound("student");
            }
            if (!i.studentIds.contains(id)) {
                i.studentIds.add(id);
            }
        }
        for (String id : (removed == null) ? new String[0] : removed.split(",")) {
            i.studentIds.remove(id);
        }
        i.version++;
        return one("item", server.shapes.item(i, p));
    }

    Object updateDate(Request q) {
        Store.Person p = server.caller(q);
        Store.Item i = itemAsTeacher(q, p);
        double date;
        try {
            date = Double.parseDouble(q.required("create_date"));
        } catch (NumberFormatException e) {
            throw new ApiError(StandInApiServer.MISSING_PARAMETER, "bad_date", "Invalid Request", "The create_date is not valid.");
        }
        i.createDate = date > 1e11 ? date / 1000 : date;
        i.version++;
        return StandInApiServer.empty();
    }

    Object duplicate(Request q) {
        Store.Person p = server.caller(q);
        Store.Item i = itemAsTeacher(q, p);
        Store.ClassRoom c = store.classes.get(i.classId);
        Store.Item copy = store.addItem(c, p, i.text, Store.now(), -2, false);
        copy.type = i.type;
        String userId = q.param("user_id");
        if (userId != null && !userId.equals(p.id)) {
            if (!c.studentIds.contains(userId)) {
                throw StandInApiServer.notFound("student");
            }
            copy.studentIds.add(userId);
        } else {
            copy.studentIds.addAll(i.studentIds);
        }
        copy.folderIds.addAll(i.folderIds);
        return one("new_obj", server.shapes.item(copy, p));
    }

    Object deleteItem(Request q) {
        Store.Person p = server.caller(q);
        Store.Item i = itemFor(q, p);
        if (!teaches(p, i) && !(i.authorId.equals(p.id) && i.approvalStatus != 1)) {
            throw new ApiError(StandInApiServer.WRONG_ROLE, "wrong_role", "Not Allowed", "You may not delete this item.");
        }
        store.items.remove(i.id);
        return StandInApiServer.empty();
    }

    /** A one-page PDF of the item's text. */
    Object exportToPdf(Request q) {
        Store.Person p = server.caller(q);
        Store.Item i = itemFor(q, p);
        String text = (i.text == null ? "" : i.text).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 12 Tf 50 740 Td (" + text + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int k = 0; k < objs.length; k++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (k + 1) + " 0 obj\n" + objs[k] + "\nendobj\n");
        }
        int at = out.size();
        write(out, xref + "trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n" + at + "\n%%EOF\n");
        String name = store.newId("pdf") + ".pdf";
        store.files.put(name, out.toByteArray());
        return one("url", "http://127.0.0.1:" + server.getPort() + "/files/" + name);
    }

    static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    // ---- private notes (teachers read them; writing needs the paid plan or a trial) ----

    Store.Item itemForNotes(Request q, Store.Person p) {
        Store.Item i = itemAsTeacher(q, p);
        if (!p.plusStatus.startsWith("paid") && !p.plusStatus.equals("trial")) {
            throw new ApiError(StandInApiServer.WRONG_ROLE, "plus_required", "Upgrade Required", "Private notes need the paid plan.");
        }
        return i;
    }

    Map<String, Object> notes(Store.Item i, Store.Person p, Store.Comment latest) {
        List<Object> out = new ArrayList<>();
        for (Store.Comment k : i.privateNotes) {
            out.add(server.shapes.comment(k, p));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("private_notes", Shapes.page(out, null));
        m.put("private_note", latest == null ? null : server.shapes.comment(latest, p));
        return m;
    }

    Object privateNotes(Request q) {
        Store.Person p = server.caller(q);
        return notes(itemAsTeacher(q, p), p, null);
    }

    Object addPrivateNote(Request q) {
        Store.Person p = server.caller(q);
        String itemId = value(q, "item_id");
        q.params.put("item_id", itemId == null ? "" : itemId);
        Store.Item i = itemForNotes(q, p);
        Store.Comment k = new Store.Comment();
        if ("audio".equals(q.param("type"))) {
            k.type = "audio";
            k.audioUrl = keepAudio(q);
            String d = value(q, "audio_duration");
            k.audioDuration = (d == null) ? 0 : Double.parseDouble(d);
        } else {
            k.text = q.required("comment_text");
        }
        k.id = store.newId("note");
        k.itemId = i.id;
        k.authorId = p.id;
        k.approved = true;
        k.createDate = Store.now();
        i.privateNotes.add(k);
        return notes(i, p, k);
    }

    /** The note with private_note_id, on an item the caller keeps notes on. */
    Object[] note(Request q, Store.Person p) {
        String id = q.required("private_note_id");
        for (Store.Item i : store.items.values()) {
            for (Store.Comment k : i.privateNotes) {
                if (k.id.equals(id)) {
                    q.params.put("item_id", i.id);
                    return new Object[] {itemForNotes(q, p), k};
                }
            }
        }
        throw StandInApiServer.notFound("private note");
    }

    Object editPrivateNote(Request q) {
        Store.Person p = server.caller(q);
        Object[] found = note(q, p);
        Store.Comment k = (Store.Comment) found[1];
        k.text = q.required("text");
        return notes((Store.Item) found[0], p, k);
    }

    Object deletePrivateNote(Request q) {
        Store.Person p = server.caller(q);
        Object[] found = note(q, p);
        ((Store.Item) found[0]).privateNotes.remove(found[1]);
        return notes((Store.Item) found[0], p, null);
    }

    // ---- Refiling an item in the class folders ----

    Object editFolderTags(Request q) {
        Store.Person p = server.caller(q);
        Store.Item i = itemAsTeacher(q, p);
        List<String> folders = new ArrayList<>();
        for (Store.Folder f : store.classes.get(i.classId).folders) {
            folders.add(f.id);
        }
        String added = q.param("added_tag_id_list");
        String removed = q.param("removed_tag_id_list");
        for (String id : (added == null) ? new String[0] : added.split(",")) {
            if (!folders.contains(id)) {
                throw StandInApiServer.notFound("folder");
            }
            if (!i.folderIds.contains(id)) {
                i.folderIds.add(id);
            }
        }
        for (String id : (removed == null) ? new String[0] : removed.split(",")) {
            i.folderIds.remove(id);
        }
        i.version++;
        return one("item", server.shapes.item(i, p));
    }
}
