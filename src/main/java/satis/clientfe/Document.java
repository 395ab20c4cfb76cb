/*
 * Holds the identity of a stored document (owning object id, type and name), fixed in the
 * constructor, plus a description and save and create times that callers set later; being
 * Serializable, it can be sent to remote clients.
 */
package satis.clientfe;

import java.io.Serializable;

/**
 * Description of a document stored for an object or logical node, without its content.
 */
public class Document implements Serializable {

	Long objectID;
	String type;
	String name;
	String description;
	/**
	 * Both times are plain longs, so they read 0 until their setters are called.
	 */
	long saveTime;
	long createTime;

	public Document(Long objectID, String type, String name) {
		this.objectID = objectID;
		this.type = type;
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getSaveTime() {
		return saveTime;
	}

	public void setSaveTime(long saveTime) {
		this.saveTime = saveTime;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
}
