/*
 * Drives the device's massage functions from six image buttons and a stop label. The top, wave and
 * bottom buttons each keep their current level as an Integer view tag; these tags are the only
 * record of massage state, and the timer buttons read them to resend the current settings. All
 * commands go through small sender methods that fetch the service binder and device from the
 * ApexMain context. They send nothing unless both exist and the device is in AVAILABLE_STATE, so
 * the context must be an ApexMain.
 */
package com.pelretro.ormatek;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.ApexService;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;

public class ApexBeddingMassage extends RelativeLayout {

    private ImageButton mBeddingMassageTop;
    private ImageButton mBeddingMassageWave;
    private ImageButton mBeddingMassageBottom;
    private ImageButton mBeddingMassage10Minutes;
    private ImageButton mBeddingMassage20Minutes;
    private ImageButton mBeddingMassage30Minutes;
    private TextView mBeddingMassageAllStop;
    Context mContext;

    public ApexBeddingMassage(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.apex_bedding_massagemode, this);
        findViews();
    }

    private void findViews() {
        mBeddingMassageTop = (ImageButton) findViewById(R.id.apex_bedding_massage_top);
        // Tags start at 0 so the Integer casts in the click handlers and in sendMassageTimeCmd
        // never see null; only these three level buttons carry a tag.
        mBeddingMassageTop.setTag(0);
        mBeddingMassageWave = (ImageButton) findViewById(R.id.apex_bedding_massage_wave);
        mBeddingMassageWave.setTag(0);
        mBeddingMassageBottom = (ImageButton) findViewById(R.id.apex_bedding_massage_bottom);
        mBeddingMassageBottom.setTag(0);
        mBeddingMassage10Minutes = (ImageButton) findViewById(R.id.apex_bedding_massage_10minutes);
        mBeddingMassage20Minutes = (ImageButton) findViewById(R.id.apex_bedding_massage_20minutes);
        mBeddingMassage30Minutes = (ImageButton) findViewById(R.id.apex_bedding_massage_30minutes);
        mBeddingMassageAllStop = (TextView) findViewById(R.id.apex_bedding_massage_all_stop);

        // Top and bottom cycle their intensity 0 -> 3 -> 2 -> 1 -> 0
        mBeddingMassageTop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example from 0: successive clicks send 3, 2, 1, 0 and then 3 again; the tag
                // advances even when the sender skipped the command because the device was
                // unavailable.
                int tag = (Integer) v.getTag();
                switch (tag) {
                    case 0:
                        int state = 3;
                        sendCmdTop(state);
                        v.setTag(state);
                        break;
                    default:
                        sendCmdTop(tag - 1);
                        v.setTag(tag - 1);
                        break;
                }
            }
        });

        // Wave cycles 1 -> 2 -> 3 -> 1
        mBeddingMassageWave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag starts at 0, so the first click sends 1; both 0 and 3 wrap to 1, so this
                // handler never sends wave 0.
                int tag = (Integer) v.getTag();
                switch (tag) {
                    case 0:
                    case 3:
                        sendCmdWave(1);
                        v.setTag(1);
                        break;
                    default:
                        sendCmdWave(tag + 1);
                        v.setTag(tag + 1);
                        break;
                }


                // Every wave click also forces top and bottom to level 3 and stores 3 in their
                // tags, so a later top or bottom click continues its cycle from 3 down to 2.
                int state = 3;
                sendCmdTop(state);
                mBeddingMassageTop.setTag(state);

                int bottomState = 3;
                sendCmdBottom(bottomState);
                mBeddingMassageBottom.setTag(bottomState);

                if ((Integer) mBeddingMassageTop.getTag() == 0) {
                    mBeddingMassageTop.setTag(3);
                }

                if ((Integer) mBeddingMassageBottom.getTag() == 0) {
                    mBeddingMassageBottom.setTag(3);
                }
            }
        });

        mBeddingMassageBottom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (Integer) v.getTag();
                switch (tag) {
                    case 0:
                        int state = 3;
                        sendCmdBottom(state);
                        v.setTag(state);
                        break;
                    default:
                        sendCmdBottom(tag - 1);
                        v.setTag(tag - 1);
                        break;
                }
            }
        });

        // The three timer buttons pass 1, 2 and 3 for the 10, 20 and 30 minute buttons, not the
        // minute counts.
        mBeddingMassage10Minutes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMassageTimeCmd(1);
            }
        });

        mBeddingMassage20Minutes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMassageTimeCmd(2);
            }
        });

        mBeddingMassage30Minutes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMassageTimeCmd(3);
            }
        });

        // Only switches massage off; the level tags are kept, so a later timer button resends the
        // last top, bottom and wave levels.
        mBeddingMassageAllStop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMassageStop();
            }
        });

    }

    /**
     * Sends the top level through setMassageHead; callers pass values from 0 to 3.
     */
    private void sendCmdTop(int action) {
        BPointService.MyBinder bpointBinder = ((ApexMain) mContext).getMyBinder();
        if (bpointBinder != null) {
            DeviceBase deviceBase = ((ApexMain) mContext).getMyDevice();
            if (deviceBase != null) {
                if (deviceBase.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE) {
                    ApexService.MyBinder binder = (ApexService.MyBinder) bpointBinder.getServiceBinder(deviceBase);
                    ApexDevice apexDevice = (ApexDevice) bpointBinder.getDevice(deviceBase);
                    binder.setMassageHead(apexDevice, action);
                }
            }
        }
    }

    /**
     * Sends the bottom level through setMassageFoot, the counterpart of sendCmdTop.
     */
    private void sendCmdBottom(int action) {
        BPointService.MyBinder bpointBinder = ((ApexMain) mContext).getMyBinder();
        if (bpointBinder != null) {
            DeviceBase deviceBase = ((ApexMain) mContext).getMyDevice();
            if (deviceBase != null) {
                if (deviceBase.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE) {
                    ApexService.MyBinder binder = (ApexService.MyBinder) bpointBinder.getServiceBinder(deviceBase);
                    ApexDevice apexDevice = (ApexDevice) bpointBinder.getDevice(deviceBase);
                    binder.setMassageFoot(apexDevice, action);
                }
            }
        }
    }


    /**
     * A nonzero action switches massage on before setting the wave; 0 switches it off and still
     * sends wave 0. In both cases the switch call comes before the wave call.
     */
    private void sendCmdWave(int action) {
        BPointService.MyBinder bpointBinder = ((ApexMain) mContext).getMyBinder();
        if (bpointBinder != null) {
            DeviceBase deviceBase = ((ApexMain) mContext).getMyDevice();
            if (deviceBase != null) {
                if (deviceBase.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE) {
                    ApexService.MyBinder binder = (ApexService.MyBinder) bpointBinder.getServiceBinder(deviceBase);
                    if (action != 0) {
                        binder.setMassageSwitch((ApexDevice) bpointBinder.getDevice(deviceBase), 1);
                        binder.setMassageWave((ApexDevice) bpointBinder.getDevice(deviceBase), action);
                    } else {
                        binder.setMassageSwitch((ApexDevice) bpointBinder.getDevice(deviceBase), 0);
                        binder.setMassageWave((ApexDevice) bpointBinder.getDevice(deviceBase), action);
                    }
                }
            }
        }

    }

    /**
     * Starts a timed session by switching off, setting the interval, then resending wave, top and
     * bottom from their tags; each nested sender repeats the binder, device and state checks.
     */
    private void sendMassageTimeCmd(int time) {
        BPointService.MyBinder bpointBinder = ((ApexMain) mContext).getMyBinder();
        if (bpointBinder != null) {
            DeviceBase deviceBase = ((ApexMain) mContext).getMyDevice();
            if (deviceBase != null) {
                if (deviceBase.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE) {
                    ApexService.MyBinder binder = (ApexService.MyBinder) bpointBinder.getServiceBinder(deviceBase);
                    // Switched off before the interval is set; the wave resend below switches it
                    // back on whenever the wave tag is nonzero.
                    binder.setMassageSwitch((ApexDevice) bpointBinder.getDevice(deviceBase), 0);
                    binder.setMassageInterval((ApexDevice) bpointBinder.getDevice(deviceBase), time);

                    int tagWave = (Integer) mBeddingMassageWave.getTag();
                    sendCmdWave(tagWave);

                    int tagTop = (Integer) mBeddingMassageTop.getTag();
                    int tagBottom = (Integer) mBeddingMassageBottom.getTag();

                    // If neither level has been set, both default to 3. Example with no prior
                    // clicks: tags 0, 0, 0 give switch 0, interval, switch 0 with wave 0, then top
                    // 3 and bottom 3, and both tags become 3.
                    if (tagTop == 0 && tagBottom == 0) {
                        sendCmdTop(3);
                        sendCmdBottom(3);
                        mBeddingMassageTop.setTag(3);
                        mBeddingMassageBottom.setTag(3);
                    } else {
                        sendCmdTop(tagTop);
                        sendCmdBottom(tagBottom);
                    }
                }
            }
        }
    }

    /**
     * Sends only setMassageSwitch with 0; no level or wave values go out.
     */
    private void sendMassageStop() {
        BPointService.MyBinder bpointBinder = ((ApexMain) mContext).getMyBinder();
        if (bpointBinder != null) {
            DeviceBase deviceBase = ((ApexMain) mContext).getMyDevice();
            if (deviceBase != null) {
                if (deviceBase.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE) {
                    ApexService.MyBinder binder = (ApexService.MyBinder) bpointBinder.getServiceBinder(deviceBase);
                    binder.setMassageSwitch((ApexDevice) bpointBinder.getDevice(deviceBase), 0);
                }
            }
        }
    }

}
