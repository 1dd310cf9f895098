// Stand-in for the app's web API server: the in-memory data it serves (accounts, classes, journal
// items, sign-in tokens, push tokens, reset requests) and the seed it starts with.
package apiserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    public static class Person {
        String id;
        String firstName;
        String lastName;
        String displayName;
        String email;      // null for students without an account
        String password;
        Set<String> roles = new LinkedHashSet<>();          // "teacher", "student", "parent"
        List<String> childIds = new ArrayList<>();
        String parentPushSetting = "ALL";
        String parentEmailSetting = "DAILY";
        boolean pushEnabled = true;
        boolean emailEnabled = true;
        String plusStatus = "free";
        double createDate;
    }

    public static class ClassRoom {
        String id;
        String name;
        String gradeLevel;
        String classCode;
        String signInMode = "google";
        String videoSettings = "medium";
        String folderSelectionMode = "teacher";
        List<String> teacherIds = new ArrayList<>();
        List<String> studentIds = new ArrayList<>();
        boolean autoApproval = false;
        boolean parentAccess = true;
        boolean likesEnabled = true;
        boolean commentsEnabled = true;
        boolean commentsRequireApproval = true;
        boolean parentSharingEnabled = false;
        boolean approvedItemsVisibleToClass = true;
        boolean studentLikesEnabled = true;
        boolean studentCommentsEnabled = true;
        boolean studentCommentsRequireApproval = true;
        boolean studentEditingEnabled = false;
        boolean saveToCameraRollEnabled = true;
        int skillsRatingScale = 4;
        String themeId = "theme4";
        String themeName = "Ocean";
        String themeColor = "#337AB7";
        double createDate;
    }

    public static class Item {
        String id;
        String classId;
        String authorId;
        String type = "text";
        String text;
        double createDate;
        int version = 1;
        int approvalStatus;                 // 1 approved, 0 waiting for approval, -2 draft
        boolean taggedWithEveryone;
        List<String> studentIds = new ArrayList<>();
        List<String> folderIds = new ArrayList<>();
        Set<String> seenBy = new LinkedHashSet<>();
        Set<String> likedBy = new LinkedHashSet<>();
        String shareToken;
        String promptId;                    // the activity this item responds to
    }

    final Map<String, Person> people = new LinkedHashMap<>();
    final Map<String, ClassRoom> classes = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    /** sign-in token -> person id */
    final Map<String, String> tokens = new LinkedHashMap<>();
    /** person id -> (push token -> is_firebase_token) */
    final Map<String, Map<String, Boolean>> pushTokens = new LinkedHashMap<>();
    final List<Map<String, Object>> resetRequests = new ArrayList<>();
    final List<Map<String, Object>> deviceLaunches = new ArrayList<>();
    final Map<String, Object> featureFlags = new LinkedHashMap<>();
    /** activities (prompts), kept by PromptsApi */
    final Map<String, PromptsApi.Prompt> prompts = new LinkedHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    String newId(String prefix) {
        return prefix + "." + Integer.toHexString(0x10000 + nextId++) + randomHex(4);
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    // ---- look-ups ----

    Person personByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (Person p : people.values()) {
            if (p.email != null && p.email.equalsIgnoreCase(email.trim())) {
                return p;
            }
        }
        return null;
    }

    Person personForToken(String token) {
        String id = (token == null) ? null : tokens.get(token);
        return (id == null) ? null : people.get(id);
    }

    String issueToken(Person p) {
        String token = randomHex(20);
        tokens.put(token, p.id);
        return token;
    }

    List<ClassRoom> classesTaughtBy(String personId) {
        List<ClassRoom> out = new ArrayList<>();
        for (ClassRoom c : classes.values()) {
            if (c.teacherIds.contains(personId)) {
                out.add(c);
            }
        }
        return out;
    }

    List<ClassRoom> classesAttendedBy(String personId) {
        List<ClassRoom> out = new ArrayList<>();
        for (ClassRoom c : classes.values()) {
            if (c.studentIds.contains(personId)) {
                out.add(c);
            }
        }
        return out;
    }

    List<Person> parentsOf(String childId) {
        List<Person> out = new ArrayList<>();
        for (Person p : people.values()) {
            if (p.childIds.contains(childId)) {
                out.add(p);
            }
        }
        return out;
    }

    /** Number of students of the class with at least one connected parent. */
    int familiesConnected(ClassRoom c) {
        int n = 0;
        for (String s : c.studentIds) {
            if (!parentsOf(s).isEmpty()) {
                n++;
            }
        }
        return n;
    }

    List<Item> itemsOfClass(String classId) {
        List<Item> out = new ArrayList<>();
        for (Item i : items.values()) {
            if (i.classId.equals(classId)) {
                out.add(i);
            }
        }
        return out;
    }

    /** The emails that asked for a password reset, oldest first. */
    public synchronized List<String> resetRequestEmails() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : resetRequests) {
            out.add((String) r.get("email"));
        }
        return out;
    }

    /** The names of the activities the person wrote, oldest first. */
    public synchronized List<String> promptNamesBy(String email) {
        List<String> out = new ArrayList<>();
        for (PromptsApi.Prompt p : prompts.values()) {
            if (p.authorId.equals(personByEmail(email).id)) {
                out.add(p.name);
            }
        }
        return out;
    }

    /** The state of the activity with the given name ("new", "published", "archived", ...). */
    public synchronized String promptState(String name) {
        for (PromptsApi.Prompt p : prompts.values()) {
            if (p.name.equals(name)) {
                return p.state;
            }
        }
        return null;
    }

    // ---- seed ----

    Person addPerson(String first, String last, String display, String email, String password, String role) {
        Person p = new Person();
        p.id = newId("person");
        p.firstName = first;
        p.lastName = last;
        p.displayName = display;
        p.email = email;
        p.password = password;
        p.roles.add(role);
        p.createDate = now();
        people.put(p.id, p);
        return p;
    }

    Item addItem(ClassRoom c, Person author, String text, double createDate, int approvalStatus,
                         boolean everyone, Person... tagged) {
        Item i = new Item();
        i.id = newId("item");
        i.classId = c.id;
        i.authorId = author.id;
        i.text = text;
        i.createDate = createDate;
        i.approvalStatus = approvalStatus;
        i.taggedWithEveryone = everyone;
        for (Person t : tagged) {
            i.studentIds.add(t.id);
        }
        i.shareToken = randomHex(8);
        items.put(i.id, i);
        return i;
    }

    static Store seeded() {
        Store s = new Store();
        double now = now();
        double day = 24 * 3600;

        Person teacher = s.addPerson("Dana", "Rivera", "Ms. Rivera", "teacher@example.com", "teacherpass", "teacher");
        Person ava = s.addPerson("Ava", "Lee", "Ava L", "student@example.com", "studentpass", "student");
        Person ben = s.addPerson("Ben", "Cruz", "Ben C", null, null, "student");
        Person cleo = s.addPerson("Cleo", "Diaz", "Cleo D", null, null, "student");
        Person parent = s.addPerson("Pat", "Cruz", "Pat Cruz", "parent@example.com", "parentpass", "parent");
        parent.childIds.add(ben.id);

        ClassRoom room = new ClassRoom();
        room.id = s.newId("class");
        room.name = "Room 12";
        room.gradeLevel = "2";
        room.classCode = "RM12" + s.randomHex(2).toUpperCase();
        room.teacherIds.add(teacher.id);
        room.studentIds.add(ava.id);
        room.studentIds.add(ben.id);
        room.studentIds.add(cleo.id);
        room.createDate = now - 30 * day;
        s.classes.put(room.id, room);

        s.addItem(room, teacher, "Welcome to Room 12! This journal is where we share our work with families.",
                now - 3 * day, 1, true);
        s.addItem(room, ava, "My reading log: I finished chapter 4 of our class book.",
                now - 2 * day, 1, false, ava);
        s.addItem(room, teacher, "Ben explained to the whole class how he solved the fraction puzzle.",
                now - 1 * day, 1, false, ben);
        s.addItem(room, teacher, "Cleo and Ava built a paper bridge that held 20 coins.",
                now - 5 * 3600, 1, false, cleo, ava);
        s.addItem(room, ava, "Science notes: water boils at 100 degrees Celsius.",
                now - 2 * 3600, 0, false, ava);

        s.featureFlags.put("feed-thumbnail-size", 600);
        s.featureFlags.put("max-pages-creative-tools", 10);

        // T22, S6: an activity assigned to the whole class, with one (approved) response by Ava.
        PromptsApi.Prompt animal = new PromptsApi.Prompt();
        animal.id = s.newId("prompt");
        animal.authorId = teacher.id;
        animal.classId = room.id;
        animal.name = "Draw your favourite animal";
        animal.text = "Draw it and tell us one fact about it.";
        animal.state = "published";
        animal.createDate = now - 2 * day;
        animal.publishDate = now - 2 * day;
        animal.assignedToEntireClass = true;
        animal.assigneeIds.addAll(room.studentIds);
        s.prompts.put(animal.id, animal);
        s.addItem(room, ava, "My favourite animal is the octopus: it has three hearts.",
                now - 3600, 1, false, ava).promptId = animal.id;
        return s;
    }
}
