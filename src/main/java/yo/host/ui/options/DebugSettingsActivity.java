/*
 * Shows the debug settings as a preference screen: the activity creates one fragment, which loads
 * its preferences from the debug_settings XML resource and gets its DebugScreen model from a
 * ViewModelProvider.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import activity.BaseFragmentActivity;

import oc.AppHost;

import preference.BasePreferenceFragment;

import debug.DebugScreen;
import settings.SettingsScreen;

import yo.app.R;

public final class DebugSettingsActivity extends BaseFragmentActivity {
    public DebugSettingsActivity() {
        // The platform content view id is passed as the container for the created fragment.
        super(AppHost.readinessChecker, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static final class DebugSettingsFragment extends BasePreferenceFragment {
        public DebugSettingsFragment() {
            super(R.xml.debug_settings);
        }

        @Override
        public SettingsScreen getSettingsScreen() {
            // The provider is scoped to this fragment, so repeated calls return the same
            // DebugScreen instance for as long as the fragment's ViewModel store lives.
            return new ViewModelProvider(this).get(DebugScreen.class);
        }
    }
}
