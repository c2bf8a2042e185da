/*
 * Hosts DeveloperPlacesFragment in the single-pane layout, adding it only on first creation so a
 * restored instance is not duplicated.
 */
package com.allalix.moves.ui.developer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.allalix.moves.R;

public class PlacesActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_activity_singlepane);

        FragmentManager fm = getSupportFragmentManager();
        DeveloperPlacesFragment fragment = (DeveloperPlacesFragment)fm.findFragmentById(R.id.content);
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content, new DeveloperPlacesFragment());
            ft.commit();
        }
    }
}
