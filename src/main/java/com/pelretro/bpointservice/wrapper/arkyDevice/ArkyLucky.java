/*
 * Shows a single-screen reveal: an animated icon that, when tapped, switches to a second layout
 * and then displays the string resource picked by the index passed in the launching intent. It
 * first cancels the notification named in the intent, then binds to BPointService; views and click
 * handlers are wired only once the binding connects, and the binding is released in onDestroy.
 * Tapping the revealed layout closes the screen.
 */
package com.pelretro.bpointservice.wrapper.arkyDevice;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretro.bpointservice.R;
import com.pelretro.bpointservice.deviceInfo.ArkyDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.BPointService;

public class ArkyLucky extends Activity {

    private int mNotifyId;
    private Context mContext;
    private int mLuckyIndex;
    private ArkyDevice mDevice;
    private DeviceBase mDeviceBase;

    private RelativeLayout mUncheckLayout;
    private RelativeLayout mCheckLayout;

    private ImageView mUncheckLuckyIcon;
    private ImageView mCheckLuckyIcon;
    private TextView mUncheckLuckyString;
    private TextView mCheckLuckyString;

    private AnimationDrawable animationDrawable;

    private BPointService.MyBinder mBind;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext=this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.arky_lucky_cookie);
        Intent intent=getIntent();
        // -1 is the default when an extra is missing; notify_id -1 skips the cancel, but
        // lucky_index -1 is still used later as is.
        mLuckyIndex=intent.getIntExtra("lucky_index", -1);
        mNotifyId=intent.getIntExtra("notify_id", -1);
        if(mNotifyId!=-1){
            NotificationManager manager=(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(mNotifyId);
        }

        // BIND_AUTO_CREATE starts the service if needed; it must be paired with the unbindService
        // call in onDestroy.
        Intent intentBind=new Intent(this,BPointService.class);
        bindService(intentBind,connection,Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(connection);

    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBind = (BPointService.MyBinder) service;
            // Views are looked up only after the connection, so until then no taps are handled and
            // animationDrawable is still null.
            findViews();

        }
    };

    private void findViews() {
        mCheckLayout=(RelativeLayout)findViewById(R.id.check_layout);
        mUncheckLayout=(RelativeLayout)findViewById(R.id.uncheck_layout);
        mUncheckLuckyIcon=(ImageView)findViewById(R.id.uncheck_icon);
        mCheckLuckyIcon=(ImageView)findViewById(R.id.check_icon);
        mUncheckLuckyString=(TextView)findViewById(R.id.lucky_cookie_uncheck_text);
        mCheckLuckyString=(TextView)findViewById(R.id.lucky_cookie_text);
        mUncheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The animation is stopped before the swap; the opened image and text follow 500
                // ms later on the main thread.
                animationDrawable.stop();
                mUncheckLayout.setVisibility(View.INVISIBLE);
                mCheckLayout.setVisibility(View.VISIBLE);
                Handler handler=new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCheckLuckyIcon.setImageResource(R.drawable.arky_image_lucky_cookie_open_2);
                        // Builds a resource name from the index, e.g. index 3 looks up the string
                        // arky_lucky_3; getIdentifier returns 0 when no such string exists, and
                        // getString(0) then throws.
                        String str="arky_lucky_"+mLuckyIndex;

                        int id=getResources().getIdentifier(str,"string",getPackageName());

                        mCheckLuckyString.setText(getString(id));
                    }
                }, 500);

            }
        });
        mCheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the revealed layout leaves the screen as the back key would.
                onBackPressed();
            }
        });

        // The layout's uncheck_icon drawable must be an AnimationDrawable or this cast throws.
        animationDrawable=(AnimationDrawable)mUncheckLuckyIcon.getDrawable();
        animationDrawable.start();
    }
}
