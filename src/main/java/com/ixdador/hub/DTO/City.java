/*
 * Serializable holder pairing a city name with a list of area names.
 */
package com.ixdador.hub.DTO;

import java.io.Serializable;
import java.util.ArrayList;

public class City implements Serializable {
    public String cityName;
    public ArrayList<String> areas;
}
