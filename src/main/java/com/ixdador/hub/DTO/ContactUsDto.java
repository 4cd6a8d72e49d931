/*
 * Plain holder for two mobile numbers, an email and a website string.
 */
package com.ixdador.hub.DTO;

public class ContactUsDto {
    public String mobile_p;
    public String mobile_s;
    public String email;
    public String website;
}
