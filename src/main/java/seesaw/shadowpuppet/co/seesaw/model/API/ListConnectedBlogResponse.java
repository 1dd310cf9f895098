package seesaw.shadowpuppet.co.seesaw.model.API;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Blog;

/**
 * Holds both a connected-blogs list and a single blog field. It has no identifier, so id() returns
 * null.
 */
public class ListConnectedBlogResponse extends APIObject {

    @c_2("connected_blogs")
    public APIObjectList<Blog> blogs;

    @c_2("blog")
    public Blog blog;

    @Override
    protected String id() {
        return null;
    }
}
