package base;

import androidx.appcompat.app.AppCompatActivity;

import host.TitleSetter;

/**
 * The app's base activity.
 */
public class HostActivity extends AppCompatActivity {

    /**
     * Returns a setter of this activity's title (the toolbar's, once it is the action bar).
     */
    public TitleSetter getTitleSetter() {
        return this::setTitle;
    }
}
