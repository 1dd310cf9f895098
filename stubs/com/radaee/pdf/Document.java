// Stand-in for the Radaee PDF SDK's Document. Without the native engine it reads only what a
// plain scan of the file gives: the "%PDF-" header, the number of "/Type /Page" objects, the
// first /MediaBox (US Letter, 612 x 792 points, when there is none) and whether an /Encrypt
// dictionary is present. Every page has the size of the first one.
package com.radaee.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Document {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[0-9.]+)\\s+(-?[0-9.]+)\\s+(-?[0-9.]+)\\s+(-?[0-9.]+)\\s*\\]");

    private boolean opened;
    private boolean encrypted;
    private int pageCount;
    private float pageWidth = 612f;
    private float pageHeight = 792f;

    public Document() {
    }

    /**
     * Opens the file at path (the password is not used). Returns 0 on success, -1 when the file
     * cannot be read, -2 when it is not a PDF, -3 when it is password protected.
     */
    public int a(String path, String password) {
        b();
        if (path == null) return -1;
        File file = new File(path);
        byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            data = new byte[(int) Math.min(file.length(), Integer.MAX_VALUE - 8)];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
        } catch (IOException | SecurityException e) {
            return -1;
        }
        // ISO-8859-1 keeps one char per byte, so binary streams cannot break the scan.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) return -2;
        encrypted = text.contains("/Encrypt");
        int count = 0;
        Matcher pages = PAGE.matcher(text);
        while (pages.find()) count++;
        pageCount = Math.max(count, 1);
        Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            float w = Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
            float h = Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
            if (w > 0 && h > 0) {
                pageWidth = w;
                pageHeight = h;
            }
        }
        opened = true;
        return encrypted ? -3 : 0;
    }

    /** Closes the document; safe to call when nothing is open. */
    public void b() {
        opened = false;
        encrypted = false;
        pageCount = 0;
        pageWidth = 612f;
        pageHeight = 792f;
    }

    /** Page count (0 when not open). */
    public int d() {
        return opened ? pageCount : 0;
    }

    public int getPageCount() {
        return d();
    }

    /** Page width in points. */
    public float c(int page) {
        return opened && page >= 0 && page < pageCount ? pageWidth : 0f;
    }

    /** Page height in points. */
    public float b(int page) {
        return opened && page >= 0 && page < pageCount ? pageHeight : 0f;
    }

    public float getPageWidth(int page) {
        return c(page);
    }

    public float getPageHeight(int page) {
        return b(page);
    }

    /** Largest page size as {width, height}. */
    public float[] e() {
        return new float[] {c(0), b(0)};
    }

    /** Opens page number page, or returns null when there is no such page. */
    public Page a(int page) {
        if (!opened || page < 0 || page >= pageCount) return null;
        return new Page(pageWidth, pageHeight);
    }

    /** Whether the document is encrypted (needs a password). */
    public boolean f() {
        return encrypted;
    }

    /** Whether a document is open. */
    public boolean g() {
        return opened;
    }
}
