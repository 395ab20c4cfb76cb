package satis.security.Callback;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * Asks the client's callback handler for the language of the user who logs in.
 */
public class LanguageCalback implements Callback, Serializable {

	private static final long serialVersionUID = 1L;

	private String language;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
