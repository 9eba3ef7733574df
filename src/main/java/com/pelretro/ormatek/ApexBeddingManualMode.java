/*
 * Builds a manual-control panel for the bed device: four press-and-hold buttons move the head and
 * feet, and a favourite label opens a confirmation dialog that calls setBedMemory. Touch listeners
 * turn a held press into a setBedPosition call through sendCmd, and a release into the same call
 * with both counts at 0. Each button's view tag is the flag shared between its delayed Runnable
 * and its release handler, and it records whether a move was actually sent. The context given to
 * the constructor must be an ApexMain, because every command and the dialog cast it to reach the
 * service binder and the current device.
 */
package com.pelretro.ormatek;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.ApexService;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.logger.Logger;

public class ApexBeddingManualMode extends RelativeLayout {
    private ImageButton mBeddingManualModeHeadUp;
    private ImageButton mBeddingManualModeHeadDown;
    private ImageButton mBeddingManualModeFeetUp;
    private ImageButton mBeddingManualModeFeetDown;
    private TextView mMakeMyFavorited;
    /**
     * Kept so handlers can cast it to ApexMain for the binder and device, and to Activity in
     * showDialog; any other context type throws ClassCastException at those casts.
     */
    Context mContext;
    /**
     * Milliseconds a button must stay pressed before its move command goes out; a release sooner
     * than this sends nothing at all.
     */
    private final int mPushDelay = 200;

    public ApexBeddingManualMode(Context context) {
        super(context);
        mContext = context;
        // Inflating with this view as root attaches the layout's children, so the findViewById
        // calls in findViews only work after this line.
        LayoutInflater.from(context).inflate(R.layout.apex_bedding_manualmode, this);
        findViews();
    }

    private void findViews() {
        mBeddingManualModeHeadUp = (ImageButton) findViewById(R.id.apex_bedding_manualmode_head_up);
        mBeddingManualModeHeadDown = (ImageButton) findViewById(R.id.apex_bedding_manualmode_head_down);
        mBeddingManualModeFeetUp = (ImageButton) findViewById(R.id.apex_bedding_manualmode_feet_up);
        mBeddingManualModeFeetDown = (ImageButton) findViewById(R.id.apex_bedding_manualmode_feet_down);
        mMakeMyFavorited = (TextView) findViewById(R.id.apex_bedding_manualmode_favorite);

        // Each button sends a move command only after being held for mPushDelay,
        // and a stop command on release if the move was started.
        mBeddingManualModeHeadUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only DOWN, UP and CANCEL are acted on; MOVE events are ignored, so a started
                // move gets no stop until UP or CANCEL arrives.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Logger.debug("Test", "ACTION_DOWN");
                    // Reset so each press starts with no move recorded; the UP and CANCEL branches
                    // cast this tag to Boolean, which relies on it having been set here.
                    mBeddingManualModeHeadUp.setTag(false);
                    // A new Handler on the main looper for each press, so the Runnable runs on the
                    // UI thread where the tag and pressed state are read; nothing cancels it,
                    // which is why it re-checks the press.
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Example: released at 150 ms, the Runnable at 200 ms sees isPressed
                            // false and sends nothing; held for 1 s, it sends the move at 200 ms
                            // and UP sends the stop.
                            if (mBeddingManualModeHeadUp.isPressed()) {
                                mBeddingManualModeHeadUp.setTag(true);
                                // Head up sends head 1, foot 0; the other buttons send head -1,
                                // foot 1 and foot -1, each with the other count at 0.
                                sendCmd(true, 1, 0);
                            }
                        }
                    }, mPushDelay);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The stop goes out only if the Runnable recorded a move; the tag is cleared
                    // first so a second UP or CANCEL sends no second stop.
                    if ((Boolean) mBeddingManualModeHeadUp.getTag() == true) {
                        mBeddingManualModeHeadUp.setTag(false);
                        sendCmd(false, 0, 0);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if ((Boolean) mBeddingManualModeHeadUp.getTag() == true) {
                        mBeddingManualModeHeadUp.setTag(false);
                        sendCmd(false, 0, 0);
                    }
                }
                // Returning false leaves the event unconsumed, so the ImageButton's own touch
                // handling still sets and clears its pressed state, which is what the isPressed
                // check in the Runnable reads.
                return false;
            }
        });

        // Same hold-then-send pattern as head up, moving the head with -1.
        mBeddingManualModeHeadDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBeddingManualModeHeadDown.setTag(false);
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mBeddingManualModeHeadDown.isPressed()) {
                                mBeddingManualModeHeadDown.setTag(true);
                                sendCmd(true, -1, 0);
                            }
                        }
                    }, mPushDelay);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if ((Boolean) mBeddingManualModeHeadDown.getTag() == true) {
                        mBeddingManualModeHeadDown.setTag(false);
                        sendCmd(false, 0, 0);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if ((Boolean) mBeddingManualModeHeadDown.getTag() == true) {
                        mBeddingManualModeHeadDown.setTag(false);
                        sendCmd(false, 0, 0);
                    }
                }
                return false;
            }
        });

        // Same hold-then-send pattern, moving the feet with 1.
        mBeddingManualModeFeetUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBeddingManualModeFeetUp.setTag(false);
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mBeddingManualModeFeetUp.isPressed()) {
                                mBeddingManualModeFeetUp.setTag(true);
                                sendCmd(true, 0, 1);
                            }
                        }
                    }, mPushDelay);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if ((Boolean) mBeddingManualModeFeetUp.getTag() == true) {
                        mBeddingManualModeFeetUp.setTag(false);
                        sendCmd(false, 0, 0);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if ((Boolean) mBeddingManualModeFeetUp.getTag() == true) {
                        mBeddingManualModeFeetUp.setTag(false);
                        sendCmd(false, 0, 0);
                    }
                }
                return false;
            }
        });

        // Same hold-then-send pattern, moving the feet with -1.
        mBeddingManualModeFeetDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mBeddingManualModeFeetDown.setTag(false);
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mBeddingManualModeFeetDown.isPressed()) {
                                mBeddingManualModeFeetDown.setTag(true);
                                sendCmd(true, 0, -1);
                            }
                        }
                    }, mPushDelay);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if ((Boolean) mBeddingManualModeFeetDown.getTag() == true) {
                        mBeddingManualModeFeetDown.setTag(false);
                        sendCmd(false, 0, 0);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if ((Boolean) mBeddingManualModeFeetDown.getTag() == true) {
                        mBeddingManualModeFeetDown.setTag(false);
                        sendCmd(false, 0, 0);
                    }
                }
                return false;
            }
        });


        mMakeMyFavorited.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is only offered while the device reports AVAILABLE_STATE.
                DeviceBase deviceBase = ((ApexMain) mContext).getMyDevice();
                // With no device, or any state other than AVAILABLE_STATE, the tap is ignored with
                // no feedback to the user.
                if (deviceBase != null) {
                    if (deviceBase.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE) {
                        showDialog();
                    }
                }
            }
        });
    }

    /**
     * Builds the confirmation from a custom layout; title and message come from string resources,
     * while the button labels are fixed English text.
     */
    private void showDialog() {
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        final View alertLayout = inflater.inflate(R.layout.apex_message_dialog, null);
        TextView msgTitle = (TextView) alertLayout.findViewById(R.id.title);
        TextView msgText = (TextView) alertLayout.findViewById(R.id.message);
        AlertDialog.Builder msgDialog = new AlertDialog.Builder(mContext, 3);

        msgTitle.setText(getResources().getString(R.string.apex_manual_set_as_my_favorite));

        msgText.setText(getResources().getString(R.string.apex_manual_set_favorite_dilog_description));

        msgDialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Binder and device are looked up again when Yes is pressed rather than
                        // captured when the dialog opened.
                        BPointService.MyBinder bpointBinder = ((ApexMain) mContext).getMyBinder();
                        DeviceBase deviceBase = ((ApexMain) mContext).getMyDevice();
                        ApexService.MyBinder binder = (ApexService.MyBinder) bpointBinder.getServiceBinder(deviceBase);
                        ApexDevice apexDevice = (ApexDevice) bpointBinder.getDevice(
                                deviceBase);
                        // Passes the character 'A' and true to setBedMemory; the service binder
                        // must be an ApexService.MyBinder or the cast above throws.
                        binder.setBedMemory(apexDevice, 'A', true);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //Canceled.
                    }
                });

        msgDialog.setView(alertLayout);
        // Not cancelable, so back and outside taps do nothing and the dialog closes only through
        // Yes or No.
        msgDialog.setCancelable(false);
        AlertDialog dialog = msgDialog.show();

        // getButton only returns the buttons once show() has created them, so this styling has to
        // come after show().
        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextSize(16);
        btnPositive.setTextColor(getResources().getColor(R.color.plugTextColor));
        Button btnNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextSize(16);
        btnNegative.setTextColor(getResources().getColor(R.color.plugTextColor));

    }

    /**
     * keyDown is not read, and a stop is just a position call with both counts at 0. Commands are
     * dropped silently unless the device is present and in AVAILABLE_STATE.
     */
    private void sendCmd(boolean keyDown, int head, int foot) {
        BPointService.MyBinder bpointBinder = ((ApexMain) mContext).getMyBinder();
        DeviceBase deviceBase = ((ApexMain) mContext).getMyDevice();
        if (deviceBase != null) {
            if (deviceBase.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE) {

                // getServiceBinder must return an ApexService.MyBinder for this device, and
                // getDevice an ApexDevice, or these casts throw.
                ApexService.MyBinder binder = (ApexService.MyBinder) bpointBinder.getServiceBinder(deviceBase);
                ApexDevice apexDevice = (ApexDevice) bpointBinder.getDevice(deviceBase);
                // head and foot are each -1, 0 or 1 from the touch listeners; (0, 0) is the stop
                // sent on release or cancel.
                binder.setBedPosition(apexDevice, head, foot);
            }
        }
    }

}
