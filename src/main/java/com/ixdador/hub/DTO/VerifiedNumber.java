/*
 * Plain holder pairing a mobile number with a user string.
 */
package com.ixdador.hub.DTO;

public class VerifiedNumber {
    public String mobileNo;
    public String user;
}
