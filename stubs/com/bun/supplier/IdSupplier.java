/*
 * Stand-in for the MSA OAID SDK: the supplier of the device identifiers. This host has no OAID
 * service, so no supplier is ever handed out.
 */
package com.bun.supplier;

public interface IdSupplier {
    String getOAID();
}
