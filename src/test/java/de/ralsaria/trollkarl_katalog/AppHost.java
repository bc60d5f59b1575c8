/*
 * Runs the app's start-up flow twice in one test and prints each step, reusing MainActivityTest's
 * helpers to wait for dialogs and the viewer. The launcher activity comes from the package manager
 * instead of a fixed class, and each screen reached is built from the intent the previous one
 * started, since Robolectric does not start activities by itself. The last viewer then opens the
 * imprint.
 */
package de.ralsaria.trollkarl_katalog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.radaee.reader.PDFViewAct;
import com.sun.net.httpserver.HttpServer;

import catalogserver.CatalogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start of the app (README), with Robolectric as its host: the manifest's launcher activity is
 * started twice with the catalog-server stand-in running, each screen is answered as a user would
 * (storage allowed, newsletter later/no, the newer catalog taken, the imprint opened) and the screens
 * reached are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        // Starting the server also sets the JVM's HTTP proxy properties, so it must happen before
        // the first start issues any request.
        HttpServer server = CatalogServer.start(MainActivityTest.SERVER_FILES);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws at once if the launch intent names a class that is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        PDFViewAct viewer = null;
        for (int start = 1; start <= 2; start++) {
            System.out.println("Start " + start + ": " + launcher.getSimpleName());
            Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            System.out.println("  asks for " + String.join(", ", request.requestedPermissions) + ": allowed");
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            // Drops the intent recorded for the permission request so that awaitViewer later sees
            // the viewer's.
            shadowOf(main).getNextStartedActivity();

            TextView answer = ShadowDialog.getLatestDialog().findViewById(R.id.Dialog_Abo__Button_Left);
            System.out.println("  Dialog: " + app.getString(R.string.Abo_Title) + ", answered " + answer.getText());
            answer.performClick();
            // Only the second start is expected to offer a newer catalog; the wait would fail
            // otherwise.
            if (start == 2) {
                AlertDialog update = MainActivityTest.awaitNewCatalogDialog();
                System.out.println("  Dialog: " + app.getString(R.string.Download_Header) + ", answered " + app.getString(R.string.Download_Yes));
                update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }

            Intent viewerIntent = MainActivityTest.awaitViewer(main);
            viewer = Robolectric.buildActivity(PDFViewAct.class, viewerIntent).setup().get();
            System.out.println("Screen: PDFViewAct, " + viewerIntent.getStringExtra("PDFPath"));
            ListView pages = viewer.findViewById(com.radaee.viewlib.R.id.pdf_pages);
            // The row's line break becomes ": ", so each page prints on one line.
            for (int i = 0; i < pages.getAdapter().getCount(); i++) System.out.println("  " + pages.getAdapter().getItem(i).toString().replace("\n", ": "));
        }
        // viewer holds the second start's viewer at this point.
        viewer.findViewById(com.radaee.viewlib.R.id.imprint_button).performClick();
        ImprintActivity imprint = Robolectric.buildActivity(ImprintActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        System.out.println("Screen: ImprintActivity, " + ((TextView) imprint.findViewById(R.id.tv_imprint_name)).getText());
        // stop(0) stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
