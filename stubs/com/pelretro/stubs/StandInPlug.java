/*
 * Stand-in for the smart plug "bPoint_Plug" (advertised service f118, GATT service f110), which
 * cannot be had here. It keeps the power, proximity, delay and schedule that the app writes and
 * reports its status in an "ATR" notification after each change and on a query.
 */
package com.pelretro.stubs;

public class StandInPlug extends StandInDevice {
    public volatile String clock = "";
    public volatile boolean power, proximity;
    public volatile int delayMinutes;
    /** Schedule slots: start and stop minutes of the day. */
    public final int[][] schedule = new int[16][2];

    public StandInPlug(String address) {
        super(address, "bPoint_Plug", 0xf118, 0xf110, 0xf111, 0xf114, "bPointFW V150819 ");
    }

    private void sendStatus() {
        send(notify, frame("ATR", (power ? 0x80 : 0) | (proximity ? 0x40 : 0)));
    }

    @Override
    protected void onSubscribed() {
        sendStatus();
    }

    @Override
    protected void onCommand(byte[] f) {
        if (starts(f, "XTC") && f[4] == 'D' && f[12] == checksum(f, 12)) {
            clock = String.format("20%02d-%02d-%02d %02d:%02d:%02d", f[5], f[6], f[7], f[8], f[9], f[10]);
        } else if (starts(f, "XTC") && f[4] == 'T' && f[10] == checksum(f, 10)) {
            schedule[f[5]][0] = (f[6] & 0xff) << 8 | (f[7] & 0xff);
            schedule[f[5]][1] = (f[8] & 0xff) << 8 | (f[9] & 0xff);
        } else if (starts(f, "ATCQ")) {
            sendStatus();
        } else if (starts(f, "ATC") && f[6] == checksum(f, 6)) {
            if (f[3] == 'P')
                power = f[5] == 1;
            else if (f[3] == 'X')
                proximity = f[5] == 1;
            else if (f[3] == 'A')
                delayMinutes = (f[4] & 0xff) << 8 | (f[5] & 0xff);
            sendStatus();
        }
    }
}
