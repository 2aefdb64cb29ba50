/*
 * Pairs three request states with integer codes and turns a code back into its state.
 */
package com.dorralio.locationtracker;

public enum RequestingType {
    PASSIVE(1),
    ACTIVE(2),
    DEAD(-1);

    int value;

    private RequestingType(int value) {
        this.value = value;
    }

    public static RequestingType from(int value) {
        switch (value) {
            case 1:
                return PASSIVE;
            case 2:
                return ACTIVE;
            default:
                // Any code other than 1 or 2, such as 0 or -1, gives DEAD.
                return DEAD;
        }
    }
}
