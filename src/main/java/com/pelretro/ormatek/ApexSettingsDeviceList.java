/*
 * Lists the bed devices known to the binder; each row shows the device's alias, a connected
 * indicator and status text, and tapping it opens ApexSettingsEdit for that device. update() pulls
 * all devices from the hosting ApexMain activity's binder, keeps the beds and hands them to
 * DeviceAdapter, which sorts them and refreshes the ListView. getView() builds each row's
 * ViewHolder and then calls setDeviceItemListener() and setDeviceItemSurface() on it. The back row
 * hands this page to the parent ApexSettings' Back().
 */
package com.pelretro.ormatek;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.deviceInfo.DeviceType;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.wrapper.BleServiceWrapper;
import com.pelretro.ormatek.utility.BPoint_utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApexSettingsDeviceList extends RelativeLayout
{
    private LinearLayout mBack;
    private View mParentView;
    private ListView mDeviceList;
    private View mView;
    private DeviceAdapter mDeviceAdapter = null;
    private Context mContext;


    public ApexSettingsDeviceList(Context context, View settingsMain) {
        super(context);
        mView = this;
        mParentView = settingsMain;
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.apex_settings_devicelist, this);
        findViews();
    }

    /**
     * The object passed in is the row's ViewHolder as built in getView(). Live state is read
     * through the binder each time a row is drawn, so a redraw shows the current alias and
     * connection state. Only AVAILABLE_STATE counts as connected.
     */
    private void setDeviceItemSurface(DeviceBase deviceInfo, Object object)
    {
        ViewHolder deviceItem = (ViewHolder)object;

        BPointService.MyBinder myBinder = ((ApexMain)mContext).getMyBinder();
        ApexDevice device = (ApexDevice)myBinder.getDevice(deviceInfo);

        deviceItem.deviceName.setText(device.getAliasName());
        if(device.getConnectionState() == BleServiceWrapper.AVAILABLE_STATE)
        {
            deviceItem.indicator.setVisibility(VISIBLE);
            deviceItem.status.setText("Connected");
        }
        else
        {
            // GONE rather than INVISIBLE, so the indicator takes no space when the device is
            // disconnected.
            deviceItem.indicator.setVisibility(GONE);
            deviceItem.status.setText("Disconnected");
        };
    }

    /**
     * The handler opens the edit page for the device passed in.
     */
    private void setDeviceItemListener(final DeviceBase deviceInfo, Object object) {
        ViewHolder deviceItem = (ViewHolder) object;

        // The listener captures this row's deviceInfo, and each tap builds a new edit page for
        // that device.
        deviceItem.enter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((ApexSettings)mParentView).changeView(new ApexSettingsEdit(mContext, mParentView, deviceInfo));
            }
        });
    }

    public void update()
    {
        BPointService.MyBinder myBinder = ((ApexMain)mContext).getMyBinder();
        if(myBinder != null)
        {
            // The list is emptied only when the binder is non-null; with a null binder the old
            // rows stay.
            mDeviceAdapter.clear();
            List<DeviceBase> devices = myBinder.getAllDevices();

            // A fresh list is built on each update because the adapter keeps and sorts the list it
            // receives instead of copying it.
            ArrayList<DeviceBase> currentDeviceList = new ArrayList<>();
            // Only beds have a row in this list.
            for (DeviceBase device : devices)
                if (device.getDeviceName().equals(DeviceType.APEX_BED))
                    currentDeviceList.add(device);

            mDeviceAdapter.addItem(currentDeviceList);
        }
    }

    private void findViews()
    {
        // The adapter is created here, before update() can run, because update() calls it without
        // a null check; so findViews() must run in the constructor.
        mDeviceAdapter = new DeviceAdapter(mContext);
        mDeviceList =  (ListView)findViewById(R.id.apex_settings_devicelist);
        mDeviceList.setAdapter(mDeviceAdapter);
        mBack = (LinearLayout)findViewById(R.id.back);
        mBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((ApexSettings)mParentView).Back(mView);
            }
        });
    }

    public class DeviceAdapter extends BaseAdapter
    {
        private LayoutInflater deviceInflater;
        private ArrayList<DeviceBase> dataList;
        /**
         * Row order is whatever SortComparator defines; it is applied on every addItem().
         */
        private BPoint_utility.SortComparator mComp = new BPoint_utility.SortComparator();

        public DeviceAdapter(Context c)
        {
            deviceInflater = LayoutInflater.from(c);
            dataList = new ArrayList<DeviceBase>();
        }

        public void clear()
        {
            dataList.clear();
            // Notifying here lets the ListView redraw with zero rows before the new list arrives.
            notifyDataSetChanged();
        }

        /**
         * Replaces the list with the given one, sorted in place by SortComparator, and redraws it.
         */
        public void addItem(ArrayList<DeviceBase> newDevice)
        {
            dataList = newDevice;
            Collections.sort(dataList,mComp);
            notifyDataSetChanged();
        }

        public void removeItem(int index)
        {
            // An index outside 0..size-1 is ignored rather than throwing.
            if(index >= 0 && index < dataList.size())
                dataList.remove(index);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so a device's id changes when sorting moves its row.
            return position;
        }

        @Override
        public int getItemViewType(int position) { return dataList.get(position).getDeviceType(); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceBase deviceInfo = (DeviceBase)getItem(position);
            ViewHolder currDevice = null;

            // A new row is inflated on every call, and the recycled convertView is replaced, not
            // reused. A non-bed item gets no holder, and the incoming convertView is returned as
            // it came.
            if(deviceInfo.getDeviceName().equals(DeviceType.APEX_BED)) {
                // Apex item
                convertView = deviceInflater.inflate(R.layout.apex_device_item, null, false);
                currDevice = new ViewHolder();
                currDevice.deviceName = (TextView)convertView.findViewById(R.id.settings_device_edit_device_name);
                currDevice.indicator = (ImageView)convertView.findViewById(R.id.settings_device_connected_indicator);
                currDevice.status = (TextView)convertView.findViewById(R.id.settings_device_status);
                currDevice.enter = (RelativeLayout)convertView.findViewById(R.id.settings_device_item_enter);

                // The holder is kept on the row as its tag.
                convertView.setTag(currDevice);
            }

            if (currDevice != null) {
                setDeviceItemListener(deviceInfo, currDevice);
                setDeviceItemSurface(deviceInfo, currDevice);
            }

            return convertView;
        }
    }


    /**
     * Holds the views of one row; being static, it keeps no reference to the page.
     */
    public static class ViewHolder
    {
        TextView deviceName;
        TextView status;
        ImageView indicator;
        RelativeLayout enter;
    }
}
