/*
 * Starts MainActivity directly with Robolectric over a temporary storage folder, then checks the
 * first state the user sees: the title, an empty editor and a set of visible drawer items. It ends
 * by showing that one append is a single undo step.
 */
package ru.nortazo.igorsoft.simpleeditorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void startsWithAnEmptyEditor() {
        // Storage is set first, before the activity is built.
        AppTestSupport.useStorage(storage.getRoot());
        // setup() takes the activity through create, start and resume, so its views and drawer are
        // ready.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbarActivityMain);
        assertEquals("Simple Editor", String.valueOf(toolbar.getTitle()));
        TextView editor = activity.findViewById(R.id.editText);
        assertNotNull(editor);
        assertEquals("", editor.getText().toString());

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        Menu menu = drawer.getMenu();
        for (int id : new int[] {R.id.menuFileActionsNew, R.id.menuFileActionsOpen, R.id.menuFileActionsSave,
                R.id.menuFileActionsSaveAs, R.id.menuTextActionsUndo, R.id.menuTextActionsSearch,
                R.id.menuOtherSettings, R.id.menuOtherCloseApp}) {
            // Each of the listed drawer entries must be visible right after start.
            assertTrue(menu.findItem(id).isVisible());
        }

        editor.append("typed");
        assertEquals("typed", editor.getText().toString());
        // The whole append of "typed" is one undo step, so one click empties the editor again.
        activity.findViewById(R.id.buttonUndo).performClick();
        assertEquals("", editor.getText().toString());
    }
}
