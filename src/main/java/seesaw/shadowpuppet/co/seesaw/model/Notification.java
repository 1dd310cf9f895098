package seesaw.shadowpuppet.co.seesaw.model;

import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;

import c.e.d.y.c_2;

import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class Notification extends APIObject {

    public enum DisplayType { UNKNOWN, MESSAGE, NOTIFICATION }

    @c_2("timestamp")
    public double timestamp;

    @c_2("id")
    public String id;

    @c_2("background_color")
    public String backgroundColorString;

    @c_2("display_type")
    private String displayTypeString;

    @c_2("image_url")
    public String imageUrl;

    @c_2("html")
    private String htmlString;

    @c_2("action")
    public NotificationAction action;

    /**
     * Color.parseColor throws IllegalArgumentException on a null or unrecognised colour string.
     */
    public int getBackgroundColor() {
        return Color.parseColor(backgroundColorString);
    }

    /**
     * The server sends seconds, possibly fractional. 1.5 gives 1500 ms, and fractions of a
     * millisecond are truncated.
     */
    public Date getDate() {
        // timestamp is in seconds
        Double millis = timestamp * 1000.0;
        return new Date(millis.longValue());
    }

    /**
     * Exact, case-sensitive match; other strings map to UNKNOWN. A null string throws.
     */
    public DisplayType getDisplayType() {
        if (displayTypeString.equals("MESSAGE")) {
            return DisplayType.MESSAGE;
        } else if (displayTypeString.equals("NOTIFICATION")) {
            return DisplayType.NOTIFICATION;
        } else {
            return DisplayType.UNKNOWN;
        }
    }

    public Spanned getHtml() {
        return Html.fromHtml(htmlString);
    }

    @Override
    protected String id() {
        return id;
    }
}
