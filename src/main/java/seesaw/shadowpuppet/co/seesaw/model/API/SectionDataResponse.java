/*
 * Holds data split into named sections, each carrying a list of objects of type T, plus the
 * last_key value stored as nextToken.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class SectionDataResponse<T> extends APIObject {

    @SerializedName("sections")
    public List<SectionDataSession<T>> sections;

    @SerializedName("last_key")
    public String nextToken;

    @Override
    protected String id() {
        return null;
    }

    public static class SectionDataSession<T> extends APIObject
    {
        @SerializedName("name")
        private String name;

        /**
         * Never returns null: a missing name becomes an empty string.
         */
        public String getName()
        {
            return name == null ? "" : name;
        }

        @SerializedName("objects")
        public List<T> objects;

        @Override
        protected String id() {
            return null;
        }
    }
}
