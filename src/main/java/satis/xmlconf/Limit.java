package satis.xmlconf;

import java.io.Serializable;

/**
 * Allowed range of a parameter, bounds kept as read from the XML.
 */
public class Limit implements Serializable {
	private String max;
	private String min;

	public Limit() {
	}

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}

	public String getMin() {
		return min;
	}

	public void setMin(String min) {
		this.min = min;
	}

}
