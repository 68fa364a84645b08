package com.ixtavio.mobad;

import android.content.Context;

/** The app's side of an own-service ad: where it is shown. */
public interface AdHost {
    Context getContext();
}
