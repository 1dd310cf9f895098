/*
 * Builds, once at construction, a flat row list from tag lists: a SECTION row for each list with a
 * non-blank name, then an ITEM row per tag. Lookup methods scan that list by tag id, removeUserTag
 * deletes a row from it, and the teacher-private tag is looked up in the source lists or created
 * when absent.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.utils.CollectionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class TagListSectionRowDataManager {

    private List<TagList> tagLists;
    private List<SectionListRowData<Tag>> sectionListRowData;

    /**
     * The row list is created before building because the build fills it in place.
     */
    public TagListSectionRowDataManager(List<TagList> tagLists) {
        sectionListRowData = new ArrayList<>();
        this.tagLists = tagLists;
        buildSectionedListRowData();
    }

    /**
     * Rows are collected in a local list and then swapped into the field, so the field is only
     * changed after the loop finishes.
     */
    private void buildSectionedListRowData() {
        List<SectionListRowData<Tag>> rowData = new ArrayList<>();
        for (TagList tagList : tagLists) {
            // A nameless or blank-named list adds its tags without a header.
            if (StringUtils.isNotEmptyOrBlank(tagList.name)) {
                rowData.add(new SectionListRowData<>(SectionListRowData.Type.SECTION, tagList.name, null));
            }

            for (Tag tag : tagList.tags.objects)
                rowData.add(new SectionListRowData<>(tag));
        }

        sectionListRowData.clear();
        sectionListRowData.addAll(rowData);
    }

    /**
     * Compares ids of ITEM rows only; returns -1 when no row matches.
     */
    public int getIndexInSectionListRowData(Tag tag) {
        for (int i = 0; i < sectionListRowData.size(); i++) {
            SectionListRowData<Tag> sectionListRowData = this.sectionListRowData.get(i);
            if (sectionListRowData.type == SectionListRowData.Type.ITEM && sectionListRowData.item.id().equals(tag.id()))
                return i;
        }
        return -1;
    }

    /**
     * Searches the source lists, not the row list, so a tag removed by removeUserTag can still be
     * found here; with no match a new tag with the fixed id is returned.
     */
    public Tag getOrCreateTeacherPrivateTag() {
        if (CollectionUtils.isNotNullAndNotEmpty(tagLists)) {
            for (TagList tagList : tagLists) {
                APIObjectList<Tag> tags = tagList.tags;
                if (tags == null || !CollectionUtils.isNotNullAndNotEmpty(tags.objects))
                    continue;

                for (Tag tag : tagList.tags.objects) {
                    if (tag.isTeacherPrivateTag())
                        return tag;
                }
            }
        }
        return Tag.createTeacherPrivateTag();
    }

    /**
     * When the item has tags, its own tags object is returned and may have the teacher-private tag
     * added to it; otherwise a new empty list is used.
     */
    public APIObjectList<Tag> getPredefinedAndUserTagsForItem(Item item) {
        APIObjectList<Tag> predefinedAndUserTags;
        if (item == null || item.tags == null)
            predefinedAndUserTags = new APIObjectList<>();
        else
            predefinedAndUserTags = item.tags;

        if (item != null && item.isTeacherPrivate)
            predefinedAndUserTags.addObject(getOrCreateTeacherPrivateTag());
        return predefinedAndUserTags;
    }

    public List<SectionListRowData<Tag>> getSectionListRowDataForClassTags() {
        return sectionListRowData;
    }

    /**
     * Skips rows with no item, so section rows are passed over; returns -1 when nothing matches.
     */
    public int getTagPositionInSectionList(String tagId) {
        if (CollectionUtils.isNotNullAndNotEmpty(sectionListRowData)) {
            for (int i = 0; i < sectionListRowData.size(); i++) {
                SectionListRowData<Tag> sectionTagRowData = sectionListRowData.get(i);
                if (sectionTagRowData.item == null)
                    continue;

                if (sectionTagRowData.item.id().equals(tagId))
                    return i;
            }
        }
        return -1;
    }

    public boolean hasTags() {
        return CollectionUtils.isNotNullAndNotEmpty(sectionListRowData);
    }

    /**
     * Removes only the matching ITEM row, leaving any section header in place, and reports whether
     * a row was removed.
     */
    public boolean removeUserTag(String tagId) {
        int tagPositionToRemove = getIndexInSectionListRowData(tagId);
        if (tagPositionToRemove >= 0) {
            sectionListRowData.remove(tagPositionToRemove);
            return true;
        } else
            return false;
    }

    /**
     * Same scan as the public Tag overload, keyed by id string.
     */
    private int getIndexInSectionListRowData(String tagId) {
        for (int i = 0; i < sectionListRowData.size(); i++) {
            SectionListRowData<Tag> sectionTagRowData = this.sectionListRowData.get(i);
            if (sectionTagRowData.type == SectionListRowData.Type.ITEM && sectionTagRowData.item.id().equals(tagId))
                return i;
        }
        return -1;
    }
}
