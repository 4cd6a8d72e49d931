package com.ixdador.hub.NetworkAdditions;

/**
 * Model sent to GCM server
 */
public class Data {
    /**
     * Gson uses field names as JSON keys, so AnotherActivity goes out capitalised.
     */
    public String AnotherActivity;
    public String title;
    public String id;
    public String message;
    public String userType;
}
