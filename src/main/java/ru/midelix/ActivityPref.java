/*
 * Shows the settings screen built from the pref XML resource and, once it is destroyed, reloads
 * Stp with the application context.
 */
package ru.midelix;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import ru.midelix.classes.Stp;

public class ActivityPref extends PreferenceActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Указывает xml-ресурс, хранящий иерархию настроек 
        addPreferencesFromResource(R.xml.pref); 
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("!", "ActivityPref onDestroy");
		Stp.load(getApplicationContext());
	}
}
