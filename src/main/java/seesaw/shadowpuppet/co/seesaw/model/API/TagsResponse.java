/*
 * Gson model for a response carrying tag lists under "tag_lists", with no identifier of its own,
 * plus an enum naming the request modes.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.TagList;

public class TagsResponse extends APIObject {

    @SerializedName("tag_lists")
    public List<TagList> tagLists;


    @Override
    protected String id() {
        return null;
    }

    public enum RequestMode {
        FILTER_LIST_MODE("filter_list"),
        TAG_LIST_MODE("tag_list"),
        CLASS_FOLDER_LIST_MODE("class_folder_list"),
        ADD_ITEM_TAG_LIST_MODE("add_item_tag_list");

        private String mode;

        RequestMode(String mode) {
            this.mode = mode;
        }

        /**
         * Returns the lowercase string given to the constructor rather than the constant name, so
         * TAG_LIST_MODE prints as "tag_list".
         */
        @Override
        public String toString() {
            return mode;
        }
    }
}
