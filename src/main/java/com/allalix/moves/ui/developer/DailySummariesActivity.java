/*
 * Hosts DailySummariesFragment in the single-pane layout and offers one menu action that deletes
 * all rows under DailySummaryTable.contentUri. Deleting through the content resolver affects the
 * same content the fragment's loader queries.
 */
package com.allalix.moves.ui.developer;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.allalix.moves.R;
import com.allalix.moves.provider.DailySummaryTable;

public class DailySummariesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_activity_singlepane);


        FragmentManager fm = getSupportFragmentManager();

        DailySummariesFragment fragment = (DailySummariesFragment)fm.findFragmentById(R.id.content);
        // Adding only when no fragment is restored keeps one instance after recreation.
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content, new DailySummariesFragment());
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
        boolean consume = true;
        // Only the delete item is handled here; it returns true, and every other item returns the
        // superclass result.
        if (item.getItemId() == R.id.m_menu_item_delete) {
            // No selection or arguments are passed, so the provider gets an unfiltered delete on
            // the summary table.
            getContentResolver().delete(DailySummaryTable.contentUri, null, null);
        } else {
            consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }
}
