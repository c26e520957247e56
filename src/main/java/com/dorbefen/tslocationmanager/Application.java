package com.dorbefen.tslocationmanager;

public class Application {
    /**
     * The code hides its strings behind this call; every argument it is given here is empty, and it hands
     * the argument back.
     */
    public static String ply(String s) {
        return s;
    }
}
