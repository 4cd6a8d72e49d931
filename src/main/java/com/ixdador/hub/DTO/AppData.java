/*
 * Plain data holder for two boolean flags and one integer version number.
 */
package com.ixdador.hub.DTO;

public class AppData {
    public boolean mustUpdate;
    public boolean showAds;
    public int playstoreVersion;
}
