/*
 * Robolectric tests of MainActivity's start-up: the storage permission, the newsletter dialog,
 * copying the bundled catalog into the downloads folder, and checking, downloading or keeping a
 * newer catalog from the local catalog server. The static helpers are shared with AppHost: launch
 * answers the permission request, and await polls while idling the main looper so results posted
 * by background tasks arrive. State between starts lives in the app's shared preferences and
 * files, so tests set the start counter or cut the network before launching.
 */
package de.ralsaria.trollkarl_katalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.radaee.reader.PDFViewAct;
import com.sun.net.httpserver.HttpServer;

import catalogserver.CatalogServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Read by the server and also used to compare a download with the served file; resolved
     * against the working folder.
     */
    static final Path SERVER_FILES = Paths.get("stubs/catalogserver/files");
    /**
     * Set only by tests that start a server; stopServer skips null.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the app as its launcher does and answers the storage permission request. */
    static MainActivity launch(boolean granted) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity must ask with request code 1, which launch passes back below.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).getNextStartedActivity(); // the system's permission request
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return activity;
    }

    /** Lets the background tasks run and the main looper handle what they post. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds, each followed by running what the main
        // looper holds; the assertion fails if the condition is still false.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static Intent awaitViewer(Activity activity) throws InterruptedException {
        // peek leaves the intent in the queue; get then takes it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFViewAct.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static Button aboButton(int id, int label) {
        Button button = ShadowDialog.getLatestDialog().findViewById(id);
        // The label check tells the "later" variant from the "no" one.
        assertEquals(app().getString(label), button.getText().toString());
        return button;
    }

    static AlertDialog awaitNewCatalogDialog() throws InterruptedException {
        String title = app().getString(R.string.Download_Header);
        // Waits for the alert with the download title, not just any alert; String.valueOf turns a
        // null title into text instead of throwing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static File catalogFile(String name) {
        return new File(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
    }

    private static void setStarts(int count) {
        // commit writes synchronously, so the value is stored before the test launches.
        app().getSharedPreferences("Preferences_Helper", Context.MODE_PRIVATE).edit().putInt("Preferences_App_Opened_Counter", count).commit();
    }

    private static void noNetwork() {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void firstStartCopiesTheCatalogAndOpensIt() throws Exception {
        File old = catalogFile("trollkarl.pdf");
        // A three-byte file under the old name, which the first start must delete.
        Files.write(old.toPath(), new byte[]{1, 2, 3});

        MainActivity activity = launch(true);
        aboButton(R.id.Dialog_Abo__Button_Left, R.string.Abo_Button_Later).performClick();
        Intent viewer = awaitViewer(activity);

        File copied = catalogFile("trollkarl_de.pdf");
        assertEquals(copied.getAbsolutePath(), viewer.getStringExtra("PDFPath"));
        // The copy must match the asset byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/trollkarl_de.pdf")), Files.readAllBytes(copied.toPath()));
        assertFalse(old.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedCopyIsReportedAndTheViewerStillOpens() throws Exception {
        // A dangling link into a folder that does not exist stands where the copy goes, so writing
        // it fails.
        Files.createSymbolicLink(catalogFile("trollkarl_de.pdf").toPath(), Paths.get("missing/trollkarl_de.pdf"));
        MainActivity activity = launch(true);
        aboButton(R.id.Dialog_Abo__Button_Left, R.string.Abo_Button_Later).performClick();
        awaitViewer(activity);
        assertEquals(app().getString(R.string.Dialog_Error_Copying), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionOpensTheAsset() throws Exception {
        // Denied storage still leads to the viewer, which then gets the asset name instead of a
        // path.
        MainActivity activity = launch(false);
        assertEquals(app().getString(R.string.permissions_denied), ShadowToast.getTextOfLatestToast());
        aboButton(R.id.Dialog_Abo__Button_Left, R.string.Abo_Button_Later).performClick();
        assertEquals("trollkarl_de.pdf", awaitViewer(activity).getStringExtra("PDFAsset"));
    }

    @Test
    public void filledNewsletterFormIsMailedAndNotAskedAgain() throws Exception {
        MainActivity activity = launch(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] fields = {R.id.Dialog_Abo__Forename, R.id.Dialog_Abo__Surname, R.id.Dialog_Abo__Street,
                R.id.Dialog_Abo__Postcode, R.id.Dialog_Abo__Place, R.id.Dialog_Abo__Email};
        String[] values = {"Erika", "Muster", "Weg 5", "54321", "Beispielstadt", "erika@mail.example"};
        for (int i = 0; i < fields.length; i++) ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        dialog.findViewById(R.id.Dialog_Abo__Button_Right).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.fromParts("mailto", app().getString(R.string.i_emailadress_d), null), mail.getData());
        assertEquals(app().getString(R.string.Abo_Email_Title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The header line, then one line each for name, street, postcode with place, and e-mail.
        assertEquals(app().getString(R.string.Abo_Email_Header) + "\nName: Erika Muster\nStraße: Weg 5\nOrt: 54321 Beispielstadt\nE-Mail: erika@mail.example",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(dialog.isShowing());

        // Returning from the chooser lets the start continue to the viewer.
        shadowOf(activity).receiveResult(chooser, 0, null);
        awaitViewer(activity);

        // Counted before an offline start, which must add no dialog: the filled-in form is not
        // offered again.
        int dialogs = ShadowDialog.getShownDialogs().size();
        noNetwork();
        awaitViewer(launch(true));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void emptyNewsletterFieldKeepsTheDialog() {
        launch(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] fields = {R.id.Dialog_Abo__Forename, R.id.Dialog_Abo__Surname, R.id.Dialog_Abo__Street,
                R.id.Dialog_Abo__Postcode, R.id.Dialog_Abo__Place};
        for (int field : fields) ((EditText) dialog.findViewById(field)).setText("x");
        ((EditText) dialog.findViewById(R.id.Dialog_Abo__Email)).setText("  ");
        dialog.findViewById(R.id.Dialog_Abo__Button_Right).performClick();
        assertEquals(app().getString(R.string.Abo_Toast_Fill_Out), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void cancelledNewsletterDialogAsksAgainNextStart() throws Exception {
        MainActivity activity = launch(true);
        // Cancelling is no answer, so the next start shows the dialog again with its "later"
        // button.
        ShadowDialog.getLatestDialog().cancel();
        awaitViewer(activity);
        launch(true);
        aboButton(R.id.Dialog_Abo__Button_Left, R.string.Abo_Button_Later);
    }

    /** A second start, the newsletter answered "no", with the stand-in serving a newer catalog. */
    private MainActivity secondStartWithNewerCatalog() throws Exception {
        server = CatalogServer.start(SERVER_FILES);
        // One recorded start makes this launch a later start, whose left button reads "no".
        setStarts(1);
        MainActivity activity = launch(true);
        aboButton(R.id.Dialog_Abo__Button_Left, R.string.Abo_Button_No).performClick();
        return activity;
    }

    @Test
    public void acceptedUpdateIsDownloadedAndKept() throws Exception {
        MainActivity activity = secondStartWithNewerCatalog();
        awaitNewCatalogDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent viewer = awaitViewer(activity);
        Path downloaded = Paths.get(viewer.getStringExtra("PDFPath"));
        // The viewer opens the downloaded file, byte-equal to the served one.
        assertArrayEquals(Files.readAllBytes(SERVER_FILES.resolve("kataloge/trollkarl/trollkarl_de.pdf")), Files.readAllBytes(downloaded));

        int dialogs = ShadowDialog.getShownDialogs().size();
        MainActivity next = launch(true);
        // The next start reopens the same downloaded file.
        assertEquals(downloaded.toString(), awaitViewer(next).getStringExtra("PDFPath"));
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size()); // only the version check's progress
    }

    @Test
    public void brokenOffDownloadKeepsTheCurrentCatalog() throws Exception {
        MainActivity activity = secondStartWithNewerCatalog();
        // Overrides only this path, as the longest matching context wins: a length of 0 sends a
        // chunked body, 100 bytes arrive and then the exchange breaks off.
        server.createContext("/kataloge/trollkarl/trollkarl_de.pdf", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        awaitNewCatalogDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent viewer = awaitViewer(activity);
        // The error toast shows and the viewer gets a file still equal to the asset.
        assertEquals(app().getString(R.string.Dialog_Error), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/trollkarl_de.pdf")),
                Files.readAllBytes(Paths.get(viewer.getStringExtra("PDFPath"))));
    }

    @Test
    public void declinedUpdateOpensTheCurrentCatalog() throws Exception {
        MainActivity activity = secondStartWithNewerCatalog();
        awaitNewCatalogDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining opens the catalog already in the downloads folder.
        assertEquals(catalogFile("trollkarl_de.pdf").getAbsolutePath(), awaitViewer(activity).getStringExtra("PDFPath"));
    }

    @Test
    public void serverDownGivesAnErrorAndOpensTheCatalog() throws Exception {
        // Stopped at once, the server leaves the proxy properties pointing at a closed port, so
        // every request fails.
        CatalogServer.start(SERVER_FILES).stop(0);
        // The counter is set to 2 and no dialog is answered before waiting for the viewer.
        setStarts(2);
        MainActivity activity = launch(true);
        awaitViewer(activity);
        assertEquals(app().getString(R.string.Dialog_Error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondStartWithoutNetworkOpensTheCatalog() throws Exception {
        setStarts(1);
        // Offline, the viewer must still open after the answer "no".
        noNetwork();
        MainActivity activity = launch(true);
        aboButton(R.id.Dialog_Abo__Button_Left, R.string.Abo_Button_No).performClick();
        awaitViewer(activity);
    }
}
