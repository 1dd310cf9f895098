/*
 * Parses a two-day counts answer with Gson, then checks the list size, the earliest and latest
 * dates, and the count found for given moments.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/** An API answer parses into its model by the annotated field names, nested lists and epoch-second dates included. */
public class CalendarCountResponseTest {

    @Test
    public void parsesNestedCountsWithEpochSecondDates() {
        // Sets the default zone for the whole JVM; the test does not restore it afterwards.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        long day1 = 1700006400L; // 2023-11-15 00:00 UTC
        long day2 = day1 + 86400;
        String json = "{\"counts\":{\"last_key\":null,\"objects\":["
                + "{\"timestamp\":" + day1 + ",\"count\":3},"
                + "{\"timestamp\":" + day2 + ",\"count\":5}]}}";

        CalendarCountResponse response = new Gson().fromJson(json, CalendarCountResponse.class);

        assertEquals(2, response.counts.objects.size());
        // Timestamps in the JSON are in seconds, while Date takes milliseconds, so each is
        // multiplied by 1000.
        assertEquals(new Date(day1 * 1000), response.getMinDate());
        assertEquals(new Date(day2 * 1000), response.getMaxDate());
        // Six hours into day2 still gives its count of 5, so the lookup matches any moment within
        // an entry's day. A full day later there is no entry, and the count falls back to 0.
        assertEquals(5, response.getCount(new Date(day2 * 1000 + 6 * 3600 * 1000)));
        assertEquals(0, response.getCount(new Date(day2 * 1000 + 86400 * 1000)));
    }
}
