// Stand-in for the app's web API server: links, push notifications and QR shortcuts (E2, E3, E4,
// E9) — so far the e-mail link clicks the app reports (E3), kept in the in-memory store, and the
// shortcut QR codes (E4): an item's code reads `item-qr-<item id>`.
package apiserver;

import java.util.LinkedHashMap;
import java.util.Map;

class LinksApi {

    static final String ITEM_CODE_PREFIX = "item-qr-";

    private final StandInApiServer server;
    private final Store store;

    LinksApi(StandInApiServer server) {
        this.server = server;
        this.store = server.store;
        server.routes.put("POST /api/email/click", this::registerEmailClick);
        // The family invite codes (ADD_CHILD) stay with the sign-up area's handler.
        StandInApiServer.Handler otherScans = server.routes.get("GET /api/qr_code/scan");
        server.routes.put("GET /api/qr_code/scan",
                r -> "SHORTCUT_SCAN".equals(r.param("context")) ? scanShortcut(r) : otherScans.handle(r));
    }

    /** A scanned shortcut: an item the caller may see, else type UNKNOWN. */
    Object scanShortcut(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        String code = r.required("qr_code");
        Map<String, Object> m = StandInApiServer.empty();
        synchronized (store) {
            Store.Item i = code.startsWith(ITEM_CODE_PREFIX) ? store.items.get(code.substring(ITEM_CODE_PREFIX.length())) : null;
            if (i != null && server.visible(i, store.classes.get(i.classId), p)) {
                m.put("type", "ITEM");
                m.put("item", server.shapes.item(i, p));
            } else {
                m.put("type", "UNKNOWN");
            }
        }
        return m;
    }

    /** A followed e-mail link: its click_info, and who followed it (links work signed out too). */
    Object registerEmailClick(StandInApiServer.Request r) {
        Map<String, Object> click = new LinkedHashMap<>();
        click.put("click_info", r.required("click_info"));
        Store.Person p = store.personForToken(r.token);
        click.put("person_id", p == null ? null : p.id);
        synchronized (store) {
            store.emailClicks.add(click);
        }
        return StandInApiServer.empty();
    }
}
