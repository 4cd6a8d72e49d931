/*
 * Wraps a single long value in a public field named number.
 */
package com.ixdador.hub.NetworkAdditions;

public class MyVal {

    public long number;

}
