/*
 * Parent activity that applies a stored language override and registers itself as the current
 * activity on the shared DataUpdater in onCreate and onResume, so the updater points at the most
 * recently created or resumed screen.
 */
package cz.jaldenix.lovcivrcholu.activities;

import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

import cz.jaldenix.lovcivrcholu.LovciVrcholu;
import cz.jaldenix.lovcivrcholu.network.DataUpdater;
import cz.jaldenix.lovcivrcholu.utils.SharedPreferencesUtils;
import cz.jaldenix.lovcivrcholu.utils.Tools;

/**
 * Base activity
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources are updated only when an override is stored; otherwise the system locale
        // stays.
        if (SharedPreferencesUtils.getStringValue(this, "lng_override", null) != null) {
            Tools.updateResources(this, SharedPreferencesUtils.getStringValue(this, "lng_override", null));
        }
        ((LovciVrcholu) getApplication()).getDataUpdater().activity = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        ((LovciVrcholu) getApplication()).getDataUpdater().activity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((LovciVrcholu) getApplication()).getDataUpdater().activity = this;
    }

    /**
     * Same updater instance the lifecycle methods write to, taken from the Application.
     */
    public DataUpdater getDataUpdater() {
        return ((LovciVrcholu) getApplication()).getDataUpdater();
    }


}
