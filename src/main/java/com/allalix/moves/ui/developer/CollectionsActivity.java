/*
 * Hosts CollectionsFragment and acts as its CollectionSelectListener: a selected cid becomes a
 * data URI that opens CollectionsDataActivity. The options menu combines the generic delete item
 * with collection actions. These wipe the collection table, start SyncService, or call
 * CollectorScheduler.recycleCollection. Deleting through the content resolver is what makes the
 * fragment's observer reload the list.
 */
package com.allalix.moves.ui.developer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.R;
import com.allalix.moves.collector.service.SyncService;
import com.allalix.moves.provider.CollectionTable;
import com.allalix.moves.provider.DataUris;

public class CollectionsActivity extends AppCompatActivity implements CollectionSelectListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_activity_singlepane);

        FragmentManager fm = getSupportFragmentManager();

        CollectionsFragment fragment = (CollectionsFragment)fm.findFragmentById(R.id.content);
        // After recreation the FragmentManager restores the earlier fragment into R.id.content, so
        // adding only when none is found avoids stacking a duplicate.
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content, new CollectionsFragment());
            ft.commit();
        }
    }

    @Override
    public void onCollectionSelected(String cid) {
        Uri uri = DataUris.getCollectionDataUri(cid);
        // The intent names its target class explicitly and carries the URI as its data, which
        // CollectionsDataActivity reads with getData.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, CollectionsDataActivity.class);
        startActivity(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu resources are inflated into the same Menu, so their items appear together.
        getMenuInflater().inflate(R.menu.m_developer_crud_options, menu);
        getMenuInflater().inflate(R.menu.m_developer_collections_options, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the three handled items; only other items fall through to the superclass
        // result.
        boolean consume = true;
        switch (item.getItemId()) {
            case R.id.m_menu_item_delete:
                // The delete passes no selection to the collection table's URI;
                // CollectionsFragment observes that URI and reloads.
                getContentResolver().delete(CollectionTable.contentUri, null, null);
                break;
            case R.id.m_menu_item_upload:
                startService(new Intent(this, SyncService.class));
                // The toast only confirms that the service was started, not that anything was
                // uploaded.
                Toast.makeText(this, "Sync requested", Toast.LENGTH_SHORT).show();
                break;
            case R.id.m_menu_item_close:
                CollectorScheduler.recycleCollection(this, 0);
                break;
            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }
        return consume;
    }
}
