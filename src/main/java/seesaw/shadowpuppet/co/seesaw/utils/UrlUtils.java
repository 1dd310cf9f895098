/*
 * Holds fixed help, asset and privacy URLs, plus two string helpers. One wraps text in an HTML
 * anchor, and the other turns the part of a deep link after '#' into a key/value map.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * UrlUtils
 */
public class UrlUtils {

    public static final String SEESAW_SKILLS_HELP_URL = "https://help.app.example/hc/en-us/articles/115004160546";
    public static final String SEESAW_GENERAL_HELP_URL = "https://help.app.example/";
    public static final String S3_ASSETS_BASE_URL = "http://media-bucket.example/";
    public static final String CLOUDFRONT_ASSETS_BASE_URL = "https://assets.app.example/";
    public static final String SEESAW_BASE_DYNASSETS_URL = "https://dynassets.app.example";
    public static final String SEESAW_PRIVACY_CENTER_URL = "https://web.app.example/privacy";
    public static final String SEESAW_PLUS_SKILLS_HELP = "https://help.app.example/hc/en-us/articles/115004160546";
    public static final String SEESAW_PLUS_HELP_URL = "https://help.app.example/hc/en-us/sections/115001110926-App-Plus";

    // query parameter key for the click info
    public static final String QUERY_PARAMETER_CLICK_INFO = "click_info";

    /**
     * buildHtmlLink
     * Builds an HTML link from a given string and url
     *
     * @param text The link text
     * @param url  The url string
     */
    public static String buildHtmlLink(String text, String url) {
        // Text and url are inserted as given, with a space after the text inside the anchor:
        // ("Help", "u") gives <a href='u'>Help </a>.
        return "<a href='" + url + "'>" + text + " </a>";
    }

    // Parses the key/value pairs after the '#' of a deep link
    public static Map<String, String> getQueryParamsForDeepLink(String deepLinkString) {
        String[] queryStrings = deepLinkString.split("#");

        // Only one '#' followed by non-empty text gives two parts. "a#b#c" gives three, and "a#"
        // gives one because split drops trailing empty strings. Both return the shared immutable
        // empty map.
        if (queryStrings.length == 2) {
            Map<String, String> queryParams = new HashMap<>();
            String paramString = queryStrings[1];

            for (String param : paramString.split("&")) {

                String[] paramKeyValuePair = param.split("=");
                String key = paramKeyValuePair[0];
                // "k=v" gives v and "k" gives "". "k=a=b" splits into three parts, so its value is
                // also "".
                String value = (paramKeyValuePair.length == 2)
                        ? paramKeyValuePair[1] : "";

                queryParams.put(key, value);
            }

            return queryParams;
        } else {
            return Collections.emptyMap();
        }
    }
}
