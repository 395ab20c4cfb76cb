package satis.security.principal;

import java.io.Serializable;
import java.security.Principal;

/**
 * The logged-in user with the language of the client. Two principals are equal by name.
 */
public class SatisPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String language;

	public SatisPrincipal(String name, String language) {
		this.name = name;
		this.language = language;
	}

	public String getName() {
		return name;
	}

	public String getLanguage() {
		return language;
	}

	public boolean equals(Object obj) {
		return obj instanceof SatisPrincipal && name != null && name.equals(((SatisPrincipal) obj).getName());
	}

	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	public String toString() {
		return name;
	}
}
