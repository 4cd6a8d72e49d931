/*
 * Holds a mobile number and password, set by the two-argument constructor or left null by the
 * empty one.
 */
package com.ixdador.hub.DTO;

public class LoginDTO {
    public String mobileNo;
    public String password;

    public LoginDTO(String mobileNo, String password) {
        this.mobileNo = mobileNo;
        this.password = password;
    }

    public LoginDTO() {

    }
}
