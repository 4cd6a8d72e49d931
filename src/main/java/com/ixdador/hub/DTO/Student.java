/*
 * Plain holder for name, mobile number and password strings.
 */
package com.ixdador.hub.DTO;

public class Student {
    public String name;
    public String mobileNo;
    public String password;
}
