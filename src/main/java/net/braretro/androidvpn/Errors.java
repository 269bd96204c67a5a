/*
 * Three integer error codes, 1 to 3, each naming one failure case.
 */
package net.braretro.androidvpn;

public class Errors {

    public static final int ACTIVITY_ENABLING_VPN_NOT_FOUND = 1;
    public static final int CANT_LOAD_PROFILE = 2;
    public static final int NOT_FOUND_SUBSCRIPTIONS = 3;

    public Errors() {
    }
}
