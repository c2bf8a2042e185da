/*
 * Callback that reports the cid of a collection the user taps; CollectionsActivity implements it.
 */
package com.allalix.moves.ui.developer;

public interface CollectionSelectListener {
    void onCollectionSelected(String cid);
}
