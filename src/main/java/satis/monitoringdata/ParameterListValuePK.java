/*
 * Composite key of a list id, a language and an option number, embeddable as an entity identifier.
 * Equality requires all three parts to match. The hash is taken over their joined text. The
 * three-argument constructor fills the whole key at once.
 */
package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class ParameterListValuePK implements Serializable {

	private static final long serialVersionUID = 705423346152670117L;

	Long id;
	String lang;
	/**
	 * Boxed, so null is possible. Null matches only null in equals and appends "null" to the hash
	 * text.
	 */
	Integer opt;

	public ParameterListValuePK() {
	}

	public ParameterListValuePK(Long id, String lang, Integer opt) {
		this.id = id;
		this.lang = lang;
		this.opt = opt;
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

	public Integer getOpt() {
		return opt;
	}

	public void setOpt(Integer opt) {
		this.opt = opt;
	}

	/**
	 * Equal when all parts are equal; two null parts count as equal.
	 */
	public boolean equals(Object obj) {
		// Only the exact same class can be equal.
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		ParameterListValuePK that = (ParameterListValuePK) obj;
		if (!(this.id == null && that.id == null || this.id != null && this.id.equals(that.id))){
			return false;
		}
		if (!(this.lang == null && that.lang == null || this.lang != null && this.lang.equals(that.lang))){
			return false;
		}
		if (!(this.opt == null && that.opt == null || this.opt != null && this.opt.equals(that.opt))){
			return false;
		}
		return true;
	}

	public int hashCode() {
		// For example, (3,"de",1) hashes "3de1". (3,"de1",null) hashes "3de1null" and stays
		// distinct.
		return (new StringBuilder()).append(id).append(lang).append(opt).toString().hashCode();
	}
}
