// Stand-in for the app's web API server: sign-in variants and new accounts (Google and Clever
// sign-in, account creation, class QR/temp/join codes, the family invite QR code, data protections).
package apiserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import apiserver.StandInApiServer.ApiError;
import apiserver.StandInApiServer.Request;

class SignUpApi {
    private final StandInApiServer server;
    private final Store store;

    SignUpApi(StandInApiServer server) {
        this.server = server;
        this.store = server.store;
        server.routes.put("POST /api/auth/google_auth_login_v3", this::googleLogin);
        server.routes.put("POST /api/auth/clever", this::cleverLogin);
        server.routes.put("GET /api/app/data_protection", this::dataProtection);
        server.routes.put("GET /api/class/validate_join_code", r -> {
            classForJoinCode(r.required("join_code"));
            return StandInApiServer.empty();
        });
        server.routes.put("POST /api/person/student/create", this::createStudent);
        server.routes.put("GET /api/qr_code/scan", this::scanFamilyCode);
        server.routes.put("POST /api/person/parent/create", this::createParent);
        server.routes.put("POST /api/auth/join_class/qr_code", r -> classCodeLogin(r.required("qr_code"), true));
        server.routes.put("POST /api/auth/join_class/class_code", r -> classCodeLogin(r.required("class_code"), false));
        server.routes.put("POST /api/person/teacher/create", this::createTeacher);
        // The class area answers class creation too.
    }

    /** The answer of every sign-in: the person as the role sees it, a new token, the flags. */
    Map<String, Object> signedIn(Store.Person p, String role) {
        if (!p.roles.contains(role)) {
            throw new ApiError(StandInApiServer.WRONG_ROLE, "wrong_role", "Unable to Sign In",
                    "This account is not a " + role + " account.");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("person", server.shapes.personFull(p, role));
        m.put("user_token", store.issueToken(p));
        m.put("feature_flags", new LinkedHashMap<>(store.featureFlags));
        m.put("data_protections", Shapes.dataProtections());
        return m;
    }

    /** Records the protections the user accepted ("tos_and_privacy_policy,parental_consent"). */
    static void accept(Store.Person p, String accepted) {
        if (accepted != null) {
            for (String s : accepted.split(",")) {
                if (!s.trim().isEmpty()) {
                    p.acceptedProtections.add(s.trim());
                }
            }
        }
    }

    /** Google hands the app an id token (a JWT); its payload's "sub" names the Google account. */
    Object googleLogin(Request r) {
        String role = r.required("role").toLowerCase();
        String[] parts = r.required("id_token").split("\\.");
        String sub = null;
        try {
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            sub = claims.has("sub") ? claims.get("sub").getAsString() : null;
        } catch (RuntimeException e) {
            // not a JWT: no Google account
        }
        Store.Person found = null;
        for (Store.Person p : store.people.values()) {
            if (sub != null && sub.equals(p.googleId)) {
                found = p;
            }
        }
        if (found == null) {
            throw new ApiError(StandInApiServer.BAD_LOGIN, "invalid_google_login", "Unable to Sign In",
                    "No account uses this Google account.");
        }
        accept(found, r.param("data_protection_requirements"));
        if (!found.acceptedProtections.contains("tos_and_privacy_policy")) {
            // The user must accept the terms first; the app asks and signs in again with them.
            Map<String, Object> protections = Shapes.dataProtections();
            protections.put("tos_and_privacy_policy", true);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("data_protections", protections);
            return m;
        }
        return signedIn(found, role);
    }

    /** Clever's page hands the app an access token; the role comes as TEACHER or STUDENT. */
    Object cleverLogin(Request r) {
        String role = r.required("role").toLowerCase();
        String token = r.required("access_token");
        for (Store.Person p : store.people.values()) {
            if (token.equals(p.cleverToken)) {
                return signedIn(p, role);
            }
        }
        throw new ApiError(StandInApiServer.BAD_LOGIN, "invalid_clever_login", "Unable to Sign In",
                "No account uses this Clever account.");
    }

    /** What a new account must accept before it is made: here always the terms and privacy policy. */
    Object dataProtection(Request r) {
        Map<String, Object> protections = Shapes.dataProtections();
        protections.put("tos_and_privacy_policy", true);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data_protections", protections);
        return m;
    }

    /** A new account for the role; an email already in use is refused. */
    Store.Person newAccount(Request r, String role) {
        String email = r.required("email").trim();
        String password = r.required("password");
        String first = r.required("first_name");
        String last = r.required("last_name");
        if (store.personByEmail(email) != null) {
            throw new ApiError(EMAIL_TAKEN, "email_taken", "Email Already Used",
                    "An account with this email already exists. Please sign in instead.");
        }
        Store.Person p = store.addPerson(first, last, first + " " + last.charAt(0), email, password, role);
        accept(p, r.param("data_protection_requirements"));
        return p;
    }

    static final int EMAIL_TAKEN = 620;

    Object createTeacher(Request r) {
        Store.Person p = newAccount(r, "teacher");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("person", server.shapes.personFull(p, "teacher"));
        m.put("user_token", store.issueToken(p));
        m.put("feature_flags", new LinkedHashMap<>(store.featureFlags));
        return m;
    }

    /**
     * Class-code sign-in (shared device, or one student per device): the class with its
     * students, and a token that acts as the class's device.
     */
    Object classCodeLogin(String code, boolean qr) {
        for (Store.ClassRoom c : store.classes.values()) {
            if (code.equalsIgnoreCase(qr ? String.valueOf(c.qrCode) : String.valueOf(c.tempCode))) {
                if (c.deviceId == null) {
                    c.deviceId = store.addPerson(c.name, "", c.name, null, null, "classroom").id;
                }
                Store.Person device = store.people.get(c.deviceId);
                String token = store.issueToken(device);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("user_token", token);
                m.put("person", server.shapes.personBrief(device));
                m.put("class_token", token);
                m.put("class", server.shapes.classFull(c));
                return m;
            }
        }
        throw new ApiError(StandInApiServer.NOT_FOUND, "invalid_class_code", "Invalid Code",
                qr ? "This QR code is not a class sign-in code." : "That code is not valid. Ask your teacher for a new code.");
    }

    Store.ClassRoom classForJoinCode(String code) {
        for (Store.ClassRoom c : store.classes.values()) {
            if (code.trim().equalsIgnoreCase(String.valueOf(c.joinCode))) {
                return c;
            }
        }
        throw new ApiError(StandInApiServer.NOT_FOUND, "invalid_join_code", "Invalid Join Code",
                "That join code is not valid. Check the code and try again.");
    }

    /** A new student account, in the class of the join code. */
    Object createStudent(Request r) {
        Store.ClassRoom c = classForJoinCode(r.required("join_code"));
        Store.Person p = newAccount(r, "student");
        c.studentIds.add(p.id);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("class", server.shapes.classFull(c));
        m.put("student", server.shapes.personFull(p, "student"));
        return m;
    }

    Store.ClassRoom classForFamilyCode(String code) {
        for (Store.ClassRoom c : store.classes.values()) {
            if (code.equals(c.familyQrCode)) {
                return c;
            }
        }
        throw new ApiError(StandInApiServer.NOT_FOUND, "invalid_qr_code", "Invalid QR Code",
                "This QR code is not a family invite code.");
    }

    /** A family invite QR code names the class (and no child: the parent picks one). */
    Object scanFamilyCode(Request r) {
        if (!"ADD_CHILD".equals(r.param("context"))) {
            throw StandInApiServer.notFound("QR code context");
        }
        Store.ClassRoom c = classForFamilyCode(r.required("qr_code"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("class", server.shapes.classFull(c));
        m.put("student", null);
        return m;
    }

    /** A new parent of a child of the class; the teacher approves first when the class asks so. */
    Object createParent(Request r) {
        Store.ClassRoom c = server.classFor(r);
        if (!c.equals(classForFamilyCode(r.required("qr_code")))) {
            throw StandInApiServer.notFound("class");
        }
        String childId = r.required("child_id");
        if (!c.studentIds.contains(childId)) {
            throw StandInApiServer.notFound("child");
        }
        Store.Person p = newAccount(r, "parent");
        if (c.parentsNeedApproval) {
            c.pendingParents.add(new String[] {p.id, childId});
        } else {
            p.childIds.add(childId);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("person", server.shapes.personFull(p, "parent"));
        m.put("class", server.shapes.classFull(c));
        m.put("student", server.shapes.personBrief(store.people.get(childId)));
        m.put("need_approval", c.parentsNeedApproval);
        return m;
    }
}
