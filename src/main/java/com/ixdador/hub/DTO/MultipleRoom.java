/*
 * Room whose type is preset at construction to Constants.MULTIPLE_SHARING.
 */
package com.ixdador.hub.DTO;

import com.ixdador.hub.Util.Constants;

public class MultipleRoom extends Room {
    public MultipleRoom() {
        super();
        roomType = Constants.MULTIPLE_SHARING;
    }

}
