package com.ixdador.hub.DTO;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A hostel as stored under hostels/<mobileNo>. category holds the gender (Constants.MALE or
 * Constants.FEMALE) and status whether the super admin has enabled it.
 */
public class Hostel implements Serializable {
    public String mobileNo;
    public String password;
    public String hostelName;
    public String ownerName;
    public String category;
    public String city;
    public String area;
    public String address;
    public String description;
    public double latitude;
    public double longitude;
    public boolean status;
    public Object timestamp;
    public String notificationId;
    public ArrayList<String> imageurls = new ArrayList<>();
    public SingleRoom singleRoom;
    public DoubleRoom doubleRoom;
    public MultipleRoom multipleRoom;
    public String breakfast;
    public String lunch;
    public String dinner;
    public int lowestPrice;
    public int lowestVacancy;

    public String getHostelName() {
        return hostelName;
    }

    public int getLowestPrice() {
        return lowestPrice;
    }

    /**
     * Works out lowestPrice and lowestVacancy over the rooms that are added; both stay 0 when no
     * room is added.
     */
    public void updateLowest() {
        lowestPrice = 0;
        lowestVacancy = 0;
        boolean first = true;
        for (Room room : new Room[]{singleRoom, doubleRoom, multipleRoom}) {
            if (room == null || !room.isAdded) continue;
            if (first || room.monthlyFees < lowestPrice) lowestPrice = room.monthlyFees;
            if (first || room.vacancy < lowestVacancy) lowestVacancy = room.vacancy;
            first = false;
        }
    }

    @Override
    public String toString() {
        return "Hostel{" +
                "mobileNo='" + mobileNo + '\'' +
                ", hostelName='" + hostelName + '\'' +
                ", city='" + city + '\'' +
                ", area='" + area + '\'' +
                ", category='" + category + '\'' +
                ", status=" + status +
                '}';
    }
}
