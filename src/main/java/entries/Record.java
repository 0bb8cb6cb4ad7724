package entries;

/**
 * A record that a model.DataSource gives.
 */
public interface Record {
}
