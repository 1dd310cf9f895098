/*
 * Holds a two-dimensional point with float coordinates that can be read from and written to JSON.
 * It has no identity, so id() returns null.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PointAPIObject extends APIObject {

    @SerializedName("x") public float x;
    @SerializedName("y") public float y;

    public PointAPIObject(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public PointAPIObject deepCopy() {
        // Returns a new point with the same coordinates, so changing the copy leaves the original
        // unchanged.
        return new PointAPIObject(this.x, this.y);
    }

    @Override
    public String id() {
        return null;
    }
}
