/*
 * Lets Android's Parcel machinery rebuild CollectionManager.Collection objects: createFromParcel
 * passes the parcel to the Collection constructor that reads it, and newArray returns a typed
 * Collection array of the requested size.
 */
package com.allalix.moves.collector;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates CollectionManager.Collection instances from parcels.
 */
final class CollectionCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
        return fromParcel(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newCollectionArray(size);
    }
    public CollectionManager.Collection fromParcel(Parcel in) {
        return new CollectionManager.Collection(in);
    }
    public CollectionManager.Collection[] newCollectionArray(int size) {
        return new CollectionManager.Collection[size];
    }
}
