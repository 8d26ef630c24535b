/*
 * Stand-in for the MSA OAID SDK: receives whether the device supports OAID and, if so, the
 * supplier of the identifiers.
 */
package com.bun.supplier;

public interface IIdentifierListener {
    void OnSupport(boolean isSupported, IdSupplier supplier);
}
