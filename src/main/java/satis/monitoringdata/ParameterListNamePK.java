/*
 * Composite key of a parameter list id and a language code, used as the identifier of
 * ParameterListName. Both parts drive equality and hashing. The two-argument constructor builds a
 * complete key in one step.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class ParameterListNamePK implements Serializable {

	private static final long serialVersionUID = 909775548663123446L;

	Long id;
	String lang;

	public ParameterListNamePK() {
	}

	public ParameterListNamePK(Long id, String lang) {
		this.id = id;
		this.lang = lang;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	/**
	 * Equal when all parts are equal; two null parts count as equal.
	 */
	public boolean equals(Object obj) {
		// A subclass instance never equals, because the classes must be identical.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		ParameterListNamePK that = (ParameterListNamePK) obj;
		if (!(this.id == null && that.id == null || this.id != null && this.id.equals(that.id))){
			return false;
		}
		if (!(this.lang == null && that.lang == null || this.lang != null && this.lang.equals(that.lang))){
			return false;
		}
		return true;
	}

	public int hashCode() {
		// For example, (12,"en") hashes "12en". (1,"2en") gives the same hash, but equals tells
		// them apart.
		return (new StringBuilder()).append(id).append(lang).toString().hashCode();
	}
}
