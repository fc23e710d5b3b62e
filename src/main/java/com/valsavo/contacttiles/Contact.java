/*
 * Carries one contact between components as a Parcelable, so a list of them can travel in an
 * Intent extra such as "contactsList". writeToParcel and the Parcel constructor must keep the same
 * field order: the int id, then name, thumbnailUri and photoUri.
 */
package com.valsavo.contacttiles;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the contact list: the raw contact id that names it, its name and its photo URIs
 * (null without a photo).
 */
public class Contact implements Parcelable {

    /**
     * The tile services match this against Data.RAW_CONTACT_ID.
     */
    public int id;
    public String name, thumbnailUri, photoUri;

    public Contact(int id, String name, String thumbnailUri, String photoUri) {
        this.id = id;
        this.name = name;
        this.thumbnailUri = thumbnailUri;
        this.photoUri = photoUri;
    }

    protected Contact(Parcel in) {
        // Reads in exactly the order writeToParcel writes; changing one side without the other
        // would shift the strings.
        this(in.readInt(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(thumbnailUri);
        dest.writeString(photoUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
