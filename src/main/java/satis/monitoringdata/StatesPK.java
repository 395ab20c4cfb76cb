package satis.monitoringdata;

import java.io.Serializable;

import javax.persistence.Embeddable;

/**
 * Key of a state: node (0 for the default of every node), type, status and parameter name.
 * A single space as paramName marks a node-level state.
 */
@Embeddable
public class StatesPK implements Serializable {

	private static final long serialVersionUID = 3225601130842596387L;

	Long node;
	int type;
	int status;
	String paramName;

	public StatesPK() {
		paramName = " ";
	}

	public StatesPK(int type, int status, Long node) {
		this.type = type;
		this.status = status;
		this.node = node;
		this.paramName = " ";
	}

	public Long getNode() {
		return node;
	}

	public void setNode(Long node) {
		this.node = node;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	/**
	 * Equal when all parts are equal; two null parts count as equal.
	 */
	public boolean equals(Object obj) {
		if (obj == null || !(this.getClass().equals(obj.getClass()))){
			return false;
		}
		StatesPK that = (StatesPK) obj;
		if (!(this.node == null && that.node == null || this.node != null && this.node.equals(that.node))){
			return false;
		}
		if (!(this.type == that.type)){
			return false;
		}
		if (!(this.status == that.status)){
			return false;
		}
		if (!(this.paramName == null && that.paramName == null || this.paramName != null && this.paramName.equals(that.paramName))){
			return false;
		}
		return true;
	}

	public int hashCode() {
		return (new StringBuilder()).append(node).append(type).append(status).append(paramName).toString().hashCode();
	}
}
