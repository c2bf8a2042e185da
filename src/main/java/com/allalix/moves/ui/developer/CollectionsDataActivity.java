/*
 * Shows the stored data of one collection: the data URI from the launching intent goes to
 * CollectionDataFragment.newInstance. The fragment is added only on first creation; afterwards the
 * restored fragment keeps the URI held in its own arguments.
 */
package com.allalix.moves.ui.developer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.allalix.moves.R;

public class CollectionsDataActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_activity_singlepane);

        Intent intent = getIntent();
        // Set by CollectionsActivity.onCollectionSelected from the selected cid.
        Uri uri = intent.getData();

        FragmentManager fm = getSupportFragmentManager();

        CollectionDataFragment fragment = (CollectionDataFragment)fm.findFragmentById(R.id.content);
        // On recreation the restored fragment already has its URI, so a fresh one is built only
        // when none exists.
        if (fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            fragment = CollectionDataFragment.newInstance(uri);
            ft.add(R.id.content, fragment);
            ft.commit();
        }

    }
}
