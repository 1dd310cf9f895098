/*
 * Error details deserialized from an API response's error_dict.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.base;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class APIError implements Serializable {
	@SerializedName("error_id") public String errorId;
	@SerializedName("error_message") public String errorMessage;
	@SerializedName("error_title") public String errorTitle;
	@SerializedName("error_code") public Integer errorCode;

	/**
	 * True only for error code 610 or 611; a null code returns false before any unboxing.
	 */
	public boolean isAuthError() {
		return errorCode != null && (errorCode == 610 || errorCode == 611);
	}
}
