/*
 * Room whose type is preset at construction to Constants.DOUBLE_SHARING.
 */
package com.ixdador.hub.DTO;

import com.ixdador.hub.Util.Constants;

public class DoubleRoom extends Room {

    public DoubleRoom() {
        super();
        roomType = Constants.DOUBLE_SHARING;
    }

}
