/*
 * Sends a firmware image to the device in 16-byte blocks on its own thread, reporting progress,
 * completion and failure through KingtronicUpdateFwUiCallback. The expected order is loadFile
 * (parses the image header and sizes the block count), then init (turns on notifications and
 * starts the identify exchange), then start. run first writes the image header to the identify
 * characteristic, waits one second, then writes one block every 20 ms. It stops when every block
 * is sent, when writes keep failing or when quit clears mProgramming, the flag that the loop and
 * the delayed runnable from init both read.
 */
package com.pelretro.bpointservice.wrapper.kingtronicDevice;

import android.os.Handler;

public class KingtronicUpdateFw extends Thread {
    private static final int FILE_BUFFER_SIZE = 0x40000;
    private static final int OAD_BLOCK_SIZE = 16;
    private static final int HAL_FLASH_WORD_SIZE = 4;
    private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
    private static final int OAD_IMG_HDR_SIZE = 8;
    private static final int PKT_INTERVAL = 20;
    /**
     * Holds the loaded image; an input longer than 0x40000 bytes makes the copy in loadFile throw.
     */
    private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
    private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
    private ImgHdr mFileImgHdr = new ImgHdr();
    private ImgHdr mTargImgHdr = new ImgHdr();
    private KingtronicServiceWrapper mService;
    private KingtronicUpdateFwUiCallback mCallbacks;
    /**
     * Counts consecutive failed writes and is reset on every success, so the limit of 100 applies
     * to each block rather than to the whole download.
     */
    private int mRetryCount = 0;
    private int mRetryMax = 100;
    private ProgInfo mProgInfo = new ProgInfo();
    private volatile boolean mProgramming = false;

    public KingtronicUpdateFw(KingtronicServiceWrapper service, KingtronicUpdateFwUiCallback callbacks) {
        mService = service;
        mCallbacks = callbacks;
    }

    private byte loUint16(short v) {
        return (byte) (v & 0xFF);
    }

    private byte hiUint16(short v) {
        return (byte) (v >> 8);
    }

    /**
     * Joins two bytes into a signed short; the low byte is masked so a negative byte does not
     * sign-extend, e.g. hi 0x12 and lo 0xF4 give 0x12F4, and results above 0x7FFF come out
     * negative.
     */
    private short buildUint16(byte hi, byte lo) {
        return (short) ((hi << 8) + (lo & 0xff));
    }

    /**
     * Must be called on a thread with a Looper, since the no-argument Handler in
     * getTargetImageInfo binds to the calling thread's Looper; it also blocks that thread for 500
     * ms.
     */
    public void init() {
        mService.setIsDownloading(true);
        getTargetImageInfo(mService);
    }

    /**
     * Only clears the flag; the loop sees it at its next check, so one more block write and 20 ms
     * sleep can still happen.
     */
    public void quit() {
        mProgramming = false;
    }

    /**
     * Reads the header little-endian: bytes 4-5 are the version, 6-7 the length and 8-11 the uid,
     * and an odd version gives type 'B', an even one 'A'. Call it before start, because reset here
     * sets nBlocks, which run depends on.
     */
    public boolean loadFile(byte[] buffer, boolean isAsset) {
        System.arraycopy(buffer, 0, mFileBuffer, 0, buffer.length);

        mFileImgHdr.ver = buildUint16(mFileBuffer[5],mFileBuffer[4]);
        mFileImgHdr.len = buildUint16(mFileBuffer[7],mFileBuffer[6]);
        mFileImgHdr.imgType = ((mFileImgHdr.ver & 1) == 1) ? 'B' : 'A';
        System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);

        if (mFileImgHdr.imgType != mTargImgHdr.imgType) {
        }
        mProgInfo.reset();

        return true;
    }

    @Override
    public void run() {
        super.run();

        mProgramming = true;
        // Header payload: version and length little-endian in bytes 0-3 and uid in 4-7, while
        // bytes 8-11 stay zero.
        byte buf[] = new byte[12];
        buf[0] = loUint16(mFileImgHdr.ver);
        buf[1] = hiUint16(mFileImgHdr.ver);
        buf[2] = loUint16(mFileImgHdr.len);
        buf[3] = hiUint16(mFileImgHdr.len);

        System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4);
        mService.setOADIdentifyValue(buf);
        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
        }

        while(mProgramming) {
            if(mProgInfo.iBlocks < mProgInfo.nBlocks) {
                // Each packet is the block index little-endian in bytes 0-1 followed by 16 image
                // bytes from offset iBytes, which always equals iBlocks * 16.
                mOadBuffer[0] = loUint16(mProgInfo.iBlocks);
                mOadBuffer[1] = hiUint16(mProgInfo.iBlocks);
                System.arraycopy(mFileBuffer, mProgInfo.iBytes,mOadBuffer,2, OAD_BLOCK_SIZE);

                boolean success = mService.setOADCharBlock(mOadBuffer);
                if(success) {
                    mProgInfo.iBlocks++;
                    mProgInfo.iBytes += OAD_BLOCK_SIZE;
                    // Fraction of blocks sent, e.g. block 128 of 256 reports 0.5.
                    float progress = (float)mProgInfo.iBlocks / (float)mProgInfo.nBlocks;
                    mCallbacks.uiDeviceFwProgress(progress);
                    mRetryCount = 0;
                } else {
                    // A failed write leaves the counters unchanged, so the same block is resent on
                    // the next pass; a connect state of 4 ends the download at once, otherwise it
                    // ends after mRetryMax failures in a row.
                    if(mService.getConnectState() == KingtronicServiceWrapper.DISCONNECTED_STATE) {
                        mProgramming = false;
                        mCallbacks.uiDeviceFwDLError();
                    }

                    mRetryCount++;
                    if(mRetryCount >= mRetryMax && mProgramming) {
                        mProgramming = false;
                        mCallbacks.uiDeviceFwDLError();
                    }
                }
            }
            else {
                // Reached once every block is written, or at once when nBlocks is zero.
                mProgramming = false;
                mCallbacks.uiDeviceFwStop();
            }
            mProgInfo.iTimeElapsed += PKT_INTERVAL;

            try {
                Thread.sleep(PKT_INTERVAL);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Writes 0x00 to the identify characteristic after a 500 ms pause; one second later it writes
     * 0x01, but only if run has set mProgramming by then.
     */
    private void getTargetImageInfo(final KingtronicServiceWrapper service) {
        service.setOADCharacteristicNotification(true);

        try {
            Thread.sleep(500);
        } catch (Exception ex) {
        }

        byte b = 0x00;
        byte[] val = {b};
        service.setOADIdentifyValue(val);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mProgramming) {
                    byte b = 0x01;
                    byte[] val = {b};
                    service.setOADIdentifyValue(val);
                }
            }
        }, (long)1000);
    }

    private class ImgHdr {
        short ver;
        short len;
        byte[] uid = new byte[4];
        Character imgType;
    }

    private class ProgInfo {
        int iBytes = 0;
        short iBlocks = 0;
        short nBlocks = 0;
        int iTimeElapsed = 0;
        int mTick = 0;

        void reset() {
            iBytes = 0;
            iBlocks = 0;
            iTimeElapsed = 0;
            mTick = 0;

            // The block count is the header length divided by 4, e.g. len 1024 gives 256 blocks,
            // or 4096 bytes at 16 per block; len is read unsigned, so 0x8000 or more counts too.
            nBlocks = (short) ((mFileImgHdr.len & 0xFFFF) / (OAD_BLOCK_SIZE / 4));
        }
    }
}
