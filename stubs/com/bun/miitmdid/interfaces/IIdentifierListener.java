// Stand-in for the MSA OAID SDK's result listener (no registry serves the SDK).
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier idSupplier);
}
