/*
 * Stand-in for the air sensor "bPointCOMFORT" (advertised service f198, GATT service f197), which
 * cannot be had here. It measures what the caller sets with measure(), answers the app's queries
 * with measurement ("ATRM"), status ("ATRS"), version ("ATRV") and update-mode ("ATRU") frames,
 * and keeps the thresholds, proximity, IR schedule, IR command and buzzer that the app writes.
 */
package com.pelretro.stubs;

public class StandInSensor extends StandInDevice {
    public volatile String clock = "";
    public volatile int humidity = 45, temperature = 22, co2 = 600, voc = 120;
    public volatile int battery = 3;
    public volatile int co2Threshold, vocThreshold;
    public volatile boolean buzzer, proximity;
    public volatile String proximityCommand = "", irCommand = "";
    public volatile char updateMode = ' ';
    /** IR schedule slots 1 to 3: hour, minute and IR command. */
    public final String[] schedule = new String[4];

    public StandInSensor(String address) {
        super(address, "bPointCOMFORT", 0xf198, 0xf197, 0xf191, 0xf194, "bPC_CAP_FW_V160601 ");
    }

    /** New readings, reported at once as the sensor does on each measurement. */
    public void measure(int humidity, int temperature, int co2, int voc) {
        this.humidity = humidity;
        this.temperature = temperature;
        this.co2 = co2;
        this.voc = voc;
        sendMeasurement();
    }

    private void sendMeasurement() {
        byte[] m = frame("ATRM", humidity >> 8, humidity, temperature >> 8, temperature, co2 >> 8, co2, voc >> 8, voc);
        m[19] = checksum(m, 19);
        send(notify, m);
    }

    private void sendStatus() {
        send(notify, frame("ATRS", (buzzer ? 0x80 : 0) | (proximity ? 0x40 : 0), battery, 1));
    }

    @Override
    protected void onSubscribed() {
        sendStatus();
    }

    private static String text(byte[] f, int from) {
        int end = from;
        while (end < 19 && f[end] != 0)
            end++;
        return new String(f, from, end - from);
    }

    @Override
    protected void onCommand(byte[] f) {
        if (f[19] != checksum(f, 19))
            return;
        if (starts(f, "ATCD")) {
            clock = String.format("20%02d-%02d-%02d %02d:%02d:%02d", f[4], f[5], f[6], f[7], f[8], f[9]);
        } else if (starts(f, "ATCQ")) {
            if (f[4] == 'M')
                sendMeasurement();
            else if (f[4] == 'V')
                send(notify, frame("ATRVD21V0107", 1, 2, 0x13, 4));
            else
                sendStatus();
        } else if (starts(f, "ATCSP")) {
            co2Threshold = (f[6] & 0xff) << 8 | (f[7] & 0xff);
            vocThreshold = (f[8] & 0xff) << 8 | (f[9] & 0xff);
        } else if (starts(f, "ATCX")) {
            proximity = f[5] == 1;
            proximityCommand = text(f, 6);
            sendStatus();
        } else if (starts(f, "ATCT")) {
            schedule[f[5]] = String.format("%02d%02d %s", f[6], f[7], text(f, 8));
        } else if (starts(f, "ATCIC")) {
            irCommand = text(f, 5);
        } else if (starts(f, "ATCB")) {
            buzzer = f[5] == 1;
            sendStatus();
        } else if (starts(f, "ATCO")) {
            updateMode = (char) f[4];
            send(notify, frame("ATRU", 0, f[4]));
        }
    }
}
