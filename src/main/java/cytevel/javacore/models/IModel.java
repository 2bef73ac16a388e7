package cytevel.javacore.models;

import java.io.Serializable;

/**
 * Common base of the models the lists show. Two models of the same class are equal when their
 * content hashes are, so a model read again from the database, or sent through a Bundle, still
 * equals the one held before.
 */
public abstract class IModel implements Serializable {
	private static final long serialVersionUID = 3208467052418931605L;

	public abstract Integer getId();

	public abstract String getName();

	public abstract Integer getContentHash();

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		// Null hashes, such as those of models without an id, equal each other.
		Integer hash = getContentHash();
		Integer other = ((IModel) o).getContentHash();
		return hash == null ? other == null : hash.equals(other);
	}

	@Override
	public int hashCode() {
		Integer hash = getContentHash();
		return hash == null ? 0 : hash.intValue();
	}
}
