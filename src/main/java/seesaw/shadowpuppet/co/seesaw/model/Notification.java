/*
 * A server notification parsed by Gson. Its accessors turn the raw strings into an Android color
 * int, a Date, a display-type enum and styled text for display.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class Notification extends APIObject {

    public enum DisplayType { UNKNOWN, MESSAGE, NOTIFICATION }

    @SerializedName("timestamp")
    public double timestamp;

    @SerializedName("id")
    public String id;

    @SerializedName("background_color")
    public String backgroundColorString;

    @SerializedName("display_type")
    private String displayTypeString;

    @SerializedName("image_url")
    public String imageUrl;

    @SerializedName("html")
    private String htmlString;

    @SerializedName("action")
    public NotificationAction action;

    public int getBackgroundColor() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as a
        // null or an unknown color name.
        return Color.parseColor(backgroundColorString);
    }

    public Date getDate() {
        // timestamp is in seconds
        Double millis = timestamp * 1000.0;
        return new Date(millis.longValue());
    }

    public DisplayType getDisplayType() {
        // Matching is exact and case-sensitive, so "message" is UNKNOWN; a null display type
        // throws.
        if (displayTypeString.equals("MESSAGE")) {
            return DisplayType.MESSAGE;
        } else if (displayTypeString.equals("NOTIFICATION")) {
            return DisplayType.NOTIFICATION;
        } else {
            return DisplayType.UNKNOWN;
        }
    }

    public Spanned getHtml() {
        // Renders the HTML markup into a Spanned that text views can show with its styling.
        return Html.fromHtml(htmlString);
    }

    @Override
    protected String id() {
        return id;
    }
}
