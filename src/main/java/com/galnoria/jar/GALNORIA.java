/*
 * Controls a USB capture device through vendor control transfers: one-byte register reads and
 * writes, I2C transfers relayed through the bridge, and two-byte AC97 accesses, plus calls into a
 * native library for the front end. init finds and opens the device, reads a type byte into
 * sensorType and allocates the buffers, and setupSensor then writes that type's register tables.
 * capture_start runs three worker threads that share this object's buffers, ring indices, flags
 * and locks. capture_stop halts them and sets the buffers to null, which init makes again. The
 * read_video_data, read_audio_data and read_ts_data methods block on their own locks until data is
 * ready or they are notified.
 */
package com.galnoria.jar;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.util.Arrays;

public class GALNORIA
{
	static
	{
		// Loading happens once, when the class is first initialized, and every native OEMSDK_
		// method below binds to this library; if the library is missing, class initialization
		// fails with UnsatisfiedLinkError before any constructor runs.
		System.loadLibrary("oemsdk");
	}

	//-----------------------------------------------------------------
	// Flags written to register 0x06 before an I2C transfer
	//-----------------------------------------------------------------
	private static int i2cSpeedFlag        = 4 ;
	/**
	 * i2cWriteBytes ORs this with i2cSpeedFlag, so register 6 gets 68 there, while the 0xA0 read
	 * path sets 64 and clears the 4 bit instead.
	 */
	private static int i2cModeFlag         = 64 ;
    private static int controlReadRequest  = 1 ;
    /**
     * bRequest value of every I2C control transfer; plain register accesses use request 0, and in
     * both cases wIndex carries the address.
     */
    private static int i2cRequest          = 2 ;

	/**
	 * Length of the video frame ring: read_video_data wraps videoReadIndex to 0 on reaching it,
	 * and init and capture_stop walk exactly this many slots.
	 */
	static int videoFrameCount = 20 ;
	/**
	 * Length of the audio frame ring: setupSensor fills this many AudioFrame slots and
	 * read_audio_data wraps its index at this count.
	 */
	static int audioFrameCount = 10 ;

    static int videoOutBufferSize  = 327200 ;
    static int audioBufferSize     = 96000 ;
    static int tsOutBufferSize     = 2030400 ;
    static int bulkTransferSize    = 16360 ;
    /**
     * Equals 290 × 188. read_ts_data always hands out exactly this many bytes, so its caller's
     * buffer must hold 54520 bytes, and packTsPackets wakes a waiting reader only once at least
     * this much is buffered.
     */
    static int tsPacketGroupSize   = 54520 ;
    static int auxBufferSize       = 90 * 188 ;
    static int blockSize           = 4096 ;
    /**
     * tsBufferFill moves only in steps of this size, one whole packet per append in packTsPackets.
     */
    static int tsPacketSize        = 188 ;
    /**
     * One AAC frame of PCM: 1024 samples of 16-bit stereo.
     */
    static int audioFrameSize      = 4096 ;
    /**
     * One AAC frame at 48 kHz in 90 kHz timestamp ticks (1024 × 90000 / 48000).
     */
    static int syncPeriod          = 1920 ;

    static int maxWidth       = 1920 ;
    static int heightLimit    = 450 ;

    //---------------------------------------------------------------------------------------------
    // Front-end chip IDs read over I2C
    //---------------------------------------------------------------------------------------------
    static int sensorHm1375        = 0xBD ;
    /**
     * Each sensor value is compared with the type byte init reads and masks with 0xff, so the
     * values must stay distinct and within 0..255.
     */
    static int sensorOv5640        = 0xC0 ;
    static int sensorIt6604        = 0xB9 ;
    static int sensorTi5150        = 0xB8 ;
    static int sensorIt6604Ti5150  = 0x80 ;
    static int sensorOemId6        = 0xFF ;
    static int sensorEm2990        = 0xC1 ;
    static int sensorZa20s10       = 0xC4 ;
    static int sensorGv7601Spi     = 0xC5 ;
    static int sensorCp8210        = 0xC6 ;

    /**
     * inputSource0 and inputSource3 take the long switching sequence in switchInputForSensor and
     * are the only inputs read_source_videostandard passes to the native query.
     */
    private static int inputSource0      = 0 ;
    private static int inputSource1      = 1 ;
    private static int inputSource2      = 2 ;
    private static int inputSource3      = 3 ;
    /**
     * Default input: the inputSource field starts here, and setupSensor selects it for
     * sensorIt6604Ti5150 until an input has been chosen.
     */
    static int inputSource4      = 4 ;

    /**
     * Default standard passed to the native video-standard call until set_videostandard stores
     * another.
     */
    static int videoStandard1 = 1 ;
    private static int videoStandard2 = 2 ;
    private static int videoStandard3 = 3 ;

    /**
     * Each regN field holds register address N in decimal, used as wIndex by writeRegister; reg18
     * is 0x12 and reg31016 is 0x7928, the addresses capture_stop prints in its logs.
     */
    private static int reg18 = 18 ;
    private static int reg30727 = 30727 ;
    private static int reg30789 = 30789 ;
    private static int reg30747 = 30747 ;
    private static int reg30758 = 30758 ;
    private static int reg30760 = 30760 ;
    private static int reg30761 = 30761 ;
    private static int reg30762 = 30762 ;
    private static int reg30763 = 30763 ;
    private static int reg30764 = 30764 ;
    private static int reg30765 = 30765 ;
    private static int reg30766 = 30766 ;
    private static int reg30780 = 30780 ;
    private static int reg30842 = 30842 ;
    private static int reg30828 = 30828 ;
    private static int reg30829 = 30829 ;
    private static int reg30846 = 30846 ;
    private static int reg30847 = 30847 ;
    private static int reg30830 = 30830 ;
    private static int reg30831 = 30831 ;
    private static int reg30839 = 30839 ;
    private static int reg30840 = 30840 ;
    private static int reg30977 = 30977 ;
    private static int reg30978 = 30978 ;
    private static int reg30980 = 30980 ;
    private static int reg30981 = 30981 ;
    private static int reg30982 = 30982 ;
    private static int reg30983 = 30983 ;
    private static int reg30984 = 30984 ;
    private static int reg30985 = 30985 ;
    private static int reg30989 = 30989 ;
    private static int reg31012 = 31012 ;
    private static int reg31013 = 31013 ;
    private static int reg31014 = 31014 ;
    private static int reg31015 = 31015 ;
    private static int reg31016 = 31016 ;
    private static int reg31031 = 31031 ;
    private static int reg31032 = 31032 ;
    private static int reg31033 = 31033 ;
    private static int reg31034 = 31034 ;
    private static int reg31035 = 31035 ;
    private static int reg31036 = 31036 ;
    private static int reg31037 = 31037 ;
    private static int reg31038 = 31038 ;
    private static int reg31044 = 31044 ;
    private static int reg31045 = 31045 ;
    private static int reg31064 = 31064 ;
    private static int reg31065 = 31065 ;
    private static int reg31072 = 31072 ;
    private static int reg31073 = 31073 ;
    private static int reg31074 = 31074 ;
    private static int reg31075 = 31075 ;
    private static int reg31076 = 31076 ;
    private static int reg31077 = 31077 ;
    private static int reg31078 = 31078 ;
    private static int reg31079 = 31079 ;

    /**
     * Gates every Log.d call in this class; the register read-backs in capture_stop still take
     * place when it is false.
     */
    static boolean  debugLog    = false ;

    /**
     * Serializes whole I2C transactions in i2cReadByte and i2cWriteBytes, from the register 6
     * write to the last transfer; where both locks are held, regLock is taken first.
     */
    private static Object  regLock       = new Object() ;
    /**
     * Guards each control transfer and the shared scratch buffers it fills. Java monitors are
     * reentrant, so OEMSDK_ReadAC97 can hold it while readStatusBytes takes it again.
     */
    static Object usbLock         = new Object() ;
    /**
     * Held around the native front-end queries and around the input and standard changes made by
     * set_inputsource and set_videostandard.
     */
    static Object frontendLock    = new Object() ;
    static Object videoOutLock    = new Object() ;
    /**
     * stop_ts_stream takes it to reset audioBufferFill, lastAudioTimestamp and frameCounter.
     */
    static Object audioBufferLock = new Object() ;
    private static Object sensorLock     = new Object() ;
    /**
     * Guards tsOutBuffer, tsBufferFill and the TS start flags; read_ts_data waits on it, and
     * packTsPackets, stop_ts_stream and capture_stop notify it.
     */
    static Object tsLock          = new Object() ;
    static Object audioLock       = new Object() ;
    /**
     * Monitor for the video ring: read_video_data waits on it while the indices are equal, and
     * capture_stop notifies it.
     */
    static Object videoLock       = new Object() ;
    /**
     * Monitor for the audio ring, used by read_audio_data and capture_stop in the same way as
     * videoLock.
     */
    static Object audioReadLock   = new Object() ;
    static Object sampleRateLock  = new Object() ;

    /**
     * Set by createAudioEncoder and dropped by resetEncoderState; read_ts_data flushes it whenever
     * a new TS stream starts.
     */
    MediaCodec audioEncoder ;

    /**
     * 0 until init reads the type byte; the color setters and read_cur_resolution do nothing while
     * it is 0.
     */
    int   sensorType = 0 ;
    int   inputSource = inputSource4 ;
    int   videoStandard = videoStandard1 ;
    /**
     * Read position in the video ring; equal read and write indices mean empty, which makes
     * read_video_data wait.
     */
    private int   videoReadIndex = 0 ;
    int   videoWriteIndex = 0 ;
    /**
     * Same scheme for the audio ring, wrapping at audioFrameCount.
     */
    private int   audioReadIndex = 0 ;
    int   audioWriteIndex = 0 ;

    boolean videoStandardFlag = false ;
    /**
     * Once true, setupSensor no longer forces sensorIt6604Ti5150 to inputSource4, so a chosen
     * input survives a stop and a new setup.
     */
    boolean inputSourceSet = false ;

    /**
     * Cleared by capture_stop and onBulkEndpointNotFound; readers woken while it is false return
     * zeros, and capture_start sets it again.
     */
    boolean  running = true ;
    private boolean  initFlag = false ;
    boolean  streamReady = false ;

    /**
     * True while read_ts_data waits on tsLock; packTsPackets and stop_ts_stream notify only when
     * it is set.
     */
    boolean  tsReaderWaiting = false ;
    boolean  videoReaderWaiting = false ;
    boolean  audioReaderWaiting = false ;
    boolean  audioWaiting = false ;

    /**
     * read_video_data reports it in slot 2 and then clears it, so each setting is reported once.
     */
    boolean videoKeyFrame = false ;

    /**
     * False makes the next read_ts_data reset the TS state and flush the encoder before reading.
     */
    boolean tsStarted = false ;
    boolean tsVideoStarted = false ;

    private CaptureThread  captureThread = null ;
    private UsbPollThread  pollThread = null ;
    private EncodeAACThread encoderThread = null ;

    /**
     * setupSensor starts one for three sensor types only if this is still null; capture_stop
     * interrupts it and sets it to null, so the next setup starts a new thread.
     */
    FrameSyncThread  frameSyncThread = null ;

    int tsWriteCount = 0 ;
    int audioBufferFill = 0 ;
    int tsBufferFill = 0 ;
    /**
     * 4-bit counter stamped into byte 3 of each TS packet; it is advanced before use, so the first
     * packet carries 1, and it wraps from 15 to 0.
     */
    private int   continuityCounter = 0 ;

    int frameCounter = 0 ;
    long lastVideoTimestamp = -1 ;
    long lastAudioTimestamp = -1 ;

    /**
     * capture_stop sets these buffers to null, and init makes all of them again, deciding by
     * videoOutBuffer alone.
     */
    byte videoOutBuffer[] = new byte[videoOutBufferSize] ;
    byte audioOutBuffer[] = new byte[audioBufferSize] ;
    byte tsOutBuffer[] = new byte[tsOutBufferSize] ;
    private byte  tsPacketBuffer[] = new byte[tsPacketSize] ;
    /**
     * read_video_data and read_audio_data return these same array objects on every call, so a
     * caller must copy the values before calling again.
     */
    private long   videoReadInfo[] = new long[4] ;
    private long   audioReadInfo[] = new long[2] ;

    /**
     * Cached values filled by init from the device, and changed by the setters only when a value
     * passes their range check.
     */
    private int brightness = 0 ;
    private int contrast = 0 ;
    private int saturation = 0 ;

    int frontendSampleRate = 0 ;

    /**
     * init makes the video slots; audio slots are made only by setupSensor, and only for some
     * sensor types.
     */
    VideoFrame[] videoFrames = new VideoFrame[videoFrameCount] ;
    AudioFrame[] audioFrames = new AudioFrame[audioFrameCount] ;

    //---------------------------------------------------------------------------------------------
    // MPEG-TS program association section (with CRC)
    //---------------------------------------------------------------------------------------------
    byte[] patSection = new byte[]
    {
    	0x00, (byte)0xB0, 0x0D, 0x00, 0x00, (byte)0xC1, 0x00, 0x00,
    	0x00, 0x01, (byte)0xE0, 0x10, 0x2D, 0x50, (byte)0x98, 0x1B
    } ;

    //---------------------------------------------------------------------------------------------
    // MPEG-TS program map section (with CRC)
    //---------------------------------------------------------------------------------------------
    byte[] pmtSection = new byte[]
    {
    	0x02, (byte)0xB0, 0x17, 0x00, 0x01, (byte)0xC1, 0x00, 0x00,
    	(byte)0xE0, 0x11, (byte)0xF0, 0x00, 0x1B, (byte)0xE0, 0x11, (byte)0xF0,
    	0x00, 0x0F, (byte)0xE0, 0x22, (byte)0xF0, 0x00, (byte)0xD7, (byte)0xB4,
    	(byte)0xCF, (byte)0xBC
    } ;

    //---------------------------------------------------------------------------------------------
    // H.264 access unit delimiter
    //---------------------------------------------------------------------------------------------
    byte[] accessUnitDelimiter = new byte[]
    {
    	0x00, 0x00, 0x00, 0x01, 0x09, 0x30
    } ;

    /**
     * These four scratch buffers are filled and read only while usbLock is held.
     */
    private byte readBuf1[] = new byte[1] ;
    private byte readBuf2[] = new byte[2] ;
    private byte writeBuf1[] = new byte[1] ;
    private byte writeBuf2[] = new byte[2] ;
    private int i2cBuf[] = new int[2] ;
    /**
     * Three bytes long, so i2cWriteBytes takes at most three data values; a larger length throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte i2cWriteBuf[] = new byte[3] ;
    /**
     * Only ever ORed with the same two flags, so from the first I2C write on it holds 68.
     */
    private int i2cControlFlags = 0 ;
    /**
     * Scratch for i2cReadByte: the address bytes for device 0xA0, the bytes sent, and the single
     * byte read back.
     */
    byte i2cAddressBuf[] = new byte[3] ;
    byte i2cTransferBuf[] = new byte[3] ;
    byte statusBuf[] = new byte[1] ;

    private UsbManager        usbManager ;
    UsbDevice          usbDevice ;
    /**
     * null until init opens the device, and again after cleanMemory; each transfer method checks
     * it and, when it is null, skips the transfer and returns 0.
     */
    UsbDeviceConnection usbConnection ;


    /**
     * Only stores the manager; no USB access happens until init, and the frame arrays start with
     * empty slots.
     */
    public GALNORIA(UsbManager usbManager)
    {
    	this.usbManager = usbManager ;
    	usbDevice = null ;
    	usbConnection = null ;
    	videoReadIndex = 0 ;
    	videoWriteIndex = 0 ;
    	captureThread = null ;
    	pollThread = null ;
    	running = true ;
    	initFlag = false ;
    	tsReaderWaiting = false ;
    	videoReaderWaiting = false ;
    }


	/**
	 * Writes the table to bridge registers as address, value pairs in order. Addresses such as
	 * 30747 and 31016 appear several times and are written each time, so the order decides what
	 * each register ends up holding.
	 */
	final void initHm1375Regs()
	{
    	int[] hm1375InitRegs = {
    		30752, 0, 30754, 0, 30738, 32, 30732, 0,
    		30780, 87, 30781, 0, 30782, 235, 30787, 2,
    		30788, 136, 30828, 244, 30829, 251, 30846, 34,
    		30847, 0, 30759, 20, 30830, 24, 30831, 246,
    		30840, 49, 30977, 66, 30978, 41, 30983, 4,
    		30989, 28, 31012, 20, 31013, 0, 31014, 19,
    		31015, 0, 31036, 181, 31037, 11, 31038, 0,
    		31044, 17, 31045, 0, 30737, 1, 30748, 0,
    		30749, 0, 30750, 64, 30751, 180, 30747, 1,
    		30747, 1, 31016, 20, 30738, 32, 30732, 0,
    		31016, 16, 31016, 2, 30764, 0, 30980, 79,
    		30981, 44, 30984, 16, 30985, 14, 30737, 16,
    		30747, 1, 30766, 128, 30839, 22, 30842, 10,
    		30982, 0, 31032, 192, 31033, 216, 31034, 167,
    		31035, 0, 31064, 5, 31065, 16, 31072, 73,
    		31073, 4, 31074, 109, 31075, 1, 31076, 154,
    		31077, 1, 31078, 2, 31079, 8, 30732, 16,
    		30738, 96, 31016, 0, 30789, 5, 31016, 28,
    		30736, 8, 30737, 0, 30766, 8, 30753, 8,
    		30752, 16, 30754, 16, 30740, 50, 30757, 2,
    		30758, 48, 30768, 0, 30769, 48, 30770, 0,
    		30771, 32, 30800, 14, 30759, 20, 30732, 16,
    		30738, 112, 30754, 16, 30752, 16, 0xFFFF, 0xFFFF
		};

		// The pair is tested before it is written, so the 0xFFFF, 0xFFFF end marker is never sent;
		// a table without it would run past its end and throw. writeRegister keeps only the low
		// byte of each value.
		for( int regIndex = 0 ; hm1375InitRegs[regIndex] != 0xFFFF || hm1375InitRegs[regIndex+1] != 0xFFFF ; regIndex += 2 )
		{
			writeRegister(hm1375InitRegs[regIndex], hm1375InitRegs[regIndex+1]) ;
		}
	}


	/**
	 * Same pair walk for another bridge table; setupSensor calls it for sensorOemId6 and
	 * sensorGv7601Spi when the chip ID reads 163. The value 14336 for address 50 is 0x3800, so the
	 * byte sent is 0x00.
	 */
	final void initOemId6Regs()
	{
    	int[] oemId6InitRegs = {
    		18, 32, 12, 0, 30780, 87, 128, 207,
    		67, 110, 68, 8, 30828, 120, 30829, 105,
    		30846, 34, 30847, 0, 39, 20, 30830, 120,
    		30831, 105, 30840, 79, 30977, 66, 30978, 41,
    		30983, 4, 30989, 28, 31012, 1, 31013, 0,
    		31014, 0, 31015, 0, 31036, 181, 31037, 11,
    		31038, 0, 31044, 17, 31045, 0, 17, 0,
    		17, 1, 28, 0, 29, 0, 30, 224,
    		31, 14, 27, 3, 18, 32, 30789, 0,
    		38, 0, 38, 32, 50, 14336, 30758, 32,
    		30764, 0, 30980, 119, 30981, 67, 30984, 224,
    		30985, 31, 17, 16, 30766, 128, 30842, 10,
    		30982, 132, 31016, 2, 30789, 0, 31016, 2,
    		30727, 1, 31032, 0, 31033, 45, 31034, 49,
    		31035, 1, 30839, 41, 31064, 208, 31065, 8,
    		31072, 202, 31073, 7, 31074, 144, 31075, 2,
    		31076, 225, 31077, 0, 31078, 104, 31079, 4,
    		31016, 18, 30727, 5, 31016, 16, 18, 112,
    		31016, 20, 31016, 28, 30789, 22, 30789, 23,
    		20, 50, 37, 2, 38, 32, 80, 14,
    		39, 20, 12, 16, 18, 112, 0xFFFF, 0xFFFF
     	};

    	for( int index = 0 ; oemId6InitRegs[index] != 0xFFFF || oemId6InitRegs[index+1] != 0xFFFF ; index += 2 )
    	{
    		writeRegister(oemId6InitRegs[index], oemId6InitRegs[index+1]) ;
    	}
	}


	/**
	 * Same pair walk for sensorCp8210, which setupSensor calls without any chip ID check. The
	 * value 8192 for address 50 is 0x2000, so writeRegister sends its low byte, 0x00.
	 */
	final void initCp8210Regs()
	{
    	int[] cp8210InitRegs = {
    		31016, 19, 18, 32, 30789, 22, 31016, 19,
    		31016, 19, 30780, 87, 128, 207, 67, 110,
    		68, 8, 30828, 120, 30829, 105, 30846, 34,
    		30847, 0, 39, 20, 30830, 120, 30831, 105,
    		30840, 79, 30977, 66, 30978, 41, 30983, 4,
    		30989, 28, 31012, 1, 31013, 0, 31014, 0,
    		31015, 0, 31036, 181, 31037, 11, 31038, 0,
    		31044, 17, 31045, 0, 17, 0, 17, 1,
    		27, 1, 27, 1, 30747, 1, 30747, 1,
    		28, 0, 29, 0, 30, 64, 31, 180,
    		31016, 19, 18, 32, 30789, 22, 31016, 19,
    		31016, 19, 38, 32, 38, 32, 50, 8192,
    		30758, 32, 30758, 32, 30764, 0, 30980, 79,
    		30981, 44, 30984, 16, 30985, 14, 17, 16,
    		30766, 128, 30842, 10, 30982, 0, 30842, 8,
    		30842, 24, 30789, 0, 30727, 1, 30839, 4,
    		31016, 18, 30727, 5, 31016, 16, 18, 112,
    		31016, 20, 31016, 28, 30789, 22, 30789, 23,
    		16, 8, 17, 0, 46, 8, 20, 50,
    		37, 2, 38, 32, 80, 14, 39, 20,
    		12, 16, 18, 112, 0xFFFF, 0xFFFF
    	};

    	for( int index = 0 ; cp8210InitRegs[index] != 0xFFFF || cp8210InitRegs[index+1] != 0xFFFF ; index += 2 )
    	{
    		writeRegister(cp8210InitRegs[index], cp8210InitRegs[index+1]) ;
    	}
	}


	/**
	 * Same pair walk; setupSensor runs it for sensorZa20s10 just before initZa20s10SensorRegs,
	 * once the chip ID reads 163. Addresses 64, 65 and 66 are written several times in a row, each
	 * write a separate control transfer in table order.
	 */
	final void initEncoderRegs()
	{
    	int[] encoderInitRegs = {
    		18, 32, 31016, 17, 31016, 19, 30780, 87,
    		128, 207, 30828, 120, 30829, 105, 30846, 34,
    		30847, 0, 39, 20, 30830, 120, 30831, 105,
    		30840, 79, 30977, 66, 30978, 41, 30983, 4,
    		30989, 28, 31012, 1, 31013, 0, 31014, 0,
    		31015, 0, 31036, 181, 31037, 11, 31038, 0,
    		31044, 17, 31045, 0, 144, 40, 128, 207,
    		122, 24, 15, 12, 46, 128, 17, 16,
    		17, 17, 30747, 3, 28, 0, 29, 0,
    		30, 224, 31, 14, 31016, 19, 18, 32,
    		30789, 22, 31016, 19, 31016, 19, 38, 32,
    		38, 32, 50, 14336, 30758, 32, 30758, 32,
    		30764, 0, 30980, 119, 30981, 67, 30984, 224,
    		30985, 31, 17, 16, 30766, 128, 30842, 11,
    		30982, 132, 30842, 8, 30842, 24, 30789, 0,
    		30727, 1, 31032, 0, 31033, 45, 31034, 49,
    		31035, 1, 30839, 8, 31064, 208, 31065, 8,
    		31072, 202, 31073, 7, 31074, 132, 31075, 0,
    		31076, 225, 31077, 0, 31078, 104, 31079, 4,
    		31016, 18, 30727, 5, 31016, 16, 18, 112,
    		31016, 20, 31016, 28, 129, 127, 129, 255,
    		30789, 22, 30789, 23, 64, 72, 65, 0,
    		66, 14, 64, 0, 65, 0, 66, 28,
    		64, 0, 65, 0, 66, 2, 68, 8,
    		16, 74, 33, 8, 32, 16, 34, 16,
    		20, 50, 37, 2, 38, 32, 80, 14,
    		39, 20, 12, 16, 18, 112, 0xFFFF, 0xFFFF
    	};

    	for( int index = 0 ; encoderInitRegs[index] != 0xFFFF || encoderInitRegs[index+1] != 0xFFFF ; index += 2 )
    	{
    		writeRegister(encoderInitRegs[index], encoderInitRegs[index+1]) ;
    	}
	}


	//-----------------------------------------------------------------------
	// HM1375 sensor registers (16-bit address) written over I2C device 0x48
	//-----------------------------------------------------------------------
	final void initHm1375SensorRegs()
	{
		// Scratch for one three-byte I2C write: address high byte, address low byte, then the
		// value's low byte.
		int[] data = new int[3] ;
    	int[] sensorRegs = {
    		34, 0, 12, 4, 6, 12, 10, 32,
    		15, 24, 18, 1, 19, 2, 21, 1,
    		22, 0, 24, 0, 29, 64, 32, 16,
    		35, 67, 36, 32, 37, 0, 38, 111,
    		39, 48, 40, 1, 46, 14, 48, 0,
    		52, 14, 53, 1, 54, 0, 56, 2,
    		57, 1, 58, 1, 59, 255, 60, 255,
    		61, 64, 63, 20, 64, 16, 68, 7,
    		69, 37, 72, 127, 78, 255, 112, 0,
    		113, 79, 114, 0, 115, 48, 116, 19,
    		117, 64, 118, 36, 120, 15, 122, 5,
    		123, 242, 124, 16, 128, 201, 129, 0,
    		130, 40, 131, 176, 132, 112, 134, 62,
    		135, 112, 136, 17, 137, 60, 138, 135,
    		141, 100, 144, 7, 145, 9, 146, 12,
    		147, 12, 148, 12, 149, 12, 150, 1,
    		151, 0, 152, 4, 153, 8, 154, 12,
    		288, 55, 289, 129, 290, 235, 291, 41,
    		292, 80, 293, 222, 294, 177, 317, 15,
    		318, 15, 319, 15, 320, 20, 321, 10,
    		322, 20, 323, 10, 324, 8, 325, 4,
    		326, 40, 327, 60, 328, 40, 329, 60,
    		330, 150, 331, 200, 336, 20, 337, 48,
    		338, 84, 339, 112, 340, 20, 341, 48,
    		342, 84, 343, 112, 344, 20, 345, 48,
    		346, 84, 347, 112, 348, 48, 349, 0,
    		472, 32, 473, 8, 474, 32, 475, 8,
    		476, 32, 477, 8, 478, 32, 479, 8,
    		480, 32, 481, 8, 482, 255, 483, 0,
    		484, 16, 485, 16, 486, 2, 487, 16,
    		488, 16, 489, 16, 490, 16, 492, 250,
    		491, 16, 544, 240, 545, 160, 546, 0,
    		547, 128, 548, 128, 549, 0, 550, 128,
    		551, 128, 552, 0, 553, 128, 554, 128,
    		555, 0, 556, 128, 557, 18, 558, 16,
    		559, 18, 560, 16, 561, 18, 562, 16,
    		563, 18, 564, 16, 565, 128, 566, 2,
    		567, 128, 568, 2, 569, 128, 570, 2,
    		571, 128, 572, 2, 573, 0, 574, 2,
    		575, 0, 576, 2, 577, 0, 578, 2,
    		579, 0, 580, 2, 593, 16, 640, 0,
    		641, 65, 642, 0, 643, 109, 644, 0,
    		645, 188, 646, 1, 647, 69, 648, 1,
    		649, 123, 650, 1, 651, 172, 652, 1,
    		653, 210, 654, 1, 655, 246, 656, 2,
    		657, 22, 658, 2, 659, 53, 660, 2,
    		661, 110, 662, 2, 663, 162, 664, 2,
    		665, 255, 666, 3, 667, 81, 668, 3,
    		669, 155, 670, 0, 671, 133, 704, 128,
    		705, 1, 706, 113, 707, 4, 708, 15,
    		709, 4, 710, 61, 711, 4, 712, 148,
    		713, 1, 714, 87, 715, 4, 716, 15,
    		717, 4, 718, 143, 719, 4, 720, 158,
    		721, 1, 736, 6, 737, 192, 738, 224,
    		752, 72, 753, 1, 754, 50, 755, 4,
    		756, 22, 757, 4, 758, 82, 759, 4,
    		760, 170, 761, 1, 762, 88, 763, 4,
    		764, 86, 765, 4, 766, 221, 767, 4,
    		768, 51, 769, 2, 804, 0, 805, 1,
    		819, 134, 820, 0, 821, 134, 832, 64,
    		833, 68, 834, 74, 835, 43, 836, 148,
    		837, 63, 838, 142, 839, 81, 840, 117,
    		841, 92, 842, 106, 843, 104, 844, 94,
    		848, 124, 849, 120, 850, 8, 851, 4,
    		852, 128, 853, 154, 854, 204, 855, 255,
    		856, 255, 858, 255, 859, 0, 860, 112,
    		861, 128, 863, 160, 1160, 48, 864, 223,
    		865, 0, 866, 255, 867, 3, 868, 255,
    		891, 17, 892, 30, 896, 255, 899, 80,
    		906, 100, 907, 100, 910, 60, 913, 42,
    		915, 30, 916, 100, 917, 35, 920, 3,
    		921, 69, 922, 6, 923, 139, 924, 13,
    		925, 22, 926, 10, 927, 16, 928, 16,
    		929, 229, 930, 6, 932, 24, 933, 72,
    		934, 45, 935, 120, 940, 90, 941, 15,
    		942, 127, 943, 4, 944, 53, 945, 20,
    		879, 4, 880, 10, 881, 4, 882, 16,
    		883, 64, 884, 32, 885, 4, 886, 0,
    		887, 8, 888, 8, 889, 4, 890, 8,
    		1056, 0, 1057, 0, 1058, 0, 1059, 132,
    		1072, 16, 1073, 96, 1074, 16, 1075, 32,
    		1076, 0, 1077, 48, 1078, 0, 1104, 253,
    		1105, 216, 1106, 160, 1107, 80, 1108, 0,
    		1113, 4, 1114, 0, 1115, 48, 1116, 1,
    		1117, 112, 1120, 0, 1121, 0, 1122, 0,
    		1125, 134, 1126, 132, 1144, 0, 1152, 96,
    		1153, 6, 1154, 12, 1200, 76, 1201, 134,
    		1202, 0, 1203, 24, 1204, 0, 1205, 0,
    		1206, 48, 1207, 0, 1208, 0, 1209, 16,
    		1210, 0, 1211, 0, 1213, 0, 1232, 86,
    		1238, 48, 1245, 16, 1241, 22, 1235, 24,
    		1344, 1, 1345, 6, 1346, 1, 1347, 59,
    		1408, 80, 1409, 48, 1410, 45, 1411, 22,
    		1412, 30, 1413, 15, 1414, 8, 1415, 16,
    		1424, 16, 1425, 16, 1426, 5, 1427, 5,
    		1428, 4, 1429, 6, 1456, 4, 1457, 0,
    		1508, 2, 1509, 0, 1510, 129, 1511, 2,
    		1512, 9, 1513, 0, 1514, 232, 1515, 1,
    		1638, 2, 1639, 224, 1663, 25, 1660, 0,
    		1661, 0, 1666, 0, 1667, 0, 1672, 0,
    		1673, 0, 1678, 0, 1679, 0, 1685, 0,
    		1684, 0, 1687, 25, 1691, 0, 1692, 32,
    		1824, 0, 1829, 106, 1830, 3, 1835, 100,
    		1836, 100, 1837, 32, 1838, 130, 1839, 8,
    		2048, 22, 2049, 79, 2050, 0, 2051, 104,
    		2052, 1, 2053, 40, 2054, 16, 2056, 29,
    		2057, 24, 2058, 16, 2059, 7, 2061, 15,
    		2062, 15, 2064, 0, 2065, 8, 2066, 32,
    		2135, 10, 2136, 4, 2137, 1, 2138, 4,
    		2139, 24, 2140, 3, 2141, 127, 2142, 4,
    		2143, 0, 2144, 3, 2145, 127, 2146, 4,
    		2147, 0, 2148, 2, 2149, 127, 2150, 1,
    		2151, 0, 2152, 64, 2153, 1, 2154, 0,
    		2155, 64, 2156, 1, 2157, 0, 2158, 64,
    		2160, 0, 2161, 20, 2162, 1, 2163, 32,
    		2164, 0, 2165, 20, 2166, 0, 2167, 236,
    		2069, 0, 2070, 76, 2071, 0, 2072, 123,
    		2073, 0, 2074, 202, 2075, 1, 2076, 62,
    		2077, 1, 2078, 119, 2079, 1, 2080, 170,
    		2081, 1, 2082, 206, 2083, 1, 2084, 238,
    		2085, 2, 2086, 22, 2087, 2, 2088, 51,
    		2089, 2, 2090, 101, 2091, 2, 2092, 145,
    		2093, 2, 2094, 220, 2095, 3, 2096, 40,
    		2097, 3, 2098, 116, 2099, 3, 2100, 255,
    		2178, 0, 2179, 62, 2180, 0, 2181, 112,
    		2182, 0, 2183, 184, 2184, 1, 2185, 40,
    		2186, 1, 2187, 91, 2188, 1, 2189, 138,
    		2190, 1, 2191, 177, 2192, 1, 2193, 217,
    		2194, 1, 2195, 238, 2196, 2, 2197, 15,
    		2198, 2, 2199, 76, 2200, 2, 2201, 116,
    		2202, 2, 2203, 195, 2204, 3, 2205, 15,
    		2206, 3, 2207, 87, 2208, 3, 2209, 255,
    		256, 1, 257, 1, 0, 1, 44, 0,
    		5, 1, 6, 8, 10, 0, 37, 0,
    		38, 108, 69, 53, 112, 34, 113, 63,
    		114, 34, 122, 6, 123, 20, 132, 96,
    		478, 80, 480, 80, 482, 80, 492, 40,
    		544, 0, 565, 136, 566, 2, 567, 136,
    		568, 2, 569, 136, 570, 2, 571, 136,
    		572, 2, 573, 4, 574, 2, 575, 4,
    		576, 2, 577, 4, 578, 2, 579, 4,
    		580, 2, 882, 0, 1125, 134, 1344, 0,
    		1345, 208, 1346, 0, 1347, 250, 1508, 8,
    		1509, 0, 1510, 7, 1511, 5, 1512, 10,
    		1513, 0, 1514, 217, 1515, 2, 1692, 48,
    		2049, 48, 2136, 48, 2137, 1, 2138, 3,
    		2139, 232, 2140, 3, 2141, 127, 2142, 3,
    		2143, 232, 2144, 3, 2145, 127, 2146, 3,
    		2147, 232, 2148, 0, 0xFFFF, 0xFF
    	};

    	// Before the table, bridge register 15 gets 11, register 128 gets register 132's value
    	// with bit 3 set, register 144 gets its own value with bit 3 set, and 128 then gets 76,
    	// with 10 ms pauses between the steps.
    	writeRegister(15, 11) ;
    	try {Thread.sleep(10) ;} catch (InterruptedException e) {e.printStackTrace();}
    	int value = readRegister(132) & 0xff ;
    	try {Thread.sleep(10) ;} catch (InterruptedException e) {e.printStackTrace();}
    	writeRegister(128, value | 8) ;
    	int value2 = readRegister(144) & 0xff ;
    	try {Thread.sleep(10) ;} catch (InterruptedException e) {e.printStackTrace();}
    	writeRegister(144, value2 | 8) ;
    	try {Thread.sleep(10) ;} catch (InterruptedException e) {e.printStackTrace();}
    	writeRegister(128, 76) ;
    	try {Thread.sleep(10) ;} catch (InterruptedException e) {e.printStackTrace();}
    	// The value read here is not used.
    	readRegister(132) ;

    	// Here the end pair is 0xFFFF, 0xFF, so the check must match that exact pair. Entry 288,
    	// 55 goes to device 72 as 0x01, 0x20, 0x37.
    	for( int index = 0 ; sensorRegs[index] != 0xFFFF || sensorRegs[index+1] != 0xFF ; index += 2 )
    	{
    		data[0] = (sensorRegs[index] & 0xFF00) >> 8 ;
    		data[1] = sensorRegs[index] & 0xFF ;
    		data[2] = sensorRegs[index+1] & 0xFF ;
    		i2cWriteBytes(72, 3, data) ;
    	}
	}


	//-----------------------------------------------------------------------
	// ZA20S10 registers (8-bit address) written over I2C device 0x8A
	//-----------------------------------------------------------------------
	final void initZa20s10SensorRegs()
	{
    	// Pairs of 8-bit address and value sent in order; a 0xFF, 0xFF pair ends the list, so no
    	// real entry may use that exact pair.
    	int[] sensorRegs = {
    		0, 0, 13, 2, 14, 8, 216, 232,
    		19, 17, 26, 215, 27, 52, 28, 16,
    		30, 3, 35, 217, 150, 8, 159, 192,
    		208, 85, 210, 42, 211, 12, 212, 41,
    		213, 11, 214, 200, 215, 178, 220, 136,
    		221, 240, 222, 140, 43, 1, 45, 241,
    		71, 0, 72, 0, 73, 0, 74, 203,
    		75, 0, 76, 210, 77, 8, 78, 151,
    		79, 0, 80, 0, 81, 0, 82, 10,
    		83, 0, 84, 2, 85, 0, 86, 205,
    		87, 0, 88, 85, 89, 0, 90, 125,
    		91, 0, 92, 0, 93, 0, 94, 201,
    		95, 8, 96, 37, 97, 8, 98, 127,
    		99, 0, 100, 4, 101, 0, 102, 82,
    		103, 8, 104, 42, 105, 8, 106, 122,
    		107, 0, 108, 207, 109, 7, 110, 138,
    		111, 0, 112, 207, 113, 7, 114, 138,
    		115, 0, 116, 210, 117, 7, 118, 134,
    		123, 8, 124, 122, 125, 8, 126, 132,
    		127, 8, 128, 52, 129, 8, 130, 102,
    		135, 0, 136, 100, 137, 0, 138, 120,
    		140, 0, 141, 210, 142, 7, 143, 134,
    		144, 0, 145, 34, 40, 0, 41, 6,
    		42, 0, 43, 188, 44, 8, 45, 68,
    		48, 0, 49, 190, 160, 0, 161, 43,
    		166, 0, 167, 175, 185, 0, 186, 35,
    		12, 1, 172, 0, 173, 16, 178, 0,
    		32, 150, 180, 1, 33, 3, 0, 1,
    		2, 82, 19, 17, 1, 218, 2, 82,
    		5, 248, 6, 160, 7, 244, 9, 23,
    		10, 18, 11, 3, 19, 17, 62, 128,
    		63, 129, 64, 129, 65, 130, 66, 131,
    		67, 133, 68, 134, 69, 135, 70, 137,
    		71, 138, 72, 140, 73, 142, 74, 144,
    		75, 146, 76, 148, 77, 150, 78, 152,
    		79, 155, 80, 157, 81, 159, 82, 161,
    		83, 164, 84, 167, 85, 169, 86, 172,
    		87, 175, 88, 178, 89, 183, 90, 188,
    		91, 191, 92, 197, 93, 204, 94, 214,
    		95, 59, 96, 13, 97, 191, 98, 12,
    		99, 62, 158, 155, 159, 128, 160, 196,
    		178, 0, 179, 128, 180, 0, 181, 128,
    		182, 0, 183, 0, 184, 0, 185, 0,
    		186, 0, 187, 128, 188, 0, 189, 128,
    		191, 16, 192, 64, 193, 16, 194, 1,
    		195, 8, 196, 0, 197, 16, 198, 0,
    		199, 128, 200, 64, 12, 200, 201, 64,
    		202, 2, 212, 0, 213, 0, 214, 3,
    		215, 255, 216, 0, 217, 8, 218, 0,
    		219, 16, 220, 0, 221, 0, 222, 32,
    		226, 128, 227, 32, 228, 32, 229, 0,
    		230, 0, 231, 0, 232, 0, 233, 0,
    		234, 0, 235, 4, 236, 0, 237, 160,
    		238, 128, 239, 0, 240, 23, 241, 72,
    		242, 0, 243, 46, 244, 144, 245, 32,
    		246, 48, 247, 32, 248, 80, 249, 32,
    		250, 0, 251, 0, 252, 32, 253, 0,
    		254, 0, 0, 2, 22, 0, 23, 11,
    		24, 19, 25, 29, 26, 37, 27, 52,
    		28, 64, 29, 86, 30, 105, 31, 137,
    		32, 165, 33, 190, 34, 214, 35, 235,
    		36, 128, 37, 8, 38, 0, 39, 12,
    		40, 0, 41, 128, 42, 128, 43, 0,
    		44, 4, 45, 8, 46, 12, 47, 16,
    		48, 24, 49, 32, 50, 48, 51, 64,
    		52, 96, 53, 128, 54, 160, 55, 192,
    		56, 224, 57, 64, 58, 64, 59, 64,
    		60, 64, 61, 64, 62, 64, 63, 64,
    		64, 32, 65, 32, 66, 0, 160, 32,
    		161, 0, 162, 80, 163, 0, 164, 80,
    		165, 0, 166, 8, 167, 0, 168, 12,
    		169, 0, 170, 0, 171, 32, 172, 16,
    		173, 80, 174, 0, 175, 128, 176, 0,
    		177, 1, 178, 0, 179, 2, 180, 0,
    		181, 128, 182, 8, 183, 0, 184, 16,
    		185, 0, 186, 0, 187, 0, 188, 2,
    		189, 2, 190, 4, 191, 7, 192, 17,
    		193, 4, 194, 6, 195, 9, 196, 13,
    		197, 19, 198, 28, 199, 6, 200, 9,
    		201, 12, 202, 18, 203, 25, 204, 36,
    		205, 7, 206, 11, 207, 15, 208, 21,
    		209, 30, 210, 43, 211, 9, 212, 12,
    		213, 17, 214, 25, 215, 35, 216, 49,
    		217, 0, 218, 2, 219, 2, 220, 4,
    		221, 7, 222, 17, 223, 4, 224, 6,
    		225, 9, 226, 13, 227, 19, 228, 28,
    		229, 6, 230, 9, 231, 12, 232, 18,
    		233, 25, 234, 36, 235, 7, 236, 11,
    		237, 15, 238, 21, 239, 30, 240, 43,
    		241, 7, 242, 11, 243, 15, 244, 21,
    		245, 30, 246, 43, 248, 18, 249, 48,
    		252, 2, 253, 16, 0, 3, 76, 4,
    		77, 100, 78, 4, 79, 100, 80, 4,
    		81, 100, 82, 0, 83, 70, 84, 64,
    		85, 0, 86, 140, 87, 128, 88, 0,
    		89, 0, 90, 12, 44, 28, 45, 222,
    		46, 0, 74, 224, 1, 0, 2, 0,
    		3, 7, 4, 126, 5, 0, 6, 0,
    		7, 4, 8, 55, 9, 1, 10, 127,
    		11, 5, 12, 255, 13, 0, 14, 215,
    		15, 3, 16, 95, 17, 2, 18, 255,
    		19, 4, 20, 127, 21, 1, 22, 175,
    		23, 2, 24, 135, 36, 8, 37, 8,
    		38, 68, 39, 68, 40, 8, 41, 8,
    		42, 68, 43, 68, 33, 210, 47, 4,
    		48, 0, 49, 16, 50, 0, 51, 144,
    		52, 112, 53, 96, 54, 64, 55, 5,
    		56, 10, 57, 20, 58, 32, 60, 128,
    		62, 8, 63, 8, 64, 8, 66, 8,
    		67, 3, 76, 4, 77, 100, 78, 4,
    		79, 100, 80, 4, 81, 100, 82, 0,
    		83, 70, 84, 64, 85, 0, 86, 140,
    		87, 128, 118, 79, 119, 73, 120, 69,
    		121, 67, 122, 64, 123, 64, 124, 58,
    		125, 54, 126, 50, 127, 47, 128, 47,
    		129, 41, 130, 37, 131, 34, 132, 32,
    		133, 32, 134, 26, 135, 22, 136, 18,
    		137, 16, 138, 16, 139, 10, 140, 5,
    		141, 2, 142, 0, 145, 1, 146, 25,
    		147, 0, 148, 1, 149, 81, 150, 0,
    		151, 161, 0, 4, 65, 230, 66, 21,
    		67, 16, 68, 128, 1, 1, 2, 0,
    		3, 6, 4, 127, 5, 1, 6, 0,
    		7, 3, 8, 55, 9, 0, 10, 0,
    		11, 7, 12, 127, 13, 0, 14, 0,
    		15, 4, 16, 55, 17, 48, 18, 255,
    		19, 0, 20, 0, 21, 0, 22, 255,
    		23, 255, 24, 255, 25, 60, 26, 16,
    		27, 4, 28, 0, 29, 16, 30, 0,
    		31, 0, 32, 255, 33, 66, 34, 53,
    		35, 44, 36, 96, 37, 95, 38, 48,
    		39, 57, 40, 51, 41, 2, 42, 5,
    		43, 7, 44, 10, 45, 2, 46, 5,
    		47, 7, 48, 10, 49, 2, 50, 5,
    		51, 7, 52, 10, 53, 1, 54, 106,
    		55, 0, 56, 99, 57, 134, 58, 66,
    		59, 32, 60, 240, 61, 10, 62, 10,
    		63, 10, 64, 10, 69, 16, 70, 16,
    		71, 12, 72, 0, 73, 16, 74, 0,
    		75, 16, 91, 3, 92, 3, 93, 3,
    		94, 3, 95, 5, 96, 1, 97, 3,
    		98, 5, 99, 1, 101, 8, 112, 128,
    		113, 128, 128, 85, 129, 44, 130, 85,
    		131, 44, 132, 85, 133, 44, 134, 85,
    		135, 44, 136, 85, 137, 44, 138, 85,
    		139, 44, 140, 85, 141, 44, 142, 85,
    		143, 44, 144, 1, 145, 0, 146, 16,
    		147, 0, 148, 85, 149, 44, 150, 86,
    		151, 44, 152, 128, 153, 128, 0, 6,
    		220, 16, 221, 0, 214, 12, 215, 16,
    		216, 24, 217, 32, 218, 48, 0, 7,
    		1, 28, 2, 4, 3, 254, 4, 33,
    		5, 33, 6, 5, 7, 6, 8, 36,
    		9, 32, 10, 0, 11, 5, 12, 28,
    		13, 25, 14, 6, 15, 254, 16, 33,
    		17, 25, 18, 6, 19, 13, 20, 38,
    		21, 25, 22, 5, 23, 11, 24, 23,
    		25, 0, 26, 163, 27, 64, 28, 44,
    		29, 67, 30, 40, 31, 128, 32, 163,
    		33, 192, 34, 44, 35, 195, 36, 40,
    		37, 5, 147, 54, 148, 85, 149, 96,
    		150, 115, 151, 85, 152, 255, 153, 104,
    		154, 53, 155, 25, 156, 85, 157, 255,
    		158, 104, 159, 53, 160, 25, 161, 0,
    		162, 101, 163, 73, 164, 70, 165, 51,
    		166, 192, 167, 122, 168, 2, 169, 32,
    		170, 43, 171, 16, 172, 207, 173, 12,
    		174, 240, 175, 248, 176, 16, 177, 207,
    		178, 12, 179, 240, 180, 248, 222, 3,
    		223, 1, 227, 1, 228, 128, 231, 6,
    		232, 164, 235, 16, 236, 0, 237, 0,
    		238, 70, 239, 64, 240, 128, 241, 16,
    		242, 0, 243, 128, 0xFF, 0xFF
    	};

    	int[] pair = new int[2] ;
    	// Each pair becomes one two-byte I2C write to device 138, in table order; repeated
    	// addresses are sent again every time they occur.
    	for( int index = 0 ; sensorRegs[index] != 0xFF || sensorRegs[index+1] != 0xFF ; index += 2 )
    	{
    		pair[0] = sensorRegs[index] & 0xff ;
    		pair[1] = sensorRegs[index+1] & 0xff ;
    		i2cWriteBytes(138, 2, pair) ;
    	}
	}


	/**
	 * Native methods resolved from the library loaded in the static block; each call passes the
	 * current sensorType, and most also the input.
	 */
	final native int OEMSDK_capturestart(int sensorType, int inputSource) ;
	private native boolean  OEMSDK_frontend_ishdcpon(int sensorType, int inputSource) ;
	private native boolean OEMSDK_frontend_islocked(int sensorType, int inputSource) ;
	final native int OEMSDK_get_audiosamplerate(int sensorType, int inputSource) ;
	private native int OEMSDK_get_videoframerate(int sensorType, int inputSource) ;
	private native int OEMSDK_init() ;
	final native int OEMSDK_inputsource(int sensorType, int inputSource) ;
	private native int OEMSDK_read_videostandard(int sensorType, int inputSource) ;
	private native boolean OEMSDK_setup_scaler(int sensorType, int cxValue, int cyValue) ;
	final native boolean OEMSDK_timer() ;
	final native int OEMSDK_videostandard(int sensorType, int inputSource, int videoStandard, boolean videoStandardFlag) ;


	/**
	 * Sends an I2C read request through the bridge and returns the one byte the device reports
	 * back, or 0 when length is not positive or there is no connection. Device 0xA0 gets the
	 * two-byte address registerAddress + 100, high byte first; any other device gets the low byte
	 * of registerAddress.
	 */
	private byte i2cReadByte(int deviceAddress, int length, int registerAddress)
	{
		byte value = 0x00 ;

		synchronized( regLock )
		{
			if( length > 0 )
			{
	    		if( deviceAddress != 0xA0)
	    		{
	    			// For devices other than 0xA0, register 6 gets 68, the mode and speed flags
	    			// together.
	    			writeRegister(6, i2cModeFlag | i2cSpeedFlag) ;
	    			i2cTransferBuf[0] = (byte) registerAddress ;
	    			synchronized( usbLock)
	    			{
	    				if( usbConnection == null ) return value ;
	    				// The first transfer sends the address bytes host to device; the second,
	    				// request type 192, reads one byte from the device into statusBuf, and
	    				// that byte becomes the result.
	    				usbConnection.controlTransfer(64, i2cRequest, 0, deviceAddress, i2cTransferBuf, length, 100) ;
	    				usbConnection.controlTransfer(192, i2cRequest, 0, deviceAddress, statusBuf, 1, 100) ;
	    			}
	    		}
	    		else
	    		{
	    			// Operator precedence makes this (reg6 & 0xFB) | 64: bit 2 is cleared and the
	    			// mode flag set, with register 6's other bits kept.
	    			writeRegister(6, readRegister(6) & 0xFB | i2cModeFlag) ;
	    			// Example: registerAddress 0x28 gives 140 = 0x008C, sent as 0x00 then 0x8C
	    			// when length is 2; with length 1 only the 0x00 byte goes out.
	    			int address = registerAddress + 100 ;
	    			i2cAddressBuf[0] = (byte) ((0xFF00 & address) >> 8) ;
	    			i2cAddressBuf[1] = (byte) (address & 0x00FF) ;
	    			for( int index = 0 ; index < length ; index++)
	    			{
	    				i2cTransferBuf[index] = i2cAddressBuf[index] ;
	    			}
	    			synchronized( usbLock)
	    			{
	    				if( usbConnection == null ) return value ;
	    				usbConnection.controlTransfer(64, i2cRequest, 0, deviceAddress, i2cTransferBuf, length, 100) ;
	    				usbConnection.controlTransfer(192, i2cRequest, 0, deviceAddress, statusBuf, 1, 100) ;
	    			}
	    		}

	        	value = statusBuf[0] ;
			}
		}

    	return value ;
    }


	/**
	 * Read-modify-write that sets bits and returns writeRegister's result. Example: register
	 * 0x7928 reading 0x13 with regValue 0x08 is written back as 0x1B.
	 */
	private int setRegBits(int address, int regValue)
	{
		return writeRegister(address, readRegister(address) & 0x00FF | regValue) ;
	}


    /**
     * Sends up to three data bytes to an I2C device as one vendor write, each int cut to its low
     * byte. Returns the number of bytes transferred, a negative value on failure, or 0 when length
     * is not positive or there is no connection.
     */
    private int i2cWriteBytes(int deviceAddress, int length, int[] data)
    {
    	int result = 0x00 ;

    	synchronized( regLock )
    	{
	    	if( length > 0)
	    	{
	    		for( int index = 0 ; index < length ; index++)
	    		{
	    			i2cWriteBuf[index] = (byte) data[index] ;
	    		}
	    		i2cControlFlags = i2cControlFlags | i2cModeFlag | i2cSpeedFlag ;
	    		writeRegister(6, i2cControlFlags) ;

	    		synchronized( usbLock)
	    		{
	    			if( usbConnection == null ) return result ;
	    			// Nothing is read back here, unlike in i2cReadByte.
	    			result = usbConnection.controlTransfer(64, i2cRequest, 0, deviceAddress, i2cWriteBuf, length, 100) ;
	    			return result ;
	    		}
	    	}
    	}

    	return result ;
    }


    //-----------------------------------------------------------------------------------
    // Builds a PES header (audio stream 0xC0, PTS only) followed by the payload
    //-----------------------------------------------------------------------------------
    static int translateADTStoHeader(byte[] packet, byte[] payload, int length, long pts)
    {
    	// packet must hold at least length + 14 bytes; it is zeroed first, so any header bit not
    	// set below reads 0.
    	Arrays.fill(packet, (byte)0) ;
    	packet[0] = 0 ;
    	packet[1] = 0 ;
    	packet[2] = 1 ;
    	packet[3] = (byte)0xC0 ;
    	// The length field counts everything after it: 3 flag and header-length bytes, 5 PTS bytes
    	// and the payload, hence length + 8. A 100-byte payload gives 0x00, 0x6C.
    	packet[4] = (byte) ((length + 8 & 0xff00) >> 8) ;
    	packet[5] = (byte) (length + 8 & 0xff) ;
    	// Byte 7 at 0x80 declares a PTS without DTS, matching the 5 header bytes that byte 8
    	// announces.
    	packet[6] = (byte)0x84 ;
    	packet[7] = (byte)0x80 ;
    	packet[8] = 5 ;
    	// The 33-bit PTS is spread over bytes 9 to 13 with marker bits set to 1: bits 0-6 and
    	// 15-21 are shifted up past a marker, while bits 7-14 and 22-29 fill whole bytes. Example:
    	// pts 1920 gives 0x21, 0x00, 0x01, 0x0F, 0x01.
    	packet[13] = (byte) (((0x7fL & pts) << 1) + 1L) ;
    	packet[12] = (byte) (pts >> 7) ;
    	packet[11] = (byte) (((pts >> 15 & 0x7fL) << 1) + 1L) ;
    	packet[10] = (byte) (pts >> 22) ;
    	packet[9] = (byte) (pts >> 29 | 0x21L) ;
    	System.arraycopy(payload, 0, packet, 14, length) ;
    	// Returns header plus payload length, 114 for a 100-byte payload.
    	return length + 14 ;
    }


    /**
     * Only sensorIt6604Ti5150 is affected; for any other type the call does nothing. The parameter
     * shadows the inputSource field, which is neither read nor changed here.
     */
    final void switchInputForSensor(int inputSource)
    {
    	int data[] = new int[2] ;

    	if( sensorType == sensorIt6604Ti5150)
    	{
    		// Input 4 and any input other than 0 and 3 take the same single step: register 0x80
    		// gets register 0x84's value masked with 0x1D, then a 100 ms pause.
    		if( inputSource == inputSource4)
    		{
    			writeRegister(0x0080, readRegister(0x0084) & 0x1D) ;
    	        try {Thread.sleep(100) ;} catch (InterruptedException e) {e.printStackTrace();}
    		}
    		else if( inputSource != inputSource0 && inputSource != inputSource3)
    		{
    			writeRegister(0x0080, readRegister(0x0084) & 0x1D) ;
    	        try {Thread.sleep(100) ;} catch (InterruptedException e) {e.printStackTrace();}
    		}
    		else
    		{
    			// Inputs 0 and 3 toggle register 0x80 between 0x1D and 0x1F several times with 100
    			// to 200 ms pauses, and write 0x89, 0xFF to I2C device 0x90 between toggles; the
    			// value read from 0x84 is not used.
    			writeRegister(0x0080, 0x00DD) ;
    	        try {Thread.sleep(100) ;} catch (InterruptedException e) {e.printStackTrace();}
    	        readRegister(0x0084) ;
    	        writeRegister(0x0080, 0x001F) ;
    	        try {Thread.sleep(100) ;} catch (InterruptedException e) {e.printStackTrace();}
    	        writeRegister(0x0080, 0x001D) ;
    	        try {Thread.sleep(200) ;} catch (InterruptedException e) {e.printStackTrace();}
    	        writeRegister(0x0080, 0x001F) ;
    	        try {Thread.sleep(100) ;} catch (InterruptedException e) {e.printStackTrace();}
    	        data[0] = 0x0089 ;
    	        data[1] = 0x00FF ;
    	        i2cWriteBytes(0x0090, 2, data) ;
    	        writeRegister(0x0080, 0x001D) ;
    	        try {Thread.sleep(200) ;} catch (InterruptedException e) {e.printStackTrace();}
    	        writeRegister(0x0080, 0x001F) ;
    	        try {Thread.sleep(100) ;} catch (InterruptedException e) {e.printStackTrace();}
    		}
    	}
    }


    //-----------------------------------------------------------------------------------
    // Fills a 7-byte ADTS header (AAC LC, stereo, 44.1 kHz or 48 kHz)
    //-----------------------------------------------------------------------------------
    static void OEMSDK_add_adts_header(int sampleRate, byte[] header, int length)
    {
    	// The frame length includes the 7 header bytes. Example: length 371 gives 378 = 0x17A,
    	// split into highBits 0, middleBits 47 and lowBits 64, so bytes 3 to 5 become 0x80, 0x2F,
    	// 0x40.
    	int frameLength = length + 7 ;
    	int lowBits = (frameLength & 7) << 5 ;
    	int middleBits = (frameLength & 0xffff) >> 3 ;
    	// highBits takes bits 11-12 of the 13-bit length, middleBits bits 3-10 after the byte
    	// cast, and lowBits bits 0-2 moved to the top of byte 5; lengths above 8191 lose their
    	// upper bits.
    	int highBits = (frameLength & 0x1800) >> 11 ;
    	header[0] = (byte)0xFF ;
    	header[1] = (byte)0xF1 ;
    	// Any rate other than 44100 gets the 48 kHz byte.
    	if( sampleRate == 44100 )
    	{
    		header[2] = 80 ;
    	}
    	else
    	{
    		header[2] = 76 ;
    	}
    	header[3] = (byte) ((highBits & 0xff) << 6 | 0x80) ;
    	header[4] = (byte) middleBits ;
    	header[5] = (byte) lowBits ;
    	header[6] = 0 ;
    }


    //-----------------------------------------------------------------------------------
    // Puts the PAT into a TS packet at the given offset, padding the rest with 0xFF
    //-----------------------------------------------------------------------------------
    static void fillPatPacket(GALNORIA lib, byte[] packet, int offset)
    {
    	// Writes bytes offset + 5 through offset + 187, so packet must reach offset + 188; the
    	// five bytes from offset are left for the caller to set.
    	for( int index = 0 ; index < 183 ; index++ )
    	{
    		packet[index + offset + 5] = (byte)0xFF ;
    	}
    	// The section is copied over the start of the padding; the 16-byte count must match
    	// patSection's length.
    	System.arraycopy(lib.patSection, 0, packet, offset + 5, 16) ;
    }


    /**
     * Reads one register with vendor IN request 0, the address in wIndex. The raw byte is signed,
     * so callers mask it with 0xff; with no connection the result is 0.
     */
    final byte readRegister(int address)
    {
    	synchronized( usbLock)
    	{
    		if( usbConnection == null ) return 0x0000 ;
    		usbConnection.controlTransfer(192, 0, 0, address, readBuf1, 1, 100) ;

    		return readBuf1[0] ;
    	}
    }


	/**
	 * Read-modify-write that clears bits; bits of regValue above bit 7 have no effect. Example: a
	 * register reading 0x1B with regValue 0x08 is written back as 0x13.
	 */
	private int clearRegBits(int address, int regValue)
	{
		return writeRegister(address, readRegister(address) & 0x00FF & ~regValue) ;
	}


    //-----------------------------------------------------------------------------------
    // Puts the PMT into a TS packet at the given offset, padding the rest with 0xFF
    //-----------------------------------------------------------------------------------
    static void fillPmtPacket(GALNORIA lib, byte[] packet, int offset)
    {
    	// Same layout as fillPatPacket; the 26-byte count must match pmtSection's length.
    	for( int index = 0 ; index < 183 ; index++ )
    	{
    		packet[index + offset + 5] = (byte)0xFF ;
    	}
    	System.arraycopy(lib.pmtSection, 0, packet, offset + 5, 26) ;
    }


    /**
     * Writes a 16-bit value little-endian, two bytes at register 0x40; OEMSDK_WriteAC97 stages its
     * data this way. Example: 0x1234 goes out as 0x34, 0x12.
     */
    private int writeAddressReg(int address)
    {
    	int result = 0x00 ;

    	synchronized( usbLock)
    	{
    		if( usbConnection != null )
    		{
	    		writeBuf2[0] = (byte) (address & 0xFF) ;
	    		writeBuf2[1] = (byte) (address >> 8 & 0xFF) ;
	    		result = usbConnection.controlTransfer(64, 0, 0, 64, writeBuf2, 2, 100) ;
    		}
    	}

    	return result ;
    }


    /**
     * Writes the low byte of value to the register at address, sent in wIndex with vendor request
     * 0. Returns 1 when the byte went out, a negative value on failure, or 0 with no connection,
     * so a result of 0 or more does not by itself show that a write happened.
     */
    final int writeRegister(int address, int value)
    {
    	int result = 0x00 ;

    	synchronized(usbLock)
    	{
    		if( usbConnection != null )
    		{
	    		writeBuf1[0] = (byte) value ;
	    		result = usbConnection.controlTransfer(64, 0, 0, address, writeBuf1, 1, 100) ;
    		}
    	}

    	return result ;
    }


    //-----------------------------------------------------------------------------------
    // Programs the bridge and front-end registers for the detected chip and
    // prepares the audio frame queue
    //-----------------------------------------------------------------------------------
    static void setupSensor(GALNORIA lib)
    {
    	// Each type has its own if, and the sensor constants are distinct, so only one block runs
    	// per call.
    	if( lib.sensorType == sensorOv5640 )
    	{
    		// Register 0x0A must read 163 for the full tables to be written; any other chip ID
    		// only zeroes registers 30980 and 30981.
    		if( lib.readChipId() == 163 )
    		{
    			int[] ov5640BridgeRegs = {
    				30738, 32, 30780, 87, 128, 207, 67, 110,
    				68, 136, 68, 136, 30828, 120, 30829, 105,
    				30846, 34, 30847, 0, 39, 20, 30830, 120,
    				30831, 105, 30840, 79, 30977, 66, 30978, 41,
    				30983, 4, 30989, 28, 31012, 1, 31013, 0,
    				31014, 0, 31015, 0, 31036, 181, 31037, 11,
    				31038, 0, 31044, 17, 31045, 0, 28, 0,
    				29, 0, 30, 224, 31, 14, 27, 3,
    				27, 3, 31016, 20, 18, 32, 12, 0,
    				31016, 16, 31016, 2, 30764, 0, 30980, 119,
    				30981, 66, 30984, 104, 30985, 31, 17, 16,
    				30747, 3, 30766, 128, 30842, 11, 30982, 0,
    				31032, 0, 31033, 45, 31034, 49, 31035, 1,
    				30839, 41, 31064, 208, 31065, 8, 31072, 202,
    				31073, 7, 31074, 144, 31075, 2, 31076, 225,
    				31077, 0, 31078, 104, 31079, 4, 30842, 8,
    				30842, 24, 12, 16, 18, 96, 31016, 0,
    				30789, 23, 31016, 28, 17, 0, 46, 8,
    				20, 50, 37, 2, 38, 0, 80, 14,
    				39, 20, 12, 16, 18, 96, 0xFFFF, 0xFFFF
    			};
    			// Bridge registers come first, then the I2C tables.
    			for( int index = 0 ; ov5640BridgeRegs[index] != 0xFFFF || ov5640BridgeRegs[index+1] != 0xFFFF ; index += 2 )
    			{
    				lib.writeRegister(ov5640BridgeRegs[index], ov5640BridgeRegs[index+1]) ;
    			}

    			int[] data = new int[3] ;
    			int[] i2cBridgeRegs = {
    				2, 157, 4, 2, 5, 3, 6, 1,
    				9, 1, 10, 1, 20, 66, 21, 132,
    				54, 32, 23, 30, 24, 30, 25, 0,
    				30, 8, 31, 8, 21, 4, 0xFFFF, 0xFF
    			};
    			// Register 144 keeps its bits with bit 3 added, and a 100 ms pause follows before
    			// the first I2C write.
    			lib.writeRegister(15, 11) ;
    			lib.writeRegister(144, lib.readRegister(144) & 0xff | 8) ;
    			try {Thread.sleep(100) ;} catch (InterruptedException e) {e.printStackTrace();}
    			lib.writeRegister(16, 32) ;
    			data[0] = 48 ;
    			data[1] = 8 ;
    			data[2] = 130 ;
    			// One three-byte write of 0x30, 0x08, 0x82 to device 120 comes before the table
    			// for device 40.
    			lib.i2cWriteBytes(120, 3, data) ;
    			// Entries carry 16-bit addresses sent high byte first; entry 2, 157 goes out as
    			// 0x00, 0x02, 0x9D.
    			for( int index = 0 ; i2cBridgeRegs[index] != 0xFFFF || i2cBridgeRegs[index+1] != 0xFF ; index += 2 )
    			{
    				data[0] = (i2cBridgeRegs[index] & 0xFF00) >> 8 ;
    				data[1] = i2cBridgeRegs[index] & 0xFF ;
    				data[2] = i2cBridgeRegs[index+1] & 0xFF ;
    				lib.i2cWriteBytes(40, 3, data) ;
    			}

    			int[] ov5640SensorRegs = {
    				12547, 17, 12296, 66, 12547, 3, 12311, 0,
    				12312, 0, 12340, 24, 12341, 18, 12342, 56,
    				12343, 19, 12552, 1, 13872, 54, 13873, 14,
    				13874, 226, 13875, 18, 13857, 224, 14084, 160,
    				14083, 90, 14101, 120, 14103, 1, 14091, 96,
    				14085, 26, 14597, 2, 14598, 16, 14593, 10,
    				14129, 18, 13824, 8, 13825, 51, 12333, 96,
    				13856, 82, 14107, 32, 18204, 80, 14867, 67,
    				14872, 0, 14873, 248, 13877, 19, 13878, 3,
    				13876, 64, 13858, 1, 15361, 52, 15364, 40,
    				15365, 152, 15366, 0, 15367, 8, 15368, 0,
    				15369, 28, 15370, 156, 15371, 64, 14368, 65,
    				14369, 7, 14356, 49, 14357, 49, 14336, 0,
    				14337, 0, 14338, 0, 14339, 4, 14340, 10,
    				14341, 63, 14342, 7, 14343, 155, 14344, 2,
    				14345, 130, 14346, 1, 14347, 228, 14348, 7,
    				14349, 104, 14350, 3, 14351, 216, 14352, 0,
    				14353, 16, 14354, 0, 14355, 6, 13848, 0,
    				13842, 41, 14088, 100, 14089, 82, 14092, 3,
    				14850, 3, 14851, 216, 14856, 1, 14857, 39,
    				14858, 0, 14859, 246, 14862, 3, 14861, 4,
    				14868, 3, 14869, 216, 16385, 2, 16388, 2,
    				12288, 0, 12290, 28, 12292, 255, 12294, 195,
    				12302, 69, 12334, 8, 17152, 48, 20511, 0,
    				18195, 3, 17415, 4, 17422, 0, 17931, 53,
    				17932, 34, 18487, 68, 14372, 2, 20480, 167,
    				20481, 163, 20864, 255, 20865, 242, 20866, 0,
    				20867, 20, 20868, 37, 20869, 36, 20870, 9,
    				20871, 9, 20872, 9, 20873, 117, 20874, 84,
    				20875, 224, 20876, 178, 20877, 66, 20878, 61,
    				20879, 86, 20880, 70, 20881, 248, 20882, 4,
    				20883, 112, 20884, 240, 20885, 240, 20886, 3,
    				20887, 1, 20888, 4, 20889, 18, 20890, 4,
    				20891, 0, 20892, 6, 20893, 130, 20894, 56,
    				21377, 30, 21378, 91, 21379, 8, 21380, 10,
    				21381, 126, 21382, 136, 21383, 124, 21384, 108,
    				21385, 16, 21386, 1, 21387, 152, 21248, 8,
    				21249, 48, 21250, 16, 21251, 0, 21252, 8,
    				21253, 8, 21254, 8, 21255, 22, 21257, 8,
    				21258, 48, 21259, 4, 21260, 6, 21632, 1,
    				21633, 8, 21634, 20, 21635, 40, 21636, 81,
    				21637, 101, 21638, 113, 21639, 125, 21640, 135,
    				21641, 145, 21642, 154, 21643, 170, 21644, 184,
    				21645, 205, 21646, 221, 21647, 234, 21648, 29,
    				21888, 2, 21891, 64, 21892, 64, 21897, 16,
    				21898, 0, 21899, 248, 22528, 35, 22529, 20,
    				22530, 15, 22531, 15, 22532, 18, 22533, 38,
    				22534, 12, 22535, 8, 22536, 5, 22537, 5,
    				22538, 8, 22539, 13, 22540, 8, 22541, 3,
    				22542, 0, 22543, 0, 22544, 3, 22545, 9,
    				22546, 7, 22547, 3, 22548, 0, 22549, 1,
    				22550, 3, 22551, 8, 22552, 13, 22553, 8,
    				22554, 5, 22555, 6, 22556, 8, 22557, 14,
    				22558, 41, 22559, 23, 22560, 17, 22561, 17,
    				22562, 21, 22563, 40, 22564, 70, 22565, 38,
    				22566, 8, 22567, 38, 22568, 100, 22569, 38,
    				22570, 36, 22571, 34, 22572, 36, 22573, 36,
    				22574, 6, 22575, 34, 22576, 64, 22577, 66,
    				22578, 36, 22579, 38, 22580, 36, 22581, 34,
    				22582, 34, 22583, 38, 22584, 68, 22585, 36,
    				22586, 38, 22587, 40, 22588, 66, 22589, 206,
    				20517, 0, 14863, 48, 14864, 40, 14875, 48,
    				14878, 40, 14865, 96, 14879, 20, 12296, 2,
    				0xFFFF, 0xFF
    			};
    			int[] sensorData = new int[3] ;
    			// The sensor table and then the mode table go to device 120 in that order; the
    			// mode table repeats many addresses of the first, so its values are the ones left
    			// in place.
    			for( int index = 0 ; ov5640SensorRegs[index] != 0xFFFF || ov5640SensorRegs[index+1] != 0xFF ; index += 2 )
    			{
    				sensorData[0] = (ov5640SensorRegs[index] & 0xFF00) >> 8 ;
    				sensorData[1] = ov5640SensorRegs[index] & 0xFF ;
    				sensorData[2] = ov5640SensorRegs[index+1] & 0xFF ;
    				lib.i2cWriteBytes(120, 3, sensorData) ;
    			}

    			int[] ov5640ModeRegs = {
    				12340, 24, 12341, 17, 12342, 84, 15367, 7,
    				14368, 65, 14369, 6, 14356, 17, 14357, 17,
    				14336, 1, 14337, 80, 14338, 1, 14339, 178,
    				14340, 8, 14341, 239, 14342, 5, 14343, 243,
    				14344, 7, 14345, 130, 14346, 4, 14347, 60,
    				14348, 9, 14349, 196, 14350, 4, 14351, 96,
    				14355, 4, 13848, 4, 13842, 43, 14088, 98,
    				14089, 18, 14092, 0, 16388, 6, 18195, 2,
    				17415, 4, 17931, 55, 17932, 32, 14372, 4,
    				20481, 131, 12296, 2, 12290, 28, 12294, 195,
    				14856, 1, 14857, 80, 14858, 1, 14859, 24,
    				14862, 3, 14861, 4, 16387, 130, 16387, 8,
    				0xFFFF, 0xFF
    			};
    			int[] modeData = new int[3] ;
    			for( int index = 0 ; ov5640ModeRegs[index] != 0xFFFF || ov5640ModeRegs[index+1] != 0xFF ; index += 2 )
    			{
    				modeData[0] = (ov5640ModeRegs[index] & 0xFF00) >> 8 ;
    				modeData[1] = ov5640ModeRegs[index] & 0xFF ;
    				modeData[2] = ov5640ModeRegs[index+1] & 0xFF ;
    				lib.i2cWriteBytes(120, 3, modeData) ;
    			}
    		}
    		else
    		{
    			lib.writeRegister(reg30980, 0) ;
    			lib.writeRegister(reg30981, 0) ;
    		}
    	}
    	// Bridge table first, then the I2C table, which itself begins with its own bridge register
    	// setup.
    	if( lib.sensorType == sensorHm1375 )
    	{
    		lib.initHm1375Regs() ;
    		lib.initHm1375SensorRegs() ;
    	}
    	// Registers 128, 13 and 80 are set, capture starts natively on input 0, a frame sync
    	// thread is started if none exists, and every audio slot is made new.
    	if( lib.sensorType == sensorIt6604 )
    	{
    		lib.writeRegister(128, 255) ;
    		lib.writeRegister(13, 255) ;
    		lib.writeRegister(80, 14) ;
    		lib.OEMSDK_capturestart(lib.sensorType, 0) ;
    		if( lib.frameSyncThread == null )
    		{
    			lib.frameSyncThread = new FrameSyncThread(lib) ;
    			lib.frameSyncThread.start() ;
    		}
    		for( int index = 0 ; index < audioFrameCount ; index++ )
    		{
    			lib.audioFrames[index] = new AudioFrame() ;
    		}
    	}
    	// Same steps as the sensorIt6604 block, but with no frame sync thread.
    	if( lib.sensorType == sensorTi5150 )
    	{
    		lib.writeRegister(128, 255) ;
    		lib.writeRegister(13, 255) ;
    		lib.writeRegister(80, 14) ;
    		lib.OEMSDK_capturestart(lib.sensorType, 0) ;
    		for( int index = 0 ; index < audioFrameCount ; index++ )
    		{
    			lib.audioFrames[index] = new AudioFrame() ;
    		}
    	}
    	if( lib.sensorType == sensorIt6604Ti5150 )
    	{
    		// The default input and standard are forced only while no input has been chosen; after
    		// that the stored inputSource is reused.
    		if( !lib.inputSourceSet )
    		{
    			lib.inputSource = inputSource4 ;
    			lib.videoStandard = videoStandard1 ;
    			lib.switchInputForSensor(inputSource4) ;
    			lib.OEMSDK_inputsource(lib.sensorType, lib.inputSource) ;
    			lib.OEMSDK_videostandard(lib.sensorType, lib.inputSource, lib.videoStandard, lib.videoStandardFlag) ;
    			lib.inputSourceSet = true ;
    		}
    		// Capture starts on the input in use at every start, since capture_stop turns it off.
    		lib.OEMSDK_capturestart(lib.sensorType, lib.inputSource) ;
    		if( lib.frameSyncThread == null )
    		{
    			lib.frameSyncThread = new FrameSyncThread(lib) ;
    			lib.frameSyncThread.start() ;
    		}
    		for( int index = 0 ; index < audioFrameCount ; index++ )
    		{
    			lib.audioFrames[index] = new AudioFrame() ;
    		}
    	}
    	// Same steps as the sensorIt6604 block.
    	if( lib.sensorType == sensorEm2990 )
    	{
    		lib.writeRegister(128, 255) ;
    		lib.writeRegister(13, 255) ;
    		lib.writeRegister(80, 14) ;
    		lib.OEMSDK_capturestart(lib.sensorType, 0) ;
    		if( lib.frameSyncThread == null )
    		{
    			lib.frameSyncThread = new FrameSyncThread(lib) ;
    			lib.frameSyncThread.start() ;
    		}
    		for( int index = 0 ; index < audioFrameCount ; index++ )
    		{
    			lib.audioFrames[index] = new AudioFrame() ;
    		}
    	}
    	// Chip ID 163 selects the initOemId6Regs table; otherwise only registers 30980 and 30981
    	// are zeroed. No audio slots are made for this type.
    	if( lib.sensorType == sensorOemId6 )
    	{
    		if( lib.readChipId() == 163 )
    		{
    			lib.initOemId6Regs() ;
    		}
    		else
    		{
    			lib.writeRegister(reg30980, 0) ;
    			lib.writeRegister(reg30981, 0) ;
    		}
    	}
    	// Only with chip ID 163 does this type get its tables and audio slots; the extra pairs go
    	// to device 138 after initZa20s10SensorRegs and end at 0xFF, 0xFF.
    	if( lib.sensorType == sensorZa20s10 )
    	{
    		if( lib.readChipId() == 163 )
    		{
    			lib.initEncoderRegs() ;
    			lib.initZa20s10SensorRegs() ;
    			int[] za20s10ExtraRegs = {
    				0, 1, 6, 160, 32, 0, 33, 0,
    				34, 7, 35, 128, 36, 0, 37, 0,
    				38, 4, 39, 56, 0, 0, 12, 1,
    				0xFF, 0xFF
    			};
    			int[] pair = new int[2] ;
    			for( int index = 0 ; za20s10ExtraRegs[index] != 0xFF || za20s10ExtraRegs[index+1] != 0xFF ; index += 2 )
    			{
    				pair[0] = za20s10ExtraRegs[index] & 0xff ;
    				pair[1] = za20s10ExtraRegs[index+1] & 0xff ;
    				lib.i2cWriteBytes(138, 2, pair) ;
    			}
    			for( int index = 0 ; index < audioFrameCount ; index++ )
    			{
    				lib.audioFrames[index] = new AudioFrame() ;
    			}
    		}
    		else
    		{
    			lib.writeRegister(reg30980, 0) ;
    			lib.writeRegister(reg30981, 0) ;
    		}
    	}
    	// Audio slots are made before the register table, and this type has no chip ID check.
    	if( lib.sensorType == sensorCp8210 )
    	{
    		for( int index = 0 ; index < audioFrameCount ; index++ )
    		{
    			lib.audioFrames[index] = new AudioFrame() ;
    		}
    		lib.initCp8210Regs() ;
    	}
    	// Uses the same table and the same chip ID check as sensorOemId6, and makes no audio
    	// slots.
    	if( lib.sensorType == sensorGv7601Spi )
    	{
    		if( lib.readChipId() == 163 )
    		{
    			lib.initOemId6Regs() ;
    		}
    		else
    		{
    			lib.writeRegister(reg30980, 0) ;
    			lib.writeRegister(reg30981, 0) ;
    		}
    	}
    }


    //-----------------------------------------------------------------------------------
    // Creates and configures the AAC encoder; exceptions are passed on unchanged
    //-----------------------------------------------------------------------------------
    static boolean createAudioEncoder(GALNORIA lib, int sampleRate)
    {
    	try
    	{
    		lib.audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC) ;
    		MediaFormat format = new MediaFormat() ;
    		format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC) ;
    		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2) ;
    		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate) ;
    		format.setInteger(MediaFormat.KEY_BIT_RATE, 131072) ;
    		// 131072 is 128 × 1024 bits per second. The method only ever returns true; any failure
    		// comes out as an exception.
    		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC) ;
    		// The encoder is configured but not started here; MediaCodec requires start before any
    		// buffer is queued.
    		lib.audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE) ;
    		return true ;
    	}
    	catch (Throwable thrown)
    	{
    		// rethrow always throws before returning; the throw keyword only tells the compiler
    		// that the method ends here.
    		throw rethrow(thrown) ;
    	}
    }


    /**
     * Called by the capture thread once it has closed the connection: later register accesses find
     * none and read 0, and a new init must find and open the device again.
     */
    final void cleanMemory()
    {
    	usbConnection = null ;
    	usbDevice = null ;
    }


    /**
     * Without a bulk IN endpoint there is no stream to read, so capture ends as if stopped.
     */
    final void onBulkEndpointNotFound()
    {
    	running = false ;
    }


    /**
     * Drops the stopped and released encoder, so read_ts_data no longer flushes it.
     */
    final void resetEncoderState()
    {
    	audioEncoder = null ;
    }


    /**
     * Reads register 0x0A as 0..255; setupSensor treats 163 as the value that enables the full
     * register tables. With no connection it reads 0.
     */
    final int readChipId()
    {
    	int result = readRegister(0x000A) & 0xff ;

    	if( debugLog)
    	{
	    	Log.d("eMPIA Lib", "Chip ID : 0x" + Integer.toHexString(result)) ;
    	}

    	return result ;
    }


    /**
     * Reads two bytes from register 0x40 into readBuf2 and returns the transfer result: 2 on
     * success, negative on failure, 0 with no connection. A caller that uses readBuf2 afterwards
     * holds usbLock across the call and the use, as OEMSDK_ReadAC97 does.
     */
    private int readStatusBytes()
    {
    	int result = 0x00 ;

    	synchronized( usbLock)
    	{
    		if( usbConnection != null )
    		{
    			result = usbConnection.controlTransfer(192, 0, 0, 0x0040, readBuf2, 2, 100) ;
    		}
    	}

    	return result ;
    }


    /**
     * Polls bit 0 of register 0x43 up to 100 times with no pause, returning true as soon as it
     * reads 0 and false if all 100 reads show it set. With no connection every read is 0, so it
     * returns true at once.
     */
    private boolean waitAc97Ready()
    {
    	int index = 0 ;

    	while( index < 100 )
    	{
    		if( ( readRegister(0x0043) & 0x01) == 0x00 ) break ;
    		index++ ;
    	}

    	if( index == 100 )
    	{
        	if( debugLog)
        	{
        		Log.d("eMPIA Lib", "!!!!!  AC97 not ready\n") ;
        	}
        }

    	return index != 100 ;
    }


	/**
	 * Public wrappers over the register and I2C helpers; reads come back masked to 0..255.
	 */
	public int OEMSDK_EM2800_ReadByte(int address)
	{
		return readRegister(address) & 0xff ;
	}

	public int OEMSDK_EM2800_WriteByte(int address, int value)
	{
		return writeRegister(address, value) ;
	}

	/**
	 * Passes length 1, so for device 0xA0 only the high byte of registerAddress + 100 is sent,
	 * while other devices get the low byte of registerAddress.
	 */
	public int OEMSDK_I2cRead(int deviceAddress, int registerAddress)
	{
		return i2cReadByte(deviceAddress, 1, registerAddress) & 0xff ;
	}

	/**
	 * Register and value go out together as one two-byte I2C write.
	 */
	public int OEMSDK_I2cWrite(int deviceAddress, int registerAddress, int value)
	{
		i2cBuf[0] = registerAddress & 0xff ;
		i2cBuf[1] = value & 0xff ;

		return i2cWriteBytes(deviceAddress, 2, i2cBuf) ;
	}


    /**
     * Selects the register by writing it with bit 7 set to 0x42, then reads the 16-bit result from
     * 0x40.
     */
    public int OEMSDK_ReadAC97(int registerAddress)
    {
        waitAc97Ready() ;

        int result = writeRegister(0x0042, registerAddress | 0x80) ;
        if( result >= 0 )
        {
        	synchronized( usbLock)
        	{
        		result = readStatusBytes() ;
        		// The 16-bit result is assembled little-endian from the two bytes at 0x40. Example:
        		// 0x34, 0x12 give 0x1234. A failed status read returns its negative result.
        		if( result >= 0 ) result = readBuf2[0] & 0x00FF | (readBuf2[1] & 0x00FF) << 8 ;
        	}
        }

        return result ;
    }


    /**
     * Stages the 16-bit value at 0x40 first, then writes the register number to 0x42 without bit
     * 7. Returns the second write's result, or the staging write's negative result if that failed.
     */
    public int OEMSDK_WriteAC97(int registerAddress, int value)
    {
        waitAc97Ready() ;
        int result = writeAddressReg(value) ;
        return result >= 0 ? writeRegister(0x0042, registerAddress) : result ;
    }


    //-----------------------------------------------------------------------------------
    // Splits the data into 188-byte TS packets (PID 0x22) and appends them to tsOutBuffer
    //-----------------------------------------------------------------------------------
    final void packTsPackets(byte[] auxBuffer, int used)
    {
        int packetCount = 0 ;
        int usedLength = used ;
        while( usedLength > 0 )
        {
        	Arrays.fill(tsPacketBuffer, (byte)0) ;

            continuityCounter = (continuityCounter + 1) % 16 ;
            // Only the first packet sets the start flag 0x40 in byte 1; each packet carries PID
            // 0x22 and marks a payload with 0x10 in byte 3.
            if( packetCount == 0 )
            {
	            tsPacketBuffer[0] = 0x47 ;
	            tsPacketBuffer[1] = 0x40 ;
	            tsPacketBuffer[2] = 0x22 ;
	            tsPacketBuffer[3] = (byte) (continuityCounter | 0x10) ;
            }
            else
            {
	            tsPacketBuffer[0] = 0x47 ;
	            tsPacketBuffer[1] = 0x00 ;
	            tsPacketBuffer[2] = 0x22 ;
	            tsPacketBuffer[3] = (byte) (continuityCounter | 0x10) ;
            }

            if( usedLength < 184 )
            {
	            // last packet: adaptation field pads the payload to the packet end
	            tsPacketBuffer[3] |= 0x20 ;
	            tsPacketBuffer[4] = (byte) (183 - usedLength) ;
	            tsPacketBuffer[5] = 0x00 ;
	            // Example: with 100 bytes left the adaptation length is 83, so the payload starts
	            // at 88 and ends exactly at byte 187. With 183 left the length is 0, and the
	            // payload overwrites byte 5.
	            int payloadOffset = (tsPacketBuffer[4] & 0xff) + 5 ;
	            System.arraycopy(auxBuffer, used - usedLength, tsPacketBuffer, payloadOffset, usedLength) ;
				usedLength = 0 ;
            }
            else
            {
        		// A full packet carries 184 payload bytes after its 4-byte header; exactly 184
        		// remaining bytes fill one packet with no adaptation field.
        		System.arraycopy(auxBuffer, used - usedLength, tsPacketBuffer, 4, 184) ;
        		usedLength -= 184 ;
            }

            synchronized( tsLock )
            {
            	// tsBufferFill only moves in steps of 188, and tsOutBufferSize is 10800 × 188, so
            	// equality means full. When the buffer is full the packet is dropped and the
            	// writer does not block.
            	if( tsBufferFill == tsOutBufferSize)
            	{
            		if( debugLog)
            		{
            			Log.d("eMPIA Lib", "new_ts_buf Overflow!!! , Drop AAC Frame 188 bytes") ;
            		}
            	}
            	else
            	{
	                System.arraycopy(tsPacketBuffer, 0, tsOutBuffer, tsBufferFill, tsPacketSize) ;
	                tsBufferFill += tsPacketSize ;
            	}

                // A waiting reader is woken only once a whole 54520-byte group is buffered;
                // smaller amounts wait for more packets.
                if( tsBufferFill >= tsPacketGroupSize && tsReaderWaiting )
                {
                	tsLock.notify() ;
                }
            	packetCount++ ;
            }
        }
    }


    /**
     * Starts the three worker threads, each given this object, only when none of them exists; if
     * any is still set it returns false and starts nothing.
     */
    public boolean capture_start()
    {
    	boolean result = false ;

    	if( captureThread == null && pollThread == null && encoderThread == null)
    	{
    		// Running again after a capture_stop, which set it to false.
    		running = true ;
    		captureThread = new CaptureThread(this) ;
    		captureThread.start() ;
    		pollThread = new UsbPollThread(this) ;
    		pollThread.start() ;
    		encoderThread = new EncodeAACThread(this) ;
    		encoderThread.start() ;
    		result = true ;
    	}

    	return result ;
    }


    /**
     * Returns false and does nothing unless all three worker threads exist. Otherwise it clears
     * and sets register bits step by step, releases blocked readers, interrupts the threads,
     * resets the indices and TS state, and sets the buffers to null.
     */
    public boolean capture_stop()
    {
    	boolean result = false ;

    	if( captureThread != null && pollThread != null && encoderThread != null)
    	{
        	// Register steps in order: 0x7928 bit 3 off, 0x12 bit 6 off, 0x7928 bit 2 off, 0x7928
        	// bit 1 on, then 0x12 bit 4 off, with 50 ms pauses; each read-back only feeds the
        	// debug log.
        	clearRegBits(reg31016, 0x08) ;
            try {Thread.sleep(50) ;} catch (InterruptedException e) {e.printStackTrace();}
        	byte value1 = readRegister(reg31016) ;

        	if( debugLog)
        	{
        		Log.d("eMPIA Lib", "capture_stop : step1 0x7928 = 0x"+Integer.toHexString(value1 & 0xff)) ;
        	}

            clearRegBits(reg18, 0x40) ;
            try {Thread.sleep(50) ;} catch (InterruptedException e) {e.printStackTrace();}
            byte value2 = readRegister(reg18) ;

        	if( debugLog)
        	{
        		Log.d("eMPIA Lib", "capture_stop : step2 0x12 = 0x"+Integer.toHexString(value2 & 0xff)) ;
        	}

        	clearRegBits(reg31016, 0x04) ;
            try {Thread.sleep(50) ;} catch (InterruptedException e) {e.printStackTrace();}
        	byte value3 = readRegister(reg31016) ;

        	if( debugLog)
        	{
        		Log.d("eMPIA Lib", "capture_stop : step3 0x7928 = 0x"+Integer.toHexString(value3 & 0xff)) ;
        	}

        	setRegBits(reg31016, 0x02) ;
            try {Thread.sleep(50) ;} catch (InterruptedException e) {e.printStackTrace();}
        	byte value4 = readRegister(reg31016) ;

        	if( debugLog)
        	{
	        	Log.d("eMPIA Lib", "capture_stop : step4 0x7928 = 0x"+Integer.toHexString(value4 & 0xff)) ;
        	}

            clearRegBits(reg18, 0x10) ;

        	// running goes false before the notifies, so a video, audio or TS reader woken here
        	// returns zeros instead of data.
        	running = false ;

        	// Each notify wakes at most one waiter on its lock.
        	synchronized( videoLock)
        	{
        		videoLock.notify() ;
        	}
        	synchronized( audioReadLock)
        	{
        		audioReadLock.notify() ;
        	}
        	synchronized( tsLock)
        	{
        		tsLock.notify() ;
        	}

            // The threads are interrupted only after this 500 ms pause, and 500 ms more pass
            // before the shared state is reset.
            try {Thread.sleep(500) ;} catch (InterruptedException e) {e.printStackTrace();}

        	captureThread.interrupt() ;
        	pollThread.interrupt() ;
        	encoderThread.interrupt() ;
        	if( frameSyncThread != null )
        	{
        		frameSyncThread.interrupt() ;
        	}

            try {Thread.sleep(500) ;} catch (InterruptedException e) {e.printStackTrace();}

            videoReadIndex = 0 ;
            videoWriteIndex = 0 ;
            audioReadIndex = 0 ;
            audioWriteIndex = 0 ;

            tsWriteCount = 0 ;

            // The TS flags go false, so the next read_ts_data starts a new stream.
            synchronized(tsLock)
            {
                tsVideoStarted = false ;
                tsStarted = false ;
                tsBufferFill = 0 ;
            }

            captureThread = null ;
            pollThread = null ;
            encoderThread = null ;
            frameSyncThread = null ;

            // From here on the buffers and frame arrays are null, until init makes them again.
            videoOutBuffer = null ;
            audioOutBuffer = null ;
            tsOutBuffer = null ;
        	tsPacketBuffer = null ;
        	for(int index = 0 ; index < videoFrameCount ; index++)
        	{
        		videoFrames[index] = null ;
        	}
        	videoFrames = null ;
        	if( audioFrames != null )
        	{
	        	for(int index = 0 ; index < audioFrameCount ; index++)
	        	{
	        		audioFrames[index] = null ;
	        	}
	        	audioFrames = null ;
        	}

        	if( debugLog)
        	{
        		Log.d("eMPIA Lib", "capture_stop , clean memory") ;
        	}

        	// Only a request to the collector; memory may be reclaimed later.
        	System.gc() ;

        	return true ;
    	}

    	return result ;
    }


    /**
     * Asks the native side only for the four front-end sensor types, under frontendLock; every
     * other type gets false with no native call.
     */
    public boolean frontend_HDCPOn()
    {
    	boolean result ;

    	if( sensorType == sensorTi5150 || sensorType == sensorIt6604Ti5150 ||
    		sensorType == sensorIt6604 || sensorType == sensorEm2990)
    	{
    		synchronized(frontendLock)
    		{
    			result = OEMSDK_frontend_ishdcpon(sensorType, inputSource) ;
    		}
    	}
    	else
    	{
    		result = false ;
    	}

    	return result ;
    }


    /**
     * Same gating as frontend_HDCPOn; the native lock state is returned unchanged.
     */
    public boolean frontend_islocked()
    {
    	boolean result ;

    	if( sensorType == sensorTi5150 || sensorType == sensorIt6604Ti5150 ||
        	sensorType == sensorIt6604 || sensorType == sensorEm2990)
    	{
    		synchronized(frontendLock)
    		{
    			result = OEMSDK_frontend_islocked(sensorType, inputSource) ;

    			if( debugLog)
    			{
    				Log.d("eMPIA Lib", "frontend is locked = " + result) ;
    			}
    		}
    	}
    	else
    	{
    		result = false ;
    	}

    	return result ;
    }


    /**
     * Only sensorIt6604Ti5150 and sensorIt6604 report a rate from the native side; every other
     * type, unknown ones included, gets 48000. This native call is made without frontendLock.
     */
    public int get_audio_samplerate()
    {
    	if( sensorType == sensorIt6604Ti5150 || sensorType == sensorIt6604 )
    	{
    		return OEMSDK_get_audiosamplerate(sensorType, inputSource) ;
    	}

    	return 48000 ;
    }


    /**
     * Returns the cached value, with no register read; init fills it from the device.
     */
    public int get_brightness()
    {
    	return brightness ;
    }


    public int get_contrast()
    {
    	return contrast ;
    }


    public int get_saturation()
    {
    	return saturation ;
    }


    /**
     * Takes the first attached device that matches one of three vendor and product ID pairs, opens
     * it, and maps the type byte to a result code from 1 to 10, or -1 for an unknown type.
     * usbDevice is not cleared before the search, so a device found by an earlier call is kept
     * when none matches now; -1 comes back when there is none at all.
     */
    public int init()
    {
    	int result ;

    	for( UsbDevice device : usbManager.getDeviceList().values() )
    	{
    		if( ( device.getVendorId() == 0xEB1A && device.getProductId() == 0x8387 )
            ||  ( device.getVendorId() == 0xEB1A && device.getProductId() == 0x07D4 )
            ||  ( device.getVendorId() == 0x1B80 && device.getProductId() == 0xE60D ) )
    		{
            	usbDevice = device ;
            	break ;
            }
    	}

    	if( usbDevice != null )
    	{
    		// openDevice returns null when the app lacks USB permission. In that case every
    		// transfer is skipped and the chip ID reads as 0. A connection from an earlier init is
    		// closed first.
    		if( usbConnection != null ) usbConnection.close() ;
    		usbConnection = usbManager.openDevice(usbDevice) ;
    		// The type byte is read through the 0xA0 path at address 0x28 and masked to 0..255;
    		// with no connection it reads 0 and the result is -1.
    		sensorType = i2cReadByte(0x00A0, 0x02, 0x28) & 0xff ;

    		if( sensorType == sensorHm1375)
    		{
    			if( debugLog)
    			{
	    			Log.d("eMPIA Lib", "Detect sensor : HM1375") ;
    			}
    			result = 1 ;
    		}
    		else if( sensorType == sensorOv5640 )
    		{
    			if( debugLog)
    			{
	    			Log.d("eMPIA Lib", "Detect sensor : OV5640") ;
    			}
    			result = 2 ;
    		}
    		else if( sensorType == sensorIt6604 )
    		{
    			if( debugLog)
    			{
	    			Log.d("eMPIA Lib", "Detect sensor : IT6604") ;
    			}
    			result = 3 ;
    		}
    		else if( sensorType == sensorTi5150)
    		{
    			if( debugLog)
    			{
	    			Log.d("eMPIA Lib", "Detect sensor : TI5150") ;
    			}
    			result = 4 ;
    		}
    		else if( sensorType == sensorIt6604Ti5150 )
    		{
    			if( debugLog)
    			{
	    			Log.d("eMPIA Lib", "Detect sensor : IT6604 + TI5150") ;
    			}
    			result = 5 ;
    		}
    		else if( sensorType == sensorOemId6 )
    		{
    			if( debugLog)
    			{
            		Log.d("eMPIA Lib", "Detect sensor :  OEMID6") ;
    			}
    			result = 6 ;
    		}
    		else if( sensorType == sensorEm2990 )
    		{
    			if( debugLog)
    			{
            		Log.d("eMPIA Lib", "Detect sensor :  EM2990") ;
    			}
    			result = 7 ;
    		}
    		else if( sensorType == sensorZa20s10 )
    		{
    			if( debugLog)
    			{
            		Log.d("eMPIA Lib", "Detect sensor :  ZA20S10") ;
    			}
    			result = 8 ;
    		}
    		else if( sensorType == sensorCp8210)
    		{
    			if( debugLog)
    			{
            		Log.d("eMPIA Lib", "Detect sensor :  CP8210") ;
    			}
    			result = 9 ;
    		}
    		else if( sensorType == sensorGv7601Spi )
    		{
    			if( debugLog)
    			{
            		Log.d("eMPIA Lib", "Detect sensor :  GV7601_SPI") ;
    			}
    			result = 10 ;
    		}
    		else
    		{
    			if( debugLog)
    			{
            		Log.d("eMPIA Lib", "Detect sensor : ------ 0x" + sensorType) ;
    			}
    			result = -1 ;
    		}

    		// These values come from the same device at 0x35, 0x34 and 0x32 and are stored before
    		// the setters run, so a contrast or saturation above 63 stays cached even though its
    		// setter rejects it and writes nothing.
    		brightness = i2cReadByte(0x00A0, 0x02, 0x35) & 0x00FF ;
    		contrast = i2cReadByte(0x00A0, 0x02, 0x34) & 0x00FF ;
    		saturation = i2cReadByte(0x00A0, 0x02, 0x32) & 0x00FF ;

            if( debugLog)
            {
	            Log.d("eMPIA Lib", "brightness : " + brightness) ;
	            Log.d("eMPIA Lib", "contrast   : " + contrast) ;
	            Log.d("eMPIA Lib", "saturation : " + saturation) ;
            }
            set_brightness(brightness) ;
            set_contrast(contrast) ;
            set_saturation(saturation) ;

            // After a capture_stop the buffers and frame arrays are made again.
            if( videoOutBuffer == null )
            {
            	videoOutBuffer = new byte[videoOutBufferSize] ;
            	audioOutBuffer = new byte[audioBufferSize] ;
            	tsOutBuffer = new byte[tsOutBufferSize] ;
            	tsPacketBuffer = new byte[tsPacketSize] ;
            	videoFrames = new VideoFrame[videoFrameCount] ;
            	audioFrames = new AudioFrame[audioFrameCount] ;
            }
            // Video slots are made new on every init; audio slots are left to setupSensor.
            Arrays.fill(videoOutBuffer, (byte)0) ;

            for(int index = 0 ; index < videoFrameCount ; index++)
        	{
        		videoFrames[index] = new VideoFrame() ;
        	}
            // Its return value is ignored; init's result reflects only the type byte.
            OEMSDK_init() ;

            return result ;
    	}

		if( debugLog)
		{
			Log.d("eMPIA Lib", "Cann't find eMPIA device!!!") ;
		}

    	return -1 ;
    }


    /**
     * @return long[] {length , timestamp}
     */
    public long[] read_audio_data(byte audioOutputBuffer[])
    {
    	synchronized( audioReadLock )
    	{
    		// Waits once when the ring is empty; after a wake it reads the slot at audioReadIndex,
    		// unless running is false, in which case length and timestamp come back as 0.
    		if( audioReadIndex == audioWriteIndex )
    		{
    			audioReaderWaiting = true ;

    			try {
					audioReadLock.wait() ;
				} catch (InterruptedException e) {
					e.printStackTrace();
					audioReadInfo[0] = 0 ;
					audioReadInfo[1] = 0 ;
					return audioReadInfo ;
				}
    		}
    		audioReaderWaiting = false ;
    		if( !running)
    		{
    			audioReadInfo[0] = 0 ;
				audioReadInfo[1] = 0 ;
				return audioReadInfo ;
    		}
    		// audioOutputBuffer must hold at least the slot's size. The slot's size is then set to
    		// 0, and the read index wraps from 9 to 0.
    		System.arraycopy(audioFrames[audioReadIndex].data, 0, audioOutputBuffer, 0, audioFrames[audioReadIndex].size) ;
    		audioReadInfo[0] = audioFrames[audioReadIndex].size ;
    	    audioReadInfo[1] = audioFrames[audioReadIndex].timestamp ;
    	    audioFrames[audioReadIndex].size = 0 ;

    	    audioReadIndex++ ;
    	    if( audioReadIndex == audioFrameCount)
    	    {
    	    	audioReadIndex = 0 ;
    	    }
    	}

    	return audioReadInfo ;
    }


    /**
     * @return int[] {cur_width , cur_height}
     */
    public int[] read_cur_resolution()
    {
    	int result[] = new int[2] ;
        int data[] = new int[3] ;

        // With sensorType 0 the result is 0, 0 and no register is read.
        if( sensorType > 0 )
        {
        	data[0] = readRegister(0x001B) ;
        	data[1] = readRegister(0x001E) ;
            data[2] = readRegister(0x001F) ;
            // Width takes bit 0 of 0x1B as bit 8 and bit 2 as bit 9 above 0x1E; height takes bit 1
            // as bit 8 and bit 3 as bit 9 above 0x1F; both are then multiplied by 4. Example:
            // 0x03, 0xE0, 0x0E give 480 × 4 = 1920 and 270 × 4 = 1080.
            result[0] = ((data[0] & 0x04) >> 1 | (data[0] & 0x01)) << 8 | (data[1] & 0x00FF) ;
            result[0] = result[0] * 4 ;
            result[1] = ((data[0] & 0x02) >> 1 | (data[0] & 0x08) >> 2) << 8 | (data[2] & 0x00FF) ;
            result[1] = result[1] * 4 ;
        }
        else
        {
        	result[0] = 0 ;
        	result[1] = 0 ;
        }

    	return result ;
    }


    /**
     * Returns -1 for any type other than the three listed, -2 when the current input is neither 0
     * nor 3, and the native result otherwise.
     */
    public int read_source_videostandard()
    {
    	int result ;

    	if( sensorType == sensorTi5150 || sensorType == sensorIt6604Ti5150 ||
            sensorType == sensorEm2990)
    	{
    		synchronized(frontendLock)
    		{
    			if( inputSource == inputSource0 || inputSource == inputSource3)
    			{
                    result = OEMSDK_read_videostandard(sensorType, inputSource) ;
    			}
    			else
    			{
    				result = -2 ;
    			}
    		}
    	}
    	else
    	{
    		result = -1 ;
    	}

    	return result ;
    }


    /**
     * Hands out one 54520-byte group of TS packets per call, blocking until that much is buffered.
     * It returns 0 when interrupted, when stop_ts_stream emptied the buffer, or when capture has
     * stopped.
     */
    public int read_ts_data(byte videoOutputBuffer[])
    {
    	int bufferSize = 0 ;

    	synchronized( tsLock )
    	{
    		// The first call after a stop or stop_ts_stream flushes the encoder and clears the
    		// buffer fill, timestamps and frame count, so anything buffered before is discarded.
    		if( !tsStarted )
    		{
    			if( audioEncoder != null)
    			{
    				if( debugLog)
    				{
    					Log.d("eMPIA Lib", "read_ts_data : encoder.flush...") ;
    				}
    				audioEncoder.flush() ;
    			}
    			tsBufferFill = 0 ;
    			audioBufferFill = 0 ;
    			lastAudioTimestamp = -1 ;
    			lastVideoTimestamp = -1 ;
    			frameCounter = 0 ;
    			tsStarted = true ;
    		}
    		if( tsBufferFill < tsPacketGroupSize )
    		{
    			tsReaderWaiting = true ;

    			try {
					tsLock.wait() ;
				} catch (InterruptedException e) {
					e.printStackTrace();
					return bufferSize ;
				}
    		}
    		// stop_ts_stream sets the fill to 0 before notifying, so a reader it wakes returns
    		// here.
    		if( tsBufferFill == 0 ) return bufferSize ;
    		if( !running )  return bufferSize ;
    		tsReaderWaiting = false ;
    		System.arraycopy(tsOutBuffer, 0, videoOutputBuffer, 0, tsPacketGroupSize) ;
    		// The remaining bytes are moved to the front. Example: 56400 buffered bytes leave
    		// 1880, moved down from offset 54520 to 0.
    		tsBufferFill -= tsPacketGroupSize ;
    		if( tsBufferFill < 0 ) tsBufferFill = 0 ;
    		System.arraycopy(tsOutBuffer, tsPacketGroupSize, tsOutBuffer, 0, tsBufferFill) ;
    	}
    	bufferSize = tsPacketGroupSize ;

    	return bufferSize ;
    }


    /**
     * @return long[] {length , timestamp , key frame , frame rate}
     */
    public long[] read_video_data(byte videoOutputBuffer[])
    {
    	synchronized( videoLock )
    	{
    		// Waits once when the ring is empty; a wake with running false returns zeros in slots
    		// 0 to 2 and leaves slot 3 from the previous call.
    		if( videoReadIndex == videoWriteIndex )
    		{
    			videoReaderWaiting = true ;

    			try {
					videoLock.wait() ;
				} catch (InterruptedException e) {
					e.printStackTrace();
					videoReadInfo[0] = 0 ;
					videoReadInfo[1] = 0 ;
					videoReadInfo[2] = 0 ;
					return videoReadInfo ;
				}
    		}
    		videoReaderWaiting = false ;
    		if( !running)
    		{
    			videoReadInfo[0] = 0 ;
				videoReadInfo[1] = 0 ;
				videoReadInfo[2] = 0 ;
				return videoReadInfo ;
    		}
    		System.arraycopy(videoFrames[videoReadIndex].data, 0, videoOutputBuffer, 0, videoFrames[videoReadIndex].size) ;
    		videoReadInfo[0] = videoFrames[videoReadIndex].size ;
    		videoReadInfo[1] = videoFrames[videoReadIndex].timestamp ;
    		// The frame rate is queried natively on every successful read, without frontendLock.
    		videoReadInfo[3] = OEMSDK_get_videoframerate( sensorType , inputSource ) ;

    	    videoReadIndex++ ;
    	    if( videoReadIndex == videoFrameCount)
    	    {
    	    	videoReadIndex = 0 ;
    	    }
    	}

    	// The flag is read and cleared after videoLock is released; slot 2 is 1 only on the first
    	// read after it was set.
    	if( videoKeyFrame )
	    {
	    	videoReadInfo[2] = 1 ;
	    	videoKeyFrame = false ;
	    }
	    else
	    {
	    	videoReadInfo[2] = 0 ;
	    }
    	return videoReadInfo ;
    }


    //-----------------------------------------------------
    // set_bitrate : bitrate in Mbit/s
    //-----------------------------------------------------
    public boolean set_bitrate(int bitrate)
    {
	   	// bitrate is in Mbit/s, so values above 2147 overflow int. Zero makes the divisor for x
	   	// zero and throws ArithmeticException after the first clear and set steps have already
	   	// been written.
	   	int bitrateValue = 1000000 * bitrate ;

        if( debugLog)
        {
        	Log.d("eMPIA Lib", "set_bitrate : targetBR = "+bitrateValue) ;
        }

        // First, bits in registers 0x12, 0x7845, 0x7928 and 0x7807 are cleared, with 0x7928 bit 1
        // set, in this order, before the rate registers are written.
        clearRegBits( reg18, 0x10 | 0x40 ) ;
        clearRegBits( reg30789, 0x01 ) ;
        setRegBits( reg31016, 0x02 ) ;
        clearRegBits( reg30789, 0x02 | 0x04 | 0x10 ) ;
        clearRegBits( reg31016, 0x08 ) ;
        clearRegBits( reg31016, 0x04 ) ;
        clearRegBits( reg30727, 0x04 ) ;

	   	// Example for 8 Mbit/s: y = 8000000 / 48128 = 166, then × 100 / 1000 = 16; x = 45120000 /
	   	// 8000 = 5640; ignoreBufSize = 5319 × 150 / 1000 = 797; cmpBufSize = 256; lowMark = 564;
	   	// highMark = 2820. Integer division truncates at every step.
	   	long y = bitrateValue / 48128 * 100L / 1000L ;
	   	long x = 45120000 / (bitrateValue / 1000) ;
	   	long ignoreBufSize = bitrateValue / 1504 * 150L / 1000L ;
	   	long cmpBufSize = y << 4 ;
	   	long lowMark = 10L * x / 100L ;
	   	long highMark = 50L * x / 100L ;

	   	// The 32-bit rate goes out low byte first over four registers: 8000000 = 0x007A1200 gives
	   	// 0x00, 0x12, 0x7A, 0x00. Later values are split into a low and a high byte the same way,
	   	// so anything above 0xFFFF loses its upper bits.
	   	writeRegister(reg31032, bitrateValue >> 0) ;
		writeRegister(reg31033, bitrateValue >> 8) ;
		writeRegister(reg31034, bitrateValue >> 16) ;
		writeRegister(reg31035, bitrateValue >> 24) ;

		// y is written as a single byte, so only its low 8 bits count.
		writeRegister(reg30839, (int) y) ;
		writeRegister(reg31064, (int) (x >> 0)) ;
		writeRegister(reg31065, (int) (x >> 8)) ;
		writeRegister(reg31072, (int) (ignoreBufSize >> 0)) ;
		writeRegister(reg31073, (int) (ignoreBufSize >> 8)) ;
		writeRegister(reg31074, (int) (cmpBufSize >> 0)) ;
		writeRegister(reg31075, (int) (cmpBufSize >> 8)) ;
		writeRegister(reg31076, (int) (lowMark >> 0)) ;
		writeRegister(reg31077, (int) (lowMark >> 8)) ;
		writeRegister(reg31078, (int) (highMark >> 0)) ;
		writeRegister(reg31079, (int) (highMark >> 8)) ;

        // Re-enable order: 0x7928 bit 4 on, 0x7807 bit 2 on, 0x7928 bit 1 off, 0x12 bits 4 and 6
        // on; then 0x7928 bit 2 after 34 ms, bit 3 after 1 ms, and after 4 ms register 0x7845,
        // with its bit 0 last.
        setRegBits( reg31016, 0x10 ) ;
        setRegBits( reg30727, 0x04 ) ;
        clearRegBits( reg31016, 0x02 ) ;
        setRegBits( reg18, 0x10 | 0x40 ) ;

        try {Thread.sleep(34) ;} catch (InterruptedException e) {e.printStackTrace();}

        setRegBits( reg31016, 0x04 ) ;

        try {Thread.sleep(1) ;} catch (InterruptedException e) {e.printStackTrace();}

        setRegBits( reg31016, 0x08 ) ;

        try {Thread.sleep(4) ;} catch (InterruptedException e) {e.printStackTrace();}

        setRegBits( reg30789, 0x02 | 0x04 | 0x10 ) ;
        setRegBits( reg30789, 0x01 ) ;

    	// Returns true whatever the register writes returned.
    	return true ;
    }


    public boolean set_brightness(int brightness)
    {
    	boolean result = false ;

    	if( sensorType > 0 )
    	{
    		// The range 0..255 is cached as is and written offset by -128 and cut to a byte: 0
    		// writes 0x80, 128 writes 0x00 and 255 writes 0x7F.
    		if( brightness >= 0x0000 && brightness <= 0x00FF )
    		{
    			this.brightness = brightness ;
    			writeRegister(0x0021, brightness - 128) ;
    			result = true ;
    		}
    		else
    		{
    			if( debugLog)
    			{
	    			Log.d("eMPIA Lib", "invalid brightness setting = "+brightness) ;
    			}
    		}
    	}

    	return result ;
    }


    public boolean set_contrast(int contrast)
    {
    	boolean result = false ;

    	if( sensorType > 0 )
    	{
    		// The range 0..63 is written halved: 63 writes 31 and 1 writes 0. An out-of-range
    		// value leaves both the cache and the register unchanged.
    		if( contrast >= 0x0000 && contrast <= 0x003F )
    		{
    			this.contrast = contrast ;
    			writeRegister(0x0020, contrast / 2) ;
    			result = true ;
    		}
    		else
    		{
    			if( debugLog)
    			{
    				Log.d("eMPIA Lib", "invalid contrast setting = "+contrast) ;
    			}
    		}
    	}

    	return result ;
    }


    /**
     * set_fps : HM1375 / OV5640 only, 15 or 30 frames per second.
     */
    public boolean set_fps(int fps)
    {
    	// 15 writes 2 and 30 writes 0 to register 30764. With no connection writeRegister returns
    	// 0, which still counts as success.
    	return ( sensorType == sensorHm1375 || sensorType == sensorOv5640 )
    		&& ( fps == 15 || fps == 30 )
    		&& ( fps == 15 ? writeRegister(reg30764, 2) : writeRegister(reg30764, 0) ) >= 0 ;
    }


    public boolean set_inputsource(int inputSource)
    {
    	boolean result = true ;

    	// Only these three types switch inputs. The field changes under frontendLock, and after
    	// 100 ms the native input, standard and capture-start calls follow. It returns true for
    	// these types whatever the native calls return, and sets inputSourceSet so setupSensor
    	// keeps this choice.
    	if( sensorType == sensorTi5150 ||
    		sensorType == sensorIt6604Ti5150 ||
    		sensorType == sensorEm2990 )
    	{
    		synchronized( frontendLock )
    		{
    			if( sensorType == sensorIt6604Ti5150)
    			{
    				switchInputForSensor(inputSource) ;
    			}
    			this.inputSource = inputSource ;
    			try {Thread.sleep(100) ;} catch (InterruptedException e) {e.printStackTrace();}
                OEMSDK_inputsource(sensorType, inputSource) ;
                OEMSDK_videostandard(sensorType, inputSource, videoStandard, videoStandardFlag) ;
                OEMSDK_capturestart(sensorType, inputSource) ;
                inputSourceSet = true ;
    		}
    	}
    	else
    	{
    		result = false ;
    	}

    	return result ;
    }


    public boolean set_saturation(int saturation)
    {
    	boolean result = false ;

    	if( sensorType > 0 )
    	{
    		// Same range and halving as set_contrast, written to register 0x22.
    		if( saturation >= 0x0000 && saturation <= 0x003F )
    		{
    			this.saturation = saturation ;
    			writeRegister(0x0022, saturation / 2) ;
    			result = true ;
    		}
    		else
    		{
    			if( debugLog)
    			{
    				Log.d("eMPIA Lib", "invalid saturation setting = "+saturation) ;
    			}
    		}
    	}

    	return result ;
    }


    public boolean set_videostandard(int videoStandard, boolean videoStandardFlag)
    {
    	boolean result ;

    	// Stores both values and applies them natively for the current input; setupSensor and
    	// set_inputsource pass the stored values again later.
    	if( sensorType == sensorTi5150 ||
        	sensorType == sensorIt6604Ti5150 ||
        	sensorType == sensorEm2990 )
    	{
    		synchronized(frontendLock)
    		{
    			this.videoStandard = videoStandard ;
    			this.videoStandardFlag = videoStandardFlag ;
    			OEMSDK_videostandard(sensorType, inputSource, videoStandard, videoStandardFlag) ;
                result = true ;
    		}
    	}
    	else
    	{
    		result = false ;
    	}

    	return result ;
    }


    /**
     * Passes sensorType with no type check and no lock; the result is the native one.
     */
    public boolean setup_scaler(int cxValue, int cyValue)
    {
        return OEMSDK_setup_scaler(sensorType, cxValue, cyValue) ;
    }


    /**
     * Resets the TS state so the next read_ts_data starts a new stream, and wakes a waiting
     * reader, which then finds the fill at 0 and returns 0. The audio counters are reset
     * afterwards under audioBufferLock.
     */
    public void stop_ts_stream()
    {
    	synchronized( tsLock )
		{
            if( debugLog)
            {
            	Log.d("eMPIA Lib", "stop_ts_stream...") ;
            }
            tsVideoStarted = false ;
            tsStarted = false ;
            tsBufferFill = 0 ;

            if( tsReaderWaiting)
            {
            	tsLock.notify() ;
            }
		}

    	synchronized(audioBufferLock)
    	{
			audioBufferFill = 0 ;
			lastAudioTimestamp = -1 ;
			lastAudioTimestamp = -1 ;
			frameCounter = 0 ;
    	}
    }


    /**
     * Throws any Throwable without declaring it: the cast to T is unchecked and erased, so checked
     * exceptions pass through. The RuntimeException return type lets a caller write throw
     * rethrow(t), so the compiler treats the call as ending the method.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
    	throw (T) thrown ;
    }
}
