/*
 * Gson-mapped screenshot response with a description and a base64 image string that getImage turns
 * into an Android Bitmap on demand.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;

public class LinkScreenshotResponse extends APIObject {

    @SerializedName("encoded_image")
    public String encodedImage;

    @SerializedName("description")
    public String description;

    public Bitmap getImage() {
        if (encodedImage == null) {
            return null;
        }
        // Base64.decode throws IllegalArgumentException if the string is not valid base64.
        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
        // BitmapFactory.decodeByteArray returns null when the bytes do not form a decodable image.
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    @Override
    protected String id() {
        return null;
    }
}
