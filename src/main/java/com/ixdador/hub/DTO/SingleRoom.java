/*
 * Room whose type is preset at construction to Constants.SINGLE_SHARING.
 */
package com.ixdador.hub.DTO;

import com.ixdador.hub.Util.Constants;

public class SingleRoom extends Room {

    public SingleRoom() {
        super();
        roomType = Constants.SINGLE_SHARING;

    }
}
