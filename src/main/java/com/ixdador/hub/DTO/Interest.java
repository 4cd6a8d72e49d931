/*
 * Plain record linking a student and a hostel with room type, vacancy count and a read flag;
 * InterestAdapter lists these records and marks them read.
 */
package com.ixdador.hub.DTO;

public class Interest {
    public String hostelMobileNo;//hostel id
    public String studentMobileNo;//student id
    public String hostelName;
    public String studentName;
    public String interestId;
    public String roomType;
    public int vacancyCount = 0;
    public boolean isRead = false;
    public Object timestamp;

}
