/*
 * Constants for a multicast protocol, kept in an interface with no methods or state: header sizes
 * and payload limits for two protocol versions, command codes, sender-type bit flags with display
 * names, beacon status flags, codes for config and control messages, and string names for header
 * and body fields. Every field of an interface is implicitly public static final, so each value
 * here is a compile-time constant that code can reach through the interface name or by
 * implementing it.
 */
package de.evbelor.net.mcast.utils;

public interface MCastGlobals {	
	
	/**
	 * Upper bounds for the length of a system name and of a build name; nothing in this interface
	 * enforces them.
	 */
	final static int 	BMX_MAX_SYSNAME_LENGTH			= 31;
	final static int	BMX_MAX_BUILDNAME_LENGTH		= 63;
	
/* ----------------------------------------- possible reachabilities ------------------------------------- */
	final static  int REACHABLE_FALSE = 0;
	/**
	 * Reachability has three values rather than a boolean: 0 for no, 1 for yes and 2 when it is
	 * not known yet.
	 */
	final static  int REACHABLE_TRUE = 1;
	final static  int REACHABLE_UNKNOWN = 2;

/* ----------------------------------------- List of known evbeLor senders ------------------------------- */
	
		 final static String[] BMX_MCAST_TYPE = {
		"Undefined",
		"eibNode",
		"evbeLor LAN",
		"evbeLor LAN/ISDN",
		"Visualisierung",
		"Java-Visualisierung",
		"Java-Editor",
		"ALL"
	};
	
		 final static byte BMX_MCAST_MAGIC = 0x03; 
		 final static byte BMX_MCAST_VERSION = 0x02;
		 /**
		  * Header size per protocol version: 12 for version 1 and 22 for version 2, which is the
		  * same value as HEADER_DATA_LENGTH further down.
		  */
		 final static int  BMX_MCAST_HEADER_VERSION1 = 12;
		 final static int  BMX_MCAST_HEADER_VERSION2 = 22; 
		
		 /**
		  * Largest payload per version; adding the header gives 12 + 110 = 122 for version 1 and
		  * 22 + 192 = 214 for version 2.
		  */
		 final static int  BMX_MCAST_MAX_PAYLOAD_VERSION1 = 110;
		 final static int  BMX_MCAST_MAX_PAYLOAD_VERSION2 = 192;
		 
	/* ---------------------------------------- possible commands -------------------------------------- */

		 final static short BMX_MCAST_CMD_UNDEF			= 0x0000;
		 /**
		  * Command codes are consecutive values from 1 to 6, with 0 meaning undefined, so each
		  * value names one command and values cannot be combined the way the sender types below
		  * can.
		  */
		 final static short BMX_MCAST_CMD_DISCOVER		= 0x0001;
		 final static short BMX_MCAST_CMD_BEACON		= 0x0002;
		 final static short BMX_MCAST_CMD_EIB_TELE		= 0x0003;
		 final static short BMX_MCAST_CMD_CONFIG        = 0x0004;
		 final static short BMX_MCAST_CMD_CONTROL       = 0x0005;
		 final static short BMX_MCAST_CMD_MESSAGE       = 0x0006;
		 
	/* --------------------------------- possible types of senders ------------------------------------- */
		  
		 final static short BMX_MCAST_TYPE_UNDEF		= 0x0000;
		 /**
		  * Each sender type is a single bit, so types can be OR-ed into a mask. The names in
		  * BMX_MCAST_TYPE line up with bit position plus one: 0x0001 (bit 0) matches "eibNode" at
		  * index 1, and 0x0010 JVISU (bit 4) matches "Java-Visualisierung" at index 5.
		  */
		 final static short BMX_MCAST_TYPE_EIBNODE		= 0x0001;
		 final static short BMX_MCAST_TYPE_EP_LAN		= 0x0002;
		 final static short BMX_MCAST_TYPE_EP_LAN_ISDN	= 0x0004;
		 final static short BMX_MCAST_TYPE_VISU			= 0x0008;
		 final static short BMX_MCAST_TYPE_JVISU		= 0x0010;
		 final static short BMX_MCAST_TYPE_JEDITOR		= 0x0020;   
		 final static short BMX_MCAST_TYPE_CONFIG       = 0x0040;		
		 final static short BMX_MCAST_TYPE_MANAGER      = 0x0080;	
		 final static short BMX_MCAST_TYPE_KNXEASY      = 0x0100;
		 /**
		  * Written as 0x200 but it follows the same one-bit scheme, using bit 9.
		  */
		 final static short BMX_MCAST_TYPE_UPDATE_TOOL1 = 0x200;
		 /**
		  * 0xffff is the int 65535, which is above the short maximum of 32767, so the cast is
		  * needed. As a short it is -1, with all 16 bits set, so it covers every type bit.
		  */
		 final static short BMX_MCAST_TYPE_ALL			= (short) 0xffff;
		
		// ----------------------------------- BMX_MCAST_CMD_BEACON -------------------------------
		 final static int	BMX_MCAST_FLAG_EIB_ONLINE			 = 0x0001;
		 final static int	BMX_MCAST_FLAG_BMX_MODE_ACTIVE		 = 0x0002;
		 final static int	BMX_MCAST_FLAG_IETS_MODE_ACTIVE		 = 0x0004;
		 final static int	BMX_MCAST_FLAG_BMX_CONNECTIONS_PRESENT=0x0008;
		 final static int	BMX_MCAST_FLAG_DHCPCLIENT_ACTIVE	 = 0x0010;
		 final static int	BMX_MCAST_FLAG_DHCPSERVER_ACTIVE	 = 0x0020;
		 final static int	BMX_MCAST_FLAG_ISDN_DO_ACTIVE		 = 0x0040;		 
		 final static int	BMX_MCAST_FLAG_ISDN_DI_ACTIVE		 = 0x0080;
		 final static int	BMX_MCAST_FLAG_RESCUE_SYSTEM		 = 0x0100;
		 
		 final static int	BMX_MCAST_CONFIGSYS_NONE    		 = 0x0000;		 
		 final static int	BMX_MCAST_CONFIGSYS_ETS_PHP    		 = 0x0001;
		 		 
		//----------------------------------- BMX_MCAST_CMD_CONFIG --------------------------------
		 final static byte BMX_MCAST_CONFIG_VERSION			         = 0x01;
		 final static byte BMX_MCAST_CONFIG_TYPE_CHANGED             = 0x00;
		 final static byte BMX_MCAST_CONFIG_TYPE_PRE_BACKUP          = 0x01;
		 final static byte BMX_MCAST_CONFIG_TYPE_POST_BACKUP         = 0x02;
		 final static byte BMX_MCAST_CONFIG_TYPE_PRE_RESTORE         = 0x03;
		 final static byte BMX_MCAST_CONFIG_TYPE_POST_RESTORE        = 0x04;
		 
		 final static char BMX_MCAST_CONFIG_CHANGED_DELIMITER        = '|';
		 
		
		 
		//----------------------------------- BMX_MCAST_CMD_CONTROL --------------------------------
		 final static byte BMX_MCAST_CONTROL_VERSION                     = 0x01;
		 final static byte BMX_MCAST_CONTROL_TYPE_DATAEXCHANGE           = 0x00;
		 final static byte BMX_MCAST_CONTROL_TYPE_SYSTEM                 = 0x01;
		 final static byte BMX_MCAST_CONTROL_TYPE_FACTORYDEFAULTS        = 0x02;
		 final static byte BMX_MCAST_CONTROL_TYPE_XX                     = 0x03;

		// Datenaustauschspeicher
		 final static short BODY_CONTROL_DATAEXCHANGE_PRELOADING       = 0x00;
		 final static short BODY_CONTROL_DATAEXCHANGE_POSTLOADING      = 0x01;
		 final static short BODY_CONTROL_DATAEXCHANGE_PRESAVING        = 0x02;
		 final static short BODY_CONTROL_DATAEXCHANGE_POSTSAVING       = 0x03;
				 
		// System
		 final static short BODY_CONTROL_SYSTEM_LEDTEST                = 0x00;	
		 final static short BODY_CONTROL_SYSTEM_COLDSTART              = 0x01;
		 final static short BODY_CONTROL_SYSTEM_WARMSTART              = 0x02;			
		 final static short BODY_CONTROL_SYSTEM_BCURESET               = 0x03;
		
		// Werkseinstellung
		 final static short BODY_CONTROL_FACTORYDEFAULTS_ALL              = 0x00;
		 final static short BODY_CONTROL_FACTORYDEFAULTS_LAN              = 0x01;
		 
							

	/* ------------------------------------------- Headerlaenge ----------------------------------------- */
		 final static int  HEADER_DATA_LENGTH = 22;
	
	/* ------------------------------------------- Headerarten ------------------------------------------ */
		 final static String  HEADER_MAGIC = "hMagic";
		 /**
		  * Field names are given as strings. Header names start with "h", beacon names with "b",
		  * and config and control names with their own words, so no two names in this interface
		  * are equal.
		  */
		 final static String  HEADER_VERSION = "hVersion";
		 final static String  HEADER_COMMAND = "hCommand";
		 final static String  HEADER_MAC = "hMac";
		 final static String  HEADER_TYPE = "hType";
		 final static String  HEADER_IP = "hIP";
		 final static String  HEADER_NETMASK = "hNetmask";
		 
	/* ------------------------------------------- Beaconarten ------------------------------------------ */
		 final static String  BODY_BEACON_SERIALNR 	  				= "bSernr";
		 final static String  BODY_BEACON_SYSID       				= "bSysid";
		 final static String  BODY_BEACON_ADDRESS  			 		= "bAddress";
		 final static String  BODY_BEACON_NAME        				= "bName";
		 final static String  BODY_BEACON_VERSION     				= "bVersion";
		 final static String  BODY_BEACON_BUILD					    = "bBuild";
		 final static String  BODY_BEACON_TIME  	    				= "bTime";
		 final static String  BODY_BEACON_PORT_SSH    				= "bPortSsh";
		 final static String  BODY_BEACON_PORT_HTTP   				= "bPortHttp";
		 final static String  BODY_BEACON_PORT_BMX_TCP				= "bPortBmx";	
		 final static String  BODY_BEACON_PORT_BMX_UDP				= "bPortUdp";

		 final static String  BODY_BEACON_FLAGS						= "bFlags";
		 
		 final static String  BODY_BEACON_FLASH_USED    			= "bFlashUsed";
		 final static String  BODY_BEACON_FLASH_FREE 				= "bFlashFree";
		 final static String  BODY_BEACON_CONF_SYS     				= "bConfigureSystem";
		 final static String  BODY_BEACON_TTL_ORIG 					= "bTtlOrig";
		 
		 
		 
	/* ------------------------------------------- Configarten ------------------------------------------ */
		 final static String  BODY_CONFIG_VERSION          			= "configVersion";
		 final static String  BODY_CONFIG_TYPE          			= "configMessage";
		 final static String  BODY_CONFIG_CHANGED_STRING			= "configChangedString";
		 
	/* ------------------------------------------- Controlarten ------------------------------------------ */
		 final static String  BODY_CONTROL_VERSION          			= "controlVersion";
		 final static String  BODY_CONTROL_TYPE          			    = "controlType";
		 final static String  BODY_CONTROL_ACTION          			    = "controlAction";

	
}
