/*
 * Holds the Bluetooth LE identifiers the comfort-device wrapper uses: characteristics as UUID
 * objects, services and the notification descriptor as strings, so a caller needing a UUID must
 * convert them.
 */
package com.pelretro.bpointservice.wrapper.comfortDevice;

import java.util.UUID;

public class ComfortDefinedUUIDs {

    public static class Descriptor{
    }

    /**
     * All four sit on the Bluetooth base UUID; 0x2A26 is the standard Firmware Revision String
     * characteristic.
     */
    public static class Characteristic{

        // version
        public static final UUID
                UUID_BPOINT_VER = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

        public static final UUID
                UUID_BPOINT_CAP_CMD = UUID.fromString("0000f191-0000-1000-8000-00805f9b34fb");

        public static final UUID
                UUID_BPOINT_CAP_IR_CMD = UUID.fromString("0000f195-0000-1000-8000-00805f9b34fb");

        public static final UUID
                UUID_BPOINT_SNDNOT = UUID.fromString("0000f194-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Every service except the OAD one also sits on the base UUID; 0x180A is the standard Device
     * Information service.
     */
    public static class Service{
        public static final String
                // 장치 정보
                UUID_BPOINT_V_SERV = "0000180a-0000-1000-8000-00805f9b34fb";

        public static final String
                // OAD
                UUID_BPOINT_OAD_SERV = "f000ffc0-0451-4000-b000-000000000000";

        public static final String
                UUID_BPOINT_G_SERV = "0000f197-0000-1000-8000-00805f9b34fb";

        public static final String
                UUID_BPOINT_P_SERV = "0000f198-0000-1000-8000-00805f9b34fb";

        /**
         * 0x2902 is a descriptor UUID even though it sits in Service; writing it on a
         * characteristic turns that characteristic's notifications on.
         */
        public static final String
                // Client Characteristic Configuration
                CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    }
}
