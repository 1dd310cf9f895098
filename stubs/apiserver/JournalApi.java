// Stand-in for the app's web API server: browsing the class journal (students and folder filters,
// calendar counts and day items, seen states) and opening one item (getItem), whose media files
// (pictures, a PDF, a sound) it makes and serves itself.
package apiserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Serves the class journal routes by registering six handlers on the shared server's route table
 * when constructed; each handler gets the caller and class through the server and turns store
 * items into nested maps. The listing handlers count or filter the items the server returns for
 * that caller. A calendar day is createDate truncated to a multiple of 86400 seconds, so 90000
 * falls on day 86400. The seen-state and single-item handlers check that each item is visible to
 * the caller before changing or returning it. Media fields point to files under a base URL, and
 * serveMedia builds every file on request: a solid 600 by 400 PNG whose hue comes from the path's
 * hash, a fixed two-page PDF, one second of silent 8 kHz WAV (also sent for .mp4, with a video
 * type), or a fixed HTML page.
 */
class JournalApi {
    private static final long DAY = 24 * 3600;
    private final StandInApiServer server;

    JournalApi(StandInApiServer server) {
        this.server = server;
        server.routes.put("GET /api/class/feed/students_filter", this::studentsFilter);
        server.routes.put("GET /api/class/tags_v2", this::tags);
        server.routes.put("GET /api/class/calendar/count", this::calendarCounts);
        server.routes.put("GET /api/class/calendar/items", this::calendarItems);
        server.routes.put("POST /api/item/update_seen_state_v2", this::updateSeenState);
        server.routes.put("GET /api/item_v2", this::getItem);
    }

    /** The class journal as the viewer sees it, with the calendar's tag_id read as folder_id. */
    private List<Store.Item> journal(StandInApiServer.Request r, Store.ClassRoom c, Store.Person p) {
        if (r.param("tag_id") != null) {
            r.params.put("folder_id", r.param("tag_id"));
        }
        return server.classItems(r, c, p);
    }

    private Object studentsFilter(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.ClassRoom c = server.classFor(r);
        List<Store.Item> all = server.classItems(r, c, p);
        List<Object> students = new ArrayList<>();
        for (String id : c.studentIds) {
            Store.Person s = server.store.people.get(id);
            int count = 0;
            for (Store.Item i : all) {
                count += (i.taggedWithEveryone || i.studentIds.contains(id)) ? 1 : 0;
            }
            Map<String, Object> f = StandInApiServer.empty();
            f.put("id", s.id);
            f.put("name", s.displayName);
            f.put("profile_photo_url", server.shapes.photoBase + s.id + ".png");
            f.put("count", count);
            students.add(f);
        }
        Map<String, Object> m = StandInApiServer.empty();
        m.put("students", Shapes.page(students, null));
        m.put("item_count", all.size());
        return m;
    }

    /** The class folders, each with the number of the person's (or everyone's) items in it. */
    private Object tags(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.ClassRoom c = server.classFor(r);
        r.params.remove("folder_id");
        if (r.param("person_id") != null) {
            r.params.put("student_id", r.param("person_id"));
        }
        return folderLists(c, server.classItems(r, c, p));
    }

    /** The class's folders as the API's tag lists, each with the number of the given items in it. */
    static Map<String, Object> folderLists(Store.ClassRoom c, List<Store.Item> items) {
        List<Object> tags = new ArrayList<>();
        for (Store.Folder folder : c.folders) {
            int count = 0;
            for (Store.Item i : items) {
                count += i.folderIds.contains(folder.id) ? 1 : 0;
            }
            Map<String, Object> t = StandInApiServer.empty();
            t.put("tag_id", folder.id);
            t.put("tag_name", folder.name);
            t.put("tag_color", folder.color);
            t.put("tag_icon_url", null);
            t.put("count", count);
            t.put("tag_type", "default");
            tags.add(t);
        }
        Map<String, Object> list = StandInApiServer.empty();
        list.put("name", null);
        list.put("tags", Shapes.page(tags, null));
        Map<String, Object> m = StandInApiServer.empty();
        m.put("tag_lists", List.of(list));
        return m;
    }

    /** Items per day (the start of the day in UTC, epoch seconds), oldest day first. */
    private Object calendarCounts(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.ClassRoom c = server.classFor(r);
        TreeMap<Long, Integer> perDay = new TreeMap<>();
        for (Store.Item i : journal(r, c, p)) {
            perDay.merge(((long) i.createDate) / DAY * DAY, 1, Integer::sum);
        }
        List<Object> counts = new ArrayList<>();
        for (Map.Entry<Long, Integer> day : perDay.entrySet()) {
            Map<String, Object> d = StandInApiServer.empty();
            d.put("timestamp", day.getKey());
            d.put("count", day.getValue());
            counts.add(d);
        }
        Map<String, Object> m = StandInApiServer.empty();
        m.put("counts", Shapes.page(counts, null));
        return m;
    }

    /** The items of the day that holds the timestamp, newest first. */
    private Object calendarItems(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.ClassRoom c = server.classFor(r);
        long day;
        try {
            day = Long.parseLong(r.required("timestamp")) / DAY * DAY;
        } catch (NumberFormatException e) {
            throw new StandInApiServer.ApiError(StandInApiServer.MISSING_PARAMETER, "bad_timestamp",
                    "Invalid Request", "The timestamp is not valid.");
        }
        List<Object> items = new ArrayList<>();
        for (Store.Item i : journal(r, c, p)) {
            if (((long) i.createDate) / DAY * DAY == day) {
                items.add(server.shapes.item(i, p));
            }
        }
        Map<String, Object> m = StandInApiServer.empty();
        m.put("items", Shapes.page(items, null));
        return m;
    }

    private Object updateSeenState(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        for (String id : r.required("item_ids").split(",")) {
            Store.Item i = server.store.items.get(id.trim());
            if (i != null && server.visible(i, server.store.classes.get(i.classId), p)) {
                i.seenBy.add(p.id);
            }
        }
        return StandInApiServer.empty();
    }

    private Object getItem(StandInApiServer.Request r) {
        Store.Person p = server.caller(r);
        Store.Item i = server.store.items.get(r.required("item_id"));
        if (i == null || !server.visible(i, server.store.classes.get(i.classId), p)) {
            throw StandInApiServer.notFound("item");
        }
        Map<String, Object> m = StandInApiServer.empty();
        m.put("item", server.shapes.item(i, p));
        return m;
    }

    /** The media fields of a seeded item of the given kind; its files are served from base. */
    static void addMedia(Map<String, Object> m, Store.Item i, String base) {
        String file = base + i.id;
        if (!i.type.equals("text") && !i.type.equals("collection")) {
            m.put("rear_image_id", i.id);
            m.put("rear_image_url", file + ".png");
            m.put("original_rear_image_url", file + ".png");
        }
        if (i.type.equals("drawing")) {
            m.put("drawing_image_url", file + ".png");
        }
        if (i.type.equals("video")) {
            m.put("video_file_url", file + ".mp4");
        }
        if (i.type.equals("pdf") || i.type.equals("link")) {
            Map<String, Object> a = StandInApiServer.empty();
            a.put("attachment_id", i.id);
            a.put("description", i.type.equals("pdf") ? "Field trip form (2 pages)" : "Our class garden page");
            a.put("icon_url", file + "-icon.png");
            a.put("url", file + (i.type.equals("pdf") ? ".pdf" : ".html"));
            a.put("num_pages", i.type.equals("pdf") ? 2 : null);
            m.put("attachment", a);
        }
        if (i.type.equals("collection")) {
            List<Object> pages = new ArrayList<>();
            for (int n = 1; n <= 2; n++) {
                Map<String, Object> p = StandInApiServer.empty();
                p.put("item_page_id", i.id + "-" + n);
                p.put("caption", "Fox story, page " + n);
                p.put("composite_image_id", i.id + "-" + n);
                p.put("composite_image_url", file + "-" + n + ".png");
                p.put("composite_image_resizable_url", file + "-" + n + ".png");
                p.put("composite_image_size", Map.of("width", 600, "height", 400));
                pages.add(p);
            }
            m.put("num_pages", 2);
            m.put("pages", Shapes.page(pages, null));
        }
        if (i.withAudio) {
            m.put("audio_file_id", i.id);
            m.put("audio_file_url", file + ".wav");
            m.put("audio_file_duration", 1.0);
        }
    }

    /** An item's file: a plain picture, a two-page PDF, a second of silent sound, or a page. */
    static void serveMedia(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath();
        byte[] body;
        String type;
        if (name.endsWith(".png")) {
            BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.3f, 0.9f));
            g.fillRect(0, 0, 600, 400);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
            type = "image/png";
        } else if (name.endsWith(".pdf")) {
            body = ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                    + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
                    + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >> endobj\n"
                    + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >> endobj\n"
                    + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
            type = "application/pdf";
        } else if (name.endsWith(".wav") || name.endsWith(".mp4")) {
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
            byte[] silence = new byte[8000];
            java.util.Arrays.fill(silence, (byte) 0x80);
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, silence.length),
                    AudioFileFormat.Type.WAVE, wav);
            body = wav.toByteArray();
            type = name.endsWith(".wav") ? "audio/wav" : "video/mp4";
        } else {
            body = "<html><body><h1>Our class garden</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
