/*
 * Holds one shared APP_START instance; the constructor ignores its int argument.
 */
package com.nordeno.ra45;

public class AD_UNIT_SHOW_TRIGGER {
    public static AD_UNIT_SHOW_TRIGGER APP_START = new AD_UNIT_SHOW_TRIGGER(1);

    public AD_UNIT_SHOW_TRIGGER(int val) {}
}
