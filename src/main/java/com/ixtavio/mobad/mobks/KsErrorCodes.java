package com.ixtavio.mobad.mobks;

public class KsErrorCodes {

    /** KS load errors to the SDK's: KS's "no ad" (40003) is 10004, the others -1. */
    public static int toAdErrorCode(int ksCode) {
        return ksCode == 40003 ? 10004 : -1;
    }

    /** A bidding loss reason to KS's exposure failure status: 2 lost on price, 3 any other. */
    public static int toExposureFailedStatus(int errorCode) {
        return errorCode == 1 ? 2 : 3;
    }
}
