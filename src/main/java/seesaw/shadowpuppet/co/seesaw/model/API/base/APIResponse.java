package seesaw.shadowpuppet.co.seesaw.model.API.base;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Envelope for an API reply: a status string, the payload of type T, and error details from
 * error_dict.
 */
public class APIResponse<T> implements Serializable {
	@SerializedName("status") public String status;
	@SerializedName("response") public T response;
	@SerializedName("error_dict") public APIError error;
}
