/*
 * Carries one contact's id, photo URI and name as a Parcelable, so a list of them can travel in an
 * Intent extra; the Parcel constructor reads the three fields back in the same order writeToParcel
 * writes them.
 */
package com.valsavo.contacttiles.TileFactory;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact's photo to save as a tile: the contact's id, its photo URI and its name.
 */
public class TileItem implements Parcelable {

    public int id;
    public String uri, name;

    public TileItem(int id, String uri, String name) {
        this.id = id;
        this.uri = uri;
        this.name = name;
    }

    protected TileItem(Parcel in) {
        // Reads the int first, then uri before name. Changing this order or the one in
        // writeToParcel alone would swap uri and name.
        this(in.readInt(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uri);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TileItem> CREATOR = new Creator<TileItem>() {
        @Override
        public TileItem createFromParcel(Parcel in) {
            return new TileItem(in);
        }

        @Override
        public TileItem[] newArray(int size) {
            return new TileItem[size];
        }
    };
}
