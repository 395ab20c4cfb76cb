/*
 * Plain serializable bean filled through its setters; name, active and severity can be set but not
 * read back here, while values is handed out as the live map so callers add entries to it
 * directly.
 */
package satis.vsat;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A VSAT terminal as VSATTerminalsServer lists it: its state and its polled values by parameter
 * name.
 */
public class VSATTerminal implements Serializable {

	/**
	 * Boxed, so it stays null until setId is called.
	 */
	private Long id;
	private String name;
	private int active;
	private int severity;
	private long time;
	/**
	 * Has no setter; getValues returns this same instance, never a copy.
	 */
	private Map<String, String> values = new HashMap<String, String>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public Map<String, String> getValues() {
		return values;
	}
}
