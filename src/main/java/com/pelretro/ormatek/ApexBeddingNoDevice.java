/*
 * Shows the static apex_bedding_nodevice layout; it keeps the context but wires no views or
 * listeners, since findViews is empty.
 */
package com.pelretro.ormatek;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class ApexBeddingNoDevice extends RelativeLayout {
    Context mContext;
    
    public ApexBeddingNoDevice(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.apex_bedding_nodevice, this);
        findViews();
    }
    
    private void findViews(){
    }   


}
