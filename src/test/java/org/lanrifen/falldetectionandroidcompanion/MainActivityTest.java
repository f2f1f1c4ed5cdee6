/*
 * Drives MainActivity under Robolectric against a real MonitorService reached through the shadow
 * application's bind, and checks both what the screen shows and what reaches the service. Each
 * test launches the activity, acts through its buttons, dialogs or the contact picker, then reads
 * the service's private fields by reflection to see whether a setting arrived. Clicks and results
 * post work to the main looper, so helpers idle it before anything is asserted. The last test
 * launches a second activity to check that what the first saved to settings.json is read back.
 */
package org.lanrifen.falldetectionandroidcompanion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The shadow of this application records started services, bound connections and granted
     * permissions, which the tests read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new one is made before each test, so fields read through serviceField start from the
     * service's own initial values.
     */
    private MonitorService service;

    /**
     * Android's part: the bind reaches a real MonitorService.
     */
    @Before
    public void registerService()
    {
        // Created but never started, so smsNumber stays null until the activity passes a contact,
        // as the cancelled-dialog check relies on.
        service = Robolectric.buildService(MonitorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MonitorService.class), service.onBind(null));
    }

    private static MainActivity launch()
    {
        // setup runs the activity through create, start and resume; the tests expect the
        // permission request and the service start to have happened by the time it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getDeclaredField throws NoSuchFieldException when the name matches no field declared by
     * MonitorService itself, which fails the test rather than returning null.
     */
    private Object serviceField(String name) throws ReflectiveOperationException
    {
        java.lang.reflect.Field field = MonitorService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }

    private static AlertDialog latestDialog()
    {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog)
    {
        // The title is looked up by appcompat's id, which holds because the activity's dialogs are
        // appcompat AlertDialogs.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Package-private and static so PhoneHost can enter its contact the same way; button is one of
     * DialogInterface's BUTTON_ constants.
     */
    static void enterContact(Activity activity, String name, String telNum, int button)
    {
        activity.findViewById(R.id.enterContactBtn).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.mName)).setText(name);
        ((EditText) dialog.findViewById(R.id.mTelNum)).setText(telNum);
        // Idling lets the click's posted work reach the labels and the service before the caller
        // asserts.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The contact picker answers with a contact whose rows the contacts provider holds.
     */
    private static void pickContact(MainActivity activity, Object[]... rows)
    {
        activity.findViewById(R.id.pickContactBtn).performClick();
        // The picker must be the next activity started for a result; if the click started none,
        // this is null and the test stops here.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_TYPE, pick.getType());

        // The activity is expected to query the Uri it gets back, so the cursor is registered
        // under that same Uri.
        Uri contact = Uri.parse("content://com.android.contacts/data/1");
        RoboCursor cursor = new RoboCursor();
        // Each row is one phone number of the contact: its display name, then its normalized
        // number, which may be null.
        cursor.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NORMALIZED_NUMBER));
        cursor.setResults(rows);
        shadowOf(activity.getContentResolver()).setCursor(contact, cursor);
        // RESULT_OK with the contact's Uri as data is what the activity gets when the user picks
        // someone.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openAsksPermissionsShowsDefaultsAndStartsService()
    {
        MainActivity activity = launch();

        // assertArrayEquals compares element by element, so the permissions must be asked for in
        // this order.
        assertArrayEquals(new String[]{ Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                        Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("Name: ", text(activity, R.id.nameLbl));
        assertEquals("Phone number: ", text(activity, R.id.telNumLbl));
        // A new Settings has delay 0, shown as the text "0".
        assertEquals("0", text(activity, R.id.timeDelayInput));
        assertTrue(((Switch) activity.findViewById(R.id.fallDetectEnabled)).isChecked());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
        // The default contact number is the empty string, not null.
        assertEquals("", started.getStringExtra("telnum"));
        assertTrue(started.getBooleanExtra("enableFallDetect", false));
        // The -1 default makes a missing extra fail instead of passing as 0.
        assertEquals(0, started.getIntExtra("delay", -1));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void enteredContactIsShownAndGivenToServiceUnlessCancelled() throws ReflectiveOperationException
    {
        MainActivity activity = launch();

        // BUTTON_NEGATIVE must leave both the label and the service untouched.
        enterContact(activity, "Ann", "0123", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Name: ", text(activity, R.id.nameLbl));
        assertNull(serviceField("smsNumber"));

        enterContact(activity, "Ann", "0123", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Name: Ann", text(activity, R.id.nameLbl));
        assertEquals("Phone number: 0123", text(activity, R.id.telNumLbl));
        assertEquals("0123", serviceField("smsNumber"));
    }

    @Test
    public void pickedContactWithOneNumberIsSaved() throws ReflectiveOperationException
    {
        // Granted before launch so the picker starts at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = launch();

        pickContact(activity, new Object[]{ "Ann", "+441234" });
        assertEquals("Name: Ann", text(activity, R.id.nameLbl));
        assertEquals("Phone number: +441234", text(activity, R.id.telNumLbl));
        assertEquals("+441234", serviceField("smsNumber"));
    }

    @Test
    public void pickedContactWithSeveralNumbersOrNoneAsksTheUser() throws ReflectiveOperationException
    {
        MainActivity activity = launch();
        // Without READ_CONTACTS no picker starts: the last start is still the permission request
        activity.findViewById(R.id.pickContactBtn).performClick();
        assertNotEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Two rows mean two numbers, so a chooser dialog comes up instead of a save.
        pickContact(activity, new Object[]{ "Ann", "+441234" }, new Object[]{ "Ann", "+445678" });
        AlertDialog choose = latestDialog();
        assertEquals("Choose a number", title(choose));
        assertNull(serviceField("smsNumber"));
        // Position 1 is the second row, so +445678 is the number expected below.
        choose.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Phone number: +445678", text(activity, R.id.telNumLbl));
        assertEquals("+445678", serviceField("smsNumber"));

        // A contact without a number keeps the one saved before
        pickContact(activity, new Object[]{ "Bob", null });
        // A row whose number is null brings up this warning instead of a save.
        assertEquals("Please select a contact with a number!", title(latestDialog()));
        assertEquals("Name: Ann", text(activity, R.id.nameLbl));
        assertEquals("+445678", serviceField("smsNumber"));
    }

    @Test
    public void savedDelayIsGivenToService() throws ReflectiveOperationException
    {
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.timeDelayInput)).setText("5");
        activity.findViewById(R.id.saveDelayBtn).performClick();
        // assertEquals(Object, Object) is used here, so the int field read back as an Integer must
        // equal the boxed 5.
        assertEquals(5, serviceField("delay"));

        // An empty box saves nothing
        ((EditText) activity.findViewById(R.id.timeDelayInput)).setText("");
        activity.findViewById(R.id.saveDelayBtn).performClick();
        assertEquals(5, serviceField("delay"));
    }

    @Test
    public void switchTurnsServiceDetectionOff() throws ReflectiveOperationException
    {
        MainActivity activity = launch();
        activity.findViewById(R.id.fallDetectEnabled).performClick();
        // One click turns the switch from its default on to off.
        assertEquals(false, serviceField("fallDetectOn"));
    }

    @Test
    public void emptySettingsFileGivesDefaults() throws IOException
    {
        // A zero-length settings.json exists before launch; the activity must still come up with
        // the default delay.
        app.openFileOutput("settings.json", Context.MODE_PRIVATE).close();
        assertEquals("0", text(launch(), R.id.timeDelayInput));
    }

    @Test
    public void settingsAreShownOnNextLaunch()
    {
        MainActivity activity = launch();
        enterContact(activity, "Ann", "0123", DialogInterface.BUTTON_POSITIVE);
        ((EditText) activity.findViewById(R.id.timeDelayInput)).setText("5");
        activity.findViewById(R.id.saveDelayBtn).performClick();
        activity.findViewById(R.id.fallDetectEnabled).performClick();

        // The application's files last for the whole test, so this second activity reads what the
        // first saved: contact, delay 5 and the switch off.
        MainActivity next = launch();
        assertEquals("Name: Ann", text(next, R.id.nameLbl));
        assertEquals("Phone number: 0123", text(next, R.id.telNumLbl));
        assertEquals("5", text(next, R.id.timeDelayInput));
        assertFalse(((Switch) next.findViewById(R.id.fallDetectEnabled)).isChecked());
    }
}
