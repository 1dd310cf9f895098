package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIError;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

/**
 * One server limit: a maximum count plus any error info. It has no identifier, so id() is null.
 */
public class PlusLimit extends APIObject {
        @c_2("error_dict")                                public APIError errorInfo;
        @c_2("max_count")                                 public int maxCount;

    @Override
    protected String id() {
        return null;
    }
}
