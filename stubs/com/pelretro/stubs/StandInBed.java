/*
 * Stand-in for the adjustable bed "APEX BLE Bedding" (service f1A0), which cannot be had here.
 * It keeps what the app's commands set (motion, preset, memory, light, massage, wake alarm), sends
 * its status once the app subscribes and acknowledges a wake alarm with an "ATCA" notification.
 */
package com.pelretro.stubs;

public class StandInBed extends StandInDevice {
    public volatile String clock = "";
    public volatile int light, preset, headMotion, footMotion, calibrate;
    public volatile int massageSwitch, massageHead, massageFoot, wave, interval;
    public volatile char memoryStored, memoryRecalled;
    public volatile int alarmHead, alarmFoot, alarmMode, alarmTime, alarmWake;

    public StandInBed(String address) {
        super(address, "APEX BLE Bedding", 0xf1a0, 0xf1a0, 0xf1a1, 0xf1a4, "V2.1.0");
    }

    @Override
    protected void onSubscribed() {
        byte[] status = frame("ATR", light, preset, headMotion, footMotion, massageSwitch, massageHead, massageFoot, wave, interval);
        status[19] = checksum(status, 19);
        send(notify, status);
    }

    @Override
    protected void onCommand(byte[] f) {
        if (starts(f, "ATCD")) {
            if (f[19] == checksum(f, 12))
                clock = String.format("20%02d-%02d-%02d %02d:%02d:%02d", f[4], f[5], f[6], f[7], f[8], f[9]);
            return;
        }
        if (f[19] != checksum(f, 19))
            return;
        if (starts(f, "ATCBGT")) {
            interval = f[6];
        } else if (starts(f, "ATCBGW")) {
            wave = f[6];
        } else if (starts(f, "ATCBGH")) {
            massageHead = f[6];
        } else if (starts(f, "ATCBGF")) {
            massageFoot = f[6];
        } else if (starts(f, "ATCBG")) {
            massageSwitch = f[5];
        } else if (starts(f, "ATCBL")) {
            light = f[5];
        } else if (starts(f, "ATCBH")) {
            preset = f[5];
        } else if (starts(f, "ATCBP")) {
            headMotion = f[5];
            footMotion = f[6];
        } else if (starts(f, "ATCBS")) {
            memoryStored = (char) f[5];
        } else if (starts(f, "ATCBM")) {
            memoryRecalled = (char) f[5];
        } else if (starts(f, "ATCBC")) {
            calibrate = f[5];
        } else if (starts(f, "ATCBA")) {
            alarmHead = f[5];
            alarmFoot = f[6];
            alarmMode = f[7] & 0xff;
            alarmTime = f[8];
            alarmWake = (f[9] & 0xff) | (f[10] & 0xff) << 8 | (f[11] & 0xff) << 16;
            byte[] ack = frame("ATCA", alarmHead, alarmFoot, alarmMode, alarmTime);
            ack[19] = checksum(ack, 19);
            send(notify, ack);
        }
    }
}
