package com.teltafen.exoplayer;

import java.util.ArrayList;

/**
 * Stand-in for the DVB-T tuner (a device this machine does not have): a scan reports its
 * progress channel by channel and finds no carrier, so no channel is added.
 */
public class DvbTIngester {

    public interface ScanProgressCallback {
        void scanProgress(int channel, int percentDone);

        void scanFinished(int channelsFound);
    }

    public interface CarrierStatusCallback {
        void carrierStatus(boolean locked, int signalStrength);
    }

    public final ArrayList<String> channels = new ArrayList<String>();
    private ScanProgressCallback scanProgressCallback;
    private volatile boolean cancelled;

    public void setScanProgressCallback(ScanProgressCallback callback) {
        scanProgressCallback = callback;
    }

    public void startNetworkScan(final int startChannel, final int numChannels) {
        cancelled = false;
        new Thread("dvb-scan") {
            @Override
            public void run() {
                for (int i = 0; i < numChannels && !cancelled; i++) {
                    if (scanProgressCallback != null) {
                        scanProgressCallback.scanProgress(startChannel + i, (i + 1) * 100 / numChannels);
                    }
                }
                if (scanProgressCallback != null) {
                    scanProgressCallback.scanFinished(channels.size());
                }
            }
        }.start();
    }

    public void cancelNetworkScan() {
        cancelled = true;
    }

    public void getCarrierStatus(CarrierStatusCallback callback) {
        callback.carrierStatus(false, 0);
    }
}
