/*
 * Wraps a Tag as a checkable row showing the tag name. The static helper gathers the tags of the
 * rows currently selected.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.util.ArrayList;
import java.util.List;

public class TagFolderCheckableObject extends CheckableRowObject {
    private Tag mTag;

    public TagFolderCheckableObject(boolean selected, Tag tag) {
        super(selected);
        mTag = tag;
    }

    @Override
    public String getDisplayString() {
        return mTag.tagName;
    }

    public Tag getTag() {
        return mTag;
    }

    /**
     * Returns a new list in row order, holding only tags whose rows are selected; an empty input
     * gives an empty list.
     */
    public static ArrayList<Tag> getTagsFromCheckableObjects(List<TagFolderCheckableObject> checkableObjects) {
        ArrayList<Tag> selectedTags = new ArrayList<>();
        for (TagFolderCheckableObject checkableObject : checkableObjects) {
            if (checkableObject.isSelected())
                selectedTags.add(checkableObject.getTag());
        }
        return selectedTags;
    }
}
