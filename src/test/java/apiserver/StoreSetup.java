package apiserver;

/** Test-only changes to a running stand-in's data, for tests that start from another state than the seed. */
public final class StoreSetup {
    private StoreSetup() {}

    public static void setFeatureFlag(StandInApiServer server, String name, Object value) {
        synchronized (server.store) {
            server.store.featureFlags.put(name, value);
        }
    }

    public static void setSignInMode(StandInApiServer server, String className, String mode) {
        synchronized (server.store) {
            server.store.classNamed(className).signInMode = mode;
        }
    }

    public static void setGradeLevel(StandInApiServer server, String className, String gradeLevel) {
        synchronized (server.store) {
            server.store.classNamed(className).gradeLevel = gradeLevel;
        }
    }

    public static void setParentAccess(StandInApiServer server, String className, boolean on) {
        synchronized (server.store) {
            server.store.classNamed(className).parentAccess = on;
        }
    }

    /** The state the teacher's "send back for revision" leaves a post in (ItemActionsApi.sendBackAsDraft). */
    public static void sendBack(StandInApiServer server, String text) {
        synchronized (server.store) {
            for (Store.Item i : server.store.items.values()) {
                if (text.equals(i.text)) {
                    i.approvalStatus = -2;
                }
            }
        }
    }

    /**
     * Older copies of the post with the text, numbered "text (1)" and on, with its class, students
     * and skill scores, each a minute older than the one before.
     */
    public static void addOlderCopies(StandInApiServer server, String text, int copies) {
        synchronized (server.store) {
            Store.Item from = server.store.items.values().stream().filter(i -> text.equals(i.text)).findFirst().get();
            for (int k = 1; k <= copies; k++) {
                Store.Item i = server.store.addItem(server.store.classes.get(from.classId), server.store.people.get(from.authorId),
                        text + " (" + k + ")", from.createDate - k * 60, from.approvalStatus, from.taggedWithEveryone);
                i.studentIds.addAll(from.studentIds);
                i.assessments.putAll(from.assessments);
            }
        }
    }

    /** The class gets a blog at the subdomain, connected to the blog at another subdomain. */
    public static void setBlog(StandInApiServer server, String className, String subdomain, String connected) {
        synchronized (server.store) {
            Store.ClassRoom c = server.store.classNamed(className);
            Store.Blog b = new Store.Blog();
            b.id = server.store.newId("blog");
            b.classId = c.id;
            b.subdomain = subdomain;
            b.name = className;
            server.store.blogs.put(b.id, b);
            c.blogId = b.id;
            c.blogEnabled = true;
            server.store.blogs.values().stream().filter(o -> o.subdomain.equals(connected)).forEach(o -> c.connectedBlogIds.add(o.id));
        }
    }
}
