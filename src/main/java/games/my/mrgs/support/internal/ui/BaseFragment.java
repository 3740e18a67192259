/*
 * Default back handling declines, leaving the press to the hosting activity.
 */
package games.my.mrgs.support.internal.ui;

import android.app.Fragment;

public abstract class BaseFragment extends Fragment {
    /**
     * Returns true when the fragment handled the back press.
     */
    public boolean onBackPressed() {
        return false;
    }
}
