/*
 * Sends a firmware image to the device as OAD block writes through the service wrapper, one
 * 18-byte packet per 20 ms on this thread. The order is init, then loadFile to parse the header
 * and count blocks, then start. run writes the identify value, walks the blocks and reports
 * progress, completion or errors to the callback. quit clears mProgramming, a flag shared by the
 * loop and the delayed identify write.
 */
package com.pelretro.bpointservice.wrapper.comfortDevice;

import android.os.Handler;

public class ComfortUpdateFw extends Thread {

    private static final int HAL_FLASH_WORD_SIZE = 4;               // Word size in bytes
    private static final int OAD_BLOCK_SIZE = 16;
    private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;  // Note: Must be set to (2 + OAD_BLOCK_SIZE)
    private static final int OAD_IMG_HDR_SIZE = 8;

    public ComfortUpdateFw(ComfortServiceWrapper service, ComfortUpdateFwUiCallback callbacks) {
        mService = service;
        mCallbacks = callbacks;
        mRetryCount = 0;
    }

    /**
     * Blocks the calling thread for 500 ms and creates a Handler there, so it must be called on a
     * thread with a Looper.
     */
    public void init(){
    	mService.setIsDownloading(true);
        getTargetImageInfo(mService);
    }

    public void quit(){
        mProgramming = false;
    }

    // load file
    private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
    private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];

    private class ImgHdr {
        short ver;
        short len;
        Character imgType;
        byte[] uid = new byte[4];
    }

    private ImgHdr mFileImgHdr = new ImgHdr();
    private ImgHdr mTargImgHdr = new ImgHdr();

    private int mRetryCount;
    private int mRetryMax = 100;

    /**
     * The image must fit in 262144 bytes. Header fields are little-endian: version at bytes 4-5,
     * length in flash words at 6-7, uid at 8-11. For example, bytes 4-5 = 02 00 give ver 2, which
     * is even, so the type is 'A'.
     */
    public boolean loadFile(byte[] buffer, boolean isAsset){
        System.arraycopy(buffer, 0, mFileBuffer, 0, buffer.length);
        mFileImgHdr.ver = buildUint16(mFileBuffer[5], mFileBuffer[4]);
        mFileImgHdr.len = buildUint16(mFileBuffer[7], mFileBuffer[6]);
        mFileImgHdr.imgType = (mFileImgHdr.ver & 0x01) == 0x01 ? 'B' : 'A';
        System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);

        if(mFileImgHdr.imgType != mTargImgHdr.imgType) {
            // image types differ
        }

        mProgInfo.reset();

        return true;
    }

    // prog update block
    private volatile boolean mProgramming;
    private ProgInfo mProgInfo = new ProgInfo();

    @Override
    public void run() {
        super.run();

        mProgramming = true;

        // Bytes 0-7 carry version, length and uid, each little-endian; bytes 8-11 are left zero.
        final byte[] buf = new byte[12];
        buf[0] = loUint16(mFileImgHdr.ver);
        buf[1] = hiUint16(mFileImgHdr.ver);
        buf[2] = loUint16(mFileImgHdr.len);
        buf[3] = hiUint16(mFileImgHdr.len);
        System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4);
        mService.setOADIdentifyValue(buf);

        try { Thread.sleep(1000); } catch (final Exception e) {}
        // send one block every PKT_INTERVAL ms
        while(mProgramming){

            // transfer the update file block by block
            if(mProgInfo.iBlocks < mProgInfo.nBlocks) {
                // block index, little endian
                mOadBuffer[0] = loUint16(mProgInfo.iBlocks);
                mOadBuffer[1] = hiUint16(mProgInfo.iBlocks);

                System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);

                boolean success = mService.setOADCharBlock(mOadBuffer);

                // Only a successful write moves iBlocks and iBytes on, so a failed block is
                // retried with the same index next pass.
                if(success) {
                    mProgInfo.iBlocks++;
                    mProgInfo.iBytes += OAD_BLOCK_SIZE;

                    // For example, 1024 of 4096 blocks reports 0.25; the final block reports
                    // exactly 1.0.
                    float progress = (float) mProgInfo.iBlocks / mProgInfo.nBlocks;
                    mCallbacks.uiDeviceFwProgress(progress);

                    mRetryCount = 0;
                } else {
                    if(mService.getConnectState() == ComfortServiceWrapper.DISCONNECTED_STATE) {
                        mProgramming = false;
                        mCallbacks.uiDeviceFwDLError();
                    }

                    // Only consecutive failures count, since each success resets the counter; the
                    // 100th in a row, roughly 2 s at 20 ms per try, aborts.
                    if(++mRetryCount >= mRetryMax && mProgramming) {
                        mProgramming = false;
                        mCallbacks.uiDeviceFwDLError();
                    }
                }
            } else {
                mProgramming = false;
                mCallbacks.uiDeviceFwStop();
            }

            mProgInfo.iTimeElapsed += PKT_INTERVAL;

            try { Thread.sleep(PKT_INTERVAL); } catch (final Exception e) {}
        }
    }

    private static final int FILE_BUFFER_SIZE = 262144;
    private static final int PKT_INTERVAL = 20;

    private class ProgInfo {
        int iBytes;
        short iBlocks;
        short nBlocks;
        int iTimeElapsed;
        int mTick;

        ProgInfo() {
            iBytes = 0;
            iBlocks = 0;
            nBlocks = 0;
            iTimeElapsed = 0;
            mTick = 0;
        }

        /**
         * Each 16-byte block holds 4 flash words, so len 0x1000 (4096 words) gives 1024 blocks. len
         * is read unsigned, so 0x8000 or above gives its blocks too.
         */
        void reset() {
            iBytes = 0;
            iBlocks = 0;
            iTimeElapsed = 0;
            mTick = 0;
            // header length is in flash words
            nBlocks = (short) ((mFileImgHdr.len & 0xFFFF) / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
        }
    }

    private ComfortServiceWrapper mService;
    private ComfortUpdateFwUiCallback mCallbacks;

    private byte hiUint16(short v) { return (byte)(v >> 8); }
    private byte loUint16(short v){
        return (byte)(v & 0xff);
    }

    /**
     * Masking lo stops its sign extension: hi 0x02, lo 0x80 gives 0x0280 (640), where the unmasked
     * sum would be 512 - 128 = 384.
     */
    private short buildUint16(byte hi, byte lo) {
        return (short) ((hi << 8) + (lo & 0xff));
    }

    /**
     * Turns on OAD notifications, waits 500 ms, then writes 0 to the identify characteristic.
     * After 1 s the posted task writes 1, but only once run has set mProgramming; it runs on the
     * calling thread's Looper.
     */
    private void getTargetImageInfo(final ComfortServiceWrapper service){
        service.setOADCharacteristicNotification(true);

        try { Thread.sleep(500); } catch (final Exception e) {}

        byte[] val = new byte[1];
        val[0] = 0;
        service.setOADIdentifyValue(val);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mProgramming){
                    byte[] val = new byte[1];
                    val[0] = 1;
                    service.setOADIdentifyValue(val);
                }
            }
        }, 1000);
    }
}
