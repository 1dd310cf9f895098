/*
 * Holds one row of a feed list: a date section header, an end-of-feed footer, an item, a comment,
 * a blog header, plain text, an error or a loading row. Constructors and factories each set type
 * plus at most one matching payload field, and SectionData groups rows by calendar day through its
 * equality. toFeedObject turns item and comment rows back into feed objects.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class FeedObjectsAdaptorRowData implements Serializable {


    public static enum Type {
        SECTION,
        SECTION_END,
        ITEM,
        COMMENT,
        BLOG_HEADER,
        TEXT,
        ERROR,
        LOADING
    }

    ;

    public Type type;
    public SectionData sectionData;
    public Item item;
    public Comment comment;
    public String text;
    public BlogDashboardInfo blogDashboardInfo;
    public NetworkAdaptor.ErrorSummary errorSummary;

    public static FeedObjectsAdaptorRowData createLoadingRowData() {
        FeedObjectsAdaptorRowData row = new FeedObjectsAdaptorRowData();
        row.type = Type.LOADING;
        return row;
    }

    /**
     * The all-caught-up footer uses the SECTION_END type and has no payload.
     */
    public static FeedObjectsAdaptorRowData createAllCaughtUpFooter() {
        FeedObjectsAdaptorRowData row = new FeedObjectsAdaptorRowData();
        row.type = Type.SECTION_END;
        return row;
    }

    /**
     * Returns null for every type other than COMMENT and ITEM.
     */
    public FeedObject toFeedObject() {
        switch (this.type) {
            case COMMENT:
                return new FeedObject(this.comment);
            case ITEM:
                return new FeedObject(this.item);
            default:
                break;
        }
        return null;
    }

    public FeedObjectsAdaptorRowData(Item item) {
        type = Type.ITEM;
        this.item = item;
    }

    public static FeedObjectsAdaptorRowData createErrorRowData(NetworkAdaptor.ErrorSummary errorSummary) {
        FeedObjectsAdaptorRowData row = new FeedObjectsAdaptorRowData();
        row.type = Type.ERROR;
        row.errorSummary = errorSummary;
        return row;
    }
    public FeedObjectsAdaptorRowData(Comment comment) {
        type = Type.COMMENT;
        this.comment = comment;
    }

    public FeedObjectsAdaptorRowData(SectionData sectionData) {
        type = Type.SECTION;
        this.sectionData = sectionData;
    }

    public FeedObjectsAdaptorRowData(String text) {
        type = Type.TEXT;
        this.text = text;
    }

    /**
     * Used only by the static factories, which set type themselves.
     */
    private FeedObjectsAdaptorRowData () {  }

    public FeedObjectsAdaptorRowData(BlogDashboardInfo dash) {
        type = Type.BLOG_HEADER;
        blogDashboardInfo = dash;
    }

    public static class SectionData implements Serializable {
        public SectionData(Date date) {
            this.date = date;
            // Day, month and year are read in the default time zone, so the same Date can fall on
            // a different day in another zone; month is zero-based as in Calendar.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            day = cal.get(Calendar.DATE);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);
        }

        public Date date;
        public int day;
        public int month;
        public int year;

        @Override
        public boolean equals(Object object)
        {
            boolean sameSame = false;

            if (object instanceof SectionData)
            {
                SectionData that = (SectionData) object;
                // Two headers are equal when they fall on the same calendar day, whatever the time
                // of day held in date.
                sameSame = (this.day == that.day && this.month == that.month && this.year == that.year);
            }

            return sameSame;
        }

        @Override
        public int hashCode()
        {
            // Hashes the same three fields as equals so equal headers share a hash; year 2, month
            // 3, day 4 gives (2*31+3)*31+4 = 2019.
            return (year * 31 + month) * 31 + day;
        }
    }
}
