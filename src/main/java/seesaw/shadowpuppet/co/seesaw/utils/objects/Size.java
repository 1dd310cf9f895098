package seesaw.shadowpuppet.co.seesaw.utils.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 *  Size represents {width, height}
 */
public class Size implements Serializable {

    @SerializedName("width")
    public float width;
    @SerializedName("height")
    public float height;

    public Size(float w, float h) {
        width = w;
        height = h;
    }

    /**
     *  Initialize a Size object
     *
     *  @param w Width
     *  @param h Height
     */
    public Size(int w, int h) {
        // Ints are widened to float, so values above 2^24 can lose precision.
        width = w;
        height = h;
    }

    /**
     *  Initialize a Size object
     *
     *  @param size the old size
     */
    public Size(Size size) {
        width = size.width;
        height = size.height;
    }

    /**
     *  Initialize an empty Size object
     */
    public Size() {

    }

    /**
     *  Set the value of the width and height
     *
     *  @param w Width
     *  @param h Height
     */
    public final void set(float w, float h) {
        width = w;
        height = h;
    }

    /**
     *  Set the value of the width and height
     *
     *  @param size the old size
     */
    public final void set(Size size) {
        width = size.width;
        height = size.height;
    }

    /**
     *  Tells whether or not this size and the given width and height values are
     *  equal. returns true if w/h is the same as w/h
     *
     *  @param w Width
     *  @param h Height
     *  @return Returns {@code true} if both sizes have the same width and height; otherwise,
     *  {@code false}.
     */
    public final boolean equals(float w, float h) {
        // Exact float comparison with no tolerance.
        return width == w && height == h;
    }

    /**
     *  Returns the height rounded to the nearest int.
     */
    public int getHeightAsInt() {
        // Math.round rounds halves up: 2.5 gives 3, -2.5 gives -2.
        return Math.round(height);
    }

    public int getWidthAsInt() {
        return Math.round(width);
    }

    /**
     *  Returns true if the size is valid
     */
    public boolean isValid() {
        // Zero, negative or NaN in either dimension is invalid.
        return (width > 0.0f) && (height > 0.0f);
    }

    /**
     *  Tells whether or not this size object is equal to the size object given as
     *  the argument. Note: returns true if the object is this object.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof Size) {
            Size size = (Size)obj;
            // Fields are compared with ==, so a size holding NaN equals only itself, through the
            // identity check.
            return (obj == this) || equals(size.width, size.height);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return 31 * floatHash(width) + floatHash(height);
    }

    private static int floatHash(float f) {
        // 0.0f and -0.0f compare equal with ==, so they must share a hash.
        return f == 0.0f ? 0 : Float.floatToIntBits(f);
    }
}
