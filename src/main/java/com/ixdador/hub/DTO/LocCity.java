/*
 * City name with its list of LocArea entries; the no-argument constructor leaves both fields null.
 */
package com.ixdador.hub.DTO;

import java.util.ArrayList;

public class LocCity {
    public String cityName;
    public ArrayList<LocArea> areas;

    public LocCity() {

    }
}
