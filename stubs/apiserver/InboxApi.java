// Stand-in for the app's web API server: the inbox's conversations — the previews
// the inbox summaries list, a conversation's messages in pages, and sending, editing and deleting
// a message or its attachment, all on the store's conversations.
package apiserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class InboxApi {
    private final StandInApiServer server;

    InboxApi(StandInApiServer server) {
        this.server = server;
        server.routes.put("GET /api/inbox/conversation/get_class_messages", this::messages);
        server.routes.put("GET /api/inbox/conversation/get_parent_messages", this::messages);
        server.routes.put("POST /api/inbox/conversation/add_message", this::addMessage);
        server.routes.put("POST /api/inbox/conversation/message/edit", this::editMessage);
        server.routes.put("POST /api/inbox/conversation/message/delete", this::deleteMessage);
        server.routes.put("POST /api/inbox/conversation/message/add_attachment", this::addAttachment);
        server.routes.put("POST /api/inbox/conversation/message/delete_attachment", this::deleteAttachment);
        server.routes.put("POST /api/inbox/announcement/create", this::announce);
        server.routes.put("GET /api/translate/message", this::translate);
    }

    /**
     * The conversations of the person (in the class, when one is given), as inbox previews: the
     * class's announcements (to students, then to families) or the other conversations.
     */
    static List<Object> previews(StandInApiServer server, Store.Person p, Store.ClassRoom c, boolean announcements) {
        if (announcements && c != null) {
            announcements(server, c, "class");
            announcements(server, c, "family");
        }
        List<Object> list = new ArrayList<>();
        for (Store.Conversation talk : server.store.conversations.values()) {
            if (talk.announcements != announcements || !sees(server, talk, p)
                    || (c != null && !c.id.equals(talk.classId))) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("obj_type", "conversation");
            m.put("conversation_id", talk.id);
            m.put("audience", talk.audience);
            m.put("conversation_title", talk.announcements || !p.roles.contains("parent") ? talk.title
                    : server.store.people.get(talk.memberIds.get(0)).displayName);
            Store.Message last = talk.messages.isEmpty() ? null : talk.messages.get(talk.messages.size() - 1);
            m.put("conversation_subtitle", last == null ? null : last.text);
            m.put("parent_replies_enabled", !talk.announcements);
            Map<String, Object> classInfo = new LinkedHashMap<>();
            classInfo.put("class_id", talk.classId);
            m.put("class", classInfo);
            List<Object> members = new ArrayList<>();
            for (String id : talk.memberIds) {
                members.add(server.shapes.personBrief(server.store.people.get(id)));
            }
            if (!talk.memberIds.contains(p.id)) {
                members.add(server.shapes.personBrief(p));
            }
            m.put("members", Shapes.page(members, null));
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("last_update", last == null ? null : last.createDate);
            info.put("snippet", last == null ? null : last.text);
            m.put("info", info);
            list.add(m);
        }
        return list;
    }

    /** Unread message counts of the person's conversations, by conversation id. */
    static Map<String, Integer> unreadCounts(StandInApiServer server, Store.Person p) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Store.Conversation talk : server.store.conversations.values()) {
            if (talk.unread.getOrDefault(p.id, 0) > 0) {
                counts.put(talk.id, talk.unread.get(p.id));
            }
        }
        return counts;
    }

    /** The person's unread messages in the class's conversations (the dashboards' message_count). */
    static int unreadInClass(StandInApiServer server, Store.Person p, String classId) {
        int n = 0;
        for (Map.Entry<String, Integer> e : unreadCounts(server, p).entrySet()) {
            n += classId.equals(server.store.conversations.get(e.getKey()).classId) ? e.getValue() : 0;
        }
        return n;
    }

    /** The conversation of the request, which the caller must be a member of. */
    private Store.Conversation conversation(StandInApiServer.Request r, Store.Person p) {
        Store.Conversation talk = server.store.conversations.get(r.required("conversation_id"));
        if (talk == null || !sees(server, talk, p)) {
            throw StandInApiServer.notFound("conversation");
        }
        return talk;
    }

    /** The message of the conversation picked out by message_create_date. */
    private Store.Message message(StandInApiServer.Request r, Store.Conversation talk, Store.Person p) {
        double date = Double.parseDouble(r.required("message_create_date"));
        for (Store.Message m : talk.messages) {
            if (m.createDate == date && m.authorId.equals(p.id)) {
                return m;
            }
        }
        throw StandInApiServer.notFound("message");
    }

    private Map<String, Object> shape(Store.Conversation talk, Store.Message msg, Store.Person viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("obj_type", "message");
        m.put("conversation_id", talk.id);
        m.put("author_id", msg.authorId);
        m.put("author", server.shapes.personBrief(server.store.people.get(msg.authorId)));
        m.put("create_date", msg.createDate);
        m.put("text", msg.text);
        m.put("text_lang", msg.textLang);
        m.put("text_can_translate", msg.textLang != null);
        m.put("was_edited", msg.wasEdited);
        Store.Item item = msg.itemId == null ? null : server.store.items.get(msg.itemId);
        m.put("item", item == null ? null : server.shapes.item(item, viewer));
        m.put("seen_by_ids", new ArrayList<>(msg.seenBy));
        if (msg.announcementId != null) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("obj_type", "announcement");
            a.put("announcement_id", msg.announcementId);
            a.put("type", talk.audience);
            a.put("text", msg.text);
            a.put("item", m.get("item"));
            a.put("seen_by", Shapes.page(server.shapes.people(new ArrayList<>(msg.seenBy)), null));
            a.put("class_id", talk.classId);
            a.put("author_id", msg.authorId);
            m.put("announcement", a);
        }
        return m;
    }

    /**
     * A page of messages, oldest first: the newest `limit` ones older than last_timestamp (all
     * of them when no limit). Reading clears the caller's unread count.
     */
    private Object messages(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.Conversation talk = conversation(r, p);
        String before = r.param("last_timestamp");
        String limitText = r.param("limit");
        int limit = limitText == null ? 0 : Integer.parseInt(limitText);
        List<Store.Message> older = new ArrayList<>();
        for (Store.Message m : talk.messages) {
            if (before == null || m.createDate < Double.parseDouble(before)) {
                older.add(m);
            }
        }
        int from = limit > 0 ? Math.max(older.size() - limit, 0) : 0;
        List<Object> page = new ArrayList<>();
        for (Store.Message m : older.subList(from, older.size())) {
            if (!m.authorId.equals(p.id)) {
                m.seenBy.add(p.id);
            }
            page.add(shape(talk, m, p));
        }
        talk.unread.put(p.id, 0);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("has_more_messages", from > 0);
        m.put("new_last_timestamp", from < older.size() ? older.get(from).createDate : 0);
        m.put("messages", Shapes.page(page, null));
        return m;
    }

    /** Adds the caller's message (text and/or an attachment); the other members have one more unread. */
    private Object addMessage(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.Conversation talk = conversation(r, p);
        if (talk.announcements && !talk.memberIds.contains(p.id)) {
            throw new StandInApiServer.ApiError(StandInApiServer.WRONG_ROLE, "not_allowed", "Not Allowed",
                    "Replies are turned off for this announcement.");
        }
        String text = r.param("text");
        String itemId = r.param("item_id");
        if ((text == null || text.isEmpty()) && itemId == null) {
            r.required("text");
        }
        if (itemId != null && !server.store.items.containsKey(itemId)) {
            throw StandInApiServer.notFound("item");
        }
        Store.Message msg = new Store.Message();
        msg.authorId = p.id;
        msg.text = text;
        msg.itemId = itemId;
        msg.createDate = Store.now();
        if (!talk.messages.isEmpty() && talk.messages.get(talk.messages.size() - 1).createDate >= msg.createDate) {
            msg.createDate = talk.messages.get(talk.messages.size() - 1).createDate + 0.001;
        }
        talk.messages.add(msg);
        for (String id : talk.memberIds) {
            if (!id.equals(p.id)) {
                talk.unread.put(id, talk.unread.getOrDefault(id, 0) + 1);
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", shape(talk, msg, p));
        return m;
    }

    private Object editMessage(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.Conversation talk = conversation(r, p);
        Store.Message msg = message(r, talk, p);
        msg.text = r.required("text");
        msg.wasEdited = true;
        return StandInApiServer.empty();
    }

    private Object deleteMessage(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.Conversation talk = conversation(r, p);
        talk.messages.remove(message(r, talk, p));
        return StandInApiServer.empty();
    }

    private Object addAttachment(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.Conversation talk = conversation(r, p);
        Store.Message msg = message(r, talk, p);
        String itemId = r.required("item_id");
        if (!server.store.items.containsKey(itemId)) {
            throw StandInApiServer.notFound("item");
        }
        msg.itemId = itemId;
        return StandInApiServer.empty();
    }

    private Object deleteAttachment(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.Conversation talk = conversation(r, p);
        message(r, talk, p).itemId = null;
        return StandInApiServer.empty();
    }

    /** Whether the person sees the conversation: a member, or one the class's announcements reach. */
    static boolean sees(StandInApiServer server, Store.Conversation talk, Store.Person p) {
        if (!talk.announcements || talk.memberIds.contains(p.id)) {
            return talk.memberIds.contains(p.id);
        }
        return recipients(server, talk).contains(p.id);
    }

    /** Who the class's announcements to its students or (when family access is on) families reach. */
    private static List<String> recipients(StandInApiServer server, Store.Conversation talk) {
        Store.ClassRoom c = server.store.classes.get(talk.classId);
        if ("class".equals(talk.audience)) {
            return c.studentIds;
        }
        List<String> ids = new ArrayList<>();
        for (String child : c.parentAccess ? c.studentIds : new ArrayList<String>()) {
            for (Store.Person parent : server.store.parentsOf(child)) {
                ids.add(parent.id);
            }
        }
        return ids;
    }

    /** The class's announcements conversation for the audience ("class" or "family"), made on first use. */
    static Store.Conversation announcements(StandInApiServer server, Store.ClassRoom c, String audience) {
        for (Store.Conversation talk : server.store.conversations.values()) {
            if (talk.announcements && talk.classId.equals(c.id) && talk.audience.equals(audience)) {
                return talk;
            }
        }
        Store.Conversation talk = new Store.Conversation();
        talk.id = server.store.newId("conversation");
        talk.classId = c.id;
        talk.audience = audience;
        talk.announcements = true;
        talk.title = c.name + ("class".equals(audience) ? " students" : " families");
        talk.memberIds.addAll(c.teacherIds);
        server.store.conversations.put(talk.id, talk);
        return talk;
    }

    /**
     * The teacher's announcement (text and/or an attachment) to the class's students, families
     * or both ("class::family"); each of its recipients has one more unread.
     */
    private Object announce(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        Store.ClassRoom c = server.classFor(r);
        if (!c.teacherIds.contains(p.id)) {
            throw StandInApiServer.notFound("class");
        }
        String text = r.param("text");
        String itemId = r.param("item_id");
        if (text == null && itemId == null) {
            r.required("text");
        }
        if (itemId != null && !server.store.items.containsKey(itemId)) {
            throw StandInApiServer.notFound("item");
        }
        String id = server.store.newId("announcement");
        Map<String, Object> m = new LinkedHashMap<>();
        for (String audience : r.required("types").split("::")) {
            if (!audience.equals("class") && !audience.equals("family") || audience.equals("family") && !c.parentAccess) {
                throw new StandInApiServer.ApiError(StandInApiServer.WRONG_ROLE, "not_allowed", "Not Allowed",
                        "This class cannot send announcements to " + audience + ".");
            }
            Store.Conversation talk = announcements(server, c, audience);
            Store.Message msg = new Store.Message();
            msg.authorId = p.id;
            msg.text = text;
            msg.itemId = itemId;
            msg.announcementId = id;
            msg.createDate = Store.now();
            talk.messages.add(msg);
            for (String to : recipients(server, talk)) {
                talk.unread.put(to, talk.unread.getOrDefault(to, 0) + 1);
            }
            m.put(audience.equals("class") ? "student_announcements" : "family_announcements", talk.id);
        }
        return m;
    }

    /** A message of the conversation in the target language (the stand-in's marked "translation"). */
    private Object translate(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.Conversation talk = conversation(r, p);
        double date = Double.parseDouble(r.required("message_create_date"));
        String to = r.required("target_lang");
        for (Store.Message msg : talk.messages) {
            if (msg.createDate == date) {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("text", ItemActionsApi.translate(msg.text, msg.textLang == null ? "auto" : msg.textLang, to));
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("translated_data", t);
                return m;
            }
        }
        throw StandInApiServer.notFound("message");
    }
}
