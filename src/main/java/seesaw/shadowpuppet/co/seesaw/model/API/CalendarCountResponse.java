/*
 * Gson-mapped per-day item counts for a calendar, with lookups by date and by position. The counts
 * list is filled by Gson. A Date-keyed map is then built lazily on the first getCount call and
 * reused by later calls. getIndex, getMinDate and getMaxDate read the list directly rather than
 * the map.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.ItemDayCount;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;

public class CalendarCountResponse extends APIObject {

    @SerializedName("counts")
    public APIObjectList<ItemDayCount> counts;

    /**
     * The field is transient, so Gson neither fills nor writes it. It starts null after parsing,
     * which is what prompts buildCountMap to run.
     */
    private transient Map<Date, ItemDayCount> mCountMap;

    /**
     * If two entries share a date, the later one replaces the earlier one in the map.
     */
    private void buildCountMap () {
        mCountMap = new HashMap<>();
        for (ItemDayCount d : counts.objects) {
            mCountMap.put(d.getDate(), d);
        }
    }

    /**
     * The lookup date is trimmed first, so it matches only keys stored in the same trimmed form. A
     * day with no entry returns 0 rather than failing.
     */
    public int getCount(Date date) {
        if (mCountMap == null) {
            buildCountMap();
        }

        Date trimmedDate = DateTimeUtils.trimDate(date);
        ItemDayCount dayCount = mCountMap.get(trimmedDate);

        if (dayCount == null) {
            return 0;
        } else {
            return dayCount.count;
        }
    }

    /**
     * Compares with equals on the untrimmed date and returns -1 when no entry matches, as
     * Iterables.indexOf does.
     */
    public int getIndex(final Date date) {
        return Iterables.indexOf(counts.objects, new Predicate<ItemDayCount>() {
                    public boolean apply(ItemDayCount itemDayCount) {
                        return itemDayCount.getDate().equals(date);
                    }
                }
        );
    }

    /**
     * Returns the first entry's date, which is the earliest only when the counts arrive in
     * ascending date order. An empty list gives null.
     */
    public Date getMinDate() {
        if (counts.size() == 0) {
            return null;
        }

        return counts.objects.get(0).getDate();
    }

    /**
     * Returns the last entry's date. With three entries, max is 2. An empty list gives null.
     */
    public Date getMaxDate() {
        if (counts.size() == 0) {
            return null;
        }

        int max = counts.objects.size() - 1;
        return counts.objects.get(max).getDate();
    }

    @Override
    protected String id() { return null;}

}
