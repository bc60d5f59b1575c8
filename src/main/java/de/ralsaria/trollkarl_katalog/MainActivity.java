/*
 * Acts as a launch screen that picks which catalog PDF to hand to the PDF viewer activity, runs a
 * newsletter sign-up dialog and an optional server version check, and then finishes. Startup locks
 * the orientation and asks for storage permission. On grant it deletes old catalog files and then
 * reuses a stored path, reuses a local copy, or copies the bundled asset in a background task; on
 * denial the viewer reads the asset directly. Three boolean fields record which of the copy,
 * dialog and version-download steps are done, and completed steps call Finish_Activity, which
 * opens the viewer only once the needed flags are set. A launch counter in shared preferences
 * chooses how much of the dialog and version flow runs, and a newer server version can trigger a
 * download that replaces the local catalog and is remembered for later starts.
 */
package de.ralsaria.trollkarl_katalog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.radaee.pdf.Global;
import com.radaee.reader.PDFViewAct;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

/**
 * State lives in instance fields and shared preferences; both inner AsyncTask classes write back
 * into these fields from onPostExecute on the UI thread, so this activity instance has to survive
 * the whole flow.
 */
public class MainActivity extends AppCompatActivity {

    // Shared Preferences
    private static String PREFERENCES = "Preferences_Helper";
    /**
     * Counts launches for the newsletter flow; it is only ever changed by deltas (+1, -1, +10)
     * through Set_Pref_App_Opened_Counter.
     */
    private static String PREFERENCES_APP_OPENED_COUNTER = "Preferences_App_Opened_Counter";
    /**
     * Last catalog version the user accepted; compared as text with the contents of the downloaded
     * version file.
     */
    private static String PREFERENCES_VERSION = "Preferences_Version";
    /**
     * Absolute path of a catalog downloaded from the server; once set, startup skips the asset
     * copy and opens this file.
     */
    private static String PREFERENCES_PATH = "Preferences_Path";

    // Versions
    private static int CURRENT_VERSION = 1;

    // FILE-NAME
    private List<String> OLD_FILE_NAMES = Arrays.asList("Trollkarl_katalog.pdf", "trollkarl.pdf");
    /**
     * One name serves as the bundled asset, the local copy and the download target, so a
     * downloaded catalog replaces the copied one in place.
     */
    private String FILE_NAME = "trollkarl_de.pdf";

    // Server
    private static String SERVER_PDF = "http://catalog-server.example/kataloge/trollkarl/trollkarl_de.pdf";
    /**
     * Saved as version.txt in the app's downloads folder, where Read_Version_File reads it back.
     */
    private static String SERVER_VERSION = "http://catalog-server.example/kataloge/trollkarl/version.txt";

    // Variables Intent-Extra
    private String _Path;
    /**
     * Intent extra key for the viewer: "PDFPath" when _Path is a file path, "PDFAsset" when it is
     * an asset name.
     */
    private String _Extra;

    // Variables AsyncTasks
    private boolean _Finish_Pdf_Copy = false;
    /**
     * Set once the newsletter dialog is declined, cancelled, sent or skipped.
     */
    private boolean _Finish_Dialog = false;
    /**
     * Set once the version check is done or not needed; Finish_Activity only waits for it when the
     * launch counter is above 1.
     */
    private boolean _Finish_Version_Download = false;

    /* ------------------------ Permissions ------------------------ */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 is the one Try_To_Show_Pdf passes to Check_Permissions.
        switch (requestCode) {
            case 1:
                // Only the first result is checked because exactly one permission is requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Show_Pdf_With_Permissions();
                } else {
                    // Without storage access the viewer reads the catalog from the assets;
                    // Check_Abo still runs so the dialog and version flags get set.
                    Show_Pdf_From_Assets();
                    Check_Abo();
                }
                break;
        }
    }

    /* ------------------------ OnActivityResult ------------------------ */
    // Callback from Send-Email-Intent
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from the email chooser started by Send_Abo_Email; the result code
        // is ignored, so any return from it continues the flow.
        switch (requestCode) {
            case 0:
                // The send button already set _Finish_Dialog, so this can now open the viewer if
                // the other flags allow.
                Finish_Activity();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so the user cannot leave while the copy, dialog or download is
        // still running.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locked before anything else, because a rotation would recreate the activity and lose the
        // step flags that the running tasks and dialogs rely on.
        Disable_Rotation();
        Initialize();
        // From JELLY_BEAN upward this only sends the permission request; the work then continues
        // in onRequestPermissionsResult.
        Try_To_Show_Pdf();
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
    }

    /**
     * Fixes the orientation to whichever of portrait or landscape is current at launch.
     */
    private void Disable_Rotation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void Try_To_Show_Pdf() {
        if (Check_Permissions(1)) Show_Pdf_With_Permissions(); // Request permissions. If no request is needed, show the PDF directly
    }

    /**
     * Returns true only when no runtime request was sent, that is below JELLY_BEAN; from
     * JELLY_BEAN upward it always requests READ_EXTERNAL_STORAGE and returns false, leaving the
     * next step to the callback.
     */
    private boolean Check_Permissions(Integer requestcode) {
        boolean hasPermission = true;

        // check for Permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hasPermission = false;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestcode);
        }

        return hasPermission;
    }

    /**
     * The copy step counts as done because the viewer gets the asset name; the dialog flag is
     * still unset, so this Finish_Activity call waits for Check_Abo.
     */
    private void Show_Pdf_From_Assets() {
        _Path = FILE_NAME;
        _Extra = "PDFAsset";
        _Finish_Pdf_Copy = true;
        Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
        Finish_Activity();
    }

    /**
     * Chooses the catalog file once permission is granted, then starts the newsletter and version
     * flow through Check_Abo without waiting for the copy task.
     */
    private void Show_Pdf_With_Permissions() {
        // Delete old catalogs if there is an old one
        for (String OLD_FILE_NAME : OLD_FILE_NAMES) {
            try {
                // Failures are only logged, so a problem with one old name does not stop the loop.
                String OLD_FILE_PATH = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + OLD_FILE_NAME;
                File file_old = new File(OLD_FILE_PATH);
                if (file_old.exists()) {
                    if (file_old.delete()) {
                        Log.d("test", "old catalog sucessfully removed : " + OLD_FILE_NAME);
                    }
                }
            } catch (Exception ex) {
                Log.d("test", "Exception: " + ex);
            }
        }

        if (Get_Pref_Path().equals("")) { // Is a catalog path stored already?
            // Copy catalog from assets to local memory
            Boolean path_found;
            String path_catalog = "";
            try {
                // If the downloads folder cannot be resolved, no catalog flag is set in this
                // branch.
                path_catalog = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + FILE_NAME;
                path_found = true;
            } catch (Exception e) {
                Log.d("test", "Exception: " + e);
                path_found = false;
            }
            if (path_found) { // Check if the path could be determined
                File file_catalog = new File(path_catalog);
                if (!file_catalog.exists()) { // Check if file already exists
                    // The copy runs in the background; its onPostExecute sets _Path and
                    // _Finish_Pdf_Copy and calls Finish_Activity.
                    new Show_Copy_Dialog(this, file_catalog.getAbsolutePath()).execute(); // execute asyncTask
                } else {
                    // A local copy from an earlier start is reused without copying again.
                    _Path = file_catalog.getAbsolutePath();
                    _Extra = "PDFPath";
                    _Finish_Pdf_Copy = true;
                    Finish_Activity();
                }
            } else {
                Log.d("test", "Path failed. Can't load");
            }
        } else { // A catalog path is stored (PREFERENCES_PATH is set)
            // A downloaded catalog takes precedence over the bundled one.
            _Path = Get_Pref_Path();
            _Extra = "PDFPath";
            _Finish_Pdf_Copy = true;
            Finish_Activity();
        }

        // Newsletter dialog and version check
        Check_Abo();
    }

    /**
     * When the download succeeds, the task sets _Finish_Version_Download itself in onPostExecute.
     */
    private void Download_Version_File() {
        if (Is_Network_Available()) new DownloadFileFromURL(this).execute(SERVER_VERSION);
        else _Finish_Version_Download = true; // Nothing to wait for: Finish_Activity opens the viewer without a check
    }

    /**
     * Counter 0 shows the dialog with a Later button and skips the version check; counter 1 starts
     * the check and shows the dialog with a No button; any other value starts the check and marks
     * the dialog done.
     */
    private void Check_Abo() {
        // Do something depending on the number of app starts
        switch (Get_Pref_App_Opened_Counter()) {
            case 0: // First start of app
                // No version check on the first start, so this flag is set at once.
                _Finish_Version_Download = true;
                Show_Abo_Dialog(true);
                // The counter becomes 1 unless the dialog is cancelled, which subtracts 1 again
                // and makes the next launch another first start.
                Set_Pref_App_Opened_Counter(1);
                break;
            case 1: // Second start of app
                Download_Version_File(); // Check the server for a new version
                Show_Abo_Dialog(false);
                // Adds 1, so the counter becomes 2 and later launches take the default branch;
                // cancelling the dialog takes it back to 1.
                Set_Pref_App_Opened_Counter(1);
                break;
            default: // Any further start of the app
                Download_Version_File(); // Check the server for a new version
                _Finish_Dialog = true;
                // Called here because no dialog will set the flag; with the counter above 1 it
                // still waits for the version download.
                Finish_Activity();
                break;
        }
    }

    /**
     * Returns 0 until the counter is first written.
     */
    private int Get_Pref_App_Opened_Counter() {
        SharedPreferences pref = this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        return pref.getInt(PREFERENCES_APP_OPENED_COUNTER, 0);
    }

    /**
     * Adds the argument to the stored value rather than replacing it, e.g. 1 plus 10 from the send
     * button gives 11. commit writes synchronously, so a Finish_Activity call right afterwards
     * reads the new count.
     */
    private void Set_Pref_App_Opened_Counter(int Opened_Counter) {
        SharedPreferences pref = this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        int App_Opened_Counter = pref.getInt(PREFERENCES_APP_OPENED_COUNTER, 0);
        App_Opened_Counter += Opened_Counter;
        editor.putInt(PREFERENCES_APP_OPENED_COUNTER, App_Opened_Counter);
        editor.commit();
    }

    /**
     * Defaults to CURRENT_VERSION when nothing is stored, so a server version equal to it triggers
     * no download offer.
     */
    private int Get_Pref_Version() {
        SharedPreferences pref = this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        return pref.getInt(PREFERENCES_VERSION, CURRENT_VERSION);
    }

    private void Set_Pref_Version(int Version) {
        SharedPreferences pref = this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREFERENCES_VERSION, Version);
        editor.commit();
    }

    /**
     * An empty string means no downloaded catalog, which is what Show_Pdf_With_Permissions tests
     * for.
     */
    private String Get_Pref_Path() {
        SharedPreferences pref = this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        return pref.getString(PREFERENCES_PATH, "");
    }

    private void Set_Pref_Path(String Path) {
        SharedPreferences pref = this.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCES_PATH, Path);
        editor.commit();
    }

    /**
     * Newsletter form. buttonLabelLater only changes the left button's text; both labels do the
     * same thing.
     */
    private void Show_Abo_Dialog(boolean buttonLabelLater) {

        final Dialog _Dialog = new Dialog(MainActivity.this);

        _Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Undoes the increment made by Check_Abo, so the same launch path is offered again
                // next time.
                Set_Pref_App_Opened_Counter(-1);
                _Finish_Dialog = true;
                Finish_Activity();
            }
        });

        // Set _Dialog attributes
        _Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _Dialog.setContentView(R.layout.dialog_abo);

        // Create _Dialog
        final EditText editText_Forename = _Dialog.findViewById(R.id.Dialog_Abo__Forename);
        final EditText editText_Surname = _Dialog.findViewById(R.id.Dialog_Abo__Surname);
        final EditText editText_Street = _Dialog.findViewById(R.id.Dialog_Abo__Street);
        final EditText editText_Postcode = _Dialog.findViewById(R.id.Dialog_Abo__Postcode);
        final EditText editText_Place = _Dialog.findViewById(R.id.Dialog_Abo__Place);
        final EditText editText_Email = _Dialog.findViewById(R.id.Dialog_Abo__Email);
        Button button_Left = _Dialog.findViewById(R.id.Dialog_Abo__Button_Left);
        Button button_Right = _Dialog.findViewById(R.id.Dialog_Abo__Button_Right);

        if (buttonLabelLater) button_Left.setText(R.string.Abo_Button_Later);
        else button_Left.setText(R.string.Abo_Button_No);

        // Declining marks the dialog done and lets Finish_Activity proceed before the dialog
        // closes.
        button_Left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _Finish_Dialog = true;
                Finish_Activity();
                _Dialog.dismiss();
            }
        });

        button_Right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All six fields must be non-blank after trimming; the untrimmed values are what
                // get sent.
                if (editText_Forename.getText().toString().trim().length() > 0 && editText_Surname.getText().toString().trim().length() > 0 && editText_Street.getText().toString().trim().length() > 0 && editText_Postcode.getText().toString().trim().length() > 0 && editText_Place.getText().toString().trim().length() > 0 && editText_Email.getText().toString().trim().length() > 0) {
                    // +10 keeps the counter above 1, so later launches take the default branch of
                    // Check_Abo and show no dialog.
                    Set_Pref_App_Opened_Counter(10);
                    Send_Abo_Email(Generate_String_For_Newsletter_Email(editText_Forename.getText().toString(), editText_Surname.getText().toString(), editText_Street.getText().toString(), editText_Postcode.getText().toString(), editText_Place.getText().toString(), editText_Email.getText().toString()));
                    _Finish_Dialog = true;
                    // Finish_Activity is not called here; it runs from onActivityResult once the
                    // email chooser returns.
                    _Dialog.dismiss();

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.Abo_Toast_Fill_Out), Toast.LENGTH_LONG).show();
                }
            }
        });

        _Dialog.show();
    }

    /**
     * Builds a body of five lines: the header, then "Name: <forename> <surname>", "Street:
     * <street>", "Place: <postcode> <place>" and "Email: <email>", with the labels taken from
     * string resources.
     */
    private String Generate_String_For_Newsletter_Email(String Forename, String Surname, String Street, String Postcode, String Place, String Email) {
        return getString(R.string.Abo_Email_Header) + "\n" +
                getString(R.string.Abo_Name) + ": " + Forename + " " + Surname + "\n" +
                getString(R.string.Abo_Street) + ": " + Street + "\n" +
                getString(R.string.Abo_Place) + ": " + Postcode + " " + Place + "\n" +
                getString(R.string.Abo_Email) + ": " + Email;
    }

    private void Send_Abo_Email(String text) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email; the
        // recipient comes from a string resource.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.i_emailadress_d), null));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Abo_Email_Title));
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Request code 0 routes the return to onActivityResult.
        startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.send_mail)), 0);
    }

    private boolean Is_Network_Available() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads version.txt from the downloads folder and joins its lines without separators; if the
     * file cannot be read, the error is logged and an empty string is returned.
     */
    private String Read_Version_File() {
        File myFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/version.txt");
        StringBuilder s = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(myFile));
            String line;

            while ((line = br.readLine()) != null) {
                s.append(line);
            }
            br.close();
        } catch (IOException e) {
            Log.d("Error_reading", e.toString());
        }

        return s.toString();
    }

    /**
     * Offers the newer catalog. Yes stores the server's version and downloads the PDF, and that
     * task then opens the viewer; No stores CURRENT_VERSION and opens the current catalog.
     */
    private void Show_New_Pdf_Dialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Download_Header))
                .setMessage(getString(R.string.Download_Body))
                .setPositiveButton(getString(R.string.Download_Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Set_Pref_Version(Integer.parseInt(Read_Version_File()));
                        // The download task opens the viewer with the new file on success, or with
                        // the existing _Path on failure.
                        new DownloadFileFromURL(MainActivity.this).execute(SERVER_PDF);
                    }
                })
                .setNegativeButton(getString(R.string.Download_No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Set_Pref_Version(CURRENT_VERSION);
                        Start_Next_Activity();
                        finish();
                    }
                })
                .show();
    }

    /**
     * Gate that each step calls when it completes; it does nothing until the required flags are
     * set, so the steps can finish in any order. Example: on a first start, the dialog button may
     * call it while the copy is still running and nothing happens; the copy task's onPostExecute
     * calls it again and the viewer opens.
     */
    private void Finish_Activity() {

        // Counter 0 or 1: only the copy and the dialog matter, and the version check is not
        // awaited.
        if (Get_Pref_App_Opened_Counter() <= 1 && _Finish_Pdf_Copy == true && _Finish_Dialog == true) {
            Start_Next_Activity();
            finish();
        } else if (_Finish_Pdf_Copy == true && _Finish_Dialog == true && _Finish_Version_Download == true) {
            if (Is_Network_Available()) {
                // Compared as text: with stored version 1, file text "2" shows the download offer,
                // while file text "1" opens the viewer.
                String newVersion = Read_Version_File();
                if (newVersion.length() > 0 && !newVersion.equals(String.valueOf(Get_Pref_Version()))) Show_New_Pdf_Dialog(); // No version file fetched (first start): nothing to offer
                else {
                    Start_Next_Activity();
                    finish();
                }
            } else { // No internet connection available
                Start_Next_Activity();
                finish();
            }
        }
    }

    /**
     * Global.Init is called before each launch of PDFViewAct; the extra key tells the viewer
     * whether _Path is a file path or an asset name.
     */
    private void Start_Next_Activity() {
        Global.Init(this);
        Intent intent = new Intent(this, PDFViewAct.class);
        intent.putExtra(_Extra, _Path);
        startActivity(intent);
    }

    /**
     * Copies the bundled catalog to external storage behind a non-cancelable progress dialog, then
     * reports back through the activity's fields.
     */
    private class Show_Copy_Dialog extends AsyncTask<Void, Void, Void> {

        private ProgressDialog _dialog;
        private Context _context;
        private String _path;

        public Show_Copy_Dialog(Context context, String path) {
            _context = context;
            _path = path;
        }

        @Override
        protected void onPreExecute() {
            _dialog = new ProgressDialog(_context);
            _dialog.setMessage(getString(R.string.Dialog_Copying));
            _dialog.setIndeterminate(true);
            _dialog.setCancelable(false);
            _dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Copy_Pdf_From_Assets();
            return null;
        }

        /**
         * Runs on the UI thread, so writing the activity fields and calling Finish_Activity here
         * needs no synchronisation.
         */
        @Override
        protected void onPostExecute(Void value) {
            super.onPostExecute(value);
            _Path = _path;
            _Extra = "PDFPath";
            _Finish_Pdf_Copy = true;
            Finish_Activity();
            _dialog.dismiss();
        }

        /**
         * Matches asset names case-insensitively against FILE_NAME and copies the first match into
         * the downloads folder under the asset's own name, then returns. A failed copy closes the
         * streams, shows a toast and moves on to any further match.
         */
        private void Copy_Pdf_From_Assets() {
            AssetManager assetManager = getAssets();

            String[] files = null;
            try {
                files = assetManager.list("");
            } catch (IOException e) {
                Log.e("tag", e.getMessage());
            }

            for (int i = 0; i < files.length; i++) {

                if (files[i].equalsIgnoreCase(FILE_NAME)) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = assetManager.open(files[i]);
                        out = new FileOutputStream(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + files[i]);
                        Copy_File(in, out);
                        in.close();
                        out.flush();
                        out.close();
                        return;
                    } catch (Exception e) {
                        Log.e("tag", e.getMessage());
                        try {
                            if (in != null) in.close();
                            if (out != null) out.close();
                        } catch (IOException ignored) {
                        }
                        // This runs inside doInBackground, and toasts have to be shown on the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(_context, getString(R.string.Dialog_Error_Copying), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }

        /**
         * Copies in 1024-byte chunks and writes only the bytes actually read, since the last chunk
         * is usually shorter.
         */
        private void Copy_File(InputStream in, OutputStream out) throws IOException {

            byte[] buffer = new byte[1024];
            int read;

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Downloads one URL into the downloads folder behind a horizontal progress dialog; the URL
     * passed to execute decides both the target file and what onPostExecute does.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        private Context _context;
        private ProgressDialog _Dialog;
        /**
         * Set in doInBackground and read in onPostExecute, which runs after it.
         */
        private boolean _is_Success = false;

        public DownloadFileFromURL(Context context) {
            _context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _Dialog = new ProgressDialog(_context);
            _Dialog.setMessage(getString(R.string.Download_Message));
            _Dialog.setIndeterminate(false);
            // A maximum of 100 matches the percentage computed in doInBackground.
            _Dialog.setMax(100);
            _Dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            _Dialog.setCancelable(false);
            _Dialog.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // Used only to scale the progress percentage.
                int lenghtOfFile = connection.getContentLength();
                input = new BufferedInputStream(url.openStream(), 8192);

                if (f_url[0].equals(SERVER_PDF)) // Written beside the current catalog, which it replaces once complete
                    output = new FileOutputStream(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + FILE_NAME + ".part");
                else
                    output = new FileOutputStream(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + "version.txt");

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percentage of bytes received, e.g. 512 of 2048 bytes gives 25; it is sent as
                    // text to onProgressUpdate.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // Only a complete download replaces the catalog; a failed rename is thrown so the
                // catch block handles it as a failed download.
                if (f_url[0].equals(SERVER_PDF) && !new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + FILE_NAME + ".part").renameTo(new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + FILE_NAME)))
                    throw new IOException("Can't replace " + FILE_NAME);
                _is_Success = true;

            } catch (Exception e) {
                _is_Success = false;
                Log.e("ErrorRRRRR: ", e.getMessage());
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException ignored) {
                }
            }
            // Returning the URL tells onPostExecute which download finished.
            return f_url[0];
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Progress arrives as text and is parsed back to the percentage.
            _Dialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * On success, the version file lets Finish_Activity continue, while the PDF has its path
         * stored for later starts and is opened.
         */
        @Override
        protected void onPostExecute(String result) {
            if (_is_Success) {

                if (result.equals(SERVER_VERSION)) {
                    _Finish_Version_Download = true;
                    Finish_Activity();
                }

                if (result.equals(SERVER_PDF)) {
                    _Path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + FILE_NAME;
                    _Extra = "PDFPath";
                    // Stored so that Show_Pdf_With_Permissions reuses this file on later starts.
                    Set_Pref_Path(_Path);
                    Start_Next_Activity();
                    finish();
                }

            } else {
                // On failure for either URL, the viewer opens directly with the current _Path and
                // _Extra instead of going through Finish_Activity.
                Toast.makeText(MainActivity.this, getString(R.string.Dialog_Error), Toast.LENGTH_LONG).show();
                Start_Next_Activity();
                finish();
            }
            _Dialog.dismiss();
        }
    }

    /* ------------------------ Initialize ------------------------ */
    private void Initialize() {
        // Shows the activity's own layout behind the dialogs until the viewer starts.
        setContentView(R.layout.activity_main);
    }
}
