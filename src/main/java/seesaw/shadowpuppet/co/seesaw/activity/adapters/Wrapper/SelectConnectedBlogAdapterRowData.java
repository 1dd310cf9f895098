/*
 * A row of a connected-blog picker, either a blog or a titled section header, set by the
 * constructor used.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper;

import seesaw.shadowpuppet.co.seesaw.model.Blog;

public class SelectConnectedBlogAdapterRowData {

    public static enum Type { SECTION, BLOG };

    public Type type;
    public String title;
    public Blog blog;

    public SelectConnectedBlogAdapterRowData(Blog blog) {
        type = Type.BLOG;
        this.blog = blog;
    }

    public SelectConnectedBlogAdapterRowData(String title) {
        type = Type.SECTION;
        this.title = title;
    }
}
