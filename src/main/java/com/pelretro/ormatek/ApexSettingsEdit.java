/*
 * Shows one device's firmware version and offers rename and delete, each through a modal dialog.
 * The device is fixed by the DeviceBase given to the constructor and is looked up again through
 * the hosting ApexMain activity's binder on each use. Renaming writes the new alias, saves the
 * device through the binder and sends a device-update broadcast. Deleting removes the device
 * through the binder and returns to the parent ApexSettings page. InitTextWatcher() wires the
 * rename field to a character counter and an erase button.
 */
package com.pelretro.ormatek;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.DeviceBase;
import com.pelretro.bpointservice.service.BPointService;

/**
 * Edit page for one device: firmware version, rename and delete.
 */
public class ApexSettingsEdit extends RelativeLayout
{
    private LinearLayout mBack;
    private RelativeLayout mView;
    private View mParentView;
    RelativeLayout mRename;
    /**
     * Cast to Activity for the layout inflater and to ApexMain for the binder, so the context must
     * be that activity.
     */
    Context mContext;

    TextView mDelete;
    TextView mFirmwareVer;

    /** The device this page shows, the one whose entry was tapped. */
    private DeviceBase mDeviceInfo;

    public ApexSettingsEdit(Context context, View settingsMain, DeviceBase deviceInfo) {
        super(context);
        mDeviceInfo = deviceInfo;
        mView =  this;
        mParentView = settingsMain;
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.apex_settings_edit, this);
        // Runs after inflation, because the lookups need the inflated children.
        findViews();
    }

    /**
     * Shows the firmware version of the page's device. Does nothing while the binder is null.
     */
    public void update()
    {
        BPointService.MyBinder myBinder = ((ApexMain)mContext).getMyBinder();
        if(myBinder != null)
        {
            DeviceBase deviceInfo = mDeviceInfo;
            ApexDevice device = (ApexDevice)myBinder.getDevice(deviceInfo);
            // The version from getFwVer1() is shown as it comes.
            mFirmwareVer.setText(device.getFwVer1());
        }
    }

    private void findViews()
    {
        mRename = (RelativeLayout)findViewById(R.id.settings_edit_rename_enter);
        mFirmwareVer =  (TextView)findViewById(R.id.settings_edit_firmware_ver);
        mDelete = (TextView)findViewById(R.id.settings_edit_delete);
        mBack = (LinearLayout)findViewById(R.id.back);

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ((ApexSettings)mParentView).Back(mView);
            }
        });

        mRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });


        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    private void showDialog()
    {
        // Inflated with no parent, because setView() attaches it to the dialog later.
        View alertLayout = ((Activity) mContext).getLayoutInflater().inflate(R.layout.apex_message_dialog, null);
        TextView msgTitle = (TextView)alertLayout.findViewById(R.id.title);
        TextView msgText = (TextView)alertLayout.findViewById(R.id.message);

        BPointService.MyBinder myBinder = ((ApexMain)mContext).getMyBinder();
        // Final so the Yes callback can capture it after this method returns.
        final DeviceBase deviceInfo = mDeviceInfo;
        final ApexDevice device = (ApexDevice)myBinder.getDevice(deviceInfo);

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);

        // The title and description resources are used as format patterns, with the device's alias
        // as the only argument.
        String text = String.format(mContext.getString(R.string.apex_settings_edit_delete_dialog_title), device.getAliasName());
        msgTitle.setText(text);

        text = String.format(mContext.getString(R.string.apex_settings_edit_delete_dialog_description), device.getAliasName());
        msgText.setText(text);

        alert.setPositiveButton(mContext.getString(R.string.apex_settings_edit_delete_dialog_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The device is looked up again when Yes is pressed and then removed. Back() then
                // closes this page, whose device no longer exists.
                ApexDevice deviceToRemove = (ApexDevice)myBinder.getDevice(deviceInfo);
                myBinder.removeDevice(deviceToRemove);
                ((ApexSettings)mParentView).Back(mView);
            }
        }).setNegativeButton(mContext.getString(R.string.apex_settings_edit_delete_dialog_no), new DialogInterface.OnClickListener() {
            // No only closes the dialog.
            public void onClick(DialogInterface dialog, int whichButton) { }
        });

        alert.setView(alertLayout);
        // Not cancelable, so the back key and taps outside do not dismiss it; only the two buttons
        // close it.
        alert.setCancelable(false);

        final AlertDialog dlg = alert.show();

        // getButton() works only once show() has created the dialog, so the buttons are styled
        // after that call.
        Button pbutton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextSize(16);
        pbutton.setTextColor(getResources().getColor(R.color.plugTextColor));

        Button nbutton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        nbutton.setTextSize(16);
        nbutton.setTextColor(getResources().getColor(R.color.plugTextColor));

    }

    private void showRenameDialog()
    {
        View alertLayout = ((Activity) mContext).getLayoutInflater().inflate(R.layout.apex_rename_dialog, null);
        final EditText editText =(EditText)alertLayout.findViewById(R.id.rename_edit);

        BPointService.MyBinder myBinder = ((ApexMain)mContext).getMyBinder();
        final DeviceBase deviceInfo = mDeviceInfo;
        ApexDevice device = (ApexDevice)myBinder.getDevice(deviceInfo);

        // Attached before setText() so the watcher already fires for the current alias, and the
        // counter starts at its length; a 6-letter alias shows 6/15.
        InitTextWatcher(alertLayout);

        editText.setText(device.getAliasName());

        final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard up as the dialog opens; each button toggles it again, so the
        // keyboard goes away when the dialog closes.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);

        alert.setPositiveButton(mContext.getString(R.string.apex_common_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                // Fetched again so the alias is set on the binder's current instance, which is
                // then saved through the same deviceInfo.
                ApexDevice device = (ApexDevice) myBinder.getDevice(deviceInfo);
                device.setAliasName(editText.getText().toString());

                myBinder.saveDevice(deviceInfo);

                // Sent after the save, with the same action the change-sheet page broadcasts.
                final Intent intent = new Intent("com.ormatek.ACTION_DEVICE_UPDATE");
                mContext.sendBroadcast(intent);
            }
        }).setNegativeButton(mContext.getString(R.string.apex_common_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        alert.setView(alertLayout);
        alert.setCancelable(false);

        final AlertDialog dlg = alert.show();

        Button pbutton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextSize(17);
        pbutton.setTextColor(0xFF4990E2);

        Button nbutton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        nbutton.setTextSize(17);
        nbutton.setTextColor(0xFF4990E2);
    }

    private void InitTextWatcher(View view)
    {
        // The counter, field and erase button all come from the rename layout passed in, so this
        // must be called with that layout.
        final TextView msgText = (TextView) view.findViewById(R.id.rename_edit_num);
        final EditText msgEdit =(EditText) view.findViewById(R.id.rename_edit);
        final ImageView eraseEdit =(ImageView)view.findViewById(R.id.rename_edit_erase);

        TextWatcher mTextWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The counter is only updated up to 15 characters; the layout's maxLength stops
                // input there.
                if(msgEdit.getText().toString().length() <= 15) {

                    // The count is the field's current length over a fixed 15; 7 characters show
                    // 7/15.
                    String strWordNum = String.valueOf(msgEdit.getText().toString().length()) + "/" + String.valueOf(15);
                    msgText.setText(strWordNum);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };

        eraseEdit.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int selection = msgEdit.getText().length();
                // Deleting the whole range fires the watcher, so the counter drops to 0/15.
                msgEdit.getText().delete(0, selection);
            }
        });

        msgEdit.addTextChangedListener(mTextWatcher);
    }

}
