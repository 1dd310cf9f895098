/*
 * Builds named analytics events for Crashlytics Answers and attaches text attributes to them.
 * Callers fill an AnalyticsAttributes using the ATTR_ keys, with the createAttribute helpers
 * joining paired values into one text. They pass it to logEventDeviceRunningLowOnMemory, which
 * wraps it in an Event under a fixed event name. Event.logEvent copies every attribute into a
 * CustomEvent as text before handing the event to Answers.
 */
package seesaw.shadowpuppet.co.seesaw.analytics;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class Analytics {

    /**
     * Attribute constants
     */
    public static final String ATTR_IS_CRITICAL = "Memory is critical";
    public static final String ATTR_TRIM_LEVEL = "Trim memory level";
    public static final String ATTR_USED_MEMORY = "Used memory";
    public static final String ATTR_TOTAL_MEMORY = "Total memory";
    public static final String ATTR_DEVICE_MANUFACTURER_AND_BRAND = "Device manufacturer/brand";
    public static final String ATTR_DEVICE_MODEL = "Device model";
    public static final String ATTR_DEVICE_DISPLAY = "Device display";
    public static final String ATTR_DRAFT_ITEM_TYPE_AND_MODE = "DraftItem type and mode";
    public static final String ATTR_RECORDING_DIMENSIONS_WxH = "Recording dimensions (w x h)";
    public static final String ATTR_RECORDING_DURATION = "Recording duration";
    public static final String ATTR_IS_ACTIVELY_RECORDING = "Occurred while recording";
    public static final String ATTR_VERSION_NAME = "Version name";
    public static final String ATTR_VERSION_CODE = "Version code";
    public static final String ATTR_BUNDLE_ID = "Bundle Id";
    public static final String ATTR_BUILD_CONFIG = "Build config";
    public static final String ATTR_BUILD_FLAVOR  = "Build flavor";

    /**
     * Example: manufacturer "m" and brand "b" give "m / b"; a null argument appears as "null"
     * through string concatenation.
     */
    public static String createAttributeDeviceManufacturerAndBrand(String manufacturer, String brand) {
        return manufacturer + " / " + brand;
    }

    public static String createAttributeDraftItemTypeAndMode(String type, String mode) {
        return type + " - " + mode;
    }

    /**
     * Example: 1280 and 720 give "1280 x 720".
     */
    public static String createAttributeRecordingDimensions(int w, int h) {
        return w + " x " + h;
    }

    /**
     * Event constants
     */
    private static final String EVENT_ON_TRIM_MEMORY = "App memory at low or critical level";

    public static void logEventDeviceRunningLowOnMemory(AnalyticsAttributes attributes) {
        new Event(EVENT_ON_TRIM_MEMORY, attributes).logEvent();
    }

    /**
     * Pairs an event name with optional attributes; a null attribute set sends the event with no
     * attributes.
     */
    static class Event {
        private final String event;
        private final AnalyticsAttributes attributes;
        public Event(String event) {
            this(event, null);
        }
        public Event(String event, AnalyticsAttributes attributes) {
            this.event = event;
            this.attributes = attributes;
        }

        public void logEvent()
        {
            String eventName = this.event;
            // A null name sends nothing, since no CustomEvent can be built from it.
            if (eventName == null) {
                return;
            }

            CustomEvent _event = new CustomEvent(eventName);
            AnalyticsAttributes attributes = this.attributes;
            if (attributes != null)
            {
                for (Object key : attributes.getKeys())
                {
                    // Keys become text through String.valueOf and values through getValueAsString,
                    // so a key whose value is gone yields an empty string.
                    String v = attributes.getValueAsString(key);
                    _event.a(String.valueOf(key), v);
                }
            }

            // send the analytics event
            Answers.o().a(_event);
        }
    }
}
