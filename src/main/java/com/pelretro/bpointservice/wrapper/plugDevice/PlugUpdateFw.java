/*
 * Streams a firmware image to the plug over PlugServiceWrapper's OAD characteristics on its own
 * thread and reports through PlugUpdateFwUiCallback. Call loadFile to parse the header and count
 * the blocks, then init to turn on notifications and send the identify writes, then start the
 * thread. run writes the 8-byte header, pauses one second, then sends a 16-byte block every 20 ms.
 * It stops when all blocks are sent, when writes fail too often or when quit clears mProgramming,
 * the flag shared with init's delayed runnable.
 */
package com.pelretro.bpointservice.wrapper.plugDevice;

import android.os.Handler;

public class PlugUpdateFw extends Thread {
    private static final int FILE_BUFFER_SIZE = 0x40000;
    private static final int OAD_BLOCK_SIZE = 16;
    private static final int HAL_FLASH_WORD_SIZE = 4;
    private static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
    private static final int OAD_IMG_HDR_SIZE = 8;
    private static final int PKT_INTERVAL = 20;
    /**
     * Image storage; an input longer than 0x40000 bytes makes the copy in loadFile throw.
     */
    private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
    private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
    private ImgHdr mFileImgHdr = new ImgHdr();
    private ImgHdr mTargImgHdr = new ImgHdr();
    private PlugServiceWrapper mService;
    private PlugUpdateFwUiCallback mCallbacks;
    /**
     * Failures in a row for the current block; any successful write resets it to zero.
     */
    private int mRetryCount = 0;
    private int mRetryMax = 100;
    private ProgInfo mProgInfo = new ProgInfo();
    private volatile boolean mProgramming = false;

    public PlugUpdateFw(PlugServiceWrapper service, PlugUpdateFwUiCallback callbacks) {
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
     * Builds a signed short from two bytes, masking the low byte so it cannot sign-extend: hi 0x01
     * and lo 0x80 give 0x0180, and values above 0x7FFF become negative.
     */
    private short buildUint16(byte hi, byte lo) {
        return (short) ((hi << 8) + (lo & 0xff));
    }

    /**
     * The no-argument Handler created in getTargetImageInfo needs a Looper on the calling thread,
     * and the calling thread also sleeps 500 ms here.
     */
    public void init() {
        mService.setIsDownloading(true);
        getTargetImageInfo(mService);
    }

    /**
     * The loop reads this flag only between iterations, so one more write and sleep may follow.
     */
    public void quit() {
        mProgramming = false;
    }

    /**
     * Header fields are read little-endian: version from bytes 4-5, length from 6-7 and uid from
     * 8-11, and an odd version means type 'B', an even one 'A'. Calling reset here sets nBlocks,
     * so this must come before start.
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
        // Bytes 0-3 carry version and length low byte first, bytes 4-7 the uid, and bytes 8-11 are
        // left zero.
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
                // Packet layout: block index in bytes 0-1, low byte first, then the 16 image bytes
                // starting at iBytes, which always equals iBlocks * 16.
                mOadBuffer[0] = loUint16(mProgInfo.iBlocks);
                mOadBuffer[1] = hiUint16(mProgInfo.iBlocks);
                System.arraycopy(mFileBuffer, mProgInfo.iBytes,mOadBuffer,2, OAD_BLOCK_SIZE);

                boolean success = mService.setOADCharBlock(mOadBuffer);
                if(success) {
                    mProgInfo.iBlocks++;
                    mProgInfo.iBytes += OAD_BLOCK_SIZE;
                    // E.g. 64 of 256 blocks sent reports 0.25.
                    float progress = (float)mProgInfo.iBlocks / (float)mProgInfo.nBlocks;
                    mCallbacks.uiDeviceFwProgress(progress);
                    mRetryCount = 0;
                } else {
                    // On failure the same block is retried on the next pass; the download ends at
                    // once if the connect state is 4, or after mRetryMax consecutive failures.
                    if(mService.getConnectState() == PlugServiceWrapper.DISCONNECTED_STATE) {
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
                // Runs after the last block, or on the first pass when nBlocks is not positive.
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
     * Enables OAD notifications, waits 500 ms and writes 0x00 to the identify characteristic; a
     * runnable posted for one second later writes 0x01 only if mProgramming is set by then.
     */
    private void getTargetImageInfo(final PlugServiceWrapper service) {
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

            // The number of blocks is len / 4, e.g. len 2048 gives 512 blocks, or 8192 bytes at 16
            // per block; len is read unsigned, so 0x8000 or more counts too.
            nBlocks = (short) ((mFileImgHdr.len & 0xFFFF) / (OAD_BLOCK_SIZE / 4));
        }
    }
}
