/*
 * Gson model of a tag with id, name, color string, icon URL, count and type string. The type
 * string is mapped to TagType, which decides whether getIcon draws a rounded color square from the
 * tag's color. Factories build a teacher-private tag known only by its fixed id and user tags of
 * type default; update merges non-blank name and color from another tag.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class Tag extends APIObject {
    public enum TagType {Flag, Blog, User, Private}
    /**
     * Fixed id that marks the teacher-private tag, both when created locally and when found in
     * server data.
     */
    private static final String TEACHER_PRIVATE_TAG_ID = "tag.teacher_private";

    @SerializedName("tag_id")
    public String tagId;

    @SerializedName("tag_name")
    public String tagName;

    @SerializedName("tag_color")
    public String tagColorString;

    @SerializedName("tag_icon_url")
    public String tagIconUrl;

    @SerializedName("count")
    public int count;

    /**
     * Raw type string; getTagType maps it to TagType.
     */
    @SerializedName("tag_type")
    public String tagType;

    /**
     * Sets only the id, so name, color and type stay null.
     */
    public static Tag createTeacherPrivateTag() {
        Tag teacherPrivate = new Tag();
        teacherPrivate.tagId = TEACHER_PRIVATE_TAG_ID;
        return teacherPrivate;
    }

    public static Tag createUserTag(String tagId, String name, String color, int count) {
        Tag tag = new Tag();
        tag.count = count;
        tag.tagColorString = color;
        tag.tagId = tagId;
        tag.tagName = name;
        tag.tagType = "default";
        return tag;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as null.
     */
    public int getColor(){
        return Color.parseColor(tagColorString);
    }

    /**
     * Only User tags get an icon, a square with 4-pixel rounded corners filled with the tag color;
     * Flag, Blog and Private return null.
     */
    public Drawable getIcon() {
        Drawable mutedFlagIcon = null;
        switch (getTagType()) {
            case Flag:
            case Blog:
            case Private:
                break;
            case User:
                GradientDrawable colorSquare = new GradientDrawable();
                colorSquare.setCornerRadius(4);
                colorSquare.setColor(getColor());
                mutedFlagIcon = colorSquare;
                break;
        }
        return mutedFlagIcon;
    }

    /**
     * Mapping: default to User, flag to Flag, blog to Blog, private to Private; any other string
     * also yields User.
     */
    public TagType getTagType() {
        if ( tagType.equals("default")){
            return TagType.User;
        }
        if ( tagType.equals("flag")){
            return TagType.Flag;
        }
        if ( tagType.equals("blog")){
            return TagType.Blog;
        }
        if ( tagType.equals("private")) {
            return TagType.Private;
        }
        return TagType.User;
    }

    @Override
    public String id() {
        return tagId;
    }

    /**
     * True for Flag, Blog and Private tags; any unrecognised type counts as a user tag.
     */
    public boolean isPredefinedTag() {
        return getTagType() != TagType.User;
    }

    public boolean isTeacherPrivateTag() {
        return id() != null && id().equals(TEACHER_PRIVATE_TAG_ID);
    }

    /**
     * Copies color and name only when the incoming value is not empty or blank, so a blank name in
     * the update keeps the existing one.
     */
    public void update(Tag tag) {
        if (StringUtils.isNotEmptyOrBlank(tag.tagColorString)) {
            this.tagColorString = tag.tagColorString;
        }

        if (StringUtils.isNotEmptyOrBlank(tag.tagName)) {
            this.tagName = tag.tagName;
        }
    }

    /**
     * Orders tags by name ignoring case.
     */
    public static class TagComparator implements Comparator<Tag>{
        @Override
        public int compare(Tag tag1, Tag tag2) {
            return tag1.tagName.compareToIgnoreCase(tag2.tagName);
        }
    }
}
