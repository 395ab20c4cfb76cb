package satis.service.transponder;

import java.io.Serializable;

/**
 * One shown parameter of a route: filled field by field by TransponderControllerBean. The value
 * starts empty, not null, so an unfilled frequency is unparsable for CompareByCarrierFreq.
 */
public class ParameterValue implements Serializable {

	public String paramName;
	public String type;
	public String dimention;
	public String value = "";
	public int severity;
	public int status;
	public int active;
	public long parId;

	public void setActive(int active) {
		this.active = active;
	}
}
