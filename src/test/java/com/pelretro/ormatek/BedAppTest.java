/*
 * Drives the bed app end to end under Robolectric against a StandInBed, which keeps every value
 * the app writes to it. Each test taps views that must be fully visible, presses dialog buttons or
 * fires scheduled alarms. It then checks the bed's fields, the service binder, the ApexItemDAO
 * table and the text on screen. setUp binds the service and creates the bed, which is silent until
 * advertise is called. Most tests begin with pairedMain, which pairs from ApexPair, opens ApexMain
 * from the intent that ApexPair started, and waits for the connection and two device updates. The
 * native graphics mode gives real text layouts and real pixels, which click's size checks and the
 * ColorBar test read.
 */
package com.pelretro.ormatek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelretro.Phone;
import com.pelretro.bpointservice.ApexAlarmNotification;
import com.pelretro.bpointservice.database.ApexItemDAO;
import com.pelretro.bpointservice.deviceInfo.ApexDevice;
import com.pelretro.bpointservice.deviceInfo.PlugDevice;
import com.pelretro.bpointservice.service.BPointService;
import com.pelretro.bpointservice.service.BPointServiceTest;
import com.pelretro.stubs.StandInBed;
import com.pelretro.stubs.StandInPlug;
import com.pelretro.stubs.Start;
import com.pelretro.ormatek.utility.ColorBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** Jobs 1 to 9: the bed app, run from the launcher against the stand-in bed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BedAppTest {
    /**
     * Taken from BPointServiceTest, so the beds saved there and the bed advertised here have one
     * address.
     */
    static final String BED = BPointServiceTest.BED;

    /**
     * The Robolectric application; its shadow supplies the activities the app started and the
     * alarm manager's scheduled alarms.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Comes from onBind(null) on the service that Start.phone() returns. savedBed and the device
     * counts are read through it.
     */
    private BPointService.MyBinder binder;
    private StandInBed bed;
    /**
     * Set by findBed. Later taps on the pairing screen's views go to this activity.
     */
    private ApexPair pair;
    /**
     * Kept by pairedMain so a test can pause and resume the main screen.
     */
    private ActivityController<ApexMain> mainScreen;

    @Before
    public void setUp() {
        // Each test gets a fresh binder. job9 binds again after saving a bed so that the new
        // binder holds it.
        binder = (BPointService.MyBinder) Start.phone().onBind(null);
        // The bed only becomes visible to scans once advertise is called.
        bed = new StandInBed(BED);
    }

    /** Taps a control, which must be shown whole on the screen, its text too. */
    private static void click(Activity activity, int id) {
        // findViewById gives null for an id that is not in this activity, and the assert below
        // then throws NullPointerException.
        View view = activity.findViewById(id);
        Rect shown = new Rect();
        // The visible rectangle must equal the view's full width and height. A control that is
        // hidden, scrolled off or clipped fails here instead of being clicked.
        assertTrue(view.isShown() && view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight());
        // For text views, the laid-out text height plus top and bottom padding must fit inside the
        // view, so a label cut off at the bottom fails.
        if (view instanceof TextView)
            assertTrue(((TextView) view).getLayout().getHeight() + view.getPaddingTop() + view.getPaddingBottom() <= view.getHeight());
        view.performClick();
        // One second is spent after each tap, as after each dialog press, hold and opened screen,
        // before the test reads the result.
        Phone.seconds(1);
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Phone.seconds(1);
    }

    private static AlertDialog dialog() {
        // Null when no dialog has been shown in this test; job2_job9 relies on that.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private ApexDevice savedBed() {
        // Reads the first device in the binder's list as an ApexDevice, so the paired bed must
        // come first.
        return (ApexDevice) binder.getDevice(binder.getAllDevices().get(0));
    }

    /** Opens the launcher and taps "Start pairing" with the bed in range, up to "Get started". */
    private void findBed() {
        // Advertising starts before the pairing screen exists. The scan started by the tap still
        // sees the bed, because the bed keeps advertising every second.
        bed.advertise();
        pair = Robolectric.buildActivity(ApexPair.class).setup().get();
        Phone.seconds(1);
        click(pair, R.id.pair_0_start_pair);
        // "Get started" on the next-device button is the sign that the bed was found.
        assertEquals("Get started", text(pair, R.id.pair_3_pair_next_device));
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // Takes the next intent the app started. It is null when nothing was started, and the line
        // below then throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from that same intent, so it receives the extras the app put in
        // it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        Phone.seconds(1);
        return screen;
    }

    private <T extends Activity> T opened(Class<T> type) {
        return open(type).get();
    }

    /** Pairs the bed from the launcher and waits on the main screen until it is connected. */
    private ApexMain pairedMain() {
        findBed();
        click(pair, R.id.pair_3_pair_next_device);
        mainScreen = open(ApexMain.class);
        ApexMain main = mainScreen.get();
        // Waits for the saved device's connection state to equal 3, the value every connecting
        // test waits for.
        Phone.until("the bed to connect", () -> savedBed().getConnectionState() == 3);
        // Its firmware version and its status each refresh the screen once.
        Phone.until("the bed's version and status", () -> Phone.broadcasts("com.ormatek.ACTION_DEVICE_UPDATE") == 2);
        return main;
    }

    private static void hold(View button, boolean down) {
        long now = SystemClock.uptimeMillis();
        // A single DOWN or UP event at (1,1) with down time and event time both now. The
        // press-and-hold handlers get a touch without a click, and the motion lasts until the
        // matching UP.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 1, 1, 0));
        Phone.seconds(1);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Compares the action of the intent saved in each alarm's PendingIntent and returns the
        // first match.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return alarm;
        // Null means no alarm with that action is scheduled; tests use this to check that an alarm
        // was cancelled.
        return null;
    }

    @Test
    public void job1_pairingFindsRenamesAddsSavesAndConnectsTheBed() {
        // A plug advertises too, so the saved address being BED shows that the pairing kept the
        // bed and not the plug.
        new StandInPlug(BPointServiceTest.PLUG).advertise();
        findBed();
        click(pair, R.id.pair_3_rename);
        // The dialog's root view is reached through its edit field, so the counter and the erase
        // button are found in the same layout.
        View renameDialog = dialog().findViewById(R.id.rename_edit).getRootView();
        EditText name = renameDialog.findViewById(R.id.rename_edit);
        // The counter shows the default name length out of 15: "My Smart Bed" has 12 characters,
        // giving 12/15.
        assertEquals("12/15", ((TextView) renameDialog.findViewById(R.id.rename_edit_num)).getText().toString());
        name.setText("Guest bed in the attic");
        // The 22-character text is cut to its first 15 characters, which gives "Guest bed in th".
        assertEquals("Guest bed in th", name.getText().toString());
        // The erase button empties the field, and the counter drops to 0/15.
        renameDialog.findViewById(R.id.rename_edit_erase).performClick();
        assertEquals("0/15", ((TextView) renameDialog.findViewById(R.id.rename_edit_num)).getText().toString());
        name.setText("Guest bed");
        // "Guest bed" has 9 characters, so the counter reads 9/15.
        assertEquals("9/15", ((TextView) renameDialog.findViewById(R.id.rename_edit_num)).getText().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Guest bed", text(pair, R.id.pair_3_device_name));

        click(pair, R.id.pair_3_pair_next_device);
        ApexMain main = opened(ApexMain.class);
        // Both sides must agree: StandInBed holds a connected GATT, and the app's saved device has
        // reached state 3.
        Phone.until("the bed to connect", () -> bed.isConnected() && savedBed().getConnectionState() == 3);
        assertEquals(BED, savedBed().getDeviceAddress());
        assertEquals("Guest bed", text(main, R.id.apex_device_name));
        // The new name must fit on one line in the main screen's header.
        assertEquals(1, ((TextView) main.findViewById(R.id.apex_device_name)).getLineCount());
        // The database row keeps both the alias and the address, so a restart can find the bed
        // again.
        assertEquals("Guest bed", new ApexItemDAO(app).getAll().get(0).getAliasName());
        assertEquals(BED, new ApexItemDAO(app).getAll().get(0).getDeviceAddress());
    }

    @Test
    public void job1_pairingAKnownBedAgainKeepsOneSavedBed() {
        pairedMain();
        findBed();
        click(pair, R.id.pair_3_pair_next_device);
        // Pairing the same address a second time leaves one device in the binder and one database
        // row.
        assertEquals(1, binder.getDeviceCount());
        assertEquals(1, new ApexItemDAO(app).getCount());
    }

    @Test
    public void job1_nothingInRangeLeadsToRetry() {
        pair = Robolectric.buildActivity(ApexPair.class).setup().get();
        Phone.seconds(1);
        click(pair, R.id.pair_0_start_pair);
        // Five seconds pass with nothing advertising, after which the retry control must be shown.
        Phone.seconds(5);
        assertTrue(pair.findViewById(R.id.pair_2_retry).isShown());
        // The bed appears only now, so the scan that retry starts is the one that must find it.
        bed.advertise();
        click(pair, R.id.pair_2_retry);
        assertEquals("Get started", text(pair, R.id.pair_3_pair_next_device));
    }

    @Test
    public void job2_job9_tapsBeforeTheServiceIsBoundDoNothing() {
        // A bed is saved first so the main screen has a device to show.
        BPointServiceTest.saveBed(app);
        // Binding to BPointService fails from here on, so the activities built below never get a
        // binder. Their taps must neither crash nor open a dialog.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BPointService.class));
        ApexMain main = Robolectric.buildActivity(ApexMain.class).setup().get();
        click(main, R.id.apex_notification_layout);
        OrmatekDemo demo = Robolectric.buildActivity(OrmatekDemo.class).setup().get();
        click(demo, R.id.ormatek_delete_device);
        // Neither the notification tap nor the delete tap may show a dialog.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void job2_mainScreenTabsLightAndExit() {
        ApexMain main = pairedMain();
        // "My Smart Bed" is the name a bed has when it is paired without renaming.
        assertEquals("My Smart Bed", text(main, R.id.apex_device_name));
        click(main, R.id.apex_alarm_layout);
        assertTrue(main.findViewById(R.id.apex_alarm_switch).isShown());
        click(main, R.id.apex_setting_layout);
        assertTrue(main.findViewById(R.id.apex_settings_devicelist).isShown());
        click(main, R.id.apex_bedding_layout);
        assertTrue(main.findViewById(R.id.apex_viewpager).isShown());

        // The light tab toggles: the first tap must set the bed's light to 1, the second back to
        // 0.
        click(main, R.id.apex_light_layout);
        Phone.until("the light on", () -> bed.light == 1);
        click(main, R.id.apex_light_layout);
        Phone.until("the light off", () -> bed.light == 0);

        // Back does not leave at once. It shows a confirmation, and only its positive button
        // finishes the activity.
        main.onBackPressed();
        Phone.seconds(1);
        assertEquals("Do you want to exit?", ((TextView) dialog().findViewById(R.id.message)).getText().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void job3_holdingMovesTheBedAndFavouriteIsStored() {
        ApexMain main = pairedMain();
        ((ViewPager) main.findViewById(R.id.apex_viewpager)).setCurrentItem(0, false);
        // The pager is moved to page 0 without animation, so the manual head and feet buttons can
        // be reached.
        View headUp = main.findViewById(R.id.apex_bedding_manualmode_head_up);
        // While the head button is held, headMotion must be 1; after release it must return to 0.
        hold(headUp, true);
        Phone.until("the head to rise", () -> bed.headMotion == 1);
        hold(headUp, false);
        Phone.until("the head to stop", () -> bed.headMotion == 0);
        View feetDown = main.findViewById(R.id.apex_bedding_manualmode_feet_down);
        hold(feetDown, true);
        // Lowering the feet gives footMotion -1.
        Phone.until("the feet to lower", () -> bed.footMotion == -1);
        hold(feetDown, false);
        Phone.until("the feet to stop", () -> bed.footMotion == 0);

        // The favourite button asks for confirmation; the positive button makes the bed store
        // memory 'A'.
        click(main, R.id.apex_bedding_manualmode_favorite);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Phone.until("the favourite to be stored", () -> bed.memoryStored == 'A');
    }

    @Test
    public void job4_presetsAndMyFavourite() {
        ApexMain main = pairedMain();
        // Each preset button sets its own preset number on the bed: zero gravity 1, flat 2, quiet
        // sleep 3, TV 4.
        click(main, R.id.apex_bedding_automode_zerogravity);
        Phone.until("zero gravity", () -> bed.preset == 1);
        click(main, R.id.apex_bedding_automode_flatmode);
        Phone.until("flat", () -> bed.preset == 2);
        click(main, R.id.apex_bedding_automode_quietsleep);
        Phone.until("quiet sleep", () -> bed.preset == 3);
        click(main, R.id.apex_bedding_automode_tvmode);
        Phone.until("TV", () -> bed.preset == 4);
        // A second tap on TV must return the bed's preset to 0.
        click(main, R.id.apex_bedding_automode_tvmode);
        Phone.until("TV off again", () -> bed.preset == 0 && bed.commands.size() > 0);
        // My favourite recalls memory 'A', the slot the favourite button stores into in job3.
        click(main, R.id.apex_bedding_autotmode_myfavorite);
        Phone.until("my favourite", () -> bed.memoryRecalled == 'A');
    }

    @Test
    public void job5_massageLevelsWaveTimerAndStop() {
        ApexMain main = pairedMain();
        ((ViewPager) main.findViewById(R.id.apex_viewpager)).setCurrentItem(2, false);
        // The pager was set to page 2, which holds the massage controls.
        click(main, R.id.apex_bedding_massage_top);
        Phone.until("head level 3", () -> bed.massageHead == 3);
        // The first tap on the head control gives level 3 and the second gives level 2.
        click(main, R.id.apex_bedding_massage_top);
        Phone.until("head level 2", () -> bed.massageHead == 2);
        click(main, R.id.apex_bedding_massage_bottom);
        Phone.until("foot level 3", () -> bed.massageFoot == 3);
        // Wave 1 turns the massage on and must leave the head back at level 3.
        click(main, R.id.apex_bedding_massage_wave);
        Phone.until("wave 1 on", () -> bed.wave == 1 && bed.massageSwitch == 1 && bed.massageHead == 3);
        // The 20-minute timer must set interval 2 with the massage still on.
        click(main, R.id.apex_bedding_massage_20minutes);
        Phone.until("20 minutes", () -> bed.interval == 2 && bed.massageSwitch == 1);
        // All stop switches the massage off (massageSwitch 0).
        click(main, R.id.apex_bedding_massage_all_stop);
        Phone.until("all stop", () -> bed.massageSwitch == 0);
    }

    @Test
    public void job6_wakeAlarmStartsTheMassageAndOpensTheAlarmScreen() {
        ApexMain main = pairedMain();
        click(main, R.id.apex_alarm_layout);
        // Turning the alarm switch on must show the time picker and send the bed an alarm frame
        // with alarmTime 1.
        click(main, R.id.apex_alarm_switch);
        assertTrue(main.findViewById(R.id.apex_alarm_timepicker).isShown());
        Phone.until("the bed's alarm", () -> bed.alarmTime == 1);
        // The wake value packs frame bytes 9, 10 and 11 into bits 0, 8 and 16, so shifting right
        // by 16 leaves byte 11.
        assertEquals(0x7f, bed.alarmWake >> 16);
        // After the bed's ATCA acknowledgement, at least one DEVICE_ALARM_FINISH broadcast must
        // follow and the saved alarm must be enabled.
        Phone.until("the bed's acknowledgement", () -> Phone.broadcasts("com.ormatek.DEVICE_ALARM_FINISH") > 0);
        assertTrue(savedBed().getAlarmTime().mEnable);

        TimePicker picker = main.findViewById(R.id.apex_alarm_timepicker);
        picker.setHour(6);
        picker.setMinute(45);
        click(main, R.id.apex_alarm_save);
        // 6:45 is packed as 0x7f << 16 | 6 << 8 | 45, which is 0x7F062D: minute in the low byte,
        // hour in the next.
        Phone.until("the new wake time", () -> bed.alarmWake == (0x7f << 16 | 6 << 8 | 45));
        Calendar wake = Calendar.getInstance();
        // The saved wake time is compared in the local time zone and must read 6:45.
        wake.setTimeInMillis(savedBed().getAlarmTime().mUtcTime);
        assertEquals(6, wake.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, wake.get(Calendar.MINUTE));
        assertEquals("6:45", text(main, R.id.apex_alarm_time));

        // Fires the scheduled wake alarm at once, instead of waiting until 6:45.
        alarms().fireAlarm(alarm("com.ormatek.ACTION_SCHEDULE_ALARM"));
        Phone.until("the massage to start", () -> bed.massageSwitch == 1);
        // The time is formatted as hour without a leading zero, minutes and an upper-case AM or
        // PM, for example 6:45AM.
        String before = String.format("%tl:%<tM%<Tp", Calendar.getInstance());
        ApexAlarmNotification ringing = opened(ApexAlarmNotification.class);
        String shown = text(ringing, com.pelretro.bpointservice.R.id.apex_alarm_time);
        // The screen may show the time taken before it opened or the time after, so a minute that
        // turns over meanwhile does not fail the test.
        assertTrue(shown, shown.equals(before) || shown.equals(String.format("%tl:%<tM%<Tp", Calendar.getInstance())));
        // Snooze must stop the massage, schedule a SNOOZE alarm and close the ringing screen.
        click(ringing, com.pelretro.bpointservice.R.id.apex_alarm_snooze);
        Phone.until("the massage to stop", () -> bed.massageSwitch == 0);
        ShadowAlarmManager.ScheduledAlarm snooze = alarm("com.ormatek.ACTION_SNOOZE_ALARM");
        assertNotNull(snooze);
        assertTrue(ringing.isFinishing());

        // Firing the snooze alarm restarts the massage and opens the ringing screen again. This
        // time Stop ends it.
        alarms().fireAlarm(snooze);
        Phone.until("the massage again", () -> bed.massageSwitch == 1);
        ringing = opened(ApexAlarmNotification.class);
        click(ringing, com.pelretro.bpointservice.R.id.apex_alarm_stop);
        Phone.until("the massage to stop", () -> bed.massageSwitch == 0);
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void job7_deviceListEditRenameAndDelete() {
        ApexMain main = pairedMain();
        click(main, R.id.apex_setting_layout);
        click(main, R.id.apex_settings_devicelist);
        // The list is looked up inside the settings container, whose device list is the one shown.
        ListView list = main.findViewById(R.id.apex_settings_container).findViewById(R.id.apex_settings_devicelist);
        // Builds the list's rows, so getChildAt returns views instead of null.
        shadowOf(list).populateItems();
        assertEquals("Connected", ((TextView) list.getChildAt(0).findViewById(R.id.settings_device_status)).getText().toString());
        list.getChildAt(0).findViewById(R.id.settings_device_item_enter).performClick();
        Phone.seconds(1);
        // "V2.1.0" is the firmware version that StandInBed's device information service offers.
        assertEquals("V2.1.0", text(main, R.id.settings_edit_firmware_ver));

        click(main, R.id.settings_edit_rename_enter);
        // The rename dialog starts from the current name, "My Smart Bed", which has 12 characters.
        assertEquals("12/15", ((TextView) dialog().findViewById(R.id.rename_edit_num)).getText().toString());
        ((EditText) dialog().findViewById(R.id.rename_edit)).setText("Kids bed");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Kids bed", text(main, R.id.apex_device_name));
        assertEquals("Kids bed", new ApexItemDAO(app).getAll().get(0).getAliasName());

        // Earlier starts are cleared, so the intent checked next is the one that deleting starts.
        shadowOf(app).clearNextStartedActivities();
        click(main, R.id.settings_edit_delete);
        // The delete confirmation names the bed by its new alias.
        assertEquals("Delete Kids bed?", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Deleting empties both the binder and the database.
        assertEquals(0, binder.getDeviceCount());
        assertEquals(0, new ApexItemDAO(app).getCount());
        // The pairing screen starts a task of its own, so the main screen is not left behind it.
        assertTrue((shadowOf(app).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        opened(ApexPair.class);
    }

    @Test
    public void job7_theListShowsEachBedAndOpensTheOneTapped() {
        ApexMain main = pairedMain();
        // A second bed and a plug are added through the binder, without pairing.
        ApexDevice guest = new ApexDevice();
        guest.setDeviceName("APEX BLE Bedding");
        guest.setDeviceAddress("C0:FF:EE:00:00:04");
        guest.setAliasName("Guest bed");
        binder.addDevice(guest, false);
        PlugDevice plug = new PlugDevice();
        plug.setDeviceName("bPoint_Plug");
        plug.setDeviceAddress(BPointServiceTest.PLUG);
        binder.addDevice(plug, false);

        click(main, R.id.apex_setting_layout);
        click(main, R.id.apex_settings_devicelist);
        ListView list = main.findViewById(R.id.apex_settings_container).findViewById(R.id.apex_settings_devicelist);
        shadowOf(list).populateItems();
        // Three devices are in the binder, but the list must show only two rows, so the plug gets
        // none.
        assertEquals(2, list.getChildCount());
        // Row order is not fixed. The first view with the name id decides whether the guest bed is
        // row 0 or row 1.
        int row = text(main, R.id.settings_device_edit_device_name).equals("Guest bed") ? 0 : 1;
        assertEquals("Guest bed", ((TextView) list.getChildAt(row).findViewById(R.id.settings_device_edit_device_name)).getText().toString());
        list.getChildAt(row).findViewById(R.id.settings_device_item_enter).performClick();
        Phone.seconds(1);
        click(main, R.id.settings_edit_rename_enter);
        // The rename dialog is filled with "Guest bed", which shows that the row tapped is the one
        // that was opened.
        assertEquals("Guest bed", ((EditText) dialog().findViewById(R.id.rename_edit)).getText().toString());
    }

    @Test
    public void job8_remindersShowTheDotAndTheDialogWhenDue() {
        ApexMain main = pairedMain();
        click(main, R.id.apex_setting_layout);
        click(main, R.id.apex_settings_changeSheet);
        // Every week gives period 7 days and a first reminder more than 6 days ahead. The set time
        // and notify time start out equal.
        click(main, R.id.apex_settings_changeSheet_everyweek);
        ApexDevice.Notification sheet = savedBed().getChangeSheet();
        assertEquals(7, sheet.mPeriod);
        assertTrue(sheet.mNotifyUtcTime > System.currentTimeMillis() + 6 * AlarmManager.INTERVAL_DAY);
        assertEquals(sheet.mNotifyUtcTime, sheet.mSetUtcTime);
        // A reminder that is not yet due shows no dot.
        assertFalse(main.findViewById(R.id.apex_notification_dot).isShown());

        // A week goes by while the app is in the background.
        long due = System.currentTimeMillis() - 60000;
        // The due time is one minute in the past, written into the Notification object that
        // getChangeSheet returned.
        sheet.mNotifyUtcTime = due;
        sheet.mSetUtcTime = due;
        // Pause then resume makes the main screen check the reminders again, after which the dot
        // must show.
        mainScreen.pause().resume();
        Phone.seconds(1);
        assertTrue(main.findViewById(R.id.apex_notification_dot).isShown());
        click(main, R.id.apex_notification_layout);
        assertEquals("It is time to change the sheets of My Smart Bed.", ((TextView) dialog().findViewById(R.id.message)).getText().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming moves the reminder on by one period from the old due time: due plus 7 days,
        // with the set time equal again.
        assertEquals(due + 7 * AlarmManager.INTERVAL_DAY, sheet.mNotifyUtcTime);
        assertEquals(sheet.mNotifyUtcTime, sheet.mSetUtcTime);
        assertFalse(main.findViewById(R.id.apex_notification_dot).isShown());
    }

    @Test
    public void job8_reverseMattressKeepsItsOwnTimes() {
        ApexMain main = pairedMain();
        click(main, R.id.apex_setting_layout);
        click(main, R.id.apex_settings_reversemattress);
        // Every 3 months gives period 90. The notify time must fall within a day of three calendar
        // months from now.
        click(main, R.id.apex_settings_reversemattress_every3months);
        ApexDevice.Notification mattress = savedBed().getReverseMattress();
        Calendar inThreeMonths = Calendar.getInstance();
        inThreeMonths.add(Calendar.MONTH, 3);
        assertEquals(90, mattress.mPeriod);
        assertTrue(Math.abs(mattress.mNotifyUtcTime - inThreeMonths.getTimeInMillis()) < AlarmManager.INTERVAL_DAY);
        assertEquals(mattress.mNotifyUtcTime, mattress.mSetUtcTime);
        // The sheet reminder stays at 0, so the two reminders keep separate times.
        assertEquals(0, savedBed().getChangeSheet().mNotifyUtcTime);
    }

    @Test
    public void job9_demoLoopAndDelete() {
        // The bed is saved before binding again, so the new binder's device list holds it without
        // pairing.
        BPointServiceTest.saveBed(app);
        binder = (BPointService.MyBinder) Start.phone().onBind(null);
        Phone.seconds(5);
        Phone.until("the bed to connect", () -> savedBed().getConnectionState() == 3);
        Phone.until("the bed's version and status", () -> Phone.broadcasts("com.ormatek.ACTION_DEVICE_UPDATE") == 2);
        OrmatekDemo demo = Robolectric.buildActivity(OrmatekDemo.class).setup().get();
        Phone.seconds(1);
        // Start/Stop is enabled once the bed is connected and has sent its version and status.
        assertTrue(demo.findViewById(R.id.ormatek_start_stop).isEnabled());

        // The 10-minute cycle is chosen before starting. Start turns the button into Stop and
        // recalls memory 'A'.
        click(demo, R.id.ormatek_cyclye_10minutes);
        click(demo, R.id.ormatek_start_stop);
        assertEquals("Stop", text(demo, R.id.ormatek_start_stop));
        Phone.until("my favourite", () -> bed.memoryRecalled == 'A');
        // The cycle alarm must trigger more than 9 and at most 10 minutes from now, measured on
        // the elapsed-realtime clock.
        long cycle = alarm("ormatek_demo_exhibition_cycle").getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue(cycle > 9 * 60 * 1000L && cycle <= 10 * 60 * 1000L);
        assertNotNull(alarm("ormatek_demo_exhibition_duration"));
        // Firing the favourite alarm must put the bed flat (preset 2).
        alarms().fireAlarm(alarm("ormatek_demo_exhibition_favorite"));
        Phone.until("flat", () -> bed.preset == 2);
        // Firing the duration alarm ends the demo: the button reads Start again and the cycle
        // alarm is gone.
        alarms().fireAlarm(alarm("ormatek_demo_exhibition_duration"));
        Phone.seconds(1);
        assertEquals("Start", text(demo, R.id.ormatek_start_stop));
        assertNull(alarm("ormatek_demo_exhibition_cycle"));

        // Starting and stopping by hand must also cancel both the cycle and the duration alarms.
        click(demo, R.id.ormatek_start_stop);
        assertEquals("Stop", text(demo, R.id.ormatek_start_stop));
        click(demo, R.id.ormatek_start_stop);
        assertEquals("Start", text(demo, R.id.ormatek_start_stop));
        assertNull(alarm("ormatek_demo_exhibition_cycle"));
        assertNull(alarm("ormatek_demo_exhibition_duration"));

        // Deleting from the demo screen removes the device and opens the pairing screen.
        click(demo, R.id.ormatek_delete_device);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, binder.getDeviceCount());
        opened(ApexPair.class);
    }

    @Test
    public void theColorBarShowsItsFifthRow() {
        ColorBar bar = new ColorBar(app, null);
        // Layout gives the bar a 500 by 60 size without any parent.
        bar.layout(0, 0, 500, 60);
        Bitmap picture = Bitmap.createBitmap(500, 60, Bitmap.Config.ARGB_8888);
        // Drawn into a bitmap so single pixels can be read. x 410 is 4 × 100 + 10, which is 10 px
        // into the fifth row, inside its 20 px dot.
        bar.draw(new Canvas(picture));
        // Five rows of 100 px each, every one starting with its 20 px dot: the fifth is blue.
        assertEquals(Color.BLUE, picture.getPixel(410, 30));
    }
}
