// Stand-in for the app's web API server (which cannot be had here): a small HTTP server on
// 127.0.0.1 answering the app's /api/... calls from in-memory data, in the API's JSON envelope.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class StandInApiServer {

    /** An API error, answered as {"status":"error","error_dict":{...}}. */
    static class ApiError extends RuntimeException {
        final int code;
        final String id;
        final String title;

        ApiError(int code, String id, String title, String message) {
            super(message);
            this.code = code;
            this.id = id;
            this.title = title;
        }
    }

    static final int BAD_LOGIN = 601;
    static final int UNKNOWN_EMAIL = 602;
    static final int MISSING_PARAMETER = 603;
    static final int NOT_FOUND = 604;
    static final int WRONG_ROLE = 605;
    static final int SESSION_EXPIRED = 610;
    static final int UNKNOWN_ENDPOINT = 404;
    static final int DEFAULT_PAGE_SIZE = 20;

    /** One request: method, path, query and form parameters together, the caller's token. */
    static class Request {
        String method;
        String path;
        Map<String, String> params = new HashMap<>();
        String token;
        String classCodeStudentId;  // the student a one-student-per-device tablet acts for
        String userAgent;
        byte[] body;
        String contentType;

        String param(String name) {
            String v = params.get(name);
            return (v == null || v.isEmpty()) ? null : v;
        }

        String required(String name) {
            String v = param(name);
            if (v == null) {
                throw new ApiError(MISSING_PARAMETER, "missing_parameter", "Missing Information",
                        "The request is missing " + name + ".");
            }
            return v;
        }
    }

    interface Handler {
        Object handle(Request r);
    }

    final Store store;
    final Shapes shapes;
    final Map<String, Handler> routes = new HashMap<>();
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private HttpServer server;
    final UploadApi uploads;

    StandInApiServer(Store store) {
        this.store = store;
        this.shapes = new Shapes(store);

        routes.put("POST /api/auth/login", this::login);
        routes.put("POST /api/auth/logout", this::logout);
        routes.put("POST /api/auth/reset_password", this::resetPassword);
        routes.put("POST /api/auth/register_gcm_token", this::registerPushToken);
        routes.put("POST /api/auth/unregister_gcm_token", this::unregisterPushToken);
        routes.put("POST /api/device/first_launch", this::registerDevice);
        routes.put("GET /api/app/features", r -> new LinkedHashMap<>(store.featureFlags));
        routes.put("GET /api/person/teacher/get_dashboard_info_v3", this::teacherDashboard);
        routes.put("GET /api/person/student/get_dashboard_info_v3", this::studentDashboard);
        routes.put("GET /api/class/get_dashboard_info", this::classDashboard);
        routes.put("GET /api/person/parent/dashboard_v3", this::parentDashboard);
        routes.put("GET /api/class/feed_v2", this::classFeed);
        routes.put("GET /api/class/feed/should_refresh_v2", this::classFeedShouldRefresh);
        routes.put("GET /api/person/parent/feed", this::familyFeed);
        routes.put("GET /api/person/parent/class_feed", this::familyClassFeed);
        routes.put("GET /api/person/parent/feed_should_refresh", this::familyFeedShouldRefresh);
        // Each job area adds its endpoints from a file of its own (routes, store and helpers are
        // package-private for them).
        new SignUpApi(this);
        new ClassesApi(this);
        new JournalApi(this);
        new RosterApi(this);
        new SkillsFoldersApi(this);
        uploads = new UploadApi(this);
        new HomeTabsApi(this);
        new ItemActionsApi(this);
        new BlogApi(this);
        new PromptsApi(this);
        new AccountApi(this);
        new FamilyApi(this);
        new InboxApi(this);
        new LinksApi(this);
    }

    // ---- starting and stopping ----

    /** Starts a seeded server on 127.0.0.1:port (0 picks a free port) and returns it running. */
    public static StandInApiServer start(int port) {
        StandInApiServer s = new StandInApiServer(Store.seeded());
        try {
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.server.createContext("/", s::serve);
        s.server.createContext("/images/profile/", s::profilePhoto);
        s.server.createContext("/images/icons/", s::profilePhoto);
        s.server.createContext("/images/qr/", ex -> RosterApi.qrImage(s, ex));
        s.server.createContext("/api/class/download_classroom_printable", ex -> RosterApi.printable(s, ex));
        s.server.createContext("/files/", ex -> ItemActionsApi.serveFile(s, ex));
        s.server.createContext("/pages/activity_library/", ex -> PromptsApi.libraryPage(s, ex));
        s.shapes.photoBase = "http://127.0.0.1:" + s.getPort() + "/images/profile/";
        s.server.createContext("/media/", JournalApi::serveMedia);
        s.shapes.mediaBase = "http://127.0.0.1:" + s.getPort() + "/media/";
        s.server.createContext("/uploads/", s.uploads::serveFile);
        s.uploads.setBase("http://127.0.0.1:" + s.getPort() + "/uploads/");
        s.server.setExecutor(null);
        s.server.start();
        return s;
    }

    /** A profile photo: the one uploaded (at its photo id, or at its person's id), else a plain square in a colour of its own. */
    private void profilePhoto(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceAll(".*/|\\.png$", "");
        byte[] uploaded;
        synchronized (store) {
            Store.Person p = store.people.get(name);
            uploaded = store.uploadedPhotos.get((p != null && p.photoId != null) ? p.photoId : name);
        }
        if (uploaded != null) {
            ex.sendResponseHeaders(200, uploaded.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(uploaded);
            }
            return;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((ex.getRequestURI().getPath().hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        sendPng(ex, image);
    }

    static void sendPng(HttpExchange ex, BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream os = ex.getResponseBody()) {
            png.writeTo(os);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The data the server holds, to read back what the app sent. */
    public Store getStore() {
        return store;
    }

    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8765;
        StandInApiServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stand-in API server on http://127.0.0.1:" + s.getPort()
                + " (teacher@example.com/teacherpass, parent@example.com/parentpass, student@example.com/studentpass)");
        new CountDownLatch(1).await();
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        int httpStatus = 200;
        try {
            Request r = parse(ex);
            Handler h = routes.get(r.method + " " + r.path);
            if (h == null) {
                httpStatus = 404;
                throw new ApiError(UNKNOWN_ENDPOINT, "unknown_endpoint", "Not Found",
                        "This server does not answer " + r.method + " " + r.path + ".");
            }
            Object response;
            synchronized (store) {
                response = h.handle(r);
            }
            body.put("status", "success");
            body.put("response", response);
        } catch (ApiError e) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error_id", e.id);
            err.put("error_message", e.getMessage());
            err.put("error_title", e.title);
            err.put("error_code", e.code);
            body.put("status", "error");
            body.put("error_dict", err);
        } catch (RuntimeException e) {
            httpStatus = 500;
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("error_id", "server_error");
            err.put("error_message", String.valueOf(e));
            err.put("error_title", "Server Error");
            err.put("error_code", 500);
            body.put("status", "error");
            body.put("error_dict", err);
        }
        byte[] out = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(httpStatus, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Request parse(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = ex.getRequestURI().getPath();
        if (r.path.length() > 1 && r.path.endsWith("/")) {
            r.path = r.path.substring(0, r.path.length() - 1);
        }
        decodeInto(ex.getRequestURI().getRawQuery(), r.params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        try (InputStream in = ex.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            r.body = bytes;
            r.contentType = type;
            if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                decodeInto(new String(bytes, StandardCharsets.UTF_8), r.params);
            }
        }
        r.userAgent = ex.getRequestHeaders().getFirst("User-Agent");
        r.classCodeStudentId = ex.getRequestHeaders().getFirst("Class-Code-Student-Id");

        // The token comes as the raw Authorization header, or as the authToken cookie, or as the
        // auth_token query parameter.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && !auth.trim().isEmpty()) {
            String a = auth.trim();
            int space = a.lastIndexOf(' ');
            r.token = (space >= 0) ? a.substring(space + 1) : a;
        }
        if (r.token == null) {
            List<String> cookies = ex.getRequestHeaders().get("Cookie");
            if (cookies != null) {
                for (String line : cookies) {
                    for (String c : line.split(";")) {
                        String[] kv = c.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].equals("authToken") && !kv[1].isEmpty()) {
                            r.token = kv[1];
                        }
                    }
                }
            }
        }
        if (r.token == null) {
            r.token = r.param("auth_token");
        }
        return r;
    }

    private static void decodeInto(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            String k = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String v = (kv.length > 1) ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            into.put(k, v);
        }
    }

    // ---- helpers ----

    /** The signed-in person; a missing or unknown token means the session has expired. */
    Store.Person caller(Request r) {
        Store.Person p = store.personForToken(r.token);
        if (p == null) {
            throw new ApiError(SESSION_EXPIRED, "session_expired", "Session Expired",
                    "Your session has expired. Please sign in again.");
        }
        return p;
    }

    Store.Person callerWithRole(Request r, String role) {
        Store.Person p = caller(r);
        if (!p.roles.contains(role)) {
            throw new ApiError(WRONG_ROLE, "wrong_role", "Not Allowed", "This is not a " + role + " account.");
        }
        return p;
    }

    static ApiError notFound(String what) {
        return new ApiError(NOT_FOUND, "not_found", "Not Found", "The " + what + " could not be found.");
    }

    Store.ClassRoom classFor(Request r) {
        Store.ClassRoom c = store.classes.get(r.required("class_id"));
        if (c == null) {
            throw notFound("class");
        }
        return c;
    }

    static Map<String, Object> empty() {
        return new LinkedHashMap<>();
    }

    Map<String, Object> dashboardBase(String role) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("account_settings_config", Shapes.accountSettings(role));
        m.put("object_creation_limits", Shapes.creationLimits());
        m.put("feature_flags", new LinkedHashMap<>(store.featureFlags));
        return m;
    }

    // ---- auth & device ----

    Object login(Request r) {
        String email = r.required("email");
        String password = r.required("password");
        String role = r.required("role").toLowerCase();
        Store.Person p = store.personByEmail(email);
        if (p == null || p.password == null || !p.password.equals(password)) {
            throw new ApiError(BAD_LOGIN, "invalid_login", "Unable to Sign In", "The email or password is incorrect.");
        }
        if (!p.roles.contains(role)) {
            throw new ApiError(WRONG_ROLE, "wrong_role", "Unable to Sign In",
                    "This email does not belong to a " + role + " account.");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("person", shapes.personFull(p, role));
        m.put("user_token", store.issueToken(p));
        m.put("feature_flags", new LinkedHashMap<>(store.featureFlags));
        m.put("data_protections", Shapes.dataProtections());
        return m;
    }

    Object logout(Request r) {
        caller(r);
        store.tokens.remove(r.token);
        return empty();
    }

    Object resetPassword(Request r) {
        Store.Person p = store.personByEmail(r.required("email"));
        if (p == null || p.password == null) {
            throw new ApiError(UNKNOWN_EMAIL, "unknown_email", "Unknown Email",
                    "No account was found for that email address.");
        }
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("person_id", p.id);
        req.put("email", p.email);
        req.put("reset_code", store.randomHex(16));
        req.put("requested_at", Store.now());
        store.resetRequests.add(req);
        return empty();
    }

    Object registerPushToken(Request r) {
        Store.Person p = caller(r);
        String personId = r.param("person_id");
        if (personId != null && !personId.equals(p.id)) {
            throw notFound("person");
        }
        boolean firebase = "true".equalsIgnoreCase(r.param("is_firebase_token")) || "1".equals(r.param("is_firebase_token"));
        store.pushTokens.computeIfAbsent(p.id, k -> new LinkedHashMap<>()).put(r.required("gcm_token"), firebase);
        return empty();
    }

    Object unregisterPushToken(Request r) {
        Store.Person p = caller(r);
        Map<String, Boolean> mine = store.pushTokens.get(p.id);
        if (mine != null) {
            mine.remove(r.required("gcm_token"));
        }
        return empty();
    }

    Object registerDevice(Request r) {
        Map<String, Object> launch = new LinkedHashMap<>();
        launch.put("at", Store.now());
        launch.put("user_agent", r.userAgent);
        Store.Person p = store.personForToken(r.token);
        launch.put("person_id", (p == null) ? null : p.id);
        store.deviceLaunches.add(launch);
        return empty();
    }

    // ---- dashboards ----

    Object teacherDashboard(Request r) {
        Store.Person p = callerWithRole(r, "teacher");
        Map<String, Object> counts = new LinkedHashMap<>();
        for (Store.ClassRoom c : store.classesTaughtBy(p.id)) {
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("message_count", InboxApi.unreadInClass(this, p, c.id));
            n.put("notification_count", LinksApi.unseen(store, p.id, c.id));
            n.put("unapproved_parent_count", c.pendingParents.size());
            n.put("unapproved_item_count", unapproved(c).size());
            counts.put(c.id, n);
        }
        Map<String, Object> m = dashboardBase("teacher");
        m.put("teacher", shapes.personFull(p, "teacher"));
        m.put("teacher_notification_count", counts);
        m.put("writable_prompt_library_audiences", Shapes.page(new ArrayList<>(), null));
        m.put("plus_info", Shapes.plusInfo(p));
        Map<String, Object> plus = new LinkedHashMap<>();
        plus.put("draft_access", "disabled");
        plus.put("multipage_access", new LinkedHashMap<String, String>());
        m.put("plus_features_access", plus);
        m.put("data_protections", Shapes.dataProtections());
        return m;
    }

    Object studentDashboard(Request r) {
        Store.Person device = caller(r);
        Store.Person p = null;
        // A one-student-per-device tablet's class token answers for the student picked on it.
        for (Store.ClassRoom c : store.classes.values()) {
            if (device.id.equals(c.deviceId) && "class_code_single_student".equals(c.signInMode)
                    && c.studentIds.contains(r.classCodeStudentId)) {
                p = store.people.get(r.classCodeStudentId);
            }
        }
        if (p == null) {
            p = callerWithRole(r, "student");
        }
        Map<String, Object> counts = new LinkedHashMap<>();
        for (Store.ClassRoom c : store.classesAttendedBy(p.id)) {
            Map<String, Object> n = new LinkedHashMap<>();
            n.put("notification_count", LinksApi.unseen(store, p.id, c.id));
            n.put("message_count", InboxApi.unreadInClass(this, p, c.id));
            n.put("assigned_prompt_count", 0);
            counts.put(c.id, n);
        }
        Map<String, Object> m = dashboardBase("student");
        m.put("student", shapes.personFull(p, "student"));
        m.put("student_notification_count", counts);
        return m;
    }

    Object classDashboard(Request r) {
        Store.Person p = caller(r);
        Store.ClassRoom c = classFor(r);
        if (!c.teacherIds.contains(p.id) && !c.studentIds.contains(p.id) && !p.id.equals(c.deviceId)) {
            throw notFound("class");
        }
        Map<String, Object> m = dashboardBase(c.teacherIds.contains(p.id) ? "teacher" : "student");
        m.put("class", shapes.classFull(c));
        return m;
    }

    Object parentDashboard(Request r) {
        Store.Person p = callerWithRole(r, "parent");
        Map<String, Object> perChild = new LinkedHashMap<>();
        int total = 0;
        for (String childId : p.childIds) {
            int unseen = 0;
            for (Store.Item i : familyItems(p, childId, null, null)) {
                if (!i.seenBy.contains(p.id)) {
                    unseen++;
                }
            }
            perChild.put(childId, unseen);
            total += unseen;
        }
        Map<String, Object> counts = new LinkedHashMap<>();
        counts.put("total_unseen_item_count", total);
        counts.put("notification_count", LinksApi.unseen(store, p.id, null));
        counts.put("unseen_item_count", perChild);
        Map<String, Object> m = dashboardBase("parent");
        m.put("parent", shapes.personFull(p, "parent"));
        m.put("parent_notification_count", counts);
        m.put("data_protections", Shapes.dataProtections());
        return m;
    }

    // ---- feeds ----

    List<Store.Item> unapproved(Store.ClassRoom c) {
        List<Store.Item> out = new ArrayList<>();
        for (Store.Item i : store.itemsOfClass(c.id)) {
            if (i.approvalStatus == 0) {
                out.add(i);
            }
        }
        return out;
    }

    /** Whether the viewer may see the item at all, before any filter. */
    boolean visible(Store.Item i, Store.ClassRoom c, Store.Person viewer) {
        if (i.approvalStatus == -2) {
            return i.authorId.equals(viewer.id);
        }
        if (c.teacherIds.contains(viewer.id)) {
            return true;
        }
        if (c.studentIds.contains(viewer.id) || viewer.id.equals(c.deviceId)) {
            return i.authorId.equals(viewer.id) || i.studentIds.contains(viewer.id)
                    || (i.approvalStatus == 1 && (i.taggedWithEveryone || c.approvedItemsVisibleToClass));
        }
        if (!c.parentAccess || i.approvalStatus != 1) {
            return false;
        }
        for (String child : viewer.childIds) {
            if (c.studentIds.contains(child) && (i.taggedWithEveryone || i.studentIds.contains(child))) {
                return true;
            }
        }
        return false;
    }

    /** The class journal the viewer asks for, newest first, before paging. */
    List<Store.Item> classItems(Request r, Store.ClassRoom c, Store.Person viewer) {
        boolean teacher = c.teacherIds.contains(viewer.id);
        boolean member = teacher || c.studentIds.contains(viewer.id) || viewer.id.equals(c.deviceId);
        if (!member) {
            boolean parentOfMember = false;
            for (String child : viewer.childIds) {
                parentOfMember |= c.studentIds.contains(child);
            }
            if (!parentOfMember || !c.parentAccess) {
                throw notFound("class");
            }
        }
        String studentId = r.param("student_id");
        String folderId = r.param("folder_id");
        String status = r.param("approval_status");
        status = (status == null) ? "all" : status.toLowerCase();
        List<Store.Item> out = new ArrayList<>();
        for (Store.Item i : store.itemsOfClass(c.id)) {
            if (!visible(i, c, viewer)) {
                continue;
            }
            if (studentId != null && !i.taggedWithEveryone && !i.studentIds.contains(studentId)) {
                continue;
            }
            if (folderId != null && !i.folderIds.contains(folderId)) {
                continue;
            }
            if ((status.equals("approved") || status.equals("1")) && i.approvalStatus != 1) {
                continue;
            }
            if ((status.equals("unapproved") || status.equals("0")) && i.approvalStatus != 0) {
                continue;
            }
            out.add(i);
        }
        out.sort(NEWEST_FIRST);
        return out;
    }

    /** Items of the parent's child (or of all the parent's children), approved, newest first. */
    List<Store.Item> familyItems(Store.Person parent, String childId, String classId, String folderId) {
        List<Store.Item> out = new ArrayList<>();
        for (Store.Item i : store.items.values()) {
            Store.ClassRoom c = store.classes.get(i.classId);
            if (classId != null && !c.id.equals(classId)) {
                continue;
            }
            if (folderId != null && !i.folderIds.contains(folderId)) {
                continue;
            }
            if (!visible(i, c, parent)) {
                continue;
            }
            if (childId != null && !(c.studentIds.contains(childId)
                    && (i.taggedWithEveryone || i.studentIds.contains(childId)))) {
                continue;
            }
            out.add(i);
        }
        out.sort(NEWEST_FIRST);
        return out;
    }

    static final Comparator<Store.Item> NEWEST_FIRST = (a, b) -> {
        int byDate = Double.compare(b.createDate, a.createDate);
        return (byDate != 0) ? byDate : b.id.compareTo(a.id);
    };

    static String cursor(Store.Item i) {
        return i.createDate + "_" + i.id;
    }

    /**
     * One page of a newest-first list as {"last_key", "objects"}. start_key is the last_key of the
     * page before; last_key is null on the last page.
     */
    Map<String, Object> itemPage(Request r, List<Store.Item> sorted, Store.Person viewer) {
        int limit = DEFAULT_PAGE_SIZE;
        String rawLimit = r.param("limit");
        if (rawLimit != null) {
            try {
                int l = Integer.parseInt(rawLimit);
                if (l > 0) {
                    limit = Math.min(l, 100);
                }
            } catch (NumberFormatException e) {
                // keep the default page size
            }
        }
        int start = 0;
        String startKey = r.param("start_key");
        if (startKey != null) {
            start = sorted.size();
            for (int k = 0; k < sorted.size(); k++) {
                if (cursorAfter(sorted.get(k), startKey)) {
                    start = k;
                    break;
                }
            }
        }
        int end = Math.min(sorted.size(), start + limit);
        List<Object> objects = new ArrayList<>();
        for (Store.Item i : sorted.subList(start, end)) {
            objects.add(shapes.feedObject(i, viewer));
        }
        String lastKey = (end < sorted.size()) ? cursor(sorted.get(end - 1)) : null;
        return Shapes.page(objects, lastKey);
    }

    /** Whether the item comes after the cursor in newest-first order. */
    static boolean cursorAfter(Store.Item i, String key) {
        int sep = key.indexOf('_');
        try {
            double date = Double.parseDouble(key.substring(0, sep));
            String id = key.substring(sep + 1);
            return i.createDate < date || (i.createDate == date && i.id.compareTo(id) < 0);
        } catch (RuntimeException e) {
            throw new ApiError(MISSING_PARAMETER, "bad_start_key", "Invalid Request", "The start_key is not valid.");
        }
    }

    Object classFeed(Request r) {
        Store.Person p = caller(r);
        Store.ClassRoom c = classFor(r);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("items", itemPage(r, classItems(r, c, p), p));
        if (c.teacherIds.contains(p.id)) {
            // The pending feed's first page also lists the comments waiting for approval.
            if (String.valueOf(r.param("approval_status")).equalsIgnoreCase("unapproved") && r.param("start_key") == null) {
                for (Store.Item i : store.itemsOfClass(c.id)) {
                    for (Store.Comment k : i.comments) {
                        if (!k.approved) {
                            Map<String, Object> comment = shapes.comment(k, p);
                            comment.put("item", shapes.item(i, p));
                            ((List<Object>) ((Map<String, Object>) m.get("items")).get("objects")).add(Map.of("type", "comment", "comment", comment));
                        }
                    }
                }
            }
            List<Object> infos = new ArrayList<>();
            for (Store.Item i : unapproved(c)) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("obj_id", i.id);
                info.put("version", String.valueOf(i.version));
                infos.add(info);
            }
            m.put("unapproved_item_count", infos.size());
            m.put("unapproved_item_info", infos);
        }
        return m;
    }

    static double timestamp(Request r) {
        try {
            return Double.parseDouble(r.required("timestamp"));
        } catch (NumberFormatException e) {
            throw new ApiError(MISSING_PARAMETER, "bad_timestamp", "Invalid Request", "The timestamp is not valid.");
        }
    }

    static Map<String, Object> shouldRefresh(List<Store.Item> sorted, double since) {
        boolean newer = !sorted.isEmpty() && sorted.get(0).createDate > since;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("should_refresh", newer);
        m.put("button_title", "New posts");
        return m;
    }

    Object classFeedShouldRefresh(Request r) {
        Store.Person p = caller(r);
        Store.ClassRoom c = classFor(r);
        return shouldRefresh(classItems(r, c, p), timestamp(r));
    }

    Object familyFeed(Request r) {
        Store.Person p = callerWithRole(r, "parent");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("items", itemPage(r, familyItems(p, null, null, null), p));
        return m;
    }

    Object familyClassFeed(Request r) {
        Store.Person p = callerWithRole(r, "parent");
        Store.ClassRoom c = classFor(r);
        String childId = r.required("child_id");
        if (!p.childIds.contains(childId) || !c.studentIds.contains(childId)) {
            throw notFound("child");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("items", itemPage(r, familyItems(p, childId, c.id, r.param("folder_id")), p));
        return m;
    }

    Object familyFeedShouldRefresh(Request r) {
        Store.Person p = callerWithRole(r, "parent");
        return shouldRefresh(familyItems(p, null, null, null), timestamp(r));
    }
}
