// Stand-in for the app's web API server: the account settings endpoints (names, phone, e-mail,
// password, notification preferences) and the paid plan's endpoints (trial, sku, receipt
// validation, seen-feature notes), working on the stand-in's in-memory data. It sells nothing.
package apiserver;

import java.util.LinkedHashMap;
import java.util.Map;

class AccountApi {
    private final StandInApiServer server;
    private final Store store;

    AccountApi(StandInApiServer server) {
        this.server = server;
        this.store = server.store;
        Map<String, StandInApiServer.Handler> routes = server.routes;
        routes.put("POST /api/person/update_settings", this::updateSettings);
        routes.put("POST /api/person/update_password", this::updatePassword);
        routes.put("POST /api/person/update_email", this::updateEmail);
        routes.put("POST /api/person/update_push_notification_settings", this::updatePush);
        routes.put("POST /api/purchase/start_trial", this::startTrial);
        routes.put("GET /api/purchase/android/get_sku", r -> {
            server.callerWithRole(r, "teacher");
            return Map.of("sku", "plan_yearly");
        });
        routes.put("POST /api/purchase/android/validate_receipt", this::validateReceipt);
        routes.put("POST /api/person/add_seen_feature_nux", this::seenNux);
        routes.put("POST /api/person/upload_profile_photo", this::uploadPhoto);
    }

    /** Each given setting is stored; a request naming no known setting is refused. */
    Object updateSettings(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        int known = 0;
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "first_name": p.firstName = nonEmpty(e.getKey(), v); break;
                case "last_name": p.lastName = nonEmpty(e.getKey(), v); break;
                case "display_name": p.displayName = nonEmpty(e.getKey(), v); break;
                case "email": p.email = nonEmpty(e.getKey(), v); break;
                case "phone": p.phone = v; break;
                case "email_notification_enabled": p.emailEnabled = "1".equals(v); break;
                case "sms_notification_enabled": p.smsEnabled = "1".equals(v); break;
                case "marketing_emails_enabled": p.marketingEnabled = "1".equals(v); break;
                case "parent_email_notification_setting": p.parentEmailSetting = nonEmpty(e.getKey(), v); break;
                case "parent_push_notification_setting": p.parentPushSetting = nonEmpty(e.getKey(), v); break;
                case "theme_id": p.themeId = ClassesApi.theme(v)[0]; break;
                default: continue;
            }
            known++;
        }
        if (known == 0) {
            r.required("display_name");
        }
        return StandInApiServer.empty();
    }

    private static String nonEmpty(String name, String v) {
        if (v == null || v.trim().isEmpty()) {
            throw new StandInApiServer.ApiError(StandInApiServer.MISSING_PARAMETER, "missing_parameter",
                    "Missing Information", "The request is missing " + name + ".");
        }
        return v;
    }

    private void checkPassword(Store.Person p, String password) {
        if (p.password == null || !p.password.equals(password)) {
            throw new StandInApiServer.ApiError(StandInApiServer.BAD_LOGIN, "invalid_password",
                    "Incorrect Password", "The current password is incorrect.");
        }
    }

    /** The old password must match; the old token ends and a new one is handed out. */
    Object updatePassword(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        String oldPassword = r.required("old_password");
        String newPassword = r.required("new_password");
        checkPassword(p, oldPassword);
        p.password = newPassword;
        store.tokens.remove(r.token);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("person", server.shapes.personFull(p, p.roles.iterator().next()));
        m.put("user_token", store.issueToken(p));
        return m;
    }

    Object updateEmail(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        String password = r.required("password");
        String email = r.required("new_email").trim();
        checkPassword(p, password);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new StandInApiServer.ApiError(StandInApiServer.MISSING_PARAMETER, "invalid_email",
                    "Invalid Email", "Please enter a valid email address.");
        }
        Store.Person other = store.personByEmail(email);
        if (other != null && other != p) {
            throw new StandInApiServer.ApiError(StandInApiServer.MISSING_PARAMETER, "email_taken",
                    "Email Taken", "An account with that email address already exists.");
        }
        p.email = email;
        return StandInApiServer.empty();
    }

    Object updatePush(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        p.pushEnabled = Boolean.parseBoolean(r.required("enabled"));
        return StandInApiServer.empty();
    }

    private static Map<String, Object> plusInfoResponse(Store.Person p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("plus_info", Shapes.plusInfo(p));
        return m;
    }

    /** Grants a 60-day trial once, only where the account's trial is still available. */
    Object startTrial(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        if (!p.trialAvailable || !"free".equals(p.plusStatus)) {
            throw new StandInApiServer.ApiError(StandInApiServer.WRONG_ROLE, "trial_unavailable",
                    "Trial Unavailable", "A free trial is not available for this account.");
        }
        p.trialAvailable = false;
        p.plusStatus = "trial";
        p.plusExpiration = Store.now() + 60 * 24 * 3600;
        return plusInfoResponse(p);
    }

    /** The billing stand-in makes no purchases, so no receipt is one the stand-in knows. */
    Object validateReceipt(StandInApiServer.Request r) {
        server.callerWithRole(r, "teacher");
        r.required("receipt_data");
        r.required("data_signature");
        throw new StandInApiServer.ApiError(StandInApiServer.NOT_FOUND, "invalid_receipt",
                "Purchase Not Verified", "The purchase could not be verified.");
    }

    Object seenNux(StandInApiServer.Request r) {
        Store.Person p = server.callerWithRole(r, "teacher");
        p.seenNux.add(r.required("seen_feature"));
        return plusInfoResponse(p);
    }

    /** The photo (base64 image data) becomes the profile photo, kept and served at a new
     *  address, of the caller or of a student of a class the caller teaches. */
    Object uploadPhoto(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        String id = r.required("person_id");
        if (!p.id.equals(id) && store.classesTaughtBy(p.id).stream().noneMatch(c -> c.studentIds.contains(id))) {
            throw StandInApiServer.notFound("person");
        }
        p = store.people.get(id);
        byte[] image = java.util.Base64.getMimeDecoder().decode(r.required("image_data"));
        if (image.length == 0) {
            throw new StandInApiServer.ApiError(StandInApiServer.MISSING_PARAMETER, "missing_parameter",
                    "Missing Information", "The request is missing image_data.");
        }
        p.photoId = "photo-" + store.randomHex(4);
        store.uploadedPhotos.put(p.photoId, image);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", server.shapes.photoBase + p.photoId + ".png");
        return m;
    }
}
