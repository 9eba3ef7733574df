/*
 * Collects the Bluetooth LE identifiers for talking to the device, grouped into nested classes for
 * services, characteristics and descriptors. The two profile service entries are plain strings
 * while the rest are already parsed UUID objects, so callers must parse those strings before
 * comparing them with a UUID.
 */
package com.pelretro.bpointservice.wrapper.apexDevice;

import java.util.UUID;

/**
 * Apex関連UUID定義をまとめたクラス
 *
 */

public class ApexDefinedUUIDs
{
  public static class Service
  {
    //Profile Servcie
    public static final String UUID_BPOINT_P_SERV = "0000f1A0-0000-1000-8000-00805f9b34fb";
    //Generic Service
    public static final String UUID_BPOINT_G_SERV = "0000f1A0-0000-1000-8000-00805f9b34fb";

    //Version
    public static final UUID UUID_BPOINT_V_SERV = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    //OAD
    public static final UUID UUID_BPOINT_OAD_SERV = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");

    /**
     * Standard client characteristic configuration descriptor, written to turn on notifications
     * for a characteristic.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  }

  public static class Characteristic
  {
    //Profile Servcie
    //Capability cmd
    public static final UUID UUID_BPOINT_CAP_CMD = UUID.fromString("0000f1A1-0000-1000-8000-00805f9b34fb");
    //Send notification
    public static final UUID UUID_BPOINT_SNDNOT = UUID.fromString("0000f1A4-0000-1000-8000-00805f9b34fb");

    //Version char
    public static final UUID UUID_BPOINT_VER = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
  }

  public static class Descriptor
  {

  }

}
