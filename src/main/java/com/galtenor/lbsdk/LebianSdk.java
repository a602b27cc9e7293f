/*
 * Static slot for the class loader built over the must jar.
 */
package com.galtenor.lbsdk;

public class LebianSdk {
    public static ClassLoader MUST_CL;
}
