package com.dorbefen.locationmanager.b;

import android.content.Context;

/**
 * The licence check before persistence is handed to a PersistEvent subscriber. There is no licence here and
 * none is made, so it refuses.
 */
public class a {
    private static final a INSTANCE = new a();

    public static a a() {
        return INSTANCE;
    }

    public boolean a(Context context) {
        return false;
    }
}
