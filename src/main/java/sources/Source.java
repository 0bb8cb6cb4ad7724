package sources;

/**
 * A source that a model.Provider gives.
 */
public interface Source {
}
