/*
 * Uploads a firmware image to the device as a background thread, sending it in 16-byte blocks
 * through the service wrapper. Calls must come in order: init() enables OAD notifications and
 * writes the identify values, loadFile() parses the image header and sizes the block count, then
 * start() runs run(), which writes the header and loops over the blocks. Progress, completion and
 * errors go out through ApexUpdateFwUiCallback, and quit() ends the loop from another thread.
 */
package com.pelretro.bpointservice.wrapper.apexDevice;

import android.os.Handler;

/**
 * Apex FW発信専用クラス
 *
 */
public class ApexUpdateFw extends Thread {

  private static final int FILE_BUFFER_SIZE=0x40000;
  private static final int OAD_IMG_HDR_SIZE = 8;
  private static final int HAL_FLASH_WORD_SIZE = 4;
  private static final int OAD_BLOCK_SIZE = 16;
  /**
   * Each packet is a 2-byte little-endian block index followed by one 16-byte block, 18 bytes in
   * all.
   */
  private static final int OAD_BUFFER_SIZE = (2 + OAD_BLOCK_SIZE);
  private static final int PKT_INTERVAL = 20;

  private ApexServiceWrapper mService;
  private ApexUpdateFwUiCallback mCallbacks;

  private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
  private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];

  private ImgHdr mFileImgHdr=new ImgHdr();
  private ImgHdr mTargImgHdr=new ImgHdr();

  private int mRetryCount;
  private int mRetryMax = 100;

  private class ProgInfo {
    int iBytes = 0;         // Number of bytes programmed.
    short iBlocks = 0;      // Number of blocks programmed.
    short nBlocks = 0;      // Total number of blocks.
    int iTimeElapsed = 0;   // Time elapsed.
    int mTick = 0;
    // This function resets the program state.
    void reset() {
      iBytes = 0;
      iBlocks = 0;
      iTimeElapsed = 0;
      mTick = 0;
      // len counts 4-byte words, so dividing by 16/4 = 4 gives blocks; e.g. len 0x1000 gives 1024
      // blocks of 16 bytes, 16384 bytes in all.
      nBlocks = (short)((mFileImgHdr.len & 0xFFFF) / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
    }
  };

  private ProgInfo mProgInfo=new ProgInfo();
  private volatile boolean mProgramming =false;

  private byte loUint16(short v) { return (byte)(v & 0xFF); }

  private byte hiUint16(short v) { return (byte)(v >> 8); }

  private short buildUint16( byte hi, byte lo ) {
    // lo is masked because bytes are signed: hi 0x12, lo 0x80 gives 0x1280, whereas without the
    // mask -128 would give 0x1180.
    return (short)((hi << 8) + (lo & 0xff) );
  }

  private class ImgHdr
  {
    short ver;
    short len;
    Character imgType;
    byte[] uid=new byte[4];
  }

  public ApexUpdateFw(ApexServiceWrapper service,ApexUpdateFwUiCallback callbacks)
  {
    mService=service;
    mCallbacks=callbacks;
    mRetryCount=0;
  }

  /**
   * Must be called on a thread with a Looper, because getTargetImageInfo creates a Handler there
   * and also sleeps 500 ms on it.
   */
  public void init(){
    mService.setIsDownloading(true);
    getTargetImageInfo(mService);
  }

  public void quit()
  {
    mProgramming=false;
  }

  public boolean loadFile(byte[] buffer, boolean isAsset)
  {
    System.arraycopy(buffer, 0, mFileBuffer, 0, buffer.length);

    //小端模式
    mFileImgHdr.ver=buildUint16(mFileBuffer[5],mFileBuffer[4]);
    // Header fields are little-endian: ver from bytes 4–5, len from bytes 6–7; bit 0 of ver then
    // picks image 'B' (1) or 'A' (0), e.g. ver 0x0003 is 'B'.
    mFileImgHdr.len=buildUint16(mFileBuffer[7],mFileBuffer[6]);
    //1为B 0为A
    mFileImgHdr.imgType = ((mFileImgHdr.ver & 0x01) ==1) ? 'B' : 'A';
    System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);

    if (mFileImgHdr.imgType != mTargImgHdr.imgType) {
    }

    // Must follow the header parse, since reset() derives the block count from the new len.
    mProgInfo.reset();

    return true;
  }

  public void run()
  {
    super.run();

    mProgramming=true;

    byte[] buf = new byte[12];
    buf[0] = loUint16(mFileImgHdr.ver);
    buf[1] = hiUint16(mFileImgHdr.ver);
    buf[2] = loUint16(mFileImgHdr.len);
    buf[3] = hiUint16(mFileImgHdr.len);
    System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4);
    mService.setOADIdentifyValue(buf);

    // Wait 1s before sending any blocks
    try{
      Thread.sleep(1000);
    } catch (Exception e){
        // do nothing
    }

    while(mProgramming) {
      // When nBlocks is zero the loop goes straight to the stop branch without sending anything.
      if(mProgInfo.iBlocks<mProgInfo.nBlocks) {
        // Prepare the OAD Buffer

        mOadBuffer[0] = loUint16(mProgInfo.iBlocks);
        mOadBuffer[1] = hiUint16(mProgInfo.iBlocks);

        //首先复制块索引
        //然后复制16个字节的数据
        System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);

        // Send OAD Buffer
        boolean success = mService.setOADCharBlock(mOadBuffer);
        // Only an accepted send advances the index and byte offset; a refused one resends the same
        // block on the next pass.
        if (success) {
          mProgInfo.iBlocks++;
          mProgInfo.iBytes += OAD_BLOCK_SIZE;

          float progress = ((float) mProgInfo.iBlocks) / mProgInfo.nBlocks;
          mCallbacks.uiDeviceFwProgress(progress);

          // Reset retry count
          mRetryCount = 0;
        } else {
          // Check connection state
            if (mService.getConnectState() == ApexServiceWrapper.DISCONNECTED_STATE) {
                mProgramming = false;

                // Inform app of disconnection
                mCallbacks.uiDeviceFwDLError();
            }

          // Increment retry count
          mRetryCount++;

          if (mRetryCount >= mRetryMax && mProgramming) {
            mProgramming = false;
            mCallbacks.uiDeviceFwDLError();
          }
        }


      }else {
        // Notify the user
        mProgramming = false;
        mCallbacks.uiDeviceFwStop();
      }


      // Update the timer
      mProgInfo.iTimeElapsed += PKT_INTERVAL;
      // The pause also follows failures, so iTimeElapsed grows 20 ms per pass, not by measured
      // time.
      try{
        Thread.sleep(PKT_INTERVAL);
      }catch (Exception e){

      }

    }

  }

  private void getTargetImageInfo(final ApexServiceWrapper service)
  {
    service.setOADCharacteristicNotification(true);
    try{
      Thread.sleep(500);
    }catch (Exception e){
      //donothing
    }

    //抓取图像信息
    byte[] val={0};
    service.setOADIdentifyValue(val);

    Handler handler=new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // The second identify write happens only if run() has started programming within the 1 s
        // delay.
        if(mProgramming==true) {
          byte[] val = {1};
          service.setOADIdentifyValue(val);
        }
      }
    },1000);

  }

}
