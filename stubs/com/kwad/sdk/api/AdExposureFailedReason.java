package com.kwad.sdk.api;

/** Stand-in for the Kuaishou SDK's reason of a lost bid: the winner's ecpm. */
public class AdExposureFailedReason {
    public int winEcpm;
}
