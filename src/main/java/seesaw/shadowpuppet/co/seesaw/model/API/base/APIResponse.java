package seesaw.shadowpuppet.co.seesaw.model.API.base;

import c.e.d.y.c_2;

import java.io.Serializable;

/**
 * Response envelope: payload under response, failure details under error_dict.
 */
public class APIResponse<T> implements Serializable {
	@c_2("status") public String status;
	@c_2("response") public T response;
	@c_2("error_dict") public APIError error;
}
