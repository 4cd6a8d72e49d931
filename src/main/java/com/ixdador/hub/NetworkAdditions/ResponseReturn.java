/*
 * Response body for the send call; Gson fills its three integers from JSON keys that match the
 * field names exactly.
 */
package com.ixdador.hub.NetworkAdditions;

public class ResponseReturn {
    public int Status;
    public int success;
    public int faliure;
}
