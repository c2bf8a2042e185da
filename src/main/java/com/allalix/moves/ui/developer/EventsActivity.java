/*
 * Hosts DeveloperEventsFragment and offers one menu action that deletes the rows under
 * EventTable.contentUri. The fragment is added only when R.id.content holds none, which avoids a
 * duplicate after recreation.
 */
package com.allalix.moves.ui.developer;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.allalix.moves.R;
import com.allalix.moves.provider.EventTable;

public class EventsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_activity_singlepane);

        FragmentManager fm = getSupportFragmentManager();

            DeveloperEventsFragment fragment = (DeveloperEventsFragment)
                    fm.findFragmentById(R.id.content);

            if (fragment == null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.content, new DeveloperEventsFragment());
                ft.commit();
            }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.m_developer_crud_options, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true when the delete item is handled; every other item falls through to the
        // superclass result.
        boolean consume = true;
        if (item.getItemId() == R.id.m_menu_item_delete) {
            // Passes no selection or arguments to the provider.
            getContentResolver().delete(EventTable.contentUri, null, null);
        } else {
            consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

}
