/*
 * Shows the units settings as a preference screen: the activity creates one fragment, which loads
 * its preferences from the units_settings XML resource and gets its UnitsScreen model from a
 * ViewModelProvider.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import activity.BaseFragmentActivity;

import oc.AppHost;

import preference.BasePreferenceFragment;

import settings.SettingsScreen;
import settings.UnitsScreen;

import yo.app.R;

public final class UnitsSettingsActivity extends BaseFragmentActivity {
    public UnitsSettingsActivity() {
        // The platform content view id is passed as the container for the created fragment.
        super(AppHost.readinessChecker, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle bundle) {
    }

    @Override
    protected Fragment createFragment(Bundle bundle) {
        return new UnitsSettingsFragment();
    }

    public static final class UnitsSettingsFragment extends BasePreferenceFragment {
        public UnitsSettingsFragment() {
            super(R.xml.units_settings);
        }

        @Override
        public SettingsScreen getSettingsScreen() {
            // The provider is scoped to this fragment, so repeated calls return the same
            // UnitsScreen instance while its ViewModel store lives.
            return new ViewModelProvider(this).get(UnitsScreen.class);
        }
    }
}
