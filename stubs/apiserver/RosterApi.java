// Stand-in for the app's web API server: the roster, family and co-teacher endpoints (adding,
// renaming, merging and removing students, class codes, sign-in mode and family access, family
// invitations and approvals, co-teachers), working on the stand-in's in-memory data.
package apiserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class RosterApi {
    private final StandInApiServer server;
    private final Store store;

    RosterApi(StandInApiServer server) {
        this.server = server;
        this.store = server.store;
        Map<String, StandInApiServer.Handler> routes = server.routes;
        routes.put("POST /api/class/bulk_add_students", this::addStudents);
        routes.put("POST /api/class/add_student_v2", this::addStudent);
        routes.put("POST /api/class/remove_student", this::removeStudent);
        routes.put("GET /api/class/students", r -> studentList(teacherClass(r)));
        routes.put("GET /api/class/info_v2", r -> server.shapes.classFull(memberClass(r)));
        routes.put("GET /api/class/new_short_code_v2", this::shortCode);
        routes.put("GET /api/class/join_code_v2", this::joinCode);
        routes.put("GET /api/class/get_student_join_instructions_email", this::joinInstructions);
        routes.put("GET /api/person/student/info_v2", this::studentInfo);
        routes.put("POST /api/person/student/edit", this::editStudent);
        routes.put("GET /api/person/icons_v2", this::icons);
        routes.put("POST /api/person/set_profile_photo", this::setProfilePhoto);
        routes.put("GET /api/class/merge_student/options", this::mergeOptions);
        routes.put("POST /api/class/merge_student/merge", this::merge);
        routes.put("GET /api/class/get_invite_parent_email", this::inviteParentEmail);
        routes.put("POST /api/class/send_parents_invitation_printable", r -> sendPrintable(r, "parents_invitation_printable"));
        routes.put("POST /api/class/send_classroom_printable", r -> sendPrintable(r, "classroom_printable"));
        routes.put("GET /api/class/pending_parent_approval_requests", this::pendingParents);
        routes.put("POST /api/class/approve_parent", this::approveParent);
        routes.put("GET /api/class/parent_info", this::parentInfo);
        routes.put("POST /api/class/remove_parent", this::removeParent);
        routes.put("POST /api/class/send_invite_coteacher_email", this::inviteCoTeacher);
        routes.put("POST /api/class/remove_teacher", this::removeTeacher);
    }

    static final String[] ICONS = {"icon-apple", "icon-star", "icon-rocket", "icon-tree"};

    // ---- helpers ----

    /** The class of class_id, which the caller must teach. */
    Store.ClassRoom teacherClass(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Store.ClassRoom c = server.classFor(r);
        if (!c.teacherIds.contains(p.id)) {
            throw StandInApiServer.notFound("class");
        }
        return c;
    }

    Store.ClassRoom memberClass(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.ClassRoom c = server.classFor(r);
        if (!c.teacherIds.contains(p.id) && !c.studentIds.contains(p.id)) {
            throw StandInApiServer.notFound("class");
        }
        return c;
    }

    /** A student of the class, by the id in the named parameter. */
    Store.Person studentOf(Store.ClassRoom c, StandInApiServer.Request r, String param) {
        String id = r.required(param);
        if (!c.studentIds.contains(id)) {
            throw StandInApiServer.notFound("student");
        }
        return store.people.get(id);
    }

    /** A student taught by the caller, by the id in the named parameter. */
    Store.Person taughtStudent(StandInApiServer.Request r, String param) {
        Store.Person teacher = server.callerWithRole(r, "teacher");
        String id = r.required(param);
        for (Store.ClassRoom c : store.classesTaughtBy(teacher.id)) {
            if (c.studentIds.contains(id)) {
                return store.people.get(id);
            }
        }
        throw StandInApiServer.notFound("student");
    }

    /** The student's connected family members, with their emails. */
    List<Object> parentsOf(String studentId) {
        List<Object> parents = new ArrayList<>();
        for (Store.Person p : store.parentsOf(studentId)) {
            Map<String, Object> pm = server.shapes.personBrief(p);
            pm.put("email", p.email);
            parents.add(pm);
        }
        return parents;
    }

    static StandInApiServer.ApiError invalid(String message) {
        return new StandInApiServer.ApiError(StandInApiServer.MISSING_PARAMETER, "invalid_parameter", "Invalid Request", message);
    }

    Map<String, Object> classResponse(Store.ClassRoom c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("class", server.shapes.classFull(c));
        return m;
    }

    Map<String, Object> studentList(Store.ClassRoom c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("students", Shapes.page(server.shapes.people(c.studentIds), null));
        return m;
    }

    Store.Person newStudent(Store.ClassRoom c, String name) {
        String[] parts = name.trim().split("\\s+", 2);
        Store.Person s = store.addPerson(parts[0], parts.length > 1 ? parts[1] : "", name.trim(), null, null, "student");
        c.studentIds.add(s.id);
        return s;
    }

    Map<String, Object> mail(String subject, String body) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("subject", subject);
        m.put("html_body", body);
        m.put("to", new ArrayList<String>());
        return m;
    }

    // ---- students ----

    Object addStudents(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        String raw = r.required("student_names").trim();
        if (raw.startsWith("[")) {
            raw = raw.substring(1, raw.length() - 1).replace("\"", "");
        }
        for (String name : raw.split(",")) {
            if (!name.trim().isEmpty()) {
                newStudent(c, name);
            }
        }
        return classResponse(c);
    }

    Object addStudent(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        return server.shapes.personBrief(newStudent(c, r.required("student_name")));
    }

    Object removeStudent(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        c.studentIds.remove(studentOf(c, r, "student_id").id);
        return StandInApiServer.empty();
    }

    Object studentInfo(StandInApiServer.Request r) {
        Store.Person s = taughtStudent(r, "person_id");
        Map<String, Object> student = server.shapes.personBrief(s);
        student.put("parents", Shapes.page(parentsOf(s.id), null));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("student", student);
        m.put("can_merge_students", true);
        return m;
    }

    Object editStudent(StandInApiServer.Request r) {
        Store.Person s = taughtStudent(r, "student_id");
        if (r.params.containsKey("display_name")) {
            s.displayName = r.required("display_name").trim();
        }
        return StandInApiServer.empty();
    }

    Object icons(StandInApiServer.Request r) {
        taughtStudent(r, "student_id");
        List<Object> icons = new ArrayList<>();
        for (String id : ICONS) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("icon_id", id);
            m.put("thumbnail_url", server.shapes.photoBase + id + ".png");
            icons.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("objects", icons);
        return m;
    }

    Object setProfilePhoto(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        String personId = r.required("person_id");
        Store.Person target = personId.equals(p.id) ? p : taughtStudent(r, "person_id");
        String photoId = r.required("photo_id");
        if (!List.of(ICONS).contains(photoId)) {
            throw StandInApiServer.notFound("icon");
        }
        target.photoId = photoId;
        return StandInApiServer.empty();
    }

    Object mergeOptions(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        Store.Person from = studentOf(c, r, "student_id");
        List<String> others = new ArrayList<>(c.studentIds);
        others.remove(from.id);
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("name", c.name);
        section.put("objects", server.shapes.people(others));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sections", List.of(section));
        m.put("last_key", null);
        return m;
    }

    /** The from-student's items move to the to-student, and the from-student leaves the class. */
    Object merge(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        Store.Person from = studentOf(c, r, "from_student_id");
        Store.Person to = studentOf(c, r, "to_student_id");
        if (from == to) {
            throw invalid("A student cannot be merged into itself.");
        }
        for (Store.Item i : store.itemsOfClass(c.id)) {
            if (i.studentIds.remove(from.id) && !i.studentIds.contains(to.id)) {
                i.studentIds.add(to.id);
            }
            if (i.authorId.equals(from.id)) {
                i.authorId = to.id;
            }
        }
        c.studentIds.remove(from.id);
        for (Store.Person parent : store.parentsOf(from.id)) {
            parent.childIds.remove(from.id);
            if (!parent.childIds.contains(to.id)) {
                parent.childIds.add(to.id);
            }
        }
        return StandInApiServer.empty();
    }

    // ---- class codes and settings ----

    /** The text code students type (class-code sign-in); it lasts an hour, and a new one is made after. */
    Object shortCode(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        if (c.tempCode == null || Store.now() - c.tempCodeDate >= 3600) {
            c.tempCode = store.randomHex(3).toUpperCase();
            c.tempCodeDate = Store.now();
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("short_code", c.tempCode);
        m.put("short_code_age", 3600 - (Store.now() - c.tempCodeDate));   // the app counts down the seconds left
        return m;
    }

    /** The code students with accounts join with (join_class), made for a class that has none yet. */
    String joinCodeOf(Store.ClassRoom c) {
        if (c.joinCode == null) {
            c.joinCode = store.randomHex(4).toUpperCase();
        }
        return c.joinCode;
    }

    Object joinCode(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("join_code", joinCodeOf(c));
        m.put("join_code_end_date", (long) Store.now() + 7 * 24 * 3600);
        m.put("join_code_length_text", "7 days");
        return m;
    }

    Object joinInstructions(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        return mail("Join " + c.name, "<p>Open the app, choose \"I'm a Student\", sign in with your email "
                + "and enter the join code " + joinCodeOf(c) + ".</p>");
    }

    // ---- families ----

    Object inviteParentEmail(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        if (c.familyQrCode == null) {
            c.familyQrCode = "family-qr-" + store.randomHex(4);
        }
        return mail("Join our class journal for " + c.name,
                "<p>Download the family app and scan the family invite code " + c.familyQrCode
                        + " to see your child's work in " + c.name + ".</p>");
    }

    /** The server mails the printable to the teacher; here the mail is recorded. */
    Object sendPrintable(StandInApiServer.Request r, String kind) {
        Store.ClassRoom c = teacherClass(r);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("to", server.caller(r).email);
        m.put("kind", kind);
        m.put("class_id", c.id);
        store.sentMails.add(m);
        return StandInApiServer.empty();
    }

    Object pendingParents(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        List<Object> requests = new ArrayList<>();
        for (String[] p : c.pendingParents) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("student", server.shapes.personBrief(store.people.get(p[1])));
            Map<String, Object> parent = server.shapes.personBrief(store.people.get(p[0]));
            parent.put("email", store.people.get(p[0]).email);
            m.put("parent", parent);
            requests.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pending_parent_approvals", Shapes.page(requests, null));
        return m;
    }

    Object approveParent(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        String parentId = r.required("parent_id");
        String studentId = r.required("student_id");
        String[] request = null;
        for (String[] p : c.pendingParents) {
            if (p[0].equals(parentId) && p[1].equals(studentId)) {
                request = p;
            }
        }
        if (request == null) {
            throw StandInApiServer.notFound("request");
        }
        boolean approve = "1".equals(r.required("approval_param"));
        c.pendingParents.remove(request);
        Store.Person parent = store.people.get(parentId);
        if (approve && !parent.childIds.contains(studentId)) {
            parent.childIds.add(studentId);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("class", server.shapes.classFull(c));
        m.put("succeed", true);
        m.put("title", approve ? "Approved" : "Declined");
        m.put("message", parent.displayName + (approve ? " can now see " : " will not see ")
                + store.people.get(studentId).displayName + "'s journal.");
        return m;
    }

    Object parentInfo(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        List<Object> with = new ArrayList<>();
        List<Object> without = new ArrayList<>();
        for (String id : c.studentIds) {
            Map<String, Object> s = server.shapes.personBrief(store.people.get(id));
            List<Object> parents = parentsOf(id);
            s.put("parents", Shapes.page(parents, null));
            (parents.isEmpty() ? without : with).add(s);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("students_with_parents", Shapes.page(with, null));
        m.put("students_without_parents", Shapes.page(without, null));
        return m;
    }

    /** The parent loses access to every child of theirs in the class. */
    Object removeParent(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        Store.Person parent = store.people.get(r.required("parent_id"));
        if (parent == null || !parent.childIds.removeIf(c.studentIds::contains)) {
            throw StandInApiServer.notFound("parent");
        }
        return StandInApiServer.empty();
    }

    // ---- co-teachers ----

    /** The invited teacher joins the class (a new account waits for them if the email is new). */
    Object inviteCoTeacher(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        Store.Person inviter = server.caller(r);
        String email = r.required("to_address").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw invalid("The email address is not valid.");
        }
        if ("free".equals(inviter.plusStatus) && c.teacherIds.size() >= 2) {
            throw new StandInApiServer.ApiError(StandInApiServer.WRONG_ROLE, "co_teacher_limit", "Co-teacher Limit",
                    "The free plan allows 2 teachers in a class.");
        }
        Store.Person teacher = store.personByEmail(email);
        if (teacher == null) {
            teacher = store.addPerson("", "", email, email, null, "teacher");
        }
        if (!teacher.roles.contains("teacher")) {
            throw invalid("That email belongs to an account that is not a teacher account.");
        }
        if (!c.teacherIds.contains(teacher.id)) {
            c.teacherIds.add(teacher.id);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("to", email);
        m.put("kind", "co_teacher_invite");
        m.put("class_id", c.id);
        store.sentMails.add(m);
        return StandInApiServer.empty();
    }

    Object removeTeacher(StandInApiServer.Request r) {
        Store.ClassRoom c = teacherClass(r);
        String id = r.required("teacher_id");
        if (!c.teacherIds.contains(id)) {
            throw StandInApiServer.notFound("teacher");
        }
        if (c.teacherIds.size() == 1) {
            throw invalid("A class needs at least one teacher.");
        }
        c.teacherIds.remove(id);
        return StandInApiServer.empty();
    }

    // ---- the class-code poster (a file, not a JSON answer) ----

    /** GET /api/class/download_classroom_printable?class_id=…&auth_token=…: the poster as a one-page PDF. */
    static void printable(StandInApiServer server, HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : (raw == null) ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], (kv.length > 1) ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        byte[] out;
        int status = 200;
        synchronized (server.store) {
            Store.Person p = server.store.personForToken(q.get("auth_token"));
            Store.ClassRoom c = server.store.classes.get(q.get("class_id"));
            if (p == null || c == null || !c.teacherIds.contains(p.id)) {
                status = 403;
                out = "Not allowed".getBytes(StandardCharsets.UTF_8);
            } else {
                out = onePagePdf(c.name + " - scan the class QR code " + qrCode(server.store, c));
            }
        }
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/pdf" : "text/plain");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The text of the class's QR code that class-code sign-in takes, made for a class that has none. */
    static String qrCode(Store store, Store.ClassRoom c) {
        if (c.qrCode == null) {
            c.qrCode = "class-qr-" + store.randomHex(4);
        }
        return c.qrCode;
    }

    /** GET /images/qr/<class id>.png: the class's QR code as an image a scanner reads. */
    static void qrImage(StandInApiServer server, HttpExchange ex) throws IOException {
        String classId = ex.getRequestURI().getPath().replaceAll(".*/|\\.png$", "");
        String code;
        synchronized (server.store) {
            Store.ClassRoom c = server.store.classes.get(classId);
            code = (c == null) ? null : qrCode(server.store, c);
        }
        if (code == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        BitMatrix bits;
        try {
            bits = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 256, 256);
        } catch (WriterException e) {
            throw new IOException(e);
        }
        BufferedImage image = new BufferedImage(bits.getWidth(), bits.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < bits.getHeight(); y++) {
            for (int x = 0; x < bits.getWidth(); x++) {
                image.setRGB(x, y, bits.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        StandInApiServer.sendPng(ex, image);
    }

    /** A US Letter PDF page with one line of text. */
    static byte[] onePagePdf(String line) {
        String text = "BT /F1 24 Tf 72 700 Td (" + line.replace("(", "").replace(")", "") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int k = 0; k < objects.length; k++) {
            offsets.add(pdf.length());
            pdf.append(k + 1).append(" 0 obj\n").append(objects[k]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
