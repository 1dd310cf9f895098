/*
 * Base for Gson-mapped API models, giving equality and hashing keyed on id() and a conversion to
 * org.json.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.base;

import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class APIObject implements Serializable {

	/**
	 * Round-trips through a Gson JSON string, so transient fields are left out; a parse failure is
	 * printed and yields null.
	 */
	public JSONObject convertToJson() {
		try {
			return new JSONObject(new Gson().toJson(this));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	protected abstract String id();

	@Override public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof APIObject)) return false;
		APIObject object = (APIObject) obj;
		String objectId = object.id();
		String currentId = this.id();

		// A null id on either side means not equal, even for the same instance.
		if (currentId == null || objectId == null) return false;
		return currentId.equals(objectId);
	}

	@Override public int hashCode() {
		String hashId = this.id();
		return hashId == null ? 0 : hashId.hashCode();
	}
}
