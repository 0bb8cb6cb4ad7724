package host;

/**
 * Sets the title that an activity shows.
 */
public interface TitleSetter {
    void setTitle(String title);
}
