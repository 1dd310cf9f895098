// Stand-in for the app's web API server: links, push notifications and QR shortcuts (E2, E3, E4,
// E9) — so far the e-mail link clicks the app reports (E3), kept in the in-memory store.
package apiserver;

import java.util.LinkedHashMap;
import java.util.Map;

class LinksApi {

    private final Store store;

    LinksApi(StandInApiServer server) {
        this.store = server.store;
        server.routes.put("POST /api/email/click", this::registerEmailClick);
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
