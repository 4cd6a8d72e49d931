package com.ixdador.hub.NetworkAdditions;

/**
 * This model will be sent to GCM clent with notification
 */
public class SendData {
    /**
     * Serialized by Gson as the request body, so these names are the JSON keys sent.
     */
    public String[] registration_ids;
    public Data data;
}
