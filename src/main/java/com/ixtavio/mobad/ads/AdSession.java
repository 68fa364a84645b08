package com.ixtavio.mobad.ads;

/** The caller's user session, sent with each ad request. */
public interface AdSession {
    String getUserId();

    String getExtraInfo();

    String getChannel();

    String getAdParams(int adType);
}
