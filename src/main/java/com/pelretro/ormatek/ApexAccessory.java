/*
 * A RelativeLayout that inflates the apex_accessory layout into itself when constructed. The
 * findViews step runs after inflation, and its body is empty.
 */
package com.pelretro.ormatek;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

public class ApexAccessory extends RelativeLayout {

    Context mContext;

    public ApexAccessory(Context context) {
        super(context);
        mContext = context;
        // Passing this as the root attaches the inflated children directly to this layout, so
        // findViewById on this view can reach them.
        LayoutInflater.from(context).inflate(R.layout.apex_accessory, this);
        findViews();
    }

    private void findViews() {
    }
}
