/*
 * Adds the text_can_translate flag and text_lang code, which Gson fills into private fields that
 * callers can only read.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.base;

import com.google.gson.annotations.SerializedName;

public abstract class TranslatableApiObject extends APIObject {
	@SerializedName("text_can_translate") private boolean textCanTranslate;
	@SerializedName("text_lang") private String textLang;

	public String getLanguageCode() {
		return textLang;
	}

	public boolean isTranslatable() {
		return textCanTranslate;
	}
}
