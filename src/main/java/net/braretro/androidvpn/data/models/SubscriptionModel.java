/*
 * Carries one subscription record, made of an id, a type code, a type name and two long
 * timestamps, as a Parcelable. The Parcel constructor reads the five fields in the same order that
 * writeToParcel writes them, and both sides must keep that order.
 */
package net.braretro.androidvpn.data.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SubscriptionModel implements Parcelable {

    public int id;
    public int type;
    public String typeName;
    public long timeCreated;
    public long timeEnd;
    /**
     * Named values for type codes, plus a name string; they are static and shared, and nothing in
     * this class compares type against them.
     */
    public static int DOUBLE_TYPE = 2;
    public static int PREMIUM_TYPE = 1;
    public static int FREE_TYPE = 4;
    public static String ONION_VPN = "Onion VPN";

    public SubscriptionModel() {
    }

    protected SubscriptionModel(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        typeName = in.readString();
        // Timestamps are written and read as 64-bit longs, so they round-trip without loss.
        timeCreated = in.readLong();
        timeEnd = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(typeName);
        dest.writeLong(timeCreated);
        dest.writeLong(timeEnd);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubscriptionModel> CREATOR = new Creator<SubscriptionModel>() {
        @Override
        public SubscriptionModel createFromParcel(Parcel in) {
            return new SubscriptionModel(in);
        }

        @Override
        public SubscriptionModel[] newArray(int size) {
            return new SubscriptionModel[size];
        }
    };
}
