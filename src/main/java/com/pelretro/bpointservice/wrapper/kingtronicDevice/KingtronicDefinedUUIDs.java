/*
 * Holds the UUID constants for this device's GATT services and characteristics, grouped into
 * Service, Descriptor and Characteristic holders so lookups read as
 * KingtronicDefinedUUIDs.Service.X.
 */
package com.pelretro.bpointservice.wrapper.kingtronicDevice;

import java.util.UUID;

public class KingtronicDefinedUUIDs {
	/**
	 * Defined service UUIDs
	 * */
	public static class Service {
		/**
		 * The P and G service IDs are kept as Strings, unlike the UUID fields below, so the
		 * wrapper parses UUID_BPOINT_G_SERV with UUID.fromString each time it looks the service
		 * up.
		 */
		public static final String    UUID_BPOINT_P_SERV = "0000fff0-0000-1000-8000-00805f9b34fb";
		public static final String    UUID_BPOINT_G_SERV = "0000ff02-0000-1000-8000-00805f9b34fb";
		
		public static final UUID     UUID_BPOINT_V_SERV = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
		/// OAD Service
		public final static UUID     UUID_BPOINT_OAD_SERV = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
		
		
		//Descriptor for client characteristic config
	    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	}
	
	public static class Descriptor {

	}
	
	public static class Characteristic {
		/**
		 * This constant and UUID_BPOINT_SNDNOT hold the same UUID, so both name one
		 * characteristic.
		 */
		public static final UUID     UUID_BPOINT_CAP_CMD = UUID.fromString("0000C002-0000-1000-8000-00805f9b34fb");
		public static final UUID     UUID_BPOINT_SNDNOT = UUID.fromString("0000C002-0000-1000-8000-00805f9b34fb");
		
		public static final UUID     UUID_BPOINT_VER = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"); 
	}
}
