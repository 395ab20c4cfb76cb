package satis.search;

import java.io.Serializable;

/**
 * One found node: its logical id and name, and for a property hit the SystemConf name and value.
 * The index numbers the results of one search in the order they were found.
 */
public class SearchResult implements Serializable {

	private long id;
	private String name;
	private String paramName;
	private String value;
	private int index;
	private int tree;
	private int model;
	private int type;
	private String path;

	public SearchResult(long id, String name, String paramName, String value, int index) {
		this.id = id;
		this.name = name;
		this.paramName = paramName;
		this.value = value;
		this.index = index;
	}

	public Long getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public int getIndex() {
		return index;
	}

	public void setTree(int tree) {
		this.tree = tree;
	}

	public void setModel(int model) {
		this.model = model;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
