/*
 * Keeps the found peers keyed by name, so a peer found again replaces the stored one. All three
 * methods lock the same instance.
 */
package com.teltafen.controller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The peers found over mDNS, by service name.
 */
public class DeviceManager {

    /**
     * A LinkedHashMap keeps names in the order they were first added; replacing a value keeps its
     * place.
     */
    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();

    public synchronized void addDevice(Device device) {
        devices.put(device.getName(), device);
    }

    public synchronized void remove(String name) {
        devices.remove(name);
    }

    public synchronized List<String> getDeviceNames() {
        // Returns a copy, so callers can iterate it while other threads add or remove peers.
        return new ArrayList<String>(devices.keySet());
    }
}
