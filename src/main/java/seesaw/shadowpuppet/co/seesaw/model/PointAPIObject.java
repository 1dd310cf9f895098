package seesaw.shadowpuppet.co.seesaw.model;

import c.e.d.y.c_2;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class PointAPIObject extends APIObject {

    @c_2("x") public float x;
    @c_2("y") public float y;

    public PointAPIObject(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Both fields are primitives, so the copy shares no state with this point.
     */
    public PointAPIObject deepCopy() {
        return new PointAPIObject(this.x, this.y);
    }

    @Override
    public String id() {
        return null;
    }
}
