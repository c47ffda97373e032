/*
 * A settings holder built by getNewInstace, which simply calls the no-argument constructor.
 */
package com.pelverix.model;

// App settings kept on the device: the version last run and the shelf sort (4 = by read time).
public class OtherConfig {

    /**
     * Stays 0 in a fresh instance until setVersionCode is called.
     */
    private int versionCode;

    /**
     * A new instance starts at 4 rather than the int default of 0.
     */
    private int sortType = 4;

    public static OtherConfig getNewInstace() {
        return new OtherConfig();
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }
}
