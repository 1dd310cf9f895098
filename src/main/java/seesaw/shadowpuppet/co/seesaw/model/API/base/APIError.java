package seesaw.shadowpuppet.co.seesaw.model.API.base;

import c.e.d.y.c_2;

import java.io.Serializable;

/**
 * Error details sent under error_dict.
 */
public class APIError implements Serializable {
	@c_2("error_id") public String errorId;
	@c_2("error_message") public String errorMessage;
	@c_2("error_title") public String errorTitle;
	@c_2("error_code") public Integer errorCode;

	/**
	 * Only codes 610 and 611 count as auth errors.
	 */
	public boolean isAuthError() {
		return errorCode == 610 || errorCode == 611;
	}
}
