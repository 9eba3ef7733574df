/*
 * Streams a firmware image to the device through the service wrapper's OAD writes, sending one
 * 18-byte packet every 20 ms on this thread. Call init, then loadFile, which parses the header and
 * sizes the block count, then start. run writes the image identify value, loops over the blocks
 * and reports progress, completion or errors through the callback. quit clears the shared
 * mProgramming flag, which both the loop and the delayed identify write check.
 */
package com.pelretro.bpointservice.wrapper.arkyDevice;

import android.os.Handler;

public class ArkyUpdateFw extends Thread {

    private static final int HAL_FLASH_WORD_SIZE = 4;               // Word size in bytes
    private static final int OAD_BLOCK_SIZE = 16;
    private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;  // Note: Must be set to (2 + OAD_BLOCK_SIZE)
    private static final int OAD_IMG_HDR_SIZE = 8;

    public ArkyUpdateFw(ArkyServiceWrapper service, ArkyUpdateFwUiCallback callbacks) {
        mService = service;
        mCallbacks = callbacks;
        mRetryCount = 0;
    }

    /**
     * Runs on the caller's thread: it sleeps 500 ms and builds a Handler, so the caller needs a
     * Looper.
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
     * Copies the image, which must fit in 262144 bytes, and reads the little-endian header:
     * version at bytes 4-5, length in flash words at 6-7, uid at 8-11. Bytes 4-5 = 03 00 give ver
     * 3, which is odd, so the type is 'B'.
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

        // Only bytes 0-7 are filled (version, length, uid, each little-endian); bytes 8-11 stay
        // zero.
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

                if(success) {
                    // The counters only advance on success, so a failed block is resent on the
                    // next pass with the same index.
                    mProgInfo.iBlocks++;
                    mProgInfo.iBytes += OAD_BLOCK_SIZE;

                    // With nBlocks 2048, after block 512 this reports 0.25, and the last block
                    // reports 1.0.
                    float progress = (float) mProgInfo.iBlocks / mProgInfo.nBlocks;
                    mCallbacks.uiDeviceFwProgress(progress);

                    mRetryCount = 0;
                } else {
                    if(mService.getConnectState() == ArkyServiceWrapper.DISCONNECTED_STATE) {
                        mProgramming = false;
                        mCallbacks.uiDeviceFwDLError();
                    }

                    // Counts consecutive failures, reset on every success; 100 in a row, about 2 s
                    // at 20 ms per try, ends the transfer.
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
         * Divides the word count by 4 words per 16-byte block: len 0x2000 (8192 words, 32768
         * bytes) gives 2048 blocks. len is read unsigned, so 0x8000 or more gives its blocks too.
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

    private ArkyServiceWrapper mService;
    private ArkyUpdateFwUiCallback mCallbacks;

    private byte hiUint16(short v) { return (byte)(v >> 8); }
    private byte loUint16(short v){
        return (byte)(v & 0xff);
    }

    /**
     * lo is masked because a byte promotes with its sign: hi 0x01, lo 0xF0 gives 0x01F0 (496),
     * while the unmasked sum is 256 - 16 = 240.
     */
    private short buildUint16(byte hi, byte lo) {
        return (short) ((hi << 8) + (lo & 0xff));
    }

    /**
     * Enables OAD notifications, waits 500 ms and writes 0 to the identify characteristic. One
     * second later it writes 1, but only if run has already set mProgramming; the Handler posts to
     * the calling thread's Looper.
     */
    private void getTargetImageInfo(final ArkyServiceWrapper service){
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
