package recent;

/**
 * One entry of the recent-files list: the file's name, its path and its position in the list.
 */
public class RecentFileItem {

    final String name;
    final String path;
    final Integer id;

    public RecentFileItem(String name, String path, Integer id) {
        this.name = name;
        this.path = path;
        this.id = id;
    }
}
