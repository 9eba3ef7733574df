/*
 * Names firmware image files and version strings for two device kinds.
 */
package com.pelretro.bpointservice;

public class BPointFWResource {
	public class Plug {
		public static final String FW_FILE_A = "20150819_bPointCap_ImgA.bin";
		public static final String FW_FILE_B = "20150819_bPointCap_ImgB.bin";
	}

	public class Comfort {
		public static final String FW_FILE_A = "20160601_ComfortCap_ImgA.bin";
		public static final String FW_FILE_B = "20160601_ComfortCap_ImgB.bin";
	}

	/**
	 * These fields are not final, so other code can reassign them at run time, unlike the file
	 * name constants above.
	 */
	public static class FWVersion {
		public static String LATEST_FW_VER_PLUG = "V150819"; //플러그불최신버전.
		public static String ALLOW_UPDATE_FW_VER_PLUG = "V150819"; //플러그 알림창에 펌업노출 시작버전.
		public static String LATEST_FW_VER_COMFORT = "V160601"; //컴포트최신버전.
	}
}
