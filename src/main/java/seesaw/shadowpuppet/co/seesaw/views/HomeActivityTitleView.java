/*
 * Renders a title bar as a single TextView whose text mixes labels with inline icons, like a
 * breadcrumb such as class, then student, then folder. Each public update method stores a mode
 * plus the objects to show in fields, then calls refreshTitle. refreshTitle builds a string
 * containing bracketed placeholder tokens and wraps it in a SpannableString. fillInImages then
 * covers each token's characters with a CenteredImageSpan. A person's avatar is fetched
 * asynchronously with Universal Image Loader, and its completion callback stores the bitmap and
 * calls refreshTitle again, so a default picture shows until the download finishes.
 */
package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPerson;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.SkillFilter;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;

public class HomeActivityTitleView extends RelativeLayout {

    /**
     * Placeholder tokens that fillInImages locates with indexOf and covers with an image span, so
     * the bracketed text is not seen where a span is set; only the first occurrence of each token
     * gets an image.
     */
    private static final String SKILL_IMAGE_HOLDER = "[SKILL_IMAGE_HOLDER]";
    private static final String PERSON_IMAGE_HOLDER = "[PERSON_IMAGE]";
    private static final String EVERYONE_IMAGE_HOLDER = "[EVERYONE_IMAGE]";
    private static final String TAG_IMAGE_HOLDER = "[TAG_IMAGE]";
    private static final String ACTIVITY_CENTER_HOLDER = "[ACTIVITY_CENTER_IMAGE]";
    private static final String BLOG_IMAGE_HOLDER = "[BLOG_IMAGE]";

    /**
     * Chooses the branch refreshTitle takes when building the title.
     */
    private enum TitleViewMode {
        UKNOWN, FEED, PARENT_FEED, APPROVAL_QUEUE, APP_NAME, CLASS_BLOG_ITEMS, ACTIVITY_CENTER, SKILLS_GRID
    }


    /**
     * Null until one of the update methods runs; refreshTitle switches on it, and a switch on a
     * null enum throws, so an update method must be called before any refresh.
     */
    private TitleViewMode mMode;

    private MCClass mClassObject;
    private AbstractPerson mPerson;
    private Tag mTag;

    private String mBlogName;

    private TextView mTitleView;
    private Context mContext;

    private String mAppName;

    /**
     * Downloaded avatar for mPerson; null means fillInImages shows the default picture and starts
     * a download. Update methods that change the person reset it so a stale avatar is not reused
     * for a different person.
     */
    private Bitmap mProfileImage;

    /**
     * Target of the avatar download currently in flight, kept so a newer request can cancel it
     * before starting.
     */
    private NonViewAware mImageLoadingAware;

    /**
     * Icons are loaded once and given fixed bounds here, because an image span draws its drawable
     * at the drawable's bounds.
     */
    private Drawable mEveryoneDrawable;
    private Drawable mDefaultProfileDrawable;
    private Drawable mBlogImageDrawable;
    private Drawable mFlagImageDrawable;
    private Drawable mActivityCenterDrawable;
    private Drawable mSkillsImageDrawable;

    /**
     * Inflates the layout with this view as its root, caches the title TextView and preloads every
     * fixed icon at a dp size converted to pixels, for example the everyone icon at 37 by 26 dp.
     */
    public HomeActivityTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.home_activity_title_view, this);
        mContext = context;
        mTitleView = (TextView) titleView.findViewById(R.id.title_view);

        mEveryoneDrawable = getResources().getDrawable(R.drawable.everyone_icon);
        mEveryoneDrawable.setBounds(0, 0, Utils.convertDpToPixel(37, getContext()),
                Utils.convertDpToPixel(26, getContext()));

        mDefaultProfileDrawable = getResources().getDrawable(R.drawable.default_profile_picture);
        mDefaultProfileDrawable.setBounds(0, 0, Utils.convertDpToPixel(32, getContext()),
                Utils.convertDpToPixel(32, getContext()));

        mBlogImageDrawable = getResources().getDrawable(R.drawable.blog_icon);
        mBlogImageDrawable.setBounds(0, 0, Utils.convertDpToPixel(32, getContext()),
                Utils.convertDpToPixel(32, getContext()));

        mFlagImageDrawable = getResources().getDrawable(R.drawable.flag_large);
        mFlagImageDrawable.setBounds(0, 0, Utils.convertDpToPixel(37, getContext()),
                Utils.convertDpToPixel(37, getContext()));

        mActivityCenterDrawable = getResources().getDrawable(R.drawable.notification_parent);
        mActivityCenterDrawable.setBounds(0, 0, Utils.convertDpToPixel(34, getContext()),
                Utils.convertDpToPixel(34, getContext()));


        mSkillsImageDrawable = getResources().getDrawable(R.drawable.assessment_icon_selected_2);
        mSkillsImageDrawable.setBounds(0, 0, Utils.convertDpToPixel(34, getContext()),
                Utils.convertDpToPixel(34, getContext()));

    }

    /**
     * Blog breadcrumb: the blog name comes first, then the optional student and folder segments;
     * either of those may be null and is then left out.
     */
    public void updateToClassBlogTitle(MCClass classObject, String blogName, AbstractPerson student, Tag folder){
        mMode = TitleViewMode.CLASS_BLOG_ITEMS;
        mClassObject = classObject;
        mPerson = student;
        mTag = folder;
        mProfileImage = null;
        mBlogName = blogName;
        refreshTitle();




    }

    /**
     * Class feed breadcrumb; clearing mBlogName keeps an earlier blog title from leaking into this
     * one.
     */
    public void updateFeedTitle(MCClass classObject, AbstractPerson student, Tag folder) {
        mClassObject = classObject;
        mPerson = student;
        mTag = folder;
        mMode = TitleViewMode.FEED;
        mProfileImage = null;
        mBlogName = null;
        refreshTitle();

    }

    /**
     * Only the mode changes; the person, tag and avatar fields keep their values, but the skills
     * branch reads none of them.
     */
    public void updateSkillGridTitle() {
        mMode = TitleViewMode.SKILLS_GRID;
        refreshTitle();

    }

    /**
     * child must not be null, because the PARENT_FEED branch calls ap_getName on it without a
     * check.
     */
    public void updateParentTitle(Person child) {
        mPerson = child;
        mMode = TitleViewMode.PARENT_FEED;
        mProfileImage = null;
        mBlogName = null;
        refreshTitle();
    }

    /**
     * A null student gives the generic "Unapproved Items" title, and a null folder drops the
     * folder segment.
     */
    public void updateUnapprovedTitle(AbstractPerson filteredStudent, Tag folder) {
        mPerson = filteredStudent;
        mMode = TitleViewMode.APPROVAL_QUEUE;
        mProfileImage = null;
        mBlogName = null;
        mTag = folder;
        refreshTitle();
    }

    /**
     * Clearing mPerson means no avatar download can start from this title.
     */
    public void updateToActivityCenter() {
        mPerson = null;
        mMode = TitleViewMode.ACTIVITY_CENTER;
        mProfileImage = null;
        mBlogName = null;
        refreshTitle();
    }

    /**
     * Shows the name as plain text with no spans; the person and tag fields are left as they were.
     */
    public void setAppName(String appName) {
        mAppName = appName;
        mMode = TitleViewMode.APP_NAME;
        mProfileImage = null;
        refreshTitle();
    }


    /**
     * Rebuilds the whole title from the fields. It is called by every update method and again from
     * the avatar download callback.
     */
    private void refreshTitle(){
        switch (mMode) {
            case CLASS_BLOG_ITEMS:
            case FEED:
                // Example for FEED with a student and a folder: "[EVERYONE_IMAGE] " + class + " >
                // [PERSON_IMAGE] " + name + " > [TAG_IMAGE] " + tag; with neither set, only the
                // class name remains and no everyone icon.
                StringBuilder stringBuilder = new StringBuilder();

                // build the string with place holders for the images depending
                // on what the mode is
                if (mMode == TitleViewMode.CLASS_BLOG_ITEMS) {
                    stringBuilder.append(BLOG_IMAGE_HOLDER);
                    stringBuilder.append(" ");
                    stringBuilder.append(getFeedString(mBlogName));
                } else {
                    // The everyone icon marks the class-wide root, so it appears only when a
                    // student or folder narrows the feed.
                    if (mPerson != null || mTag != null) {
                        stringBuilder.append(EVERYONE_IMAGE_HOLDER);
                        stringBuilder.append(" ");
                    }
                    stringBuilder.append(getFeedString(mClassObject));
                }
                if (mPerson != null) {
                    stringBuilder.append(" > ");
                    stringBuilder.append(PERSON_IMAGE_HOLDER);
                    stringBuilder.append(" ");
                    stringBuilder.append(getFeedString(mPerson));
                }
                if (mTag != null) {
                    stringBuilder.append(" > ");
                    stringBuilder.append(TAG_IMAGE_HOLDER);
                    stringBuilder.append(" ");
                    stringBuilder.append(getFeedString(mTag));
                }

                // Spans are placed at offsets found in the builder's text, so the SpannableString
                // and the string passed to fillInImages must hold identical text.
                SpannableString ss = new SpannableString(stringBuilder);
                ss = fillInImages(stringBuilder.toString(), ss);
                mTitleView.setText(ss);
                break;
            case SKILLS_GRID:
                stringBuilder = new StringBuilder();
                stringBuilder.append(SKILL_IMAGE_HOLDER);
                stringBuilder.append(" ");
                // A null filter or a blank grid filter name falls back to the title without a
                // filter name.
                SkillFilter skillFilter = Session.getInstance().getFeedFilters().getSkillFilter();
                if (skillFilter != null && StringUtils.isNotEmptyOrBlank(skillFilter.gridFilterName)) {
                    String title = getResources().getString(R.string.activity_skills_grid_bar_title_with_filter,
                            skillFilter.gridFilterName);
                    stringBuilder.append(title);
                } else {
                    String title = getResources().getString(R.string.activity_skills_grid_bar_title_no_filter);
                    stringBuilder.append(title);
                }
                ss = new SpannableString(stringBuilder);
                ss = fillInImages(stringBuilder.toString(), ss);
                mTitleView.setText(ss);
                break;
            case PARENT_FEED:
                stringBuilder = new StringBuilder();
                stringBuilder.append(PERSON_IMAGE_HOLDER);
                stringBuilder.append(" ");
                // Relies on mPerson being set by updateParentTitle.
                stringBuilder.append(mPerson.ap_getName());
                stringBuilder.append("'s Items");
                ss = new SpannableString(stringBuilder);
                ss = fillInImages(stringBuilder.toString(), ss);

                mTitleView.setText(ss);
                break;
            case APPROVAL_QUEUE:
                stringBuilder = new StringBuilder();
                if (mPerson != null) {
                    stringBuilder.append(PERSON_IMAGE_HOLDER);
                    stringBuilder.append(" ");
                    stringBuilder.append(mPerson.ap_getName());
                    stringBuilder.append("'s Unapproved Items");
                } else {
                    stringBuilder.append("Unapproved Items");
                }
                if (mTag != null) {
                    stringBuilder.append(" > ");
                    stringBuilder.append(TAG_IMAGE_HOLDER);
                    stringBuilder.append(" ");
                    stringBuilder.append(getFeedString(mTag));
                }
                ss = new SpannableString(stringBuilder);
                ss = fillInImages(stringBuilder.toString(), ss);
                mTitleView.setText(ss);
                break;
            case ACTIVITY_CENTER:
                stringBuilder = new StringBuilder();

                // Unlike the other modes, no space separates the icon from the word.
                stringBuilder.append(ACTIVITY_CENTER_HOLDER);
                stringBuilder.append("Notifications");
                ss = new SpannableString(stringBuilder);
                ss = fillInImages(stringBuilder.toString(), ss);


                mTitleView.setText(ss);

                break;
            case APP_NAME:
                mTitleView.setText(mAppName);
                break;
            case UKNOWN:
                mTitleView.setText("Home");
        }


    }

    /**
     * Picks the label for one breadcrumb segment from the object's type; null or any other type
     * gives an empty label. The label is then shortened or blanked according to a boolean resource
     * and to whether mPerson and mTag are set.
     */
    private String getFeedString(Object o){
        String feedString = "";

        if(o instanceof AbstractPerson) {
            AbstractPerson p = (AbstractPerson)o;
            feedString = p.ap_getName();
        } else if(o instanceof MCClass){
            MCClass classObject = (MCClass)o;
            feedString = classObject.name;
        } else if (o instanceof  Tag) {
            Tag tagFolder = (Tag)o;
            feedString = tagFolder.tagName;

        } else if (o instanceof  Blog) {
            Blog blogObject = (Blog)o;
            feedString = blogObject.name;

        } else if (o instanceof String) {
            feedString = (String)o;
        }

        // Expanding layouts truncate labels: the limit is 14 characters when both student and
        // folder are set and 20 when only one is set, with no limit otherwise. For example, a
        // 25-character name with only a folder set becomes its first 20 characters plus "...".
        if (getResources().getBoolean(R.bool.feed_title_view_should_expand)) {

            int stringMax ;
            if (mPerson != null && mTag != null) {
                stringMax = 14;
            } else if (mPerson != null || mTag != null) {
                stringMax = 20;
            } else {
                stringMax = Integer.MAX_VALUE;
            }

             if (feedString.length() >= stringMax)
                feedString = feedString.substring(0, stringMax) + "...";
        } else {

            // Non-expanding layouts keep text only on the last breadcrumb segment; earlier
            // segments become empty, but their icons still show. With both set, only the Tag label
            // survives.
            if (mPerson != null && mTag != null) {
                //only show the tag
                if (o instanceof Tag) {
                    feedString = feedString;
                } else {
                    feedString = "";
                }
                // 3 levels
            } else if (mPerson != null || mTag != null) {
                //only show the last
                if (mPerson != null) {
                    if (o instanceof Person)
                        feedString = feedString;
                    else
                        feedString = "";

                } else {
                    if (o instanceof Tag)
                        feedString = feedString;
                    else
                        feedString = "";
                }
            }
        }
        return feedString;
    }

    /**
     * Finds each token in the plain string and sets an image span over its exact character range
     * on the given SpannableString, which is modified in place and returned. Tokens that are
     * absent are skipped.
     */
    private SpannableString fillInImages(String string, SpannableString spannableString) {
        int start = string.indexOf(EVERYONE_IMAGE_HOLDER);

        // check place holders start
        if (start >= 0) {
            CenteredImageSpan imageSpan = new CenteredImageSpan(mEveryoneDrawable);

            spannableString.setSpan(imageSpan,
                    start,
                    start + EVERYONE_IMAGE_HOLDER.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        }

        // check place holders start
        start = string.indexOf(BLOG_IMAGE_HOLDER);
        if (start >= 0) {
            CenteredImageSpan imageSpan = new CenteredImageSpan(mBlogImageDrawable);

            spannableString.setSpan(imageSpan,
                    start,
                    start + BLOG_IMAGE_HOLDER.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        }

        // check place holders start
        start = string.indexOf(SKILL_IMAGE_HOLDER);
        if (start >= 0) {
            CenteredImageSpan imageSpan = new CenteredImageSpan(mSkillsImageDrawable);

            spannableString.setSpan(imageSpan,
                    start,
                    start + SKILL_IMAGE_HOLDER.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        }

        // check place holders start
        start = string.indexOf(PERSON_IMAGE_HOLDER);
        // The person token is only added when mPerson is set, so mPerson is non-null in this
        // block.
        if (start >= 0) {
            // check if the profile image is already downloaded

            int w = Utils.convertDpToPixel(32, getContext());
            int h = Utils.convertDpToPixel(32, getContext());
            // A downloaded avatar is wrapped in a fresh drawable each time and sized at 32 dp, the
            // same size as the default picture.
            if (mProfileImage != null) {
                Drawable imageDrawable = new BitmapDrawable(getResources(), mProfileImage);
                imageDrawable.setBounds(0, 0, w, h);
                CenteredImageSpan imageSpan = new CenteredImageSpan(imageDrawable);

                spannableString.setSpan(imageSpan,
                        start,
                        start + PERSON_IMAGE_HOLDER.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            } else {
                // profile image not downloaded yet, show the default drawable
                CenteredImageSpan imageSpan = new CenteredImageSpan(
                        mDefaultProfileDrawable);

                spannableString.setSpan(imageSpan,
                        start,
                        start + PERSON_IMAGE_HOLDER.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                // download the profile image and do the same in the completion handler
                if (mImageLoadingAware != null)
                    ImageLoader.getInstance().cancelDisplayTask(mImageLoadingAware);


                // NonViewAware lets the loader decode the image at a 32 by 32 dp target with crop
                // scaling without binding it to a view; the bitmap is only delivered through the
                // listener.
                mImageLoadingAware = new NonViewAware(mPerson.ap_getImageUrl(),
                        new ImageSize(w,h), ViewScaleType.CROP);
                ImageLoader.getInstance().displayImage(mPerson.ap_getImageUrl(),
                        mImageLoadingAware, null, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {

                            }
                            @Override
                            public void onLoadingFailed(String s, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String s, View view,
                                                          Bitmap bitmap) {
                                // Storing the bitmap before refreshing means the next pass takes
                                // the non-null branch and starts no further download. The refresh
                                // uses whatever mode is current when the load completes. Failed or
                                // cancelled loads leave the default picture in place.
                                mProfileImage = bitmap;
                                refreshTitle();
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {

                            }
                        });
            }

        }

        // check place holders start
        start = string.indexOf(TAG_IMAGE_HOLDER);
        if (start >= 0) {
            // mTag is non-null here because the tag token is only added when mTag is set. The
            // drawable returned by getIcon is resized to 32 dp each time it is used.
            Drawable imageDrawable = mTag.getIcon();
            imageDrawable.setBounds(0, 0, Utils.convertDpToPixel(32, getContext()),
                    Utils.convertDpToPixel(32, getContext()));
            CenteredImageSpan imageSpan = new CenteredImageSpan(imageDrawable);
            spannableString.setSpan(imageSpan,
                    start,
                    start + TAG_IMAGE_HOLDER.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        }


        // check place holders start
        start = string.indexOf(ACTIVITY_CENTER_HOLDER);
        // Only the ACTIVITY_CENTER branch adds this token.
        if (start >= 0) {
            CenteredImageSpan imageSpan = new CenteredImageSpan(mActivityCenterDrawable);

            spannableString.setSpan(imageSpan,
                    start,
                    start + ACTIVITY_CENTER_HOLDER.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        }


        return spannableString;
    }
}
