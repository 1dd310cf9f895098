package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class SectionDataResponse<T> extends APIObject {

    @c_2("sections")
    public List<SectionDataSession<T>> sections;

    /**
     * Paging key under the same name that PromptsFeedResponse calls lastKey.
     */
    @c_2("last_key")
    public String nextToken;

    @Override
    protected String id() {
        return null;
    }

    public class SectionDataSession<T> extends APIObject
    {
        @c_2("name")
        private String name;

        /**
         * Never returns null: a missing name becomes "".
         */
        public String getName()
        {
            return name == null ? "" : name;
        }

        @c_2("objects")
        public List<T> objects;

        @Override
        protected String id() {
            return null;
        }
    }
}
