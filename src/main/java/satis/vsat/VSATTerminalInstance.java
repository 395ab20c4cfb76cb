package satis.vsat;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import satis.clienttree.LogicalNodesConf;

/**
 * A row of the hub view: a terminal, its GCU (either may be missing) and the terminal's polled
 * values.
 */
public class VSATTerminalInstance implements Serializable {

	private LogicalNodesConf terminal;
	private LogicalNodesConf gcu;
	private Map<String, String> params = new HashMap<String, String>();

	public LogicalNodesConf getTerminal() {
		return terminal;
	}

	public void setTerminal(LogicalNodesConf terminal) {
		this.terminal = terminal;
	}

	public LogicalNodesConf getGcu() {
		return gcu;
	}

	public void setGcu(LogicalNodesConf gcu) {
		this.gcu = gcu;
	}

	public Map<String, String> getParams() {
		return params;
	}
}
