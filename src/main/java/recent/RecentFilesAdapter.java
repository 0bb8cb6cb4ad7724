/*
 * Backs a grid of recent files with the list it is handed and tracks which positions the user has
 * checked. getView fills a recycled or newly inflated cell and binds its check box to the shared
 * selected set. getSelectedPositions hands that set out in descending order, so the caller can
 * delete rows from the list without shifting the positions still waiting to be deleted.
 */
package recent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import ru.nortazo.igorsoft.simpleeditorfree.R;

/**
 * Grid adapter of the recent-files list: each cell shows a file's name and path, and a check box
 * that selects the file for removal.
 */
public class RecentFilesAdapter extends BaseAdapter {

    private final Context context;
    private final List<RecentFileItem> items;
    /**
     * Holds positions, not ids. A TreeSet keeps them unique and sorted, so checking the same cell
     * twice stores it once.
     */
    private final TreeSet<Integer> selected = new TreeSet<>();

    public RecentFilesAdapter(Context context, List<RecentFileItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * The positions selected for removal, highest first, so that they can be removed one by one.
     */
    public ArrayList<Integer> getSelectedPositions() {
        // Example: with 1, 4 and 7 selected this returns [7, 4, 1]. Removing index 7 first leaves
        // indexes 4 and 1 still pointing at the items that were checked.
        return new ArrayList<>(selected.descendingSet());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.recent_file_item, parent, false);
        RecentFileItem item = items.get(position);
        ((TextView) view.findViewById(R.id.recentFileName)).setText(item.name);
        ((TextView) view.findViewById(R.id.recentFilePath)).setText(item.path);
        CheckBox remove = view.findViewById(R.id.recentFileRemove);
        // The old listener is cleared before setChecked because a recycled cell still carries the
        // listener of its previous position. Without this, restoring the checked state would add
        // or remove that old position.
        remove.setOnCheckedChangeListener(null);
        remove.setChecked(selected.contains(position));
        remove.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                selected.add(position);
            } else {
                selected.remove(position);
            }
        });
        return view;
    }
}
