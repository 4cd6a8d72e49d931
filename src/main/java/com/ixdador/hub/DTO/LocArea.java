/*
 * Area name with its city name and an integer count starting at zero.
 */
package com.ixdador.hub.DTO;

public class LocArea {
    public String areaName;
    public String cityName;
    public int count = 0;

}
