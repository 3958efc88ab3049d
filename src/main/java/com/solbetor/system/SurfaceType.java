package com.solbetor.system;

public class SurfaceType
{
	// surf types
	public static final int SURF_MAIN			= -1; // main surface
	public static final int SURF_NONE   		= 0; // top level switcher - should not be displayed
	public static final int SURF_SOLIDRECT 		= 1;
	public static final int SURF_IMAGE_STORE  	= 2;
	public static final int SURF_IMAGE_LOCAL    = 3;   // local proxy for image contents - does not contain info - instantiated when image received
	public static final int SURF_BUTTON 		= 4;
	public static final int SURF_SCROLLVIEW 	= 5;
	public static final int SURF_TEXT_1 		= 6;
	public static final int SURF_GRADIENT 		= 7;
	public static final int SURF_TOOLBAR_BUTTON_1 =8;
	public static final int SURF_MIRROR  		= 9;  //not displayed
	public static final int SURF_X_ALIGN 		= 10; //not displayed
	public static final int SURF_Y_ALIGN 		= 11; //not displayed
	public static final int SURF_BUTTON_BAR 	= 12;
	public static final int SURF_BUTTON_BAR_BUTTON = 13;
	public static final int SURF_SCROLLBAR_VT   = 14; //scroll bar component
	public static final int SURF_WAITGRAPHIC = 15;
	public static final int SURF_TS7_COMPOSITE = 16; // multiple surfaces - ie (button + 16x16 icon)
	public static final int SURF_DRAWABLE	= 17;  // has surface on device.
	public static final int SURF_WAITGRAPHIC_CUSTOM	= 18;  // custom wait graphic
	public static final int SURF_VIDEO_RTSP	= 19;  // rtsp stream video
	public static final int SURF_BORDERBOX	= 20;  // bordered box with solid center
	public static final int SURF_AUDIO_FX	= 21;  // embedded HA audio
	public static final int SURF_COLORBOX	= 22;  // colored box
	public static final int SURF_TOOLBAR_BUTTON_2 = 23;
	public static final int SURF_TEXT_2 		= 24;  // embedded HA text
	
	// draw attributes 	
	public static final int SURF_ATTRIB_ALPHA   		= 1 ; //surface can transition between alpha values (portview only and below)
	public static final int SURF_ATTRIB_SELECTED   		= 2 ; //surface is selected
	public static final int SURF_ATTRIB_CAPTURE   		= 4 ; //events passed to this surface only
	public static final int SURF_ATTRIB_RASTERIZE_ALPHA = 8;   //rasterize image(s) if any
	public static final int SURF_ATTRIB_RASTERIZE_SOLID = 16;   //rasterize background if any
	/**
	 * 8 | 16 = 24; & with it and != 0 means either part is set, == 24 means both.
	 */
	public static final int SURF_ATTRIB_RASTERIZE       = (SURF_ATTRIB_RASTERIZE_ALPHA | SURF_ATTRIB_RASTERIZE_SOLID);   //rasterize image(s) and background if any
	public static final int SURF_ATTRIB_HIDDEN_LS 		= 32 ;	
	public static final int SURF_ATTRIB_HIDDEN_PT 		= 64 ; 
	public static final int SURF_ATTRIB_CLIP_LS   		= 256 ;  //surface should clip/scroll when outside parent bounds - portrait and below
	public static final int SURF_ATTRIB_CLIP_PT   		= 512 ; 
	public static final int SURF_ATTRIB_TOUCH_NOTIFY    = 1024; // call onTS7Message on touch events
	public static final int SURF_ATTRIB_TOUCH_SCALE     = 2048; // perform touch based scaling instead of alpha transition
	public static final int SURF_ATTRIB_CLIP_ALWAYS     = 8192 ;  // surface should clip/scroll when outside parent / mainsurf bounds - ie exist in mainsurf space, but only visible within mainsurf bounds
	public static final int SURF_ATTRIB_CLEARTRANSFORM  = 128; // clear surface transforms when clearing staging surface
	public static final int SURF_ATTRIB_COLORSTATE		= 16384; //surface should cook up colorstate
	/**
	 * With this, SURF_ATTRIB bits 0-14 are all taken (128 sits out of order above); a new
	 * attribute needs 32768 or higher.
	 */
	public static final int SURF_ATTRIB_EXCLUSIVE_TOUCH = 4096; // only fake touch up / downs for this surface
	
	//encoding schemes
	public static final int ENCODE_RGB565		= 0;
	public static final int ENCODE_GIF		= 1;
	public static final int ENCODE_JPEG		= 2;  //JPEG run length encoded add surface attribute when this type of raster is encountered
	public static final int ENCODE_CACHED		= 3;
	public static final int ENCODE_ARGB			= 4;  //ARGB encoding
	public static final int ENCODE_PNG			= 5;  //with alpha
	public static final int ENCODE_HLICON		= 6;  // see HLICON dissector
	public static final int ENCODE_PRIMITIVES	= 7;  // graphic primitives
	/**
	 * Scheme codes are sequential values, not bits, so this is its own code rather than
	 * ENCODE_JPEG plus a flag.
	 */
	public static final int ENCODE_JPEG_180		= 8;  // rotated 180 degrees 
	public static final int ENCODE_H264			= 9;
		
	public static final int ENCODE_ECF_1		= 10; // ECF encoding - clear grant ED - x dim 
	public static final int ENCODE_ECF_2		= 11; // ECF encoding - solid grant ED - y dim
	public static final int ENCODE_CLEAR		= 100;

	//other surfaces
	public static final int ENCODE_LSPOS		= (1<<16); //landscape postion is encoded
	/**
	 * LSPOS is 0x10000 and this is 0x20000, bits 16 and 17, above every scheme code (largest 100),
	 * so a scheme ORed with them is recovered with & 0xFFFF.
	 */
	public static final int ENCODE_PTPOS		= (2<<16); //portrait postion is encoded
	/**
	 * Bit 20; LOAD below is bit 19, declared after it.
	 */
	public static final int ENCODE_SAVE_TO_PERSISTANT= (1<<20); //save to disk
	public static final int ENCODE_LOAD_FROM_PERSISTANT= (1<<19); //load from disk
	
	
	//image formats	
	public static final int FORMAT_FLAG_LONGRECT		= 0x1; //surf format has termination bit
	public static final int FORMAT_FLAG_EXTENDED		= 0x2; //surf format has new info and shouldn't conflict with old device
	/**
	 * Same value 0x2 as FORMAT_FLAG_EXTENDED, so a set bit 1 carries both meanings.
	 */
	public static final int FORMAT_FLAG_ORIEN_COPY		= 0x2; //surf should make a copy of source data (implicit if raster is larger than surf)
	public static final int FORMAT_FLAG_ORIEN_LS		= 0x4; //surf is orientation dependent (when reconfiguring, don't keep)
	public static final int FORMAT_FLAG_ORIEN_PT		= 0x8; //surf is portrait only (when reconfiguring, keep)

	//TEXT SURFACE
	public static final int TEXT_TRUNCATERIGHT			= 0; //when scrollview not enabled text is truncated on right by default
	/**
	 * TEXT_TRUNCATERIGHT is 0, so truncation is simply the absence of this bit.
	 */
	public static final int TEXT_WORDWRAP				= 1; //text is wrapped at word breaks
	/**
	 * Single bit 24, above the group field; GROUP_END is bit 25.
	 */
	public static final int TEXT_LIMITSIZE_GROUP_BEGIN	= 0x01000000; // tells reconfig / rendering postion not to honor th scene description, and instead set the postion using text dimension data from the text surf
	public static final int TEXT_LIMITSIZE_GROUP1		= 0x00010000; // a text surf can have multiple groups used for limiting size and position - different devices can map different sets of text for each group dependent on there hl config
	public static final int TEXT_LIMITSIZE_GROUP2		= 0x00020000;
	/**
	 * Groups are numbers 1-4 in bits 16-23, not separate bits: GROUP3 (0x30000) equals GROUP1 |
	 * GROUP2, so compare the masked field (v & 0x00FF0000) rather than testing single bits.
	 */
	public static final int TEXT_LIMITSIZE_GROUP3		= 0x00030000;
	public static final int TEXT_LIMITSIZE_GROUP4		= 0x00040000;
	public static final int TEXT_LIMITSIZE_GROUP_END	= 0x02000000; // enables limit size feature for text on this surf
	
	
	/**
	 * From here each surface type has its own flag group starting at bit 16, and the groups reuse
	 * values (RTSP_ROTATE180, STREAM_FULLSCREENMODE and IMAGESTORE_SCALEIMAGE are all 0x00010000),
	 * so a set bit can only be decoded knowing which group applies.
	 */
	public static final int RTSP_ROTATE180		= 0x00010000; // add 180 degree rotation on decoded rtsp stream
	public static final int RTSP_PRESERVE_ASPECT= 0x00020000; // preserve aspect when performing scale if necessary for rtsp stream
	public static final int RTSP_STUN			= 0x00040000; // rtsp server does not support stun se broadcast that we are ready.
	public static final int RTSP_RX_PORT		= 0x00080000; // next 8 bits specify rx port
	/**
	 * The port field is the top byte, bits 24-31, values 0-255; read it as (v & RTSP_RX_PORT_MASK)
	 * >>> 24, because >> sign-extends when bit 31 is set.
	 */
	public static final int RTSP_RX_PORT_MASK	= 0xff000000;
	public static final int RTSP_BASE_PORT		= 9500; // calculate Rx Port based on z value	
	
	public static final int STREAM_FULLSCREENMODE	= 0x00010000; // stream shown in full screen mode
	public static final int STREAM_VIDEOACTIVE		= 0x00020000; // stream video is active
	 
	// gradient surface
	public static final int GRADIENT_1		= 0	; // gradient type
	public static final int GRADIENT_2		= 1	;
	public static final int GRADIENT_3		= 2	;

	// imagestore surface attributes
	public static final int IMAGESTORE_SCALEIMAGE		= 0x00010000	;
	public static final int IMAGESTORE_PRESERVE_ASPECT	= 0x00020000	;
	public static final int IMAGESTORE_COLOR_SAT		= 0x00080000	; //adjusted by touch surface y
	
	// Audio track surface attributes
	public static final int SURF_RECT_AUDIO_TRACK_VOLUME	= 0x00010000;
	public static final int SURF_RECT_AUDIO_TRACK_PROGRESS	= 0x00020000;
	
	// scrollbar surface attributes
	public static final int SCROLLBAR_REEVALUATE		= 0x00010000;// used for button bar width update

	// hint image store surface to display without having to subscribe / unsubscribe
	public static final int IMAGELOCAL_DISABLE_UPDATE 		= 0x00200000;
	public static final int IMAGELOCAL_HIDEF_SCALE			= 0x00080000;// scale local image to hi dpi device 
	public static final int IMAGELOCAL_NOTIFY_MCAST_RECV	= 0x00100000;// media class should call notification interface when rtp packets are recved
	public static final int IMAGELOCAL_STREAM				= 0x00800000;
	/**
	 * Bit 24, declared after bit 22 (MULTIPART_RX, next line) and bit 23.
	 */
	public static final int IMAGELOCAL_ROTATE180			= 0x01000000;
	public static final int IMAGELOCAL_MULTIPART_RX			= 0x00400000;
	
	// scroll surface attributes
	public static final int SCROLL_VTSCROLLBAR_ENABLE		= 0x00010000;
	public static final int SCROLL_HZSCROLLBAR_ENABLE		= 0x00020000;
	public static final int SCROLL_TXOFFSET_ENABLE			= 0x00100000;
	public static final int SCROLL_FLING_DISABLE			= 0x00200000;
	public static final int SCROLL_PROPORTIONAL_OFFSET		= 0x00800000;
	public static final int SCROLL_COMMON_OFFSETS			= 0X00400000;
	public static final int SCROLL_AUTOSIZE_CONTENT_VT		= 0X01000000;
	public static final int SCROLL_AUTOSIZE_CONTENT_HZ		= 0X02000000;
	public static final int SCROLL_ENABLEPAGING				= 0X04000000;

	/**
	 * SCROLL_ATTRIB_ values are numbered codes 2-12 in bits 24-27 (0X0A000000 = 10 << 24), not bit
	 * flags; mask with 0x0F000000 and compare whole. 0X02000000 also equals
	 * SCROLL_AUTOSIZE_CONTENT_HZ.
	 */
	public static final int SCROLL_ATTRIB_OFFSETX_LS			= 0X02000000;
	public static final int SCROLL_ATTRIB_OFFSETY_LS			= 0X03000000;
	public static final int SCROLL_ATTRIB_OFFSETX_MINMAX_LS		= 0X06000000;
	public static final int SCROLL_ATTRIB_OFFSETY_MINMAX_LS		= 0X07000000;
	public static final int SCROLL_ATTRIB_CONTENTSIZE_LS		= 0X0A000000;
	
	public static final int SCROLL_ATTRIB_OFFSETX_PT				= 0X04000000;
	public static final int SCROLL_ATTRIB_OFFSETY_PT				= 0X05000000;
	public static final int SCROLL_ATTRIB_OFFSETX_MINMAX_PT			= 0X08000000;
	public static final int SCROLL_ATTRIB_OFFSETY_MINMAX_PT			= 0X09000000;
	public static final int SCROLL_ATTRIB_CONTENTSIZE_PT			= 0X0B000000;
	
	/**
	 * Plain bits 18 and 19, outside the code field in bits 24-27.
	 */
	public static final int SCROLL_ATTRIB_VT_SLIDE_OK			= 0x00080000;
	public static final int SCROLL_ATTRIB_HZ_SLIDE_OK			= 0x00040000;
	public static final int SCROLL_ATTRIB_SCROLLBAR_ALPHA		= 0x0C000000;
	
	/**
	 * Bit 31 is the int sign bit, so this constant is negative (Integer.MIN_VALUE); test it with &
	 * and != 0, never > 0.
	 */
	public static final int SCROLL_HEADER_SURF					= 0x80000000;
	public static final int SCROLL_HEADER_SURF_ID				= 0x01000000;
	 

	// message when using touch events - x,y are only unique on same device for a season
	public static final int TSCLIENT_TOUCH_UP = 0; // touch / pen up
	public static final int TSCLIENT_TOUCH_DOWN = 1; // touch / pen down
	public static final int TSCLIENT_TOUCH_CANCEL = 2; // cancel touch / pen
	/**
	 * Negative values are reserved: -1 for SURF_MAIN and SURF_STATUS_FIXED_ID, -2 here, and -3, -4
	 * for TYPE_ONE and TYPE_TWO below.
	 */
	public static final int SURF_STATUS = (-2); // reserved surf

	/**
	 * Same value as SURF_MAIN.
	 */
	public static final int SURF_STATUS_FIXED_ID = (-1); // reserved surf - Id = -1

	// device capabilites
	public static final int TSCLIENT_CAPS_HASDRAWABLESURF =	1;
	public static final int TSCLIENT_CAPS_CANROTATESURF =	2;
	public static final int TSCLIENT_CAPS_ENC_GRADIENT_FIXEDDY =	4;
	public static final int TSCLIENT_CAPS_TEXT_LIMITSIZE =	8; // requires onTs7Version handshake
	public static final int TSCLIENT_CAPS_RTSP_JPEG		=	16;
	public static final int TSCLIENT_CAPS_RTSP_H264		=	32;
	public static final int TSCLIENT_CAPS_JPEG180 		=	64;
	public static final int TSCLIENT_CAPS_HLFONT		=	128;
	public static final int TSCLIENT_CAPS_TS7CLASS		=	256;
	public static final int TSCLIENT_CAPS_DOWNLOAD		=	512;
	public static final int TSCLIENT_CAPS_GO_LOGIN_PAGE =	1024;
	public static final int TSCLIENT_CAPS_LOCALFONT		=	2048;
	public static final int TSCLIENT_CAPS_H264_IMAGELOCAL =	8192;
	public static final int TSCLIENT_CAPS_CAMERA 		=	4096;
	public static final int TSCLIENT_CAPS_RESOURCE_STORE =	16384;
	public static final int TSCLIENT_CAPS_TRANSFORM		=	65536;
	public static final int TSCLIENT_CAPS_ANIMATE_DELAY			=	131072;
	public static final int TSCLIENT_CAPS_ECF_1			=	524288;
	public static final int TSCLIENT_CAPS_ECF_2			=	1048576;
	public static final int TSCLIENT_CAPS_INTERCOM_1	=	32768;
	public static final int TSCLIENT_CAPS_AUDIO_FX 		=	2097152;
	public static final int TSCLIENT_CAPS_RINGER 		=	8388608;
	public static final int TSCLIENT_CAPS_BORDERBOX		= 	262144;			
	public static final int TSCLIENT_CAPS_COLORBOX		= 	4194304;			

	public static final int TSCLIENT_CAPS_QOS_1		= 	16777216;			
	public static final int TSCLIENT_CAPS_CROP			= 	268435456;
	public static final int TSCLIENT_CAPS_FREETYPE_TEXT	= 	67108864; // ability to understand freetpe text format	
	public static final int TSCLIENT_CAPS_LIST_HEADERS	= 	134217728;

	// caps to be extended with ext message
	public static final int TSCLIENT_CAPS_CONTROLS_2		= 33554432;
	
	// some more caps - these are not defeined by ie / android os but added as required
	public static final int TSCLIENT_EXT_CAPS_RESERVED 		=	1;
	/**
	 * Extended caps are their own bit set starting again at 1, so test them only against the
	 * extended word; there, 2 is SWIPE, while in TSCLIENT_CAPS 2 is CANROTATESURF.
	 */
	public static final int TSCLIENT_EXT_CAPS_SWIPE			=	2;
	public static final int TSCLIENT_EXT_CAPS_TEXT_ATLAS	=	4;
	public static final int TSCLIENT_EXT_CAPS_PANEL_1		=	8;
	/**
	 * Value 16 in the extended set, unlike TSCLIENT_CAPS_LIST_HEADERS (134217728).
	 */
	public static final int TSCLIENT_EXT_CAPS_LIST_HEADERS	=   16;
	public static final int TSCLIENT_EXT_CAPS_HITTEST_FIX	=   32;
	public static final int TSCLIENT_EXT_CAPS_CONTROLS_3	=   64;
	
	
	// embedded gl text types
	public static final int TYPE_ONE = (-3); // original spec text
	public static final int TYPE_TWO = (-4); // new text with buffer x / y / mode - should embed / canrender be enabled?	
	
	// button surface attributes
	public static final int BUTTON_AUTO_CHECK			= 0x00080000;
	public static final int BUTTON_INSTANT_TOUCH		= 0x00100000;
	public static final int BUTTON_NO_FLASH				= 0x00200000;
	public static final int BUTTON_KEEPALIVE			= 0x00400000; //handle button down through touch up too
	public static final int BUTTON_TOUCHDOWN_NOTIFY		= 0x00800000; // send message on touch down
	public static final int BUTTON_TOUCHUP_NOTIFY		= 0x01000000; // send message on touch up
	public static final int BUTTON_SLIDE_X				= 0x02000000;
	public static final int BUTTON_SLIDE_Y				= 0x04000000;
	public static final int BUTTON_ANIMATION_TRIG		= 0x08000000;
	public static final int BUTTON_SILENT				= 0x10000000;
	public static final int BUTTON_VOLUMECTRL			= 0x40000000;
	public static final int BUTTON_3STATE				= 0x20000000;
	/**
	 * Button flags cover bits 16-30: BUTTON_3STATE (bit 29) comes after bit 30, and these last
	 * three fill bits 16-18.
	 */
	public static final int BUTTON_DONTRASTERIZE_CONTENTS			= 0x00020000;
	public static final int BUTTON_NORMALLY_TRANSPARENT				= 0x00040000; //hit testable until stated
	public static final int BUTTON_CONTENTRECT_OPAQUE				= 0x00010000; //rendered area opaque

	// AUDIO FX surface attributes
	public static final int AUDIO_FX_ATTRIB_REC		= 1;
	public static final int AUDIO_FX_ATTRIB_PLAY	= 2;
	
	// animator type extensions for compatibility
	public static final int ANIMATION_BLOCK_DELAY				= 0x1000;
	public static final int ANIMATION_BLOCK_ATTRIB_EXT			= 0x8000;
	public static final int ANIMATION_BLOCK_SLOW				= 0x40000; //enable decellerating ease in (or out)
	public static final int ANIMATION_BLOCK_FAST				= 0x10000; //enable accelerating ease in (or out) - use independantly or with above
	
	public static final int ANIMATION_BLOCK_ALPHA_IN				= 0x400;
	public static final int ANIMATION_BLOCK_ALPHA_OUT				= 0x800;

	public static final int ANIMATION_BLOCK_POSITION			= 0x1;
	public static final int ANIMATION_BLOCK_STAGING				= 0x2;	//deprecated
	public static final int ANIMATION_BLOCK_ATTRIB				= 0x4;
	public static final int ANIMATION_BLOCK_TRANSFORM_TOSURF	= 0x8;
	/**
	 * 0x22 = 0x20 | 0x02, so it also sets the STAGING / ALPHA bit; test it with (v & 0x22) ==
	 * 0x22.
	 */
	public static final int ANIMATION_BLOCK_ROTATION			= 0x22;
	/**
	 * Same value 0x1 as ANIMATION_BLOCK_POSITION, and ANIMATION_BLOCK_ALPHA below equals
	 * ANIMATION_BLOCK_STAGING (0x2).
	 */
	public static final int ANIMATION_BLOCK_FLATTEN_SUBSURF		= 0x1; //when animating all subsurf to target surf rather than some common pos
	public static final int ANIMATION_BLOCK_ALPHA				= 0x2; //triggers timeline used for alpha target
	/**
	 * 0x1000 equals ANIMATION_BLOCK_DELAY and the next value, 0x0800, equals
	 * ANIMATION_BLOCK_ALPHA_OUT.
	 */
	public static final int ANIMATION_BLOCK_TRANSFORM_SCALE_ANCHOR = 0x1000;
	public static final int ANIMATION_BLOCK_TRANSFORM_SCALE_REL	= 0x0800;
	
}
