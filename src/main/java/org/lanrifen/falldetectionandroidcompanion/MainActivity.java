/*
 * Main screen: it loads the saved settings from a JSON file in app-private storage, shows the
 * contact, delay and enable switch, and starts and binds MonitorService with those settings passed
 * as intent extras. Each UI handler (picking or typing a contact, saving the delay, toggling
 * detection) updates the shared Settings, rewrites the whole file, and, once the binding has
 * connected, passes the new value to the service. onCreate must run loadSettings before any
 * handler reads settings. A contact comes either from a typed dialog or from the system picker,
 * whose result onActivityResult reads through the contacts provider.
 */
package org.lanrifen.falldetectionandroidcompanion;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
    /**
     * PICK_CONTACT lets onActivityResult tell the picker's result apart from others;
     * MY_PERMISSIONS_ALL tags the single permission request made in onCreate.
     */
    private static final int PICK_CONTACT = 46, MY_PERMISSIONS_ALL = 199;
    private static final String settingsFileName = "settings.json";

    /**
     * hasAllPermissions returns true only when all four are granted; otherwise onCreate asks for
     * all of them in one request.
     */
    private static final String [] PERMISSIONS = { Manifest.permission.READ_CONTACTS,
                                                    Manifest.permission.CALL_PHONE,
                                                    Manifest.permission.SEND_SMS,
                                                    Manifest.permission.ACCESS_FINE_LOCATION };

    /**
     * Static, so it is shared by every instance of the activity; it stays null until loadSettings
     * runs in onCreate.
     */
    private static Settings settings;
    /**
     * Set only once onServiceConnected runs; isBound guards each use, because bindService connects
     * asynchronously and a handler can fire before then.
     */
    private MonitorService monService;
    private boolean isBound;

    /**
     * The cast works only because the service returns a MonitorServiceBinder from its own process;
     * after a disconnect monService keeps its old value, but isBound being false stops calls to
     * it.
     */
    private ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            MonitorService.MonitorServiceBinder binder = (MonitorService.MonitorServiceBinder) service;
            monService = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            isBound = false;
        }
    };

    /**
     * Any failure while opening or reading the file, such as there being no file on first run,
     * leaves default settings.
     */
    private void loadSettings()
    {
        Gson gson = new Gson();
        String data;

        try(FileInputStream fis = openFileInput(settingsFileName))
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String tmp;
            StringBuilder sb = new StringBuilder();

            // readLine drops the line breaks, which JSON does not need, so the joined text still
            // parses.
            while((tmp = br.readLine()) != null)
                sb.append(tmp);

            data = sb.toString();
        }
        catch(Exception ex)
        {
            settings = new Settings();
            return;
        }

        // Gson returns null for empty input, which the check below replaces with defaults.
        settings = gson.fromJson(data, Settings.class);
        // An empty file holds no settings either
        if(settings == null)
            settings = new Settings();
    }

    /**
     * MODE_PRIVATE truncates the file, so each call rewrites the full JSON; errors are ignored and
     * the change then lives only in memory until the next save.
     */
    private void saveSettings()
    {
        Gson gson = new Gson();

        try(FileOutputStream fos = openFileOutput(settingsFileName, Context.MODE_PRIVATE))
        {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            String data = gson.toJson(settings);
            bw.write(data);
            // Only the stream is closed by the try block, not the writer, so without this flush
            // the buffered JSON would never reach the file.
            bw.flush();
        }
        catch(Exception ignored){}
    }

    private boolean hasAllPermissions()
    {
        // Returns false at the first permission not granted.
        for(String i : PERMISSIONS)
        {
            if(ContextCompat.checkSelfPermission(this, i) != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    private void requestPermissions()
    {
        ActivityCompat.requestPermissions(this, PERMISSIONS, MY_PERMISSIONS_ALL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The request does not block, so the screen is set up and the service is started whether
        // or not the user grants anything.
        if(!hasAllPermissions())
            requestPermissions();

        loadSettings();

        TextView nameLbl = findViewById(R.id.nameLbl);
        TextView number = findViewById(R.id.telNumLbl);

        nameLbl.setText(getString(R.string.name, settings.getName()));
        number.setText(getString(R.string.phone_number, settings.getPhoneNumber()));

        EditText delayBox = findViewById(R.id.timeDelayInput);
        delayBox.setText(Integer.toString(settings.getDelay()));

        Switch enabled = findViewById(R.id.fallDetectEnabled);
        enabled.setChecked(settings.isEnabled());

        // The extra keys "telnum", "enableFallDetect" and "delay" are how the saved settings reach
        // the service when it starts; startService keeps it running after this activity unbinds.
        Intent svcIntent = new Intent(this, MonitorService.class);
        Bundle svcBundle = new Bundle();

        svcBundle.putString("telnum", settings.getPhoneNumber());
        svcBundle.putBoolean("enableFallDetect", settings.isEnabled());
        svcBundle.putInt("delay", settings.getDelay());
        svcIntent.putExtras(svcBundle);

        startService(svcIntent);
        bindService(new Intent(this, MonitorService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only ends the binding; the service started above keeps running.
        unbindService(connection);
    }

    /**
     * Does nothing without READ_CONTACTS; the picker is limited to phone entries, so the returned
     * URI points at phone data rows.
     */
    public void getContactsFromList(View view)
    {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED)
        {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(i, PICK_CONTACT);
        }
    }

    /**
     * Confirm passes whatever was typed, empty text included, to setContactInfo; Cancel leaves
     * everything as it was.
     */
    public void enterContact(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View mView = getLayoutInflater().inflate(R.layout.contact_dialog, null);

        final EditText name = mView.findViewById(R.id.mName);
        final EditText telNum = mView.findViewById(R.id.mTelNum);

        builder.setTitle("Enter Contact Information")
                .setView(mView)

                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        setContactInfo(name.getText().toString(), telNum.getText().toString());
                    }
                })

                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {}
                })

                .show();
    }

    public void saveDelayTime(View view)
    {
        EditText delayBox = findViewById(R.id.timeDelayInput);
        int delay;
        // Text that is not an integer, such as an empty box, saves nothing.
        try
        {
            // For example "15" saves 15 and passes it to the service; "-5" also parses and is
            // saved as is.
            delay = Integer.parseInt(delayBox.getText().toString());
        }
        catch(NumberFormatException ex)
        {
            return;
        }

        settings.setDelay(delay);
        saveSettings();

        if(isBound)
            monService.setDelay(delay);
    }

    /**
     * Updates labels, settings and file; only the number, not the name, is passed to the service.
     */
    private void setContactInfo(String name, String telNum)
    {
        TextView nameLbl = findViewById(R.id.nameLbl);
        TextView number = findViewById(R.id.telNumLbl);

        nameLbl.setText(getString(R.string.name, name));
        number.setText(getString(R.string.phone_number, telNum));

        settings.setName(name);
        settings.setPhoneNumber(telNum);
        saveSettings();

        if(isBound)
            monService.setSmsNumber(telNum);
    }

    public void fallDetectToggled(View view)
    {
        // The switch has already changed state when this runs, so isChecked is the new value.
        Switch enabled = findViewById(R.id.fallDetectEnabled);
        settings.setEnabled(enabled.isChecked());
        saveSettings();

        if(isBound)
            monService.setFallDetectOn(enabled.isChecked());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_CONTACT)
        {
            Cursor cursor = null;
            String name = null, phoneNumber = null;
            List<String> allNumbers = new ArrayList<String>();

            try {
                Uri result = data.getData();
                String[] proj = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER};

                // A null cursor or any other failure is caught below, leaving whatever name and
                // numbers were read so far.
                cursor = getContentResolver().query(result, proj, null, null, null);

                int  phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);

                if(cursor.moveToFirst())
                {
                    while(!cursor.isAfterLast())
                    {
                        // Every row's number is collected; phoneNumber ends up holding the last
                        // row's value.
                        phoneNumber = cursor.getString(phoneIdx);
                        allNumbers.add(phoneNumber);
                        cursor.moveToNext();
                    }
                }

                // get name
                int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                // The name is taken from the first row.
                cursor.moveToFirst();
                name = cursor.getString(nameIdx);
            }
            catch (Exception e) {e.printStackTrace();}
            finally {if (cursor != null) { cursor.close();}}

            final String finalName = name;
            // The dialog's click handler indexes this array, so the chosen entry maps straight
            // back to a number.
            final String[] items = allNumbers.toArray(new String[allNumbers.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Choose a number")
                    .setItems(items, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int item)
                        {
                            String selectedNumber = items[item].toString();
                            setContactInfo(finalName, selectedNumber);
                        }
                    });

            AlertDialog alert = builder.create();

            // With more than one number the user chooses in the dialog. Otherwise the single
            // number is saved straight away, and with none the saved contact stays.
            if (allNumbers.size() > 1)
            {
                alert.show();
            }
            else if (phoneNumber != null && phoneNumber.length() != 0)
            {
                setContactInfo(name, phoneNumber);
            }

            // A contact without a number is not stored, only warned of.
            if (phoneNumber == null || phoneNumber.length() == 0)
            {
                AlertDialog.Builder alertb = new AlertDialog.Builder(this);
                alertb.setTitle("Please select a contact with a number!")
                        .setPositiveButton("OK", null)
                        .show();
            }
        }
    }
}
