/*
 * Search criteria whose price and enabled types both start at Constants.PRICE_NO_FILTER, plus
 * three selection flags starting false. toString lists gender, city, area and priceType only,
 * leaving out enabledType and the flags.
 */
package com.ixdador.hub.DTO;

import com.ixdador.hub.Util.Constants;

public class Search {
    public String priceType = Constants.PRICE_NO_FILTER;
    public String enabledType = Constants.PRICE_NO_FILTER;
    public String gender;
    public String city;
    public String area;
    public boolean isAreaSelected = false;
    public boolean isEnabledSelected = false;
    public boolean isGenderSelected = false;

    @Override
    public String toString() {
        return "Search{" +
                "gender='" + gender + '\'' +
                ", city='" + city + '\'' +
                ", area='" + area + '\'' +
                ", priceType='" + priceType + '\'' +
                '}';
    }
}
