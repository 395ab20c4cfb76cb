package satis.xmlconf;

/**
 * Poll configuration module (type 83). Its "value" parameter mirrors the value and the option
 * description here, see Parameter.setValue.
 */
public class PollConfModule extends ConfModule {

	private String value;
	private String valueDescr;

	public PollConfModule() {
		super();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValueDescr() {
		return valueDescr;
	}

	public void setValueDescr(String valueDescr) {
		this.valueDescr = valueDescr;
	}

}
