/*
 * Describes one server, with English and Russian country and city names, an ip string and
 * favourite flags, and moves it between Android components as a Parcelable. getCountry and getCity
 * choose the name language from AndroidUtils.isRuLocale. The Parcel constructor and writeToParcel
 * must handle the same fields in the same order, and a nested ServerModel is parcelled recursively
 * through the same CREATOR. clone gives a shallow copy.
 */
package net.braretro.androidvpn.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import net.braretro.androidvpn.utils.AndroidUtils;

public class ServerModel implements Parcelable, Cloneable {

    private int id;
    private String name;
    private String countryNameEn;
    private String countryNameRu;
    private String isoCode;
    private String cityNameEn;
    private String cityNameRu;
    private String ip;
    private boolean favourite;
    private String doubleFavourite;
    private String outServers;
    public boolean isSingleInCity;
    public boolean isFreeServer;
    public ServerModel embeddedFavoriteServerModel;

    public ServerModel() {
    }

    public String getCountry() {
        // Returns the Russian name only when AndroidUtils.isRuLocale() is true. A null name in the
        // chosen language is returned as is, with no fallback to the other language.
        if (AndroidUtils.isRuLocale()) {
            return countryNameRu;
        } else {
            return countryNameEn;
        }
    }

    public String getCity() {
        if (AndroidUtils.isRuLocale()) {
            return cityNameRu;
        } else {
            return cityNameEn;
        }
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. Moving or adding a field on
     * only one side shifts every later read onto the wrong data.
     */
    protected ServerModel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        countryNameEn = in.readString();
        countryNameRu = in.readString();
        isoCode = in.readString();
        cityNameEn = in.readString();
        cityNameRu = in.readString();
        ip = in.readString();
        // Booleans travel as a single byte: they are written as 1 or 0, and any non-zero byte
        // reads back as true.
        favourite = in.readByte() != 0;
        doubleFavourite = in.readString();
        isSingleInCity = in.readByte() != 0;
        isFreeServer = in.readByte() != 0;
        // Reads the nested ServerModel, or null. ServerModel's class loader lets the parcel
        // resolve that class.
        embeddedFavoriteServerModel = in.readParcelable(ServerModel.class.getClassLoader());
        outServers = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(countryNameEn);
        dest.writeString(countryNameRu);
        dest.writeString(isoCode);
        dest.writeString(cityNameEn);
        dest.writeString(cityNameRu);
        dest.writeString(ip);
        dest.writeByte((byte) (favourite ? 1 : 0));
        dest.writeString(doubleFavourite);
        dest.writeByte((byte) (isSingleInCity ? 1 : 0));
        dest.writeByte((byte) (isFreeServer ? 1 : 0));
        // writeParcelable records the class and then calls writeToParcel on the nested model, so a
        // chain of embedded models is written recursively; null is allowed.
        dest.writeParcelable(embeddedFavoriteServerModel, flags);
        dest.writeString(outServers);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    public static final Creator<ServerModel> CREATOR = new Creator<ServerModel>() {
        @Override
        public ServerModel createFromParcel(Parcel in) {
            return new ServerModel(in);
        }

        @Override
        public ServerModel[] newArray(int size) {
            return new ServerModel[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountryNameEn() {
        return countryNameEn;
    }

    public void setCountryNameEn(String countryNameEn) {
        this.countryNameEn = countryNameEn;
    }

    public String getCountryNameRu() {
        return countryNameRu;
    }

    public void setCountryNameRu(String countryNameRu) {
        this.countryNameRu = countryNameRu;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getCityNameEn() {
        return cityNameEn;
    }

    public void setCityNameEn(String cityNameEn) {
        this.cityNameEn = cityNameEn;
    }

    public String getCityNameRu() {
        return cityNameRu;
    }

    public void setCityNameRu(String cityNameRu) {
        this.cityNameRu = cityNameRu;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public String getOutServers() {
        return outServers;
    }

    public void setOutServers(String outServers) {
        this.outServers = outServers;
    }

    public String getDoubleFavourite() {
        return doubleFavourite;
    }

    public void setDoubleFavourite(String doubleFavourite) {
        this.doubleFavourite = doubleFavourite;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the copy shares embeddedFavoriteServerModel and
        // every String with the original. Overriding as public lets code outside the class call
        // it.
        return super.clone();
    }
}
