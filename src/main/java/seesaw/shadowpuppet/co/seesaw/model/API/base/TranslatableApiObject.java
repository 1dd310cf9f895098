package seesaw.shadowpuppet.co.seesaw.model.API.base;

import c.e.d.y.c_2;

/**
 * Translation flags come from the server and are exposed read-only.
 */
public abstract class TranslatableApiObject extends APIObject {
	@c_2("text_can_translate") private boolean textCanTranslate;
	@c_2("text_lang") private String textLang;

	public String getLanguageCode() {
		// Null when the server sends no text_lang.
		return textLang;
	}

	public boolean isTranslatable() {
		return textCanTranslate;
	}
}
