/*
 * Wraps either an item or a comment as one feed entry, marked by a type string. Each accessor
 * switches on getType() and delegates to whichever object is wrapped. When the type is neither,
 * the accessors return null or false.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class FeedObject extends APIObject {

    /**
     * Derived from the string field; UNKOWN covers any other value.
     */
    public enum Type {
        UNKOWN,
        ITEM,
        COMMENT,
    }

    /**
     * The constructors set "item" or "comment"; a value read from JSON is kept as given.
     */
    @SerializedName("type")
    public String type;

    @SerializedName("item")
    public Item item;

    @SerializedName("comment")
    public Comment comment;

    public FeedObject(Comment comment) {
        type = "comment";
        this.comment = comment;
    }

    public FeedObject(Item item) {
        type = "item";
        this.item = item;
    }

    @Override
    public String id() {
        switch (getType()) {
            case ITEM:
                return this.item.id();
            case COMMENT:
                return this.comment.id();
        }
        return null;
    }

    /**
     * Pairs the wrapped object's id with its version.
     */
    public FeedObjectApprovalInfo getApprovalInfo() {
        switch (getType()) {
            case ITEM:
                return new FeedObjectApprovalInfo(this.item.id(), this.item.version);
            case COMMENT:
                return new FeedObjectApprovalInfo(this.comment.id(), this.comment.version);
        }
        return null;
    }

    public boolean isApproved() {
        switch (getType()) {
            case ITEM:
                return this.item.isApproved();
            case COMMENT:
                return this.comment.isApproved;
        }
        return false;
    }

    public Date getCreatedDate() {
        switch (getType()) {
            case ITEM:
                return this.item.getCreatedDate();
            case COMMENT:
                return this.comment.getCreatedDate();
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive, so "Item" maps to UNKOWN; type must not be null
     * because equals is called on it.
     */
    public Type getType() {
        if (this.type.equals("item")) {
            return Type.ITEM;
        }
        if (this.type.equals("comment")) {
            return Type.COMMENT;
        }
        return Type.UNKOWN;
    }
}
