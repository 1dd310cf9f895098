// Stand-in for the app's web API server: the class blog endpoints — creating a class
// blog, its settings, and connecting other classes' blogs — working on the in-memory store.
package apiserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class BlogApi {

    static final int BLOG_NOT_FOUND = 692;
    static final int INVALID_BLOG_PASSWORD = 706;
    static final String URL_PREFIX = "https://blog.classroom.example/";

    private final StandInApiServer server;
    private final Store store;

    BlogApi(StandInApiServer server) {
        this.server = server;
        this.store = server.store;
        server.routes.put("GET /api/class/blog/subdomain_available", this::subdomainAvailable);
        server.routes.put("POST /api/class/blog/create", this::create);
        server.routes.put("GET /api/class/blog/get_info", this::info);
        server.routes.put("POST /api/class/blog/edit", this::edit);
        server.routes.put("GET /api/class/blog/public/ping", this::ping);
        server.routes.put("GET /api/class/connected_blogs/list", this::connectedList);
        server.routes.put("GET /api/class/connected_blogs/count", this::connectedCount);
        server.routes.put("POST /api/class/connected_blogs/connect", this::connect);
        server.routes.put("POST /api/class/connected_blogs/remove", this::removeConnected);
        server.routes.put("POST /api/blog/lookup", this::lookup);
        server.routes.put("POST /api/item/add_blog", r -> publish(r, true));
        server.routes.put("POST /api/item/remove_blog", r -> publish(r, false));
        server.routes.put("GET /api/class/blog/public/feed", this::publicFeed);
        server.routes.put("GET /api/class/blog/public/feed/should_refresh", this::publicFeedShouldRefresh);
        server.routes.put("GET /api/class/blog/public/get_item", this::publicItem);
        server.routes.put("POST /api/class/blog/public/add_comment", this::addBlogComment);
        server.routes.put("GET /api/class/blog/public/students_filter", this::studentsFilter);
        server.routes.put("GET /api/class/blog/public/tags_filter", this::tagsFilter);
    }

    // ---- helpers ----

    Map<String, Object> blogShape(Store.Blog b, boolean owner) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", b.id);
        m.put("url", URL_PREFIX + b.subdomain);
        m.put("name", b.name);
        m.put("description", b.description);
        m.put("header_image_url", b.headerImage);
        m.put("num_visits", b.numVisits);
        m.put("password", owner ? b.password : null);
        m.put("password_enabled", b.passwordEnabled);
        m.put("comments_enabled", b.commentsEnabled);
        m.put("show_folders", b.showFolders);
        m.put("subdomain", b.subdomain);
        return m;
    }

    Map<String, Object> blogResponse(Store.Blog b, boolean owner) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("blog", blogShape(b, owner));
        return m;
    }

    static StandInApiServer.ApiError blogNotFound() {
        return new StandInApiServer.ApiError(BLOG_NOT_FOUND, "blog_not_found", "Blog Not Found",
                "No blog was found at that address.");
    }

    Store.Blog blogBySubdomain(String subdomain) {
        for (Store.Blog b : store.blogs.values()) {
            if (b.subdomain.equalsIgnoreCase(subdomain.trim())) {
                return b;
            }
        }
        return null;
    }

    /** Why the subdomain cannot be had, or null when it is free. */
    String subdomainProblem(String subdomain, Store.Blog keeping) {
        if (!subdomain.matches("[a-z0-9][a-z0-9-]{2,62}")) {
            return "A blog address has at least 3 characters: lowercase letters, numbers and dashes.";
        }
        Store.Blog other = blogBySubdomain(subdomain);
        if (other != null && other != keeping) {
            return "That blog address is already taken.";
        }
        return null;
    }

    /** The class of the request, taught by the calling teacher. */
    Store.ClassRoom taughtClass(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Store.ClassRoom c = server.classFor(r);
        if (!c.teacherIds.contains(p.id)) {
            throw StandInApiServer.notFound("class");
        }
        return c;
    }

    /** The blog of the request's blog_id, owned by a class the calling teacher teaches. */
    Store.Blog ownBlog(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Store.Blog b = store.blogs.get(r.required("blog_id"));
        if (b == null || !store.classes.get(b.classId).teacherIds.contains(p.id)) {
            throw blogNotFound();
        }
        return b;
    }

    static boolean flag(String v) {
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    // ---- creating and configuring ----

    Object subdomainAvailable(StandInApiServer.Request r) {
        server.caller(r);
        String problem = subdomainProblem(r.required("subdomain"), null);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("available", problem == null);
        m.put("url_prefix", URL_PREFIX);
        m.put("message", problem);
        return m;
    }

    Object create(StandInApiServer.Request r) {
        Store.ClassRoom c = taughtClass(r);
        if (c.blogId != null) {
            throw new StandInApiServer.ApiError(StandInApiServer.MISSING_PARAMETER, "blog_exists",
                    "Blog Exists", "This class already has a blog.");
        }
        String subdomain = r.required("subdomain");
        String name = r.required("name");
        String problem = subdomainProblem(subdomain, null);
        if (problem != null) {
            throw new StandInApiServer.ApiError(StandInApiServer.MISSING_PARAMETER, "subdomain_unavailable",
                    "Blog URL", problem);
        }
        boolean passwordEnabled = flag(r.param("password_enabled"));
        Store.Blog b = new Store.Blog();
        b.id = store.newId("blog");
        b.classId = c.id;
        b.subdomain = subdomain;
        b.name = name;
        b.commentsEnabled = flag(r.param("comments_enabled"));
        b.passwordEnabled = passwordEnabled;
        b.password = passwordEnabled ? r.required("password") : r.param("password");
        store.blogs.put(b.id, b);
        c.blogId = b.id;
        c.blogEnabled = true;
        return blogResponse(b, true);
    }

    Object info(StandInApiServer.Request r) {
        return blogResponse(ownBlog(r), true);
    }

    Object edit(StandInApiServer.Request r) {
        if (r.param("blog_id") == null && ItemActionsApi.value(r, "blog_id") != null) {
            r.params.put("blog_id", ItemActionsApi.value(r, "blog_id")); // the header photo's multipart form
        }
        Store.Blog b = ownBlog(r);
        String subdomain = r.param("subdomain");
        if (subdomain != null) {
            String problem = subdomainProblem(subdomain, b);
            if (problem != null) {
                throw new StandInApiServer.ApiError(StandInApiServer.MISSING_PARAMETER, "subdomain_unavailable",
                        "Blog URL", problem);
            }
            b.subdomain = subdomain;
        }
        Map<String, String> p = r.params;
        if (p.containsKey("name")) {
            b.name = r.required("name");
        }
        if (p.containsKey("description")) {
            b.description = r.param("description");
        }
        if (p.containsKey("show_folders")) {
            b.showFolders = flag(p.get("show_folders"));
        }
        if (p.containsKey("comments_enabled")) {
            b.commentsEnabled = flag(p.get("comments_enabled"));
        }
        if (p.containsKey("password")) {
            b.password = r.param("password");
        }
        if (p.containsKey("password_enabled")) {
            b.passwordEnabled = flag(p.get("password_enabled"));
            if (b.passwordEnabled && b.password == null) {
                r.required("password");
            }
        }
        if (flag(p.get("remove_header_image"))) {
            b.headerImage = null;
        }
        String headerImage = ItemActionsApi.value(r, "header_image");
        if (headerImage != null) {
            String file = store.newId("blog_header") + ".jpg";
            store.files.put(file, java.util.Base64.getMimeDecoder().decode(headerImage));
            b.headerImage = "http://127.0.0.1:" + server.getPort() + "/files/" + file;
        }
        return blogResponse(b, true);
    }

    Object ping(StandInApiServer.Request r) {
        server.caller(r);
        Store.Blog b = store.blogs.get(r.required("blog_id"));
        if (b == null) {
            throw blogNotFound();
        }
        b.numVisits++;
        return StandInApiServer.empty();
    }

    // ---- connected blogs ----

    Object connectedList(StandInApiServer.Request r) {
        server.caller(r);
        Store.ClassRoom c = server.classFor(r);
        List<Object> list = new ArrayList<>();
        for (String id : c.connectedBlogIds) {
            list.add(blogShape(store.blogs.get(id), false));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("connected_blogs", Shapes.page(list, null));
        m.put("blog", (c.blogId == null) ? null : blogShape(store.blogs.get(c.blogId), false));
        return m;
    }

    Object connectedCount(StandInApiServer.Request r) {
        server.caller(r);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("connected_blog_count", server.classFor(r).connectedBlogIds.size());
        return m;
    }

    /** The blog at the subdomain, when the password opens it. */
    Store.Blog unlocked(String subdomain, String password) {
        Store.Blog b = blogBySubdomain(subdomain);
        if (b == null) {
            throw blogNotFound();
        }
        if (b.passwordEnabled && (password == null || !password.equals(b.password))) {
            throw new StandInApiServer.ApiError(INVALID_BLOG_PASSWORD, "invalid_blog_password", "Password Required",
                    (password == null) ? "This blog is protected by a password." : "The blog password is incorrect.");
        }
        return b;
    }

    Object lookup(StandInApiServer.Request r) {
        server.caller(r);
        return blogResponse(unlocked(r.required("blog_subdomain"), r.param("password")), false);
    }

    Object connect(StandInApiServer.Request r) {
        Store.ClassRoom c = taughtClass(r);
        Store.Blog b = unlocked(r.required("blog_subdomain"), r.param("password"));
        if (!b.id.equals(c.blogId) && !c.connectedBlogIds.contains(b.id)) {
            c.connectedBlogIds.add(b.id);
        }
        return StandInApiServer.empty();
    }

    Object removeConnected(StandInApiServer.Request r) {
        Store.ClassRoom c = taughtClass(r);
        if (!c.connectedBlogIds.remove(r.required("blog_id"))) {
            throw blogNotFound();
        }
        return StandInApiServer.empty();
    }

    // ---- publishing and the public feed ----

    Object publish(StandInApiServer.Request r, boolean published) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Store.Item i = store.items.get(r.required("item_id"));
        if (i == null || !store.classes.get(i.classId).teacherIds.contains(p.id)) {
            throw StandInApiServer.notFound("item");
        }
        if (store.classes.get(i.classId).blogId == null) {
            throw blogNotFound();
        }
        i.publishedToBlog = published;
        i.version++;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("item", server.shapes.item(i, p));
        return m;
    }

    /** The blog's published, approved items, filtered by student_id and folder_id, newest first. */
    List<Store.Item> blogItems(StandInApiServer.Request r, Store.Blog b) {
        String studentId = r.param("student_id");
        String folderId = r.param("folder_id");
        List<Store.Item> out = new ArrayList<>();
        for (Store.Item i : store.itemsOfClass(b.classId)) {
            if (!i.publishedToBlog || i.approvalStatus != 1
                    || (studentId != null && !i.taggedWithEveryone && !i.studentIds.contains(studentId))
                    || (folderId != null && !i.folderIds.contains(folderId))) {
                continue;
            }
            out.add(i);
        }
        out.sort(StandInApiServer.NEWEST_FIRST);
        return out;
    }

    Store.Blog feedBlog(StandInApiServer.Request r) {
        Store.Blog b = store.blogs.get(r.required("blog_id"));
        if (b == null) {
            throw blogNotFound();
        }
        return b;
    }

    Object publicFeed(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.Blog b = feedBlog(r);
        List<Store.Item> items = blogItems(r, b);
        Map<String, Object> dashboard = new LinkedHashMap<>();
        dashboard.put("student_count", store.classes.get(b.classId).studentIds.size());
        dashboard.put("blog", blogShape(b, store.classes.get(b.classId).teacherIds.contains(p.id)));
        dashboard.put("item_count", items.size());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("items", server.itemPage(r, items, p));
        m.put("dashboard_info", dashboard);
        return m;
    }

    Object publicFeedShouldRefresh(StandInApiServer.Request r) {
        server.caller(r);
        return StandInApiServer.shouldRefresh(blogItems(r, feedBlog(r)), StandInApiServer.timestamp(r));
    }

    // ---- blog items and their comments ----

    /** The published item of the request's item_id and class_id. */
    Store.Item blogItem(StandInApiServer.Request r) {
        Store.Item i = store.items.get(r.required("item_id"));
        if (i == null || !i.publishedToBlog || !i.classId.equals(r.required("class_id"))) {
            throw StandInApiServer.notFound("item");
        }
        return i;
    }

    Object publicItem(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("item", server.shapes.item(blogItem(r), p));
        return m;
    }

    /**
     * A comment on a blog item: by the signed-in user, or (without a session) by a visitor of the
     * public blog page, who gives a visitor_name. A teacher's comment is approved; others wait.
     */
    Object addBlogComment(StandInApiServer.Request r) {
        Store.Person p = (r.token == null) ? null : server.caller(r);
        Store.Item i = blogItem(r);
        Store.ClassRoom c = store.classes.get(i.classId);
        if (c.blogId == null || !store.blogs.get(c.blogId).commentsEnabled) {
            throw new StandInApiServer.ApiError(StandInApiServer.WRONG_ROLE, "comments_disabled", "Comments Off",
                    "This blog does not take comments.");
        }
        if (p == null) {
            String name = r.required("visitor_name");
            p = store.addPerson(name, "", name, null, null, "visitor");
        }
        Store.Comment k = store.addComment(i, p, r.required("comment_text"), c.teacherIds.contains(p.id));
        k.blogComment = true;
        return server.shapes.item(i, p);
    }

    // ---- the blog feed's filters ----

    /** The blog class's students, each with the number of blog posts showing them. */
    Object studentsFilter(StandInApiServer.Request r) {
        server.caller(r);
        Store.Blog b = feedBlog(r);
        r.params.remove("student_id");
        r.params.remove("folder_id");
        List<Store.Item> all = blogItems(r, b);
        List<Object> students = new ArrayList<>();
        for (String id : store.classes.get(b.classId).studentIds) {
            int count = 0;
            for (Store.Item i : all) {
                count += (i.taggedWithEveryone || i.studentIds.contains(id)) ? 1 : 0;
            }
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("id", id);
            f.put("name", store.people.get(id).displayName);
            f.put("profile_photo_url", server.shapes.photoBase + id + ".png");
            f.put("count", count);
            students.add(f);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("students", Shapes.page(students, null));
        m.put("item_count", all.size());
        return m;
    }

    /** The blog class's folders (none when the blog hides them), each with the person's blog posts in it. */
    Object tagsFilter(StandInApiServer.Request r) {
        server.caller(r);
        Store.Blog b = feedBlog(r);
        r.params.remove("folder_id");
        r.params.put("student_id", r.param("person_id") == null ? "" : r.param("person_id"));
        List<Store.Item> items = blogItems(r, b);
        List<Object> tags = new ArrayList<>();
        for (Store.Folder folder : b.showFolders ? store.classes.get(b.classId).folders : new ArrayList<Store.Folder>()) {
            int count = 0;
            for (Store.Item i : items) {
                count += i.folderIds.contains(folder.id) ? 1 : 0;
            }
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("tag_id", folder.id);
            t.put("tag_name", folder.name);
            t.put("tag_color", folder.color);
            t.put("count", count);
            tags.add(t);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tags", Shapes.page(tags, null));
        return m;
    }
}
