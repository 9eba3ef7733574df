/*
 * Holds the Bluetooth LE identifiers for the Arky device in the same layout as the Apex
 * definitions: its profile service and its command and notification characteristics use a
 * different base value, while the version and OAD services, version characteristic and
 * configuration descriptor are identical. The two profile service entries are plain strings, not
 * UUID objects.
 */
package com.pelretro.bpointservice.wrapper.arkyDevice;

import java.util.UUID;

public class ArkyDefinedUUIDs
{
  public static class Service
  {
    //Profile Servcie
    public static final String UUID_BPOINT_P_SERV = "0000f680-0000-1000-8000-00805f9b34fb";
    //Generic Service
    public static final String UUID_BPOINT_G_SERV = "0000f680-0000-1000-8000-00805f9b34fb";

    //Version
    public static final UUID UUID_BPOINT_V_SERV = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    //OAD
    public static final UUID UUID_BPOINT_OAD_SERV = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");

    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  }

  public static class Characteristic
  {
    //Profile Servcie
    //Capability cmd
    public static final UUID UUID_BPOINT_CAP_CMD = UUID.fromString("0000f681-0000-1000-8000-00805f9b34fb");
    //Send notification
    public static final UUID UUID_BPOINT_SNDNOT = UUID.fromString("0000f684-0000-1000-8000-00805f9b34fb");

    //Version char
    public static final UUID UUID_BPOINT_VER = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
  }

  public static class Descriptor
  {

  }

}
