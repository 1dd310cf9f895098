/*
 * Gson-mapped list of app themes, read from the response's "objects" array. The response has no id
 * of its own.
 */
package seesaw.shadowpuppet.co.seesaw.model.API;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;

public class AppThemeResponse extends APIObject {
    @SerializedName("objects")
    public ArrayList<AppTheme> themes;

    @Override
    protected String id() {return null;}
}
