/*
 * Wraps one row of a comment list: a likes row, a comment, an item preview or a seen-by row, told
 * apart by type.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class CommentListAdapterRowData {

    /**
     * Each factory sets type and only its own payload, leaving the other payload fields null, so
     * readers must check type before reading a field.
     */
    public static CommentListAdapterRowData createLikesRow(APIObjectList<Person> likerList) {
        CommentListAdapterRowData row = new CommentListAdapterRowData();
        row.likerList = likerList;
        row.type = Type.LIKES;
        return row;
    }

    public static CommentListAdapterRowData createCommentRow(Comment comment) {
        CommentListAdapterRowData row = new CommentListAdapterRowData();
        row.comment = comment;
        row.type = Type.COMMENT;
        return row;
    }

    public static CommentListAdapterRowData createItemRow(Item item) {
        CommentListAdapterRowData row = new CommentListAdapterRowData();
        row.item = item;
        row.type = Type.ITEM_PREVIEW;
        return row;
    }

    public static CommentListAdapterRowData createSeenByRow(APIObjectList<Person> seenByList) {
        CommentListAdapterRowData row = new CommentListAdapterRowData();
        row.seenByList = seenByList;
        row.type = Type.SEEN_BY;
        return row;
    }

    public static enum Type {
        LIKES,
        COMMENT,
        SEEN_BY,
        ITEM_PREVIEW
    }

    /**
     * Left null when the row is built with the default constructor instead of a factory.
     */
    public Type type;

    /**
     * Set only by createLikesRow.
     */
    public APIObjectList<Person> likerList;
    public Comment comment;
    public Item item;
    /**
     * Set only by createSeenByRow.
     */
    public APIObjectList<Person> seenByList;
}
