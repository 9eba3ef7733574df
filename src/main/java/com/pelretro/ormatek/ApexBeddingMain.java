/*
 * A bedding screen that fills a ViewPager according to connection state. When the ApexMain host's
 * device is connected, it shows three pages: manual, auto and massage. Otherwise it shows a single
 * no-device page with the page indicator hidden. update picks between the two, then checks the
 * device's sheet-change and mattress-reverse notify times against the clock.
 */
package com.pelretro.ormatek;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.ormatek.utility.ViewPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;

public class ApexBeddingMain extends RelativeLayout {

    Context mContext;

    ViewPager mViewPager;
    RelativeLayout mPlaceHolder;
    CirclePageIndicator mIndicator;

    public ApexBeddingMain(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.apex_bedding_main, this);
        findViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return super.shouldDelayChildPressedState();
    }

    public void update() {
        // Assumes the host always has a selected device, because the connection state is read
        // without a null check.
        DeviceBase target = ((ApexMain)mContext).getMyDevice();
        if (target.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE) {
            this.showBedding();
        } else {
            this.showNoDevice();
        }

        checkNotify(target);
    }

    private void findViews() {
        mViewPager = (ViewPager)findViewById(R.id.apex_viewpager);
        mViewPager.setTag(0);
        mPlaceHolder = (RelativeLayout)findViewById(R.id.apex_content);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // Construction always starts with the bedding pages, whatever the connection state; the
        // first update call may replace them.
        showBedding();
    }

    private void showBedding() {
        ArrayList<View> dataView = new ArrayList<View>();
        // Every call builds new page instances, so per-page state such as the auto page's current
        // mode resets.
        mViewPager.removeAllViews();

        ApexBeddingManualMode manualMode = new ApexBeddingManualMode(mContext);
        ApexBeddingAutoMode autoMode = new ApexBeddingAutoMode(mContext);
        ApexBeddingMassage massage = new ApexBeddingMassage(mContext);
        dataView.add(manualMode);
        dataView.add(autoMode);
        dataView.add(massage);
        mViewPager.setAdapter(new ViewPagerAdapter(dataView));
        mIndicator.setViewPager(mViewPager);
        mIndicator.setVisibility(VISIBLE);
        // Page order is manual 0, auto 1 and massage 2, so the pager opens on the auto mode page.
        mViewPager.setCurrentItem(1);
    }

    private void showNoDevice() {
        ArrayList<View> dataView = new ArrayList<View>();
        mViewPager.removeAllViews();

        ApexBeddingNoDevice noDevice = new ApexBeddingNoDevice(mContext);
        dataView.add(noDevice);
        mViewPager.setAdapter(new ViewPagerAdapter(dataView));
        // A single page needs no indicator, so it is hidden rather than rebound to the pager.
        mIndicator.setVisibility(INVISIBLE);
        mViewPager.setCurrentItem(0);
    }

    /**
     * Each check needs a nonzero notify time that the current clock has reached or passed; a zero
     * time skips that check.
     */
    private void checkNotify(DeviceBase target) {
        BPointService.MyBinder bpointBinder = ((ApexMain)mContext).getMyBinder();
        ApexDevice device = (ApexDevice) bpointBinder.getDevice(target);
        if (device != null) {
            Calendar now = Calendar.getInstance();
            long current = now.getTimeInMillis();
            if (device.getChangeSheet().mNotifyUtcTime != 0 && current >= device.getChangeSheet().mNotifyUtcTime) {
            }
            if (device.getReverseMattress().mNotifyUtcTime != 0 && current >= device.getReverseMattress().mNotifyUtcTime) {
            }
        }
    }
}
