/*
 * Serializable room description with type, image URL defaulting to Constants.IMAGE_URL, vacancy,
 * facilities, monthly fee and an added flag; its subclasses preset roomType.
 */
package com.ixdador.hub.DTO;

import com.ixdador.hub.Util.Constants;

import java.io.Serializable;
import java.util.ArrayList;

public class Room implements Serializable {
    public String roomType;
    public String roomImageUrl = Constants.IMAGE_URL;
    public int vacancy = 0;
    public ArrayList<String> facilities;
    public int monthlyFees = 0;
    public boolean isAdded = false;
}
