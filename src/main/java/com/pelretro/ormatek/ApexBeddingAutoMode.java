/*
 * A page of auto bed-mode buttons for the device selected in the ApexMain host. Four buttons each
 * send a fixed mode code through sendCmd, and mCurrentMode remembers the last code requested.
 * Tapping the active button again sends 0 instead. The favourite button recalls bed memory 'A'
 * when the device is connected. A message dialog and a locale helper are also defined here.
 */
package com.pelretro.ormatek;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.ApexService;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;

import java.util.Locale;

public class ApexBeddingAutoMode extends RelativeLayout {

    Context mContext;

    private TextView mZeroGravity;
    private TextView mQuietSleep;
    private TextView mTVMode;
    private TextView mFlatMode;
    private TextView mMyFavorite;
    /**
     * Held only in this view and never read back from the device, so every new instance starts at
     * 0. ApexBeddingMain builds a new instance each time it shows the bedding pages.
     */
    private int mCurrentMode = 0;

    public ApexBeddingAutoMode(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.apex_bedding_automode, this);
        findViews();
    }

    private void findViews() {
        mZeroGravity = (TextView)findViewById(R.id.apex_bedding_automode_zerogravity);
        mQuietSleep = (TextView)findViewById(R.id.apex_bedding_automode_quietsleep);
        mTVMode = (TextView)findViewById(R.id.apex_bedding_automode_tvmode);
        mFlatMode = (TextView)findViewById(R.id.apex_bedding_automode_flatmode);
        mMyFavorite = (TextView)findViewById(R.id.apex_bedding_autotmode_myfavorite);

        mZeroGravity.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle pattern shared by all four mode buttons: first tap sends the code, a
                // repeat tap sends 0. For example, zerogravity sends 0x01, then 0 on the next tap,
                // after which mCurrentMode is 0.
                if (mCurrentMode != 0x01) {
                    sendCmd(0x01);
                    // mCurrentMode is updated whether or not sendCmd actually sent anything.
                    mCurrentMode = 0x01;
                }
                else {
                    sendCmd(0);
                    mCurrentMode = 0;
                }
            }
        });

        mQuietSleep.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentMode != 0x03) {
                    sendCmd(0x03);
                    mCurrentMode = 0x03;
                }
                else {
                    sendCmd(0);
                    mCurrentMode = 0;
                }
            }
        });

        mTVMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentMode != 0x04) {
                    sendCmd(0x04);
                    mCurrentMode = 0x04;
                }
                else {
                    sendCmd(0);
                    mCurrentMode = 0;
                }
            }
        });

        mFlatMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentMode != 0x02) {
                    sendCmd(0x02);
                    mCurrentMode = 0x02;
                }
                else {
                    sendCmd(0);
                    mCurrentMode = 0;
                }
            }
        });

        mMyFavorite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the mode buttons, this path does not change mCurrentMode and does not go
                // through sendCmd's binder check.
                BPointService.MyBinder bpointBinder = ((ApexMain)mContext).getMyBinder();
                DeviceBase target = ((ApexMain)mContext).getMyDevice();
                if (target != null) {
                    if (target.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE) {
                        ApexService.MyBinder binder = (ApexService.MyBinder) bpointBinder.getServiceBinder(target);
                        // Requests bed memory slot 'A' with a false flag.
                        binder.setBedMemory((ApexDevice)bpointBinder.getDevice(target), 'A', false);
                    }
                }
            }
        });
    }

    /**
     * Builds an AlertDialog around a custom layout with fixed English text. Both buttons have
     * empty handlers, so tapping either one only dismisses the dialog.
     */
    private void showDialog() {
        View alertLayout = ((Activity)mContext).getLayoutInflater().inflate(R.layout.apex_message_dialog, null);
        TextView msgTitle = (TextView)alertLayout.findViewById(R.id.title);
        TextView msgText = (TextView)alertLayout.findViewById(R.id.message);
        AlertDialog.Builder msgDialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
        msgTitle.setText("My Favorited is Empty");
        msgText.setText("Please go to \"Manula Mode\" to\nadjust the bedding mode then\nMake it as My Favorited.");
        msgDialog.setPositiveButton("Manual Mode",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ;
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ;
                    }
                });
        msgDialog.setView(alertLayout);
        // With cancel disabled, back and outside taps do not close the dialog, so one of the two
        // buttons must be used.
        msgDialog.setCancelable(false);
        // getButton returns the buttons only after show has created the dialog, so the styling has
        // to follow this call.
        AlertDialog dialog = msgDialog.show();
        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextSize(16f);
        btnPositive.setTextColor(getResources().getColor(R.color.plugTextColor));
        Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextSize(16f);
        btnNegative.setTextColor(getResources().getColor(R.color.plugTextColor));
    }

    /**
     * On API 24 and later, the first entry of the configured locale list is used; older releases
     * read the deprecated single locale field.
     */
    private String getLanguage() {
        Locale current = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            current = getResources().getConfiguration().getLocales().get(0);
        } else{
            current = getResources().getConfiguration().locale;
        }
        return current.getLanguage();
    }

    /**
     * Each request is two writes: auto mode 0, then the requested mode, so a request of 0 sends 0
     * twice. If the binder or device is missing, or the device is not in AVAILABLE_STATE, nothing
     * is sent.
     */
    private void sendCmd(int mode) {
        BPointService.MyBinder bpointBinder = ((ApexMain)mContext).getMyBinder();
        if (bpointBinder == null)
            return;
        DeviceBase target = ((ApexMain)mContext).getMyDevice();
        if (target == null)
            return;
        if (target.getConnectionState() != BleServiceWrapper.AVAILABLE_STATE)
            return;
        ApexService.MyBinder apexBinder = (ApexService.MyBinder) bpointBinder.getServiceBinder(target);
        apexBinder.setAutoMode((ApexDevice)bpointBinder.getDevice(target), 0);
        apexBinder.setAutoMode((ApexDevice)bpointBinder.getDevice(target), mode);
    }
}
