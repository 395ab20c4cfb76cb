package satis.xmlconf;

/**
 * A changed parameter in an UpdateResult, identified by name.
 */
public class UpdatedParam {
	protected String name;

	public UpdatedParam(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Name match against another UpdatedParam; subclasses narrow the accepted type.
	 */
	public boolean equels(Object o) {
		if (o instanceof UpdatedParam)
			return name != null && name.equals(((UpdatedParam) o).getName());
		return false;
	}

	/**
	 * Delegates to equels, so the indexOf lookups in UpdateResult match by name.
	 */
	@Override
	public boolean equals(Object o) {
		return equels(o);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

}
