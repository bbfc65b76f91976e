/*
 * Read-only holder of a bus's name and IMEI. Gson writes the private fields directly, and a key
 * missing from the JSON leaves its getter returning null.
 */
package com.ixrato.models;

import java.io.Serializable;

/**
 * One running bus. Gson fills it from the bus list, so the field names are the JSON keys.
 * busImei is also the MQTT topic its position packets arrive on.
 */
public class AJBus implements Serializable {
    private String busName;
    private String busImei;

    public String getBusName() {
        return busName;
    }

    public String getBusImei() {
        return busImei;
    }
}
