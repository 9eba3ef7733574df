/*
 * Groups the UUID strings used to look up the plug's GATT services and characteristics, plus the
 * notification descriptor.
 */
package com.pelretro.bpointservice.wrapper.plugDevice;

public class PlugDefinedUUIDs {
	
	public static class Characteristic {
		/**
		 * IDs of the form 0000xxxx-0000-1000-8000-00805f9b34fb are 16-bit Bluetooth IDs placed
		 * inside the Bluetooth base UUID.
		 */
		public static final String UUID_BPOINT_CAP_CMD = "0000f111-0000-1000-8000-00805f9b34fb";
		public static final String UUID_BPOINT_SNDNOT = "0000f114-0000-1000-8000-00805f9b34fb";
		//Device info service characteristic
		public static final String UUID_BPOINT_VER = "00002a26-0000-1000-8000-00805f9b34fb";
	}
	
	public static class Service {	
		//OAD service
		public static final String UUID_BPOINT_OAD_SERV = "f000ffc0-0451-4000-b000-000000000000";

		public static final String UUID_BPOINT_G_SERV = "0000f110-0000-1000-8000-00805f9b34fb";
		
		public static final String UUID_BPOINT_P_SERV = "0000f118-0000-1000-8000-00805f9b34fb";
		
		//Device Info Service
		public static final String UUID_BPOINT_V_SERV = "0000180a-0000-1000-8000-00805f9b34fb";
		
		/**
		 * This is the standard Client Characteristic Configuration descriptor, written to turn
		 * notifications on; it is kept under Service even though it names a descriptor.
		 */
		public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	}
	
	public static class Descriptor {
		
	}
}
