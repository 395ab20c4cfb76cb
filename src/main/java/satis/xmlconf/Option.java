package satis.xmlconf;

import java.io.Serializable;

/**
 * One allowed value of a parameter: value is the stored code, name its description.
 */
public class Option implements Serializable {
	private String value;
	private String name;

	public Option() {
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
