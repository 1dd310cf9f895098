// Stand-in for the app's web API server: the inbox's conversations (T25, T26, F5) — the previews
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
    }

    /** The conversations of the person (in the class, when one is given), as inbox previews. */
    static List<Object> previews(StandInApiServer server, Store.Person p, Store.ClassRoom c) {
        List<Object> list = new ArrayList<>();
        for (Store.Conversation talk : server.store.conversations.values()) {
            if (!talk.memberIds.contains(p.id) || (c != null && !c.id.equals(talk.classId))) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("obj_type", "conversation");
            m.put("conversation_id", talk.id);
            m.put("audience", talk.audience);
            m.put("conversation_title", talk.title);
            Store.Message last = talk.messages.isEmpty() ? null : talk.messages.get(talk.messages.size() - 1);
            m.put("conversation_subtitle", last == null ? null : last.text);
            m.put("parent_replies_enabled", true);
            Map<String, Object> classInfo = new LinkedHashMap<>();
            classInfo.put("class_id", talk.classId);
            m.put("class", classInfo);
            List<Object> members = new ArrayList<>();
            for (String id : talk.memberIds) {
                members.add(server.shapes.personBrief(server.store.people.get(id)));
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

    /** The conversation of the request, which the caller must be a member of. */
    private Store.Conversation conversation(StandInApiServer.Request r, Store.Person p) {
        Store.Conversation talk = server.store.conversations.get(r.required("conversation_id"));
        if (talk == null || !talk.memberIds.contains(p.id)) {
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
        m.put("was_edited", msg.wasEdited);
        Store.Item item = msg.itemId == null ? null : server.store.items.get(msg.itemId);
        m.put("item", item == null ? null : server.shapes.item(item, viewer));
        m.put("seen_by_ids", new ArrayList<>());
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
}
