/*
 * Runs as one JUnit test under Robolectric, launched by main, which prints each failure's trace
 * and exits 1, or exits 0 on success. The test serves stubs/site directly rather than a copy,
 * points the app's "server" preference at it, and starts Autour through a Host. It then reads
 * commands line by line from standard input until quit or the end of input. Each command acts on
 * the Host, on Robolectric shadows or on the app's broadcasts. After each command, the intents the
 * Host recorded as handed outside the app are printed and cleared, followed by an ok or not done
 * line that echoes the command.
 */
package com.brisalio;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import com.brisalio.autour.Autour;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import server.SiteServer;

/**
 * Starts the app from its launcher under Robolectric and drives it from standard input:
 * tap &lt;text or @id&gt;, type @id &lt;text&gt;, back, wait &lt;ms&gt;, show, launch (start the launcher
 * again, as a later start of the app), server stop|start (the content server's stand-in), location
 * &lt;lat&gt; &lt;lng&gt;, bluetooth on|off, beacon &lt;uuid&gt; &lt;major&gt; &lt;minor&gt;, camera &lt;picture&gt;, push &lt;alert text&gt;,
 * quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures())
            System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The port comes from the "port" system property, or 8765 when it is unset; the server
        // start command reuses it.
        int port = Integer.getInteger("port", 8765);
        SiteServer server = SiteServer.start(new File("stubs/site"), port);
        RuntimeEnvironment.getApplication().getSharedPreferences("autour", Context.MODE_PRIVATE).edit()
                .putString("server", server.address()).commit();
        System.out.println("content server " + server.address());
        Host host = new Host();
        host.start(Autour.class);
        System.out.println("started " + host.front().getClass().getSimpleName());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int shots = 0;
        for (String line; (line = in.readLine()) != null;) {
            // Splits off only the command word and keeps the rest, inner spaces included, as arg;
            // a blank line gives words[0] equal to "", which the empty case skips.
            String[] words = line.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            boolean ok = true;
            switch (words[0]) {
            case "tap":
                ok = host.tap(arg);
                break;
            case "type":
                String[] idText = arg.split("\\s+", 2);
                // type takes an @id and then the text; with no text after the id, the field is
                // given an empty string.
                ok = host.type(idText[0], idText.length > 1 ? idText[1] : "");
                break;
            case "back":
                ok = host.back();
                break;
            case "launch":
                host.start(Autour.class);
                break;
            case "server":
                // Any argument other than stop starts a new server on the same folder and port.
                if (arg.equals("stop"))
                    server.stop();
                else
                    server = SiteServer.start(new File("stubs/site"), port);
                break;
            case "location":
                String[] latLng = arg.split("\\s+");
                // Needs two numbers, e.g. location 48.85 2.35; a missing or non-numeric value
                // throws and ends the run as a failed test.
                host.setLocation(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
                break;
            case "bluetooth":
                Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(arg.equals("on"));
                // Gives the app 300 ms to react to the adapter's new state before the next command
                // is read.
                host.settle(300);
                break;
            case "beacon":
                // What the beacon radio sees: uuid major minor.
                String[] parts = arg.split("\\s+");
                // Replaces the beacons in range with exactly this one; major and minor must parse
                // as ints, or the run fails.
                IBeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).setBeaconsInRange(
                        Arrays.asList(new IBeacon(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), 1.0)));
                break;
            case "camera":
                // What the camera sees: a picture file.
                host.showToCamera(new File(arg));
                break;
            case "push":
                // A push message from the push service, carrying an alert text.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                        .addCategory(RuntimeEnvironment.getApplication().getPackageName()).putExtra("alert", arg));
                // The broadcast is addressed by its action and uses the app's package as category;
                // the 500 ms settle lets receivers run before the next command.
                host.settle(500);
                break;
            case "wait":
                host.settle(Long.parseLong(arg));
                break;
            case "show":
                // front() is null once every activity has finished, so show reports that instead
                // of reading views.
                if (host.front() == null) {
                    System.out.println("screen: none, the app is closed (launch starts it again)");
                    break;
                }
                System.out.println("screen: " + host.front().getClass().getSimpleName() + (host.frontDialog() != null ? " + dialog" : ""));
                for (String text : host.texts())
                    System.out.println("  " + text.replace('\n', ' '));
                NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                for (Notification n : Shadows.shadowOf(nm).getAllNotifications())
                    System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (ShadowToast.getTextOfLatestToast() != null)
                    System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                // shots is pre-incremented, so the first show writes target/screens/screen-1.png
                // and the next one screen-2.png.
                System.out.println("  png: " + host.png(new File("target/screens/screen-" + ++shots + ".png")).getPath());
                break;
            case "quit":
                return;
            case "":
                // continue skips the external-intent report and the ok line, so blank input prints
                // nothing at all.
                continue;
            default:
                // Unknown commands change nothing and are reported as not done.
                ok = false;
            }
            // Runs after every command except blank lines and quit, so each printed intent belongs
            // to the command that caused it; clearing keeps it from being printed twice.
            for (Intent intent : host.external)
                System.out.println("  handed to the system: " + intent);
            host.external.clear();
            System.out.println(ok ? "ok: " + line : "not done: " + line);
        }
    }
}
