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
        String googleId;                                    // "sub" of the person's Google id token
        String cleverToken;                                 // access token Clever's page hands out for the person
        Set<String> acceptedProtections = new LinkedHashSet<>();  // data protections accepted
        String photoId;    // a chosen predefined icon, or null for the person's own photo
        String phone;                                       // account settings
        boolean smsEnabled;
        boolean marketingEnabled;
        boolean trialAvailable = true;                      // one free trial per teacher
        double plusExpiration;
        Set<String> seenNux = new LinkedHashSet<>();
        String themeId = "theme4";                          // the account's theme
        Map<String, String> schools = new LinkedHashMap<>();  // id → name of the person's schools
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
        String joinCode;       // for students with accounts (join_class)
        boolean archived;
        String iconId;
        String iconUrl;
        /** Family members waiting for the teacher's approval: {parent id, student id}. */
        List<String[]> pendingParents = new ArrayList<>();
        List<Folder> folders = new ArrayList<>();   // the class's folders, in order
        String qrCode;          // the class QR code's text (class-code sign-in)
        String tempCode;        // the text code students type instead of scanning
        double tempCodeDate;    // when the text code was made (it lasts an hour, RosterApi.shortCode)
        String deviceId;        // the person that a class-code sign-in acts as
        String familyQrCode;    // the family invite QR code's text
        boolean parentsNeedApproval;
        String blogId;
        boolean blogEnabled;
        List<String> connectedBlogIds = new ArrayList<>();
    }

    /** A class folder (a "tag" in the API). */
    public static class Folder {
        String id;
        String name;
        String color;
    }

    /** A skill of a teacher's skill lists. */
    public static class Skill {
        String id;
        String ownerId;
        String listName;
        String name;
        String code;
        String subject;
        String category;
        String gradeLevel;
        String description;
        boolean archived;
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
        Map<String, Integer> assessments = new LinkedHashMap<>();   // skill id -> score
        boolean withAudio;
        Map<String, Object> media = new LinkedHashMap<>();   // file URLs and sizes from an upload
        String textLang;                    // language of the text, when known (e.g. "es")
        List<Comment> comments = new ArrayList<>();
        List<Comment> privateNotes = new ArrayList<>();
        boolean publishedToBlog;
        String promptId;                    // the activity this item responds to
    }

    /** A comment on an item, or a teacher's private note on it (type "text" or "audio"). */
    public static class Comment {
        String id;
        String itemId;
        String authorId;
        String type = "text";
        String text;
        String textLang;
        String audioUrl;
        double audioDuration;
        boolean approved;
        boolean blogComment;
        int version = 1;
        double createDate;
    }

    /** A class's public blog. */
    public static class Blog {
        String id;
        String classId;
        String subdomain;
        String name;
        String description;
        String password;
        boolean passwordEnabled;
        boolean commentsEnabled;
        boolean showFolders = true;
        String headerImage;
        long numVisits;
    }

    /** A conversation of a class: the teacher and a family, with its messages in order. */
    public static class Conversation {
        String id;
        String classId;
        String audience;
        String title;
        boolean announcements;              // the class's announcements to its students or families
        List<String> memberIds = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
        /** person id -> messages not yet read */
        Map<String, Integer> unread = new LinkedHashMap<>();
    }

    /** A message of a conversation; create_date (seconds) picks it out. */
    public static class Message {
        String authorId;
        String text;
        double createDate;
        String itemId;
        boolean wasEdited;
        String announcementId;
        Set<String> seenBy = new LinkedHashSet<>();
        String textLang;                    // language of the text, when known (e.g. "es")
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
    /** Mails the server sent (printables, co-teacher invites): to, kind, class_id. */
    final List<Map<String, Object>> sentMails = new ArrayList<>();
    /** Files the server hands out under /files/ (recorded comments, exported PDFs), by name. */
    final Map<String, byte[]> files = new LinkedHashMap<>();
    /** The profile photos people uploaded, by photo id. */
    final Map<String, byte[]> uploadedPhotos = new LinkedHashMap<>();
    final Map<String, Blog> blogs = new LinkedHashMap<>();
    /** activities (prompts), kept by PromptsApi */
    final Map<String, PromptsApi.Prompt> prompts = new LinkedHashMap<>();
    /** The teachers' activity collections, kept by PromptsApi */
    final Map<String, PromptsApi.Collection> promptCollections = new LinkedHashMap<>();
    /** Person id -> the public profile's saved fields, kept by PromptsApi */
    final Map<String, Map<String, Object>> publicProfiles = new LinkedHashMap<>();
    /** Skill id -> skill, of every teacher */
    final Map<String, Skill> skills = new LinkedHashMap<>();
    /** Conversation id -> conversation */
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    /** E-mail link clicks the app reported: click_info, person_id (null when signed out). */
    final List<Map<String, Object>> emailClicks = new ArrayList<>();
    /** Each person's notifications (pushes and the activity centre's rows), by id. */
    final Map<String, LinksApi.Notice> notifications = new LinkedHashMap<>();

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
            if (c.teacherIds.contains(personId) && !c.archived) {
                out.add(c);
            }
        }
        return out;
    }

    List<ClassRoom> classesAttendedBy(String personId) {
        List<ClassRoom> out = new ArrayList<>();
        for (ClassRoom c : classes.values()) {
            if (c.studentIds.contains(personId) && !c.archived) {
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

    /** The data protections the person with this email has accepted. */
    public synchronized Set<String> protectionsAcceptedBy(String email) {
        return new LinkedHashSet<>(personByEmail(email).acceptedProtections);
    }

    /** The names of the classes the person with this email teaches. */
    public synchronized List<String> classNamesTaughtBy(String email) {
        List<String> out = new ArrayList<>();
        for (ClassRoom c : classesTaughtBy(personByEmail(email).id)) {
            out.add(c.name);
        }
        return out;
    }

    /** The display names of the students of the class with that name, or null. */
    public synchronized List<String> studentNamesOf(String className) {
        for (ClassRoom c : classes.values()) {
            if (c.name.equals(className)) {
                List<String> out = new ArrayList<>();
                for (String id : c.studentIds) {
                    out.add(people.get(id).displayName);
                }
                return out;
            }
        }
        return null;
    }

    ClassRoom classNamed(String name) {
        for (ClassRoom c : classes.values()) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    /** The display names of the class's students, in roster order. */
    public synchronized List<String> rosterNames(String className) {
        List<String> out = new ArrayList<>();
        for (String id : classNamed(className).studentIds) {
            out.add(people.get(id).displayName);
        }
        return out;
    }

    public synchronized String classCodeOf(String className) {
        return classNamed(className).classCode;
    }

    public synchronized String signInModeOf(String className) {
        return classNamed(className).signInMode;
    }

    public synchronized boolean parentAccessOf(String className) {
        return classNamed(className).parentAccess;
    }

    /** The display names of the children the parent (by email) is connected to. */
    public synchronized List<String> childNamesOf(String parentEmail) {
        List<String> out = new ArrayList<>();
        for (String id : personByEmail(parentEmail).childIds) {
            out.add(people.get(id).displayName);
        }
        return out;
    }

    public synchronized List<String> teacherEmails(String className) {
        List<String> out = new ArrayList<>();
        for (String id : classNamed(className).teacherIds) {
            out.add(people.get(id).email);
        }
        return out;
    }

    /** The texts of the items that tag the student (by display name). */
    public synchronized List<String> itemTextsTagging(String studentName) {
        List<String> out = new ArrayList<>();
        for (Item i : items.values()) {
            for (String id : i.studentIds) {
                if (people.get(id).displayName.equals(studentName)) {
                    out.add(i.text);
                }
            }
        }
        return out;
    }

    /** The mails the server sent, as "kind to". */
    public synchronized List<String> sentMails() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> m : sentMails) {
            out.add(m.get("kind") + " " + m.get("to"));
        }
        return out;
    }

    public synchronized String photoIdOf(String studentName) {
        for (Person p : people.values()) {
            if (p.displayName.equals(studentName)) {
                return p.photoId;
            }
        }
        return null;
    }

    /** The newest item of the class: type, text, approval status, tagged first names, media. */
    public synchronized Map<String, Object> newestItem(String className) {
        Item newest = null;
        for (Item i : items.values()) {
            if (classes.get(i.classId).name.equals(className) && (newest == null || i.createDate >= newest.createDate)) {
                newest = i;
            }
        }
        return describe(newest);
    }

    /** The item whose text starts with the given words, described as newestItem does. */
    public synchronized Map<String, Object> itemStartingWith(String words) {
        for (Item i : items.values()) {
            if (i.text != null && i.text.startsWith(words)) {
                return describe(i);
            }
        }
        return null;
    }

    /** A field of the class with that name, as text; null when no such class is kept. */
    public synchronized String classField(String className, String field) {
        for (ClassRoom c : classes.values()) {
            if (c.name.equals(className)) {
                try {
                    return String.valueOf(ClassRoom.class.getDeclaredField(field).get(c));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(field, e);
                }
            }
        }
        return null;
    }

    private Map<String, Object> describe(Item newest) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", newest.type);
        m.put("text", newest.text);
        m.put("approval_status", newest.approvalStatus);
        List<String> tagged = new ArrayList<>();
        for (String id : newest.studentIds) {
            tagged.add(people.get(id).firstName);
        }
        m.put("tagged", tagged);
        m.put("author", people.get(newest.authorId).firstName);
        m.put("version", newest.version);
        m.putAll(newest.media);
        return m;
    }

    /** How many items of the class wait for approval (the teacher's pending count). */
    public synchronized int pendingCount(String className) {
        int n = 0;
        for (Item i : items.values()) {
            n += (classes.get(i.classId).name.equals(className) && i.approvalStatus == 0) ? 1 : 0;
        }
        return n;
    }

    /** Whether the server still takes this sign-in token. */
    public synchronized boolean acceptsToken(String token) {
        return personForToken(token) != null;
    }

    /** Ids of the people who like the item. */
    public synchronized List<String> likedBy(String itemId) {
        return new ArrayList<>(items.get(itemId).likedBy);
    }

    /** The item's comments or private notes: "+" or "-" (approved or not), then the text or "[audio]". */
    public synchronized List<String> commentTexts(String itemId, boolean privateNotes) {
        List<String> out = new ArrayList<>();
        Item i = items.get(itemId);
        for (Comment c : privateNotes ? i.privateNotes : i.comments) {
            out.add((c.approved ? "+" : "-") + ("audio".equals(c.type) ? "[audio]" : c.text));
        }
        return out;
    }

    public synchronized String shareToken(String itemId) {
        return items.get(itemId).shareToken;
    }

    /** The item's text, create date (seconds), approval status and tagged student ids, or null. */
    public synchronized List<Object> itemState(String itemId) {
        Item i = items.get(itemId);
        return (i == null) ? null : List.of(i.text, i.createDate, i.approvalStatus, new ArrayList<>(i.studentIds));
    }

    /** The names of the class folders the item is filed in. */
    public synchronized List<String> folderNamesOf(String itemId) {
        List<String> out = new ArrayList<>();
        for (Folder f : classes.get(items.get(itemId).classId).folders) {
            if (items.get(itemId).folderIds.contains(f.id)) {
                out.add(f.name);
            }
        }
        return out;
    }

    /** The id of the person with that display name, or null. */
    public synchronized String personId(String displayName) {
        for (Person p : people.values()) {
            if (p.displayName.equals(displayName)) {
                return p.id;
            }
        }
        return null;
    }

    /** The ids of the items whose text starts with the given words. */
    public synchronized List<String> itemIdsStartingWith(String prefix) {
        List<String> out = new ArrayList<>();
        for (Item i : items.values()) {
            if (i.text != null && i.text.startsWith(prefix)) {
                out.add(i.id);
            }
        }
        return out;
    }

    /** The id of the first item whose text starts with the given words, or null. */
    public synchronized String itemIdStartingWith(String prefix) {
        for (Item i : items.values()) {
            if (i.text != null && i.text.startsWith(prefix)) {
                return i.id;
            }
        }
        return null;
    }

    /** The subdomain of the named class's blog, or null when it has none. */
    public synchronized String blogSubdomainOfClass(String className) {
        for (ClassRoom c : classes.values()) {
            if (c.name.equals(className) && c.blogId != null) {
                return blogs.get(c.blogId).subdomain;
            }
        }
        return null;
    }

    /** The named class's blog settings: comments on/off, password on/off, and the password. */
    public synchronized List<Object> blogSettingsOfClass(String className) {
        for (ClassRoom c : classes.values()) {
            if (c.name.equals(className) && c.blogId != null) {
                Blog b = blogs.get(c.blogId);
                return java.util.Arrays.asList(b.commentsEnabled, b.passwordEnabled, b.password);
            }
        }
        return null;
    }

    /** The URL of the named class's blog header photo, or null. */
    public synchronized String blogHeaderImageOfClass(String className) {
        ClassRoom c = classNamed(className);
        return (c.blogId == null) ? null : blogs.get(c.blogId).headerImage;
    }

    /** The texts of the named class's items published to its blog. */
    public synchronized List<String> blogItemTextsOfClass(String className) {
        List<String> out = new ArrayList<>();
        for (Item i : items.values()) {
            if (i.publishedToBlog && classes.get(i.classId).name.equals(className)) {
                out.add(i.text);
            }
        }
        return out;
    }

    /** The names of the blogs connected to the named class. */
    public synchronized List<String> connectedBlogNamesOfClass(String className) {
        List<String> out = new ArrayList<>();
        for (ClassRoom c : classes.values()) {
            if (c.name.equals(className)) {
                for (String id : c.connectedBlogIds) {
                    out.add(blogs.get(id).name);
                }
            }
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

    /** The id of the (first) activity with the given name, its community library status, the classes it is in. */
    public synchronized String promptId(String name) {
        for (PromptsApi.Prompt p : prompts.values()) {
            if (p.name.equals(name)) {
                return p.id;
            }
        }
        return null;
    }

    public synchronized String promptIdInClass(String name) {
        for (PromptsApi.Prompt p : prompts.values()) {
            if (p.name.equals(name) && p.classId != null) {
                return p.id;
            }
        }
        return null;
    }

    /** The responses to the activity with the given name, as "author: text (approval status)". */
    public synchronized List<String> promptResponses(String name) {
        List<String> out = new ArrayList<>();
        for (Item i : items.values()) {
            if (promptId(name).equals(i.promptId)) {
                out.add(people.get(i.authorId).firstName + ": " + i.text + " (" + i.approvalStatus + ")");
            }
        }
        return out;
    }

    /** The names of the folders the activity with the given name is filed in. */
    public synchronized List<String> promptFolders(String name) {
        PromptsApi.Prompt p = prompts.get(promptId(name));
        List<String> out = new ArrayList<>();
        for (Folder f : classes.get(p.classId).folders) {
            if (p.folderIds.contains(f.id)) {
                out.add(f.name);
            }
        }
        return out;
    }

    /** The caller's collections as "name: activity names". */
    public synchronized List<String> promptCollectionsOf(String email) {
        List<String> out = new ArrayList<>();
        for (PromptsApi.Collection c : promptCollections.values()) {
            if (c.authorId.equals(personByEmail(email).id)) {
                List<String> names = new ArrayList<>();
                c.promptIds.forEach(id -> names.add(prompts.get(id).name));
                out.add(c.name + ": " + String.join(", ", names));
            }
        }
        return out;
    }

    /** The teacher's public profile name and the photo's bytes (null if never changed). */
    public synchronized List<Object> publicProfileOf(String email) {
        Map<String, Object> edits = publicProfiles.getOrDefault(personByEmail(email).id, new LinkedHashMap<>());
        String url = (String) edits.get("profile_photo_url");
        return java.util.Arrays.asList(edits.get("display_name"), (url == null) ? null : files.get(url.substring(url.lastIndexOf('/') + 1)));
    }

    public synchronized String promptCollectionId(String name) {
        for (PromptsApi.Collection c : promptCollections.values()) {
            if (c.name.equals(name)) {
                return c.id;
            }
        }
        return null;
    }

    public synchronized String promptSubmission(String name) {
        return prompts.get(promptId(name)).submissionStatus;
    }

    /** The school and district libraries the activity is shared to. */
    public synchronized List<String> promptSchools(String name) {
        return new ArrayList<>(prompts.get(promptId(name)).orgIds);
    }

    public synchronized List<String> promptClasses(String name) {
        List<String> out = new ArrayList<>();
        for (PromptsApi.Prompt p : prompts.values()) {
            if (p.name.equals(name) && p.classId != null) {
                out.add(classes.get(p.classId).name + " " + p.state);
            }
        }
        return out;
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

    Comment addComment(Item i, Person author, String text, boolean approved) {
        Comment c = new Comment();
        c.id = newId("comment");
        c.itemId = i.id;
        c.authorId = author.id;
        c.text = text;
        c.approved = approved;
        c.createDate = now();
        i.comments.add(c);
        return c;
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

    Skill addSkill(Person owner, String listName, String name, String code, String subject, String grade) {
        Skill k = new Skill();
        k.id = newId("skill");
        k.ownerId = owner.id;
        k.listName = listName;
        k.name = name;
        k.code = code;
        k.subject = subject;
        k.gradeLevel = grade;
        skills.put(k.id, k);
        return k;
    }

    /** An item's skill scores (skill name -> score), for tests to read back. */
    public synchronized Map<String, Integer> assessmentsOf(String itemText) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Item i : items.values()) {
            if (i.text != null && i.text.equals(itemText)) {
                i.assessments.forEach((id, score) -> out.put(skills.get(id).name, score));
            }
        }
        return out;
    }

    /** The class's folders as "name colour", who may file items, and the skills ("name" or "name (archived)"). */
    public synchronized List<String> folderNames(String className) {
        List<String> out = new ArrayList<>();
        for (ClassRoom c : classes.values()) {
            if (c.name.equals(className)) {
                c.folders.forEach(f -> out.add(f.name + " " + f.color));
            }
        }
        return out;
    }

    public synchronized String folderSelectionMode(String className) {
        for (ClassRoom c : classes.values()) {
            if (c.name.equals(className)) {
                return c.folderSelectionMode;
            }
        }
        return null;
    }

    public synchronized List<String> skillNames() {
        List<String> out = new ArrayList<>();
        skills.values().forEach(k -> out.add(k.name + (k.archived ? " (archived)" : "")));
        return out;
    }

    /** The person's display name as the server holds it. */
    public synchronized String displayNameOf(String email) {
        return personByEmail(email).displayName;
    }

    /** Whether the account signs in with this password. */
    public synchronized boolean passwordMatches(String email, String password) {
        return password.equals(personByEmail(email).password);
    }

    /** A teacher's plan and its end date (seconds), as held by the server. */
    public synchronized List<Object> planOf(String email) {
        Person p = personByEmail(email);
        return java.util.Arrays.asList(p.plusStatus, p.plusExpiration);
    }

    /** A teacher's plan ("free", "trial", "paid"); tests set it, the stand-in never sells one. */
    public synchronized void setPlan(String email, String status) {
        personByEmail(email).plusStatus = status;
    }

    /** The push setting, theme and photo of the account with this e-mail. */
    public synchronized List<Object> accountOf(String email) {
        Person p = personByEmail(email);
        return java.util.Arrays.asList(p.parentPushSetting, p.themeId, p.photoId);
    }

    /** The click_info of each reported e-mail link click, in order. */
    public synchronized List<String> emailClickInfos() {
        List<String> out = new ArrayList<>();
        emailClicks.forEach(c -> out.add((String) c.get("click_info")));
        return out;
    }

    /** The id of the notification whose text starts so, or null. */
    public synchronized String notificationIdStartingWith(String prefix) {
        for (LinksApi.Notice n : notifications.values()) {
            if (LinksApi.text(n).startsWith(prefix)) {
                return n.id;
            }
        }
        return null;
    }

    /** The texts of the person's notifications not yet seen. */
    public synchronized List<String> unseenNotifications(String email) {
        List<String> out = new ArrayList<>();
        for (LinksApi.Notice n : notifications.values()) {
            if (n.personId.equals(personByEmail(email).id) && !n.seen) {
                out.add(LinksApi.text(n));
            }
        }
        return out;
    }

    /** The push tokens the person registered (token to is-Firebase). */
    public synchronized Map<String, Boolean> pushTokensOf(String email) {
        return new LinkedHashMap<>(pushTokens.getOrDefault(personByEmail(email).id, Map.of()));
    }

    String addFolder(ClassRoom c, String name, String color) {
        Folder f = new Folder();
        f.id = newId("tag");
        f.name = name;
        f.color = color;
        c.folders.add(f);
        return f.id;
    }

    /** The texts of the messages of the conversation with that title, oldest first. */
    public synchronized List<String> conversationTexts(String title) {
        List<String> texts = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if (c.title.equals(title)) {
                for (Message m : c.messages) {
                    texts.add(m.text);
                }
            }
        }
        return texts;
    }

    /** The attached item ids of the messages of the conversation with that title, null where none. */
    public synchronized List<String> conversationAttachments(String title) {
        List<String> ids = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if (c.title.equals(title)) {
                for (Message m : c.messages) {
                    ids.add(m.itemId);
                }
            }
        }
        return ids;
    }

    static Store seeded() {
        Store s = new Store();
        double now = now();
        double day = 24 * 3600;

        Person teacher = s.addPerson("Dana", "Rivera", "Ms. Rivera", "teacher@example.com", "teacherpass", "teacher");
        teacher.schools.put("org-maple", "Maple Elementary");  // a school library to share to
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
        // "Switch Student" on one-student-per-device tablets, and activities' student links.
        s.featureFlags.put("1-to-1-sign-in-student-switcher", true);
        s.featureFlags.put("student-activity-link", true);

        // The teacher's Google and Clever identities.
        teacher.googleId = "google-rivera";
        teacher.cleverToken = "clever-rivera";
        // Join codes, and the teacher's second class "Room 14" with a note of its own.
        room.joinCode = "JOIN12";
        ClassRoom room14 = new ClassRoom();
        room14.id = s.newId("class");
        room14.name = "Room 14";
        room14.gradeLevel = "3";
        room14.classCode = "RM14" + s.randomHex(2).toUpperCase();
        room14.joinCode = "RM14JOIN";
        room14.teacherIds.add(teacher.id);
        room14.studentIds.add(s.addPerson("Dev", "Shah", "Dev S", null, null, "student").id);
        room14.createDate = now - 20 * day;
        s.classes.put(room14.id, room14);
        s.addItem(room14, teacher, "Room 14 planted bean seeds today.", now - 4 * 3600, 1, true);
        // Two folders in Room 12 and 24 older approved items in them, four a day over six
        // days, so the journal has more than one page and the calendar several days.
        String math = s.addFolder(room, "Math", "#4A90E2");
        String reading = s.addFolder(room, "Reading", "#7ED321");
        Person[] kids = {ava, ben, cleo};
        for (int k = 0; k < 24; k++) {
            boolean isMath = k % 2 == 0;
            Item i = s.addItem(room, teacher, (isMath ? "Math practice " : "Reading journal ") + (k / 2 + 1),
                    now - (4 + k / 4) * day - k * 60, 1, false, kids[k % 3]);
            i.folderIds.add(isMath ? math : reading);
        }
        // Ms. Rivera's skills list for Room 12, and one folder of Room 12.
        s.addSkill(teacher, "Room 12 skills", "Reads aloud fluently", "RF.2.4", "Reading", "2");
        s.addSkill(teacher, "Room 12 skills", "Adds and subtracts fractions", "NF.2.1", "Math", "2");
        s.addSkill(teacher, "Room 12 skills", "Works well with others", "SEL.2", "Social skills", "2");
        s.addFolder(room, "Science", "#58D68D");
        // One item of each media kind (the notes above are the note kind), tagged with Cleo,
        // the drawing with a voice recording.
        String[][] kinds = {
            {"image", "Photo: our class garden in bloom."},
            {"drawing", "Drawing: my volcano, with my voice telling how it erupts."},
            {"link", "Link: the garden club's page."},
            {"video", "Video: our class song."},
            {"collection", "Two pages: my story about a fox."},
            {"pdf", "PDF: the field trip form."},
        };
        for (int k = 0; k < kinds.length; k++) {
            Item i = s.addItem(room, teacher, kinds[k][1], now - 3 * day - (k + 1) * 3600, 1, false, cleo);
            i.type = kinds[k][0];
            i.withAudio = i.type.equals("drawing");
        }
        // Family members of Cleo and of Ava asked for access and wait for the teacher's approval.
        Person gail = s.addPerson("Gail", "Diaz", "Gail Diaz", "gail@example.com", "gailpass", "parent");
        room.pendingParents.add(new String[] {gail.id, cleo.id});
        Person lou = s.addPerson("Lou", "Lee", "Lou Lee", "lou@example.com", "loupass", "parent");
        room.pendingParents.add(new String[] {lou.id, ava.id});
        // Room 12's codes, and a one-student-per-device class.
        room.qrCode = "class-qr-room12";
        room.tempCode = "RM12TMP";
        room.tempCodeDate = now;
        room.familyQrCode = "family-qr-room12";
        Person okafor = s.addPerson("Eze", "Okafor", "Mr. Okafor", "okafor@example.com", "okaforpass", "teacher");
        ClassRoom tablets = new ClassRoom();
        tablets.id = s.newId("class");
        tablets.name = "Room 16";
        tablets.gradeLevel = "1";
        tablets.classCode = "RM16" + s.randomHex(2).toUpperCase();
        tablets.signInMode = "class_code_single_student";
        tablets.teacherIds.add(okafor.id);
        tablets.studentIds.add(s.addPerson("Kai", "Wong", "Kai W", null, null, "student").id);
        tablets.studentIds.add(s.addPerson("Eli", "Ford", "Eli F", null, null, "student").id);
        tablets.qrCode = "class-qr-room16";
        tablets.tempCode = "RM16TMP";
        tablets.tempCodeDate = now;
        tablets.createDate = now - 20 * day;
        s.classes.put(tablets.id, tablets);

        // A student account in no class yet.
        s.addPerson("Finn", "Moss", "Finn M", "finn@example.com", "finnpass", "student");
        // Ava's draft note (with its page picture) for her to finish and send.
        Item draft = s.addItem(room, ava, "Plant diary, day 1: the seed has a tiny root.", now - 3600, -2, false, ava);
        draft.media.put("rear_image_url", "seed/" + draft.id + "/rear_image.png");
        draft.media.put("original_rear_image_url", "seed/" + draft.id + "/rear_image.png");
        // A post and a comment in Spanish; a comment by Ava and posts by Ben
        // and Cleo waiting for approval; families may share the class's posts (and email about them).
        room.parentSharingEnabled = true;
        Item spanish = s.addItem(room, teacher, "Hoy Ben leyo un cuento a la clase.", now - 2.5 * day, 1, false, ben);
        spanish.textLang = "es";
        Comment c = s.addComment(spanish, teacher, "Muy bien, Ben!", true);
        c.textLang = "es";
        s.addComment(s.items.values().iterator().next(), ava, "Thank you for the welcome!", false);
        s.addItem(room, ben, "Ben's poem about autumn leaves.", now - 3600, 0, false, ben);
        s.addItem(room, cleo, "Cleo's map of the school garden.", now - 1800, 0, false, cleo);
        // Another teacher's class with a password-protected blog (subdomain "room18",
        // password "bridges"), so that subdomain is taken and that blog can be connected.
        ClassRoom room18 = new ClassRoom();
        room18.id = s.newId("class");
        room18.name = "Room 18";
        room18.classCode = "RM18" + s.randomHex(2).toUpperCase();
        room18.createDate = now - 60 * day;
        s.classes.put(room18.id, room18);
        Blog blog18 = new Blog();
        blog18.id = s.newId("blog");
        blog18.classId = room18.id;
        blog18.subdomain = "room18";
        blog18.name = "Room 18 Blog";
        blog18.password = "bridges";
        blog18.passwordEnabled = true;
        blog18.commentsEnabled = true;
        s.blogs.put(blog18.id, blog18);
        room18.blogId = blog18.id;
        room18.blogEnabled = true;
        // An activity assigned to the whole class, with one (approved) response by Ava.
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
        // Room 12's conversation of the teacher with Ben's parent, a few messages long.
        Conversation talk = new Conversation();
        talk.id = s.newId("conversation");
        talk.classId = room.id;
        talk.audience = "family";
        talk.title = "Pat Cruz (Ben C)";
        talk.memberIds.add(teacher.id);
        talk.memberIds.add(parent.id);
        String[][] lines = {{parent.id, "Hello Ms. Rivera, Ben loved the fraction puzzle."},
            {teacher.id, "Thank you! He explained it to the whole class."},
            {parent.id, "Could he bring the puzzle home this weekend?"}};
        for (int i = 0; i < lines.length; i++) {
            Message m = new Message();
            m.authorId = lines[i][0];
            m.text = lines[i][1];
            m.createDate = now - (3 - i) * 3600;
            talk.messages.add(m);
        }
        talk.unread.put(teacher.id, 1);
        s.conversations.put(talk.id, talk);
        // Library activities: the teacher's own "Measure your shadow", and Mr. Okafor's two in the community library.
        String[][] library = {{teacher.id, "Measure your shadow", "Measure your shadow at nine and at noon. What changed?", "false"},
            {okafor.id, "Counting in fives", "Count the fingers in the class in fives and record your count.", "true"},
            {okafor.id, "Planet postcards", "Write a postcard home from the planet of your choice.", "true"}};
        for (String[] l : library) {
            PromptsApi.Prompt lp = new PromptsApi.Prompt();
            lp.id = s.newId("prompt");
            lp.authorId = l[0];
            lp.name = l[1];
            lp.text = l[2];
            lp.inLibrary = Boolean.parseBoolean(l[3]);
            lp.state = "new";
            lp.createDate = now - 10 * day;
            lp.gradeLevels.add("2");
            lp.subjectKeywords.add("science");
            s.prompts.put(lp.id, lp);
        }
        // Ms. Rivera's reply to Ben's family is in Spanish; Pat's thanks after it is the
        // message unread by her (so Pat has read her reply).
        Message spanishReply = new Message();
        spanishReply.authorId = teacher.id;
        spanishReply.text = "Claro, puede llevarlo el viernes.";
        spanishReply.textLang = "es";
        spanishReply.createDate = now - 1800;
        talk.messages.add(spanishReply);
        Message thanks = new Message();
        thanks.authorId = parent.id;
        thanks.text = "Thank you! He will bring it back on Monday.";
        thanks.createDate = now - 1550;
        talk.messages.add(thanks);
        // Notifications made from the seed's own posts, comments, requests and conversation
        // (the teacher's of Room 12, Ava's and Pat Cruz's); the animal response's is already seen.
        String welcome = s.itemIdStartingWith("Welcome to Room 12!");
        String inRoom = "/app_redirect/teacher_settings/";
        LinksApi.addNotice(s, teacher, room, "<b>Ava L</b> commented on <b>Welcome to Room 12!</b>",
                "/app_redirect/comments/" + welcome, now - 1800);
        LinksApi.addNotice(s, teacher, room, "New posts are waiting for your approval",
                inRoom + "unapproved_items/" + room.id, now - 1700);
        LinksApi.addNotice(s, teacher, room, "<b>Gail Diaz</b> and <b>Lou Lee</b> asked to join as family members",
                inRoom + "unapproved_parents/" + room.id, now - 1600);
        LinksApi.addNotice(s, teacher, room, "<b>Pat Cruz</b> sent you a message",
                "/app_redirect/inbox/class/" + room.id + "/conversation/" + talk.id, now - 1500);
        LinksApi.addNotice(s, teacher, room, "<b>Ava L</b> responded to <b>Draw your favourite animal</b>",
                "/app_redirect/item/" + s.itemIdStartingWith("My favourite animal"), now - 3600).seen = true;
        LinksApi.addNotice(s, ava, room, "<b>Ms. Rivera</b> liked your post",
                "/app_redirect/item/" + s.itemIdStartingWith("My reading log"), now - 1400);
        LinksApi.addNotice(s, parent, null, "<b>Ms. Rivera</b> posted about <b>Ben C</b>",
                "/app_redirect/item/" + s.itemIdStartingWith("Ben explained"), now - 1300);
        LinksApi.addNotice(s, parent, null, "<b>Ms. Rivera</b> replied to your message",
                "/app_redirect/inbox/family/conversation/" + talk.id, now - 1200);
        // Pat's second child Mia in Mr. Okafor's Room 22 (likes and comments off), with two
        // approved posts, one waiting for approval and an unread message for Pat; Room 14's family
        // invite code (for adding Dev).
        Person mia = s.addPerson("Mia", "Cruz", "Mia C", null, null, "student");
        parent.childIds.add(mia.id);
        ClassRoom room22 = new ClassRoom();
        room22.id = s.newId("class");
        room22.name = "Room 22";
        room22.gradeLevel = "4";
        room22.classCode = "RM22" + s.randomHex(2).toUpperCase();
        room22.teacherIds.add(okafor.id);
        room22.studentIds.add(mia.id);
        room22.likesEnabled = false;
        room22.commentsEnabled = false;
        room22.createDate = now - 40 * day;
        s.classes.put(room22.id, room22);
        s.addItem(room22, okafor, "Mia presented her report on volcanoes.", now - 1.5 * day, 1, false, mia);
        s.addItem(room22, mia, "Mia's drawing of the water cycle.", now - 2.8 * day, 1, false, mia);
        s.addItem(room22, mia, "Mia's spelling list for this week.", now - 600, 0, false, mia);
        Conversation miaTalk = new Conversation();
        miaTalk.id = s.newId("conversation");
        miaTalk.classId = room22.id;
        miaTalk.audience = "family";
        miaTalk.title = "Pat Cruz (Mia C)";
        miaTalk.memberIds.add(okafor.id);
        miaTalk.memberIds.add(parent.id);
        Message note = new Message();
        note.authorId = okafor.id;
        note.text = "Mia's report was excellent today.";
        note.createDate = now - 7200;
        miaTalk.messages.add(note);
        miaTalk.unread.put(parent.id, 1);
        s.conversations.put(miaTalk.id, miaTalk);
        room14.familyQrCode = "family-qr-room14";
        // Room 12's "Spring poem", scheduled for later and unanswered; Room 14's "Plant diary", with Dev's response waiting for approval.
        PromptsApi.Prompt poem = new PromptsApi.Prompt();
        poem.id = s.newId("prompt");
        poem.authorId = teacher.id;
        poem.classId = room.id;
        poem.name = "Spring poem";
        poem.state = "scheduled";
        poem.createDate = now - day;
        poem.publishDate = now + 3 * day;
        poem.assignedToEntireClass = true;
        poem.assigneeIds.addAll(room.studentIds);
        s.prompts.put(poem.id, poem);
        PromptsApi.Prompt plants = new PromptsApi.Prompt();
        plants.id = s.newId("prompt");
        plants.authorId = teacher.id;
        plants.classId = room14.id;
        plants.name = "Plant diary";
        plants.state = "published";
        plants.createDate = now - 2 * day;
        plants.publishDate = now - 2 * day;
        plants.assignedToEntireClass = true;
        plants.assigneeIds.addAll(room14.studentIds);
        s.prompts.put(plants.id, plants);
        Person dev = s.people.get(room14.studentIds.get(0));
        s.addItem(room14, dev, "My bean has two leaves now.", now - 1800, 0, false, dev).promptId = plants.id;
        // The new (web) messaging is turned on for the accounts.
        s.featureFlags.put("enable-reloaded-messaging", true);
        // Ben's Spanish comment on the Spanish post waits for the teacher's approval.
        s.addComment(spanish, ben, "Gracias, maestra!", false).textLang = "es";
        // Room 18's teacher and a post on Room 18's blog, for a class connected to that blog to read.
        Person patel = s.addPerson("Asha", "Patel", "Ms. Patel", "patel@example.com", "patelpass", "teacher");
        room18.teacherIds.add(patel.id);
        s.addItem(room18, patel, "Room 18 tested paper bridges with coins.", now - day, 1, true).publishedToBlog = true;
        // Ms. Rivera's announcement to Room 12's students, already seen by Ava.
        Conversation toStudents = new Conversation();
        toStudents.id = s.newId("conversation");
        toStudents.classId = room.id;
        toStudents.audience = "class";
        toStudents.announcements = true;
        toStudents.title = "Room 12 students";
        toStudents.memberIds.add(teacher.id);
        Message books = new Message();
        books.authorId = teacher.id;
        books.text = "Remember your library books tomorrow.";
        books.announcementId = s.newId("announcement");
        books.createDate = now - 7200;
        books.seenBy.add(ava.id);
        toStudents.messages.add(books);
        s.conversations.put(toStudents.id, toStudents);
        return s;
    }
}
