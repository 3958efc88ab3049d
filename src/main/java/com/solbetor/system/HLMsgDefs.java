/*
 * Holds numeric message IDs and related constants for the HLMessage protocol, grouped by
 * subsystem: client login, voice and TTS, the streaming client range, notifications, audio and
 * RTSP, video, gateway discovery, file server, messaging info, dialpad positions and processor
 * types. The class has no state and no methods. Other code compares these values with a message's
 * ID, as HLMediaPlayer.RegisterSound does with the REGISTER_WAV IDs. Changing a value changes
 * which incoming messages match it, not just a name.
 */
package com.solbetor.system;

/**
 * Holds constants only; nothing here is instantiated and nothing can change.
 */
public class HLMsgDefs {
	 /////////////////////////////////////////////////////////////////
    // General Client/Gateway messages

    // Client messages
    public static final short HLM_ADD_CLIENTQ				= 1;
    /**
     * Message IDs are shorts, so every value must stay at or below 32767, or the assignment will
     * not compile without a cast.
     */
    public static final short HLM_ADD_CLIENTA				= 2;
    public static final short HLM_CLIENTLOGINREJECTED		= 13;
    /**
     * Names ending in Q and A mostly come as adjacent pairs, such as 14 and 15 here and 16 and 17
     * below.
     */
    public static final short HLM_CHALLENGESTRINGQ			= 14;
    public static final short HLM_CHALLENGESTRINGA			= 15;
    public static final short HLM_PING_SERVERQ				= 16;
    public static final short HLM_PING_SERVERA				= 17;
    public static final short HLM_CLIENTLOGINQ				= 27;
    public static final short HLM_CLIENTLOGINA				= 28;
    /**
     * HLM_BAD_PARAMETERS 31 has no partner constant in this class.
     */
    public static final short HLM_BAD_PARAMETERS			= 31;


    /////////////////////////////////////////////////////////////////
    // Home Logic
    public static final short HLM_VOICEMSG_PACKET			= 5013;
    /**
     * VOICEMSG_PACKET 5013 and VOICEMSG_END 5014 are adjacent; the other voice IDs are not
     * consecutive.
     */
    public static final short HLM_VOICEMSG_END				= 5014;
    public static final short HLM_VOICEMSG_GETWAVFILEA		= 5067;
    public static final short HLM_VOICEMSG_STOPA			= 5071;
    /**
     * The TTS IDs 5510 and 5511 form a Q/A pair, while 5500 stands alone.
     */
    public static final short HLM_TTS_NEWTTSMESSAGE			= 5500;
    public static final short HLM_TTS_GETTTSMESSAGEQ		= 5510;
    public static final short HLM_TTS_GETTTSMESSAGEA		= 5511;

    /////////////////////////////////////////////////////////////////
    // Home Logic Streamer
    ////////////////////////////////////////
    // HLM id's
    public static final short HLM_TSCLIENT_START							= 20000;
    /**
     * HLM_TSCLIENT_START and HLM_TSCLIENT_CREATE_SESSIONQ share 20000, so they cannot both be case
     * labels in one switch; any other pair of equal values has the same limit.
     */
    public static final short HLM_TSCLIENT_CREATE_SESSIONQ					= 20000;
    public static final short HLM_TSCLIENT_CREATE_SESSIONA					= 20001;
    /**
     * IDs in this range are not listed in numeric order; for example 20181 and 20182 come before
     * 20138.
     */
    public static final short HLM_TSCLIENT_GET_CODEC_CONFIG                 = 20181;
    public static final short HLM_TSCLIENT_SET_CODEC_CONFIG                 = 20182;
    public static final short HLM_TSCLIENT_BACKLIGHT_CONTROL				= 20138;
    public static final short HLM_TSCLIENT_REGISTER_CTRL                    = 20180;
    /**
     * RegisterSound treats 20163 and 20177 as load-only and 20164 and 20178 as save-then-load; any
     * other ID, such as 20159, writes into the sound directory. The ringer pair 20177 and 20178
     * selects the ringer pool.
     */
    public static final short HLM_TSCLIENT_REGISTER_WAV             		= 20159;
    public static final short HLM_TSCLIENT_REGISTER_WAV_LOAD        		= 20163;
    public static final short HLM_TSCLIENT_REGISTER_WAV_LOAD_RINGER 		= 20177;
    public static final short HLM_TSCLIENT_REGISTER_WAV_SAVE        		= 20164;
    public static final short HLM_TSCLIENT_REGISTER_WAV_SAVE_RINGER 		= 20178;
    public static final short HLM_TSCLIENT_PLAY_WAV                         = 20160;
    public static final short HLM_TSCLIENT_PLAY_RING                        = 20176;
    /**
     * BEACON_CONNECT 20500 lies below HLM_TSCLIENT_END, but the BG IDs 22000 and 22001 lie above
     * it, so a range check against START and END would exclude them.
     */
    public static final short HLM_TSCLIENT_BEACON_CONNECT                   = 20500;
    public static final short HLM_TSCLIENT_BG_POP_MESSAGE					= 22000;
    public static final short HLM_TSCLIENT_BG_CONNECT						= 22001;

    /**
     * ADDGRAPHIC_STORE is 20110, while its LOAD and SAVE variants are 20166 and 20167, the same
     * LOAD and SAVE naming that the REGISTER_WAV IDs use.
     */
    public static final short HLM_TSCLIENT_AUDIO_RTSP						= 20158;
    public static final short HLM_TSCLIENT_ADDGRAPHIC_STORE					= 20110;
    public static final short HLM_TSCLIENT_ADDGRAPHIC_STORE_LOAD			= 20166;
    public static final short HLM_TSCLIENT_ADDGRAPHIC_STORE_SAVE			= 20167;
    public static final short HLM_TSCLIENT_DELGRAPHIC_STORE					= 20111;
    public static final short HLM_TSCLIENT_CLEAR_GRAPHIC_STORE				= 20112;
    public static final short HLM_TSCLIENT_ADD_SUBSURF_HEAD					= 20113;
    public static final short HLM_TSCLIENT_ADD_SUBSURF_TAIL					= 20114;
    public static final short HLM_TSCLIENT_DEL_SUBSURF						= 20115;
    public static final short HLM_TSCLIENT_CLEAR_ALL_SUBSURF				= 20116;
    public static final short HLM_TSCLIENT_SETSURFACEPROPSQ					= 20117;
    public static final short HLM_TSCLIENT_SETSURFACEPOS_0					= 20118;
    public static final short HLM_TSCLIENT_SETSURFACEPOS_1					= 20119;
    public static final short HLM_TSCLIENT_SETSURFACEATTRIB					= 20120;
    public static final short HLM_TSCLIENT_ANIMATION_SYNC					= 20121;
    public static final short HLM_TSCLIENT_ANIMATION_ASYNC                  = 20122;
    public static final short HLM_TSCLIENT_FONTFILE_CHUNK					= 20123;
    public static final short HLM_TSCLIENT_INVALIDATE_SURF					= 20124;
    public static final short HLM_TSCLIENT_SURF_IMAGEDATA					= 20125;
    public static final short HLM_TSCLIENT_SURF_IMAGEDATA_MCAST				= 20126;
    public static final short HLM_TSCLIENT_BATCH_MSG						= 20127;
    public static final short HLM_TSCLIENT_DEFAULT_WAV						= 20128;
    public static final short HLM_TSCLIENT_BEGINASTREAM						= 20129;
    public static final short HLM_TSCLIENT_ENDASTREAM						= 20130;
    public static final short HLM_TSCLIENT_QUERYTEXMETRICS					= 20131;
    public static final short HLM_TSCLIENT_USERTEXT_ENTRY_START				= 20132;
    public static final short HLM_TSCLIENT_USERTEXT_ENTRY_CANCEL			= 20133;
    public static final short HLM_TSCLIENT_SETSURFACEATTRIB_EXT				= 20136;
    public static final short HLM_TSCLIENT_SURF_IMAGEDATA_SUB				= 20140;
    public static final short HLM_TSCLIENT_RECORD_AUDIO						= 20141;
    public static final short HLM_TSCLIENT_STOP_RECORDING_AUDIO				= 20142;

    /**
     * No constant in this class uses 20170; TERMINATE 20169 and PLAY_MP3 20171 sit on either side
     * of it.
     */
    public static final short HLM_TSCLIENT_CAM_CONTROL          			= 20157;
    public static final short HLM_TSCLIENT_SURF_IMAGEDATA_SUB_STORE			= 20165;
    public static final short HLM_TSCLIENT_SET_CAM_PREVIEW_OPTS				= 20161;
    public static final short HLM_TSCLIENT_SET_AEC_OPTS						= 20162;
    public static final short HLM_TSCLIENT_SET_XFORM						= 20168;
    public static final short HLM_TSCLIENT_TERMINATE                        = 20169;
    public static final short HLM_TSCLIENT_PLAY_MP3                         = 20171;
    public static final short HLM_TSCLIENT_SET_TOUCHSCALE_PARAMS			= 20172;
    public static final short HLM_TSCLIENT_ADDPRIMITIVE_STORE				= 20173;
    public static final short HLM_TSCLIENT_DELPRIMITIVE_STORE				= 20174;
    /**
     * The PRIMITIVE_STORE IDs 20173 to 20175 follow the same add, delete, clear order as the
     * graphic store IDs 20110 to 20112.
     */
    public static final short HLM_TSCLIENT_CLEAR_PRIMITIVE_STORE			= 20175;

    /**
     * These descend from 20155 to 20150; no constant in this class uses 20151.
     */
    public static final short HLM_TSCLIENT_SYNC								= 20155;
    public static final short HLM_TSCLIENT_SET_OPTIONS						= 20156;
    public static final short HLM_TSCLIENT_JOGCMD_TX_ENABLE         		= 20154;
    public static final short HLM_TSCLIENT_JOGCMD                   		= 20153;
    public static final short HLM_TSCLIENT_SET_ROTATION						= 20152;
    public static final short HLM_TSCLIENT_GO_LOGINPAGE						= 20150;

    ////////////////////////////////////////
    // Notifications
    public static final short HLM_TSCLIENT_ROTATION_NOTIFY                  = 20200;
    /**
     * Notifications start at 20200; no constant in this class uses 20209, 20211, 20212 or 20214.
     */
    public static final short HLM_TSCLIENT_BUTTON_TOUCH_NOTIFY				= 20201;
    public static final short HLM_TSCLIENT_SCROLL_NOTIFY					= 20202;
    public static final short HLM_TSCLIENT_IMAGEDATA_NOTIFY					= 20203;
    public static final short HLM_TSCLIENT_TOUCH_NOTIFY						= 20204;
    public static final short HLM_TSCLIENT_PAUSE_NOTIFY						= 20205;
    public static final short HLM_TSCLIENT_RESUME_NOTIFY					= 20206;
    public static final short HLM_TSCLIENT_POSITION_NOTIFY					= 20207;
    public static final short HLM_TSCLIENT_USERTEXT_RESULT					= 20208;
    public static final short HLM_TSCLIENT_BACKLIGHT_NOTIFY					= 20210;
    public static final short HLM_TSCLIENT_PROX_SENSOR					    = 20219;
    /**
     * GET_WIFI_STATSA 20183 is lower than its Q partner 20225 and sits among the 2018x IDs, so,
     * unlike the adjacent pairs elsewhere, one cannot be found by adding one to the other.
     */
    public static final short HLM_TSCLIENT_GET_WIFI_STATSA                  = 20183;
    public static final short HLM_TSCLIENT_GET_WIFI_STATSQ                  = 20225;
    public static final short HLM_TSCLIENT_SWIPE_DETECT                     = 20220;
    public static final short HLM_TSCLIENT_SET_MESSAGING_INFO               = 20222;
    public static final short HLM_TSCLIENT_TOUCH_SCALE_INFO                 = 20223;
    public static final short HLM_TSCLIENT_DRAWABLE_REPORT                  = 20216;
    public static final short HLM_TSCLIENT_BACKBUTTON                       = 20215;
    public static final short HLM_TSCLIENT_AUDIOPLAY_PROGRESS_NOTIFY        = 20213;

    ////////////////////////////////////////
    // Audio / RTSP
    public static final short HLM_TSCLIENT_END = 21000;
    /**
     * HLM_TSCLIENT_END 21000 is above every streaming ID except the BG IDs; the IDs in this audio
     * group fall between 20179 and 20300.
     */
    public static final short HLM_TSCLIENT_CODEC_CONFIG                     = 20224;
    public static final short HLM_TSCLIENT_RTSP_STUN_DATA					= 20300;		// STUN data
    public static final short HLM_TSCLIENT_RTSP_FRAME_STATS                 = 20221;        // Frame Stats from HTTP Video streams (TS1)
    public static final short HLM_TSCLIENT_RTSP_STREAM_STATE                = 20217;
    public static final short HLM_TSCLIENT_RTSP_STREAM_STATS                = 20218;        // Stream Stats from HTTP Video streams (TS1)
    public static final short HLM_TSCLIENT_WAKELOCK                         = 20179;        // Keep screen Awake

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // IP Camera - Video Stream messages
    //
    public   static final 	    short		    HLM_VIDEO_AUDIODATA					= 6004;				    // From RTSP Client: Audio data
    /**
     * The video IDs use the 6000 range, apart from the streaming client range.
     */
    public   static final 	    short		    HLM_VIDEO_ULAWAUDIODATA				= 6006;				    // Audio data (ULaw) for PTT

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Gateway Discovery messages
    //
    public  static  final		String          SERVER_DISPATCHER_URL = "gateway-lookup.example";
    /**
     * Gateway discovery is given a String host and an int port rather than message IDs; the two
     * discovery IDs 18003 and 18004 form a Q/A pair.
     */
    public  static  final		int             SERVER_DISPATCHER_DEFAULT_PORT = 500;
    public  static  final		short           HLM_SERVICE_GDISCOVERY_GETGATEWAYDATA_Q					= 18003;
    public  static  final		short           HLM_SERVICE_GDISCOVERY_GETGATEWAYDATA_A					= 18004;

    /////////////////////////////////////////////////////////////////
    public	static	final   int				RTSP_STUN_DATA_VIDEO_DST_PUBLIC_ADDRESS	= 0;
    /**
     * The RTSP STUN data kinds are ints running 0 to 8 with no gaps, separate from the short
     * message IDs.
     */
    public	static	final   int				RTSP_STUN_DATA_AUDIO_DST_PUBLIC_ADDRESS	= 1;
    public	static	final   int				RTSP_STUN_DATA_VIDEO_SOURCE_ADDRESS		= 2;
    public	static	final   int				RTSP_STUN_DATA_AUDIO_SOURCE_ADDRESS		= 3;
    public	static	final   int				RTSP_STUN_DATA_ATTACH_VIDEO_CLIENT		= 4;
    public	static	final   int				RTSP_STUN_DATA_DETACH_VIDEO_CLIENT		= 5;
    public	static	final   int				RTSP_STUN_DATA_ATTACH_AUDIO_CLIENT		= 6;
    public	static	final   int				RTSP_STUN_DATA_DETACH_AUDIO_CLIENT		= 7;
    public	static	final   int				RTSP_STUN_DATA_SERVER_POOL	            = 8;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // File server Messages
    //
    public  static  final		short			HLM_SYSCONFIG_GETVERSIONQ				= 8120;
    /**
     * File server IDs are in the 8xxx range; the TP7, TP4, font and TP12 Q/A pairs fill 8390 to
     * 8403 without gaps, each Q directly followed by its A.
     */
    public  static  final		short			HLM_SYSCONFIG_GETVERSIONA				= 8121;
    public	static	final		short			HLM_SYSCONFIG_FILEDATA					= 8301;
    public  static  final		short           HLM_SYSCONFIG_GET_TP12_APKQ              = 8402;       // TPx Apk's
    public  static  final		short           HLM_SYSCONFIG_GET_TP12_APKA              = 8403;
    public  static  final		short           HLM_SYSCONFIG_GET_TP7_APKQ               = 8392;
    public  static  final		short           HLM_SYSCONFIG_GET_TP7_APKA               = 8393;
    public  static  final		short           HLM_SYSCONFIG_GET_TP4_APKQ               = 8396;
    public  static  final		short           HLM_SYSCONFIG_GET_TP4_APKA               = 8397;
    public  static  final		short           HLM_SYSCONFIG_GET_FONTFILEQ              = 8398;       // Fonts
    public  static  final		short           HLM_SYSCONFIG_GET_FONTFILEA              = 8399;
    public  static  final		short           HLM_SYSCONFIG_GET_TP12_VERSIONQ          = 8400;       // Apk Versions
    public  static  final		short           HLM_SYSCONFIG_GET_TP12_VERSIONA          = 8401;
    public  static  final		short           HLM_SYSCONFIG_GET_TP7_VERSIONQ           = 8390;
    public  static  final		short           HLM_SYSCONFIG_GET_TP7_VERSIONA           = 8391;
    public  static  final		short           HLM_SYSCONFIG_GET_TP4_VERSIONQ           = 8394;
    public  static  final		short           HLM_SYSCONFIG_GET_TP4_VERSIONA           = 8395;


    ////////////////////////////////////////////////////////////////////////////
    // Gateway Messaging Info - Used when registering push notifications for gateway
    //
    public  static  final       int         MESSAGING_INFO_TYPE_GCM_1                = 0;        // Google Cloud Messaging 1
    /**
     * The messaging info types are the ints 0 and 1; no other value has a name here.
     */
    public  static  final       int         MESSAGING_INFO_TYPE_IOS_PUSH_1           = 1;        // Apple Push Notification

    ////////////////////////////////////////////////////////////////////////////
    // TPX Dialpad positions
    //
    public  static  final  int  POSITION_LL     = 0;                     // Lower Left
    /**
     * The dialpad positions run 0 to 3 clockwise from lower left: LL, UL, UR, LR.
     */
    public  static  final  int  POSITION_UL     = 1;                     // Upper Left
    public  static  final  int  POSITION_UR     = 2;                     // Upper Right
    public  static  final  int  POSITION_LR     = 3;                     // Lower Right

    ////////////////////////////////////////////////////////////////////////////
    // HLM Processor Types List (For Dispatcher version exchange)
    //
    public	static	final	short	HL_PROC_ARM									= 0;			// OLD And suspect
    /**
     * Processor types are not in numeric order: ARMV4IB is 9, ARMV4IC is 12 and ARMV4IA is 13,
     * while 10 and 11 belong to CLIENTGATEWAY and IPHONE.
     */
    public	static	final	short   HL_PROC_X86									= 1;			// OLD And suspect
    public	static	final	short   HL_PROC_WIN32								= 2;
    public	static	final	short   HL_PROC_XSCALE								= 3;
    public	static	final	short   HL_PROC_ARMV4A								= 4;
    public	static	final	short   HL_PROC_ARMV4B								= 5;
    public	static	final	short   HL_PROC_X86A								= 6;
    public	static	final	short   HL_PROC_X86B								= 7;
    public	static	final	short   HL_PROC_ARMV4C								= 8;
    public	static	final	short   HL_PROC_ARMV4IA								= 13;
    public	static	final	short   HL_PROC_ARMV4IB								= 9;
    public	static	final	short   HL_PROC_ARMV4IC								= 12;
    public	static	final	short   HL_PROC_X86C								= 14;
    public	static	final	short   HL_PROC_CLIENTGATEWAY						= 10;
    public	static	final	short   HL_PROC_IPHONE								= 11;
    public	static	final	short   HL_PROC_IPAD								= 15;
    /**
     * From 16 on, the values rise in listing order up to TP7 at 24; no constant uses 25, and TP4
     * and TP12 take 26 and 27.
     */
    public	static	final	short   HL_PROC_ANDROID								= 16;			// Obsolete. move away from this totally to specific ones (HR1,E50,T10 etc)
    public	static	final	short	HL_PROC_HR2									= 17;			// Android
    public	static	final	short	HL_PROC_TS2									= 18;			// .x486
    public	static	final	short   HL_PROC_XPE									= 19;			// .x486
    public	static	final	short	HL_PROC_RPI									= 20;			// Raspberry pi
    public	static	final	short	HL_PROC_USER								= 21;			// For TPx "user" accounts
    public	static	final	short	HL_PROC_MAC									= 22;			// For macOS
    public	static	final	short	HL_PROC_IMX6								= 23;			// iMax amr7
    public	static	final	short	HL_PROC_TP7									= 24;			// "Typeclient7"
    public	static	final	short	HL_PROC_TP4									= 26;			// "TPx" 4x
    /**
     * TP12 at 27 is the highest processor type, and like the message IDs every processor type is a
     * short.
     */
    public	static	final	short	HL_PROC_TP12								= 27;			// "TPx" 12x
}
