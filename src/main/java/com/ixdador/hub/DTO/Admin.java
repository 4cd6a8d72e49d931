/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package com.ixdador.hub.DTO;

public class Admin {
}
