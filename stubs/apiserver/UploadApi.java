// Stand-in for the app's web API server: posting work. Item zips the
// app uploads (item.json and its files) become journal items whose files are served back from
// /uploads/ on this server; asset uploads go to an upload URL on this server that keeps what is
// put there; link details and screenshots are made from the URL itself, without going out.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;

/**
 * The constructor registers four handlers on the server's route table and fills the shared files
 * map with a generated PNG for each media value starting with "seed/"; setBase later prefixes
 * those values with the served URL. addZip unpacks the body by bare entry name, so same-named
 * entries in different folders overwrite each other. It then creates or edits an item from
 * item.json and stores each described file under item id, version and name, with an edit bumping
 * the version first so new paths differ from old ones. serveFile reads GETs from and writes PUTs
 * into that same map while holding the store's lock.
 */
class UploadApi {
    private final StandInApiServer server;
    /** Uploaded files by path under /uploads/. */
    final Map<String, byte[]> files = new HashMap<>();
    /** http://127.0.0.1:port/uploads/ once the server runs. */
    String base = "";

    UploadApi(StandInApiServer server) {
        this.server = server;
        server.routes.put("POST /api/item/add_zip", this::addZip);
        server.routes.put("POST /api/item/request_asset_upload", this::requestAssetUpload);
        server.routes.put("GET /api/util/link_details", this::linkDetails);
        server.routes.put("GET /api/util/get_link_screenshot", this::linkScreenshot);
        // Seeded items' files ("seed/..." in their media) are plain pictures kept here.
        for (Store.Item i : server.store.items.values()) {
            for (Object v : i.media.values()) {
                if (v instanceof String && ((String) v).startsWith("seed/")) {
                    files.put((String) v, snapshot(URI.create("http://seed.example/")));
                }
            }
        }
    }

    /** Where the running server serves /uploads/; seeded items' file paths become URLs there. */
    void setBase(String base) {
        this.base = base;
        for (Store.Item i : server.store.items.values()) {
            for (Map.Entry<String, Object> e : i.media.entrySet()) {
                if (e.getValue() instanceof String && ((String) e.getValue()).startsWith("seed/")) {
                    e.setValue(base + e.getValue());
                }
            }
        }
    }

    /**
     * The item zip: item.json says the class, type, tagged students, text and files; the files
     * are kept and served back at the URLs the new (or replaced) item carries.
     */
    Object addZip(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        String itemId = r.required("item_id");
        String type = r.required("type");
        Map<String, byte[]> entries = unzip(r.body);
        byte[] json = entries.get("item.json");
        if (json == null) {
            throw new StandInApiServer.ApiError(StandInApiServer.MISSING_PARAMETER, "missing_parameter",
                    "Missing Information", "The upload has no item.json.");
        }
        JsonObject o = new Gson().fromJson(new String(json, StandardCharsets.UTF_8), JsonObject.class);
        Store.Item i;
        Store.ClassRoom c;
        if (type.equals("update_item")) {
            i = server.store.items.get(itemId);
            if (i == null) {
                throw StandInApiServer.notFound("item");
            }
            c = server.store.classes.get(i.classId);
            if (!i.authorId.equals(p.id) && !c.teacherIds.contains(p.id)) {
                throw StandInApiServer.notFound("item");
            }
            i.version++;
        } else {
            c = server.store.classes.get(string(o, "class_id"));
            if (c == null || (!c.teacherIds.contains(p.id) && !c.studentIds.contains(p.id) && !p.id.equals(c.deviceId))) {
                throw StandInApiServer.notFound("class");
            }
            i = new Store.Item();
            i.id = server.store.newId("item");
            i.classId = c.id;
            String userId = string(o, "user_id");
            i.authorId = (userId != null && c.studentIds.contains(userId)) ? userId : p.id;
            i.createDate = Store.now();
            i.shareToken = server.store.randomHex(8);
            i.promptId = string(o, "in_response_to_prompt_id");
            if (o.has("tag_id_list") && o.get("tag_id_list").isJsonArray()) {
                for (JsonElement e : o.getAsJsonArray("tag_id_list")) {
                    i.folderIds.add(e.getAsString());
                }
            }
            server.store.items.put(i.id, i);
        }
        if (o.has("tagged_person_id_list") && o.get("tagged_person_id_list").isJsonArray()) {
            // The students tagged, for a new item or in place of an edited item's (Copy and Edit).
            i.studentIds.clear();
            for (JsonElement e : o.getAsJsonArray("tagged_person_id_list")) {
                if (c.studentIds.contains(e.getAsString())) {
                    i.studentIds.add(e.getAsString());
                }
            }
        }
        if (p.id.equals(c.deviceId) && !i.studentIds.isEmpty()) {
            // A shared class device posts as the student who said who is posting.
            i.authorId = i.studentIds.get(0);
        }
        if (string(o, "item_primary_type") != null) {
            i.type = string(o, "item_primary_type");
        }
        JsonObject metadata = o.has("metadata") ? o.getAsJsonObject("metadata") : new JsonObject();
        if (metadata.has("text")) {
            i.text = string(metadata.getAsJsonObject("text"), "content");
        } else if (o.has("metadata")) {
            i.text = null;
        }
        if (metadata.has("link")) {
            i.media.put("link_url", string(metadata.getAsJsonObject("link"), "url"));
        }
        boolean draft = o.has("is_draft") && !o.get("is_draft").isJsonNull() && o.get("is_draft").getAsBoolean();
        boolean teacher = c.teacherIds.contains(p.id);
        i.approvalStatus = draft ? -2 : (teacher || c.autoApproval) ? 1 : 0;

        JsonObject described = o.has("files") ? o.getAsJsonObject("files") : new JsonObject();
        for (String key : described.keySet()) {
            JsonObject d = described.getAsJsonObject(key);
            String fileName = string(d, "file_name");
            String action = string(d, "action");
            if ("delete".equals(action)) {
                i.media.remove(urlField(key));
                continue;
            }
            if (fileName == null || !entries.containsKey(fileName)) {
                continue;
            }
            String path = i.id + "/v" + i.version + "/" + fileName;
            files.put(path, entries.get(fileName));
            i.media.put(urlField(key), base + path);
            if (key.equals("photo_image") || key.equals("rear_image")) {
                i.media.put("rear_image_url", base + path);
                i.media.put("original_rear_image_url", base + path);
            }
            if (key.equals("audio_recording") && d.has("length")) {
                i.media.put("audio_file_duration", d.get("length").getAsDouble());
            }
        }
        if (o.has("sorted_item_page_ids") && o.get("sorted_item_page_ids").isJsonArray()) {
            // A creative tools item: its pages in order, each with its composite picture.
            List<Object> pages = new ArrayList<>();
            for (JsonElement id : o.getAsJsonArray("sorted_item_page_ids")) {
                JsonObject d = o.getAsJsonObject("pages").getAsJsonObject(id.getAsString());
                Object url = i.media.get(urlField(String.valueOf(string(d, "composite_image_file_key"))));
                Map<String, Object> page = new LinkedHashMap<>();
                page.put("item_page_id", i.id + "-" + id.getAsString());
                page.put("caption", string(d, "caption"));
                page.put("composite_image_id", i.id + "-" + id.getAsString());
                page.put("composite_image_url", url);
                page.put("composite_image_resizable_url", url);
                pages.add(page);
                i.media.putIfAbsent("rear_image_url", url);
            }
            i.media.put("num_pages", pages.size());
            i.media.put("pages", Shapes.page(pages, null));
        }
        return server.shapes.item(i, p);
    }

    /** The item field that carries the URL of the file described under the key. */
    static String urlField(String key) {
        switch (key) {
            case "photo_image": return "photo_image_url";
            case "rear_image": return "rear_image_url";
            case "drawing_image": return "drawing_image_url";
            case "audio_recording": return "audio_file_url";
            case "video": return "video_file_url";
            default: return key + "_url";
        }
    }

    /** An upload URL on this server; what is PUT there is kept and served back. */
    Object requestAssetUpload(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        String extension = r.required("file_extension");
        String classId = r.param("class_id");
        if (classId != null) {
            Store.ClassRoom c = server.classFor(r);
            if (!c.teacherIds.contains(p.id) && !c.studentIds.contains(p.id) && !p.id.equals(c.deviceId)) {
                throw StandInApiServer.notFound("class");
            }
        }
        String assetId = server.store.newId("asset");
        Map<String, Object> upload = new LinkedHashMap<>();
        upload.put("url", base + "assets/" + assetId + "." + extension.replaceFirst("^\\.", ""));
        upload.put("method", "PUT");
        upload.put("headers", new LinkedHashMap<String, String>());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("asset_s3_id", assetId);
        m.put("upload_request", upload);
        return m;
    }

    Object linkDetails(StandInApiServer.Request r) {
        server.caller(r);
        URI uri = link(r);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", uri.toString());
        m.put("image_url", null);
        m.put("description", uri.getHost());
        m.put("url_status", "ok");
        m.put("encoded_image", Base64.getEncoder().encodeToString(snapshot(uri)));
        m.put("image_filetype", "png");
        return m;
    }

    Object linkScreenshot(StandInApiServer.Request r) {
        server.caller(r);
        URI uri = link(r);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("encoded_image", Base64.getEncoder().encodeToString(snapshot(uri)));
        m.put("description", uri.getHost());
        return m;
    }

    static URI link(StandInApiServer.Request r) {
        String url = r.required("url");
        try {
            URI uri = new URI(url.contains("://") ? url : "http://" + url);
            if (uri.getHost() == null) {
                throw new IllegalArgumentException(url);
            }
            return uri;
        } catch (Exception e) {
            throw new StandInApiServer.ApiError(StandInApiServer.MISSING_PARAMETER, "invalid_url",
                    "Invalid Link", "That does not look like a web address.");
        }
    }

    /** A plain picture standing for the page: one colour of the host's own. */
    static byte[] snapshot(URI uri) {
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((uri.getHost().hashCode() & 0xff) / 255f, 0.3f, 0.9f));
        g.fillRect(0, 0, 320, 200);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    static Map<String, byte[]> unzip(byte[] body) {
        Map<String, byte[]> out = new HashMap<>();
        if (body == null) {
            return out;
        }
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(body))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (!e.isDirectory()) {
                    String name = e.getName();
                    out.put(name.substring(name.lastIndexOf('/') + 1), zin.readAllBytes());
                }
            }
        } catch (IOException e) {
            throw new StandInApiServer.ApiError(StandInApiServer.MISSING_PARAMETER, "bad_zip",
                    "Upload Failed", "The uploaded file is not a zip.");
        }
        return out;
    }

    static String string(JsonObject o, String name) {
        return (o.has(name) && !o.get(name).isJsonNull()) ? o.get(name).getAsString() : null;
    }

    /** GET serves an uploaded file; PUT keeps the body at the path (asset uploads). */
    void serveFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/uploads/".length());
        byte[] out;
        int status = 200;
        synchronized (server.store) {
            if (ex.getRequestMethod().equalsIgnoreCase("PUT")) {
                files.put(path, ex.getRequestBody().readAllBytes());
                out = new byte[0];
            } else {
                out = files.get(path);
                if (out == null) {
                    status = 404;
                    out = new byte[0];
                }
            }
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** What was uploaded at the path under /uploads/ (tests read it back). */
    byte[] file(String path) {
        return files.get(path);
    }
}
