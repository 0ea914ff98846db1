package com.brisalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.loader.GrowingBackgroundDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for the app under Robolectric: it keeps the activity stack, starts the
 * activities the app asks for, finishes them with their results, and delivers taps, typing and
 * back presses to the front window.
 */
public class Host {
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    /** Where the device is, once given: its GPS reports a fix there about once a second. */
    private Location position;
    /** Whether the device's Bluetooth was on when last looked at. */
    private boolean bluetoothOn = BluetoothAdapter.getDefaultAdapter().isEnabled();

    public Host() {
        // The shared loader dialog of an earlier test is gone with its screens.
        GrowingBackgroundDialog.destroyImmediate();
        // The device plays a media file for as long as the file says.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String path = ReflectionHelpers.getField(source, "dataSource");
                return new ShadowMediaPlayer.MediaInfo(durationMs(new File(path)), 0);
            }
        });
    }

    /** The length an MP4 file's movie header gives, in milliseconds; 0 when it has none. */
    static int durationMs(File file) {
        try {
            byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
            for (int i = 0; i + 32 < bytes.length; i++)
                if (bytes[i] == 'm' && bytes[i + 1] == 'v' && bytes[i + 2] == 'h' && bytes[i + 3] == 'd') {
                    java.nio.ByteBuffer box = java.nio.ByteBuffer.wrap(bytes, i + 4, bytes.length - i - 4);
                    boolean wide = box.get() == 1;
                    box.position(box.position() + 3 + (wide ? 16 : 8));
                    long scale = box.getInt();
                    long length = wide ? box.getLong() : box.getInt() & 0xFFFFFFFFL;
                    return (int) (length * 1000 / scale);
                }
        } catch (Exception e) {
            // No readable header: the file plays for no time.
        }
        return 0;
    }
    /** Screens that are recorded when started, but not opened. */
    private final java.util.Set<String> held = new java.util.HashSet<>();
    /** Every intent the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    /** Intents the app started that no activity of this app answers (browser, mail, ...). */
    public final List<Intent> external = new ArrayList<>();

    /** Records starts of these screens without opening them. */
    public Host hold(Class<?>... screens) {
        for (Class<?> screen : screens)
            held.add(screen.getName());
        return this;
    }

    /** The last intent started for that screen, or null. */
    public Intent lastStarted(Class<?> screen) {
        for (int i = started.size() - 1; i >= 0; i--)
            if (started.get(i).getComponent() != null && started.get(i).getComponent().getClassName().equals(screen.getName()))
                return started.get(i);
        return null;
    }

    public Activity start(Class<? extends Activity> cls) {
        return start(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public Activity start(Intent intent) {
        start(intent, -1);
        settle(200);
        return front();
    }

    private void start(Intent intent, int requestCode) {
        Activity top = front();
        if (top != null)
            controller(top).pause();
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        stack.add(new Entry(controller, requestCode));
        controller.setup();
        if (top != null && !top.isFinishing())
            controller(top).stop();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T front(Class<T> cls) {
        Activity a = front();
        return cls.isInstance(a) ? (T) a : null;
    }

    private ActivityController<? extends Activity> controller(Activity a) {
        for (Entry e : stack)
            if (e.controller.get() == a)
                return e.controller;
        return null;
    }

    /** Runs the main looper and background work for about ms milliseconds; the app's clock keeps pace. */
    public void settle(long ms) {
        long start = System.currentTimeMillis(), last = start;
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            step();
        } while (last - start < ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until cond holds, up to ms milliseconds; returns whether it did. */
    public boolean await(long ms, java.util.function.BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            settle(50);
            if (cond.getAsBoolean())
                return true;
        }
        return cond.getAsBoolean();
    }

    /**
     * Starts what the app asked for and closes what it finished; reports a new GPS fix once a
     * second, and broadcasts each switch of Bluetooth, the app's own too, as a device does.
     */
    private void step() {
        if (position != null && SystemClock.elapsedRealtimeNanos() - position.getElapsedRealtimeNanos() >= 1_000_000_000L)
            setLocation(position.getLatitude(), position.getLongitude());
        boolean on = BluetoothAdapter.getDefaultAdapter().isEnabled();
        if (on != bluetoothOn) {
            bluetoothOn = on;
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(next);
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                external.add(next);
                continue;
            }
            if (held.contains(next.getComponent().getClassName()))
                continue;
            int requestCode = -1;
            for (Entry e : stack) {
                ShadowActivity.IntentForResult r = shadowOf(e.controller.get()).peekNextStartedActivityForResult();
                if (r != null && r.intent.filterEquals(next)) {
                    shadowOf(e.controller.get()).getNextStartedActivityForResult();
                    requestCode = r.requestCode;
                }
            }
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
                for (int i = 0; i < stack.size(); i++)
                    if (stack.get(i).controller.get().getClass().getName().equals(next.getComponent().getClassName())) {
                        while (stack.size() > i)
                            close(stack.remove(stack.size() - 1), false);
                        break;
                    }
            start(next, requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).controller.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                Entry e = stack.remove(i);
                close(e, wasTop);
                if (e.requestCode >= 0 && i > 0)
                    deliverResult(stack.get(i - 1).controller.get(), e);
                if (wasTop && !stack.isEmpty())
                    stack.get(stack.size() - 1).controller.restart().resume();
            }
        }
    }

    private static void close(Entry e, boolean resumed) {
        if (resumed)
            e.controller.pause();
        e.controller.stop().destroy();
    }

    private static void deliverResult(Activity caller, Entry finished) {
        ShadowActivity s = shadowOf(finished.controller.get());
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(caller, finished.requestCode, s.getResultCode(), s.getResultIntent());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public Dialog frontDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    /** The root of the window in front: the front dialog, else the front activity; null with no screen open. */
    public View root() {
        Dialog d = frontDialog();
        if (d != null)
            return d.getWindow().getDecorView();
        return front() == null ? null : front().getWindow().getDecorView();
    }

    /** Finds a shown view by "@id" or by its text or content description, ignoring case. */
    public View find(String target) {
        return root() == null ? null : find(root(), target);
    }

    private static View find(View v, String target) {
        if (!v.isShown())
            return null;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) v).getChildAt(i), target);
                if (found != null)
                    return found;
            }
        if (target.startsWith("@")) {
            return v.getId() > 0 && target.substring(1).equals(idName(v)) ? v : null;
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (text != null && plain(text).equalsIgnoreCase(target))
            return v;
        CharSequence desc = v.getContentDescription();
        return desc != null && plain(desc).equalsIgnoreCase(target) ? v : null;
    }

    /** The text without its direction marks and surrounding blanks. */
    private static String plain(CharSequence text) {
        return text.toString().replace("\u200E", "").replace("\u200F", "").trim();
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    /** Clicks the target, or its nearest clickable ancestor. */
    public boolean tap(String target) {
        View v = find(target);
        while (v != null && !v.isClickable() && v.getParent() instanceof View)
            v = (View) v.getParent();
        if (v == null || !v.isClickable())
            return false;
        v.performClick();
        settle(300);
        return true;
    }

    public boolean type(String id, String text) {
        View v = find(id);
        if (!(v instanceof EditText))
            return false;
        v.requestFocus();
        ((EditText) v).setText(text);
        settle(300);
        return true;
    }

    /** Presses Back on the front dialog or screen; false with no screen open. */
    public boolean back() {
        Dialog d = frontDialog();
        if (d != null) {
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (front() != null) {
            front().onBackPressed();
        } else {
            return false;
        }
        settle(300);
        return true;
    }

    /** The texts shown in front, activity first, then the front dialog. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(front().getWindow().getDecorView(), out);
        Dialog d = frontDialog();
        if (d != null)
            collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && plain(((TextView) v).getText()).length() > 0)
            out.add(plain(((TextView) v).getText()));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * The device's position, as its GPS reports it: a fix taken now, as its last known location
     * and to listeners, which the platform passes on as often as each asked.
     */
    public void setLocation(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        position = here;
        LocationManager lm = (LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(lm).simulateLocation(here);
    }

    /**
     * Shows a picture to the device's camera: the app gets it, centred on white, as its next
     * preview frame (NV21, grey).
     */
    public void showToCamera(File picture) throws Exception {
        android.hardware.Camera camera = null;
        for (View v : all(front().getWindow().getDecorView()))
            if (v instanceof com.brisalio.acoustiguidemobile.views.CameraView)
                camera = ReflectionHelpers.getField(v, "camera");
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(picture);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        int left = (size.width - image.getWidth()) / 2, top = (size.height - image.getHeight()) / 2;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int grey = (((rgb >> 16) & 255) * 3 + ((rgb >> 8) & 255) * 6 + (rgb & 255)) / 10;
                frame[(top + y) * size.width + left + x] = (byte) grey;
            }
        shadowOf(camera).invokePreviewCallback(frame);
        settle(500);
    }

    private static List<View> all(View v) {
        List<View> views = new ArrayList<>();
        views.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                views.addAll(all(((ViewGroup) v).getChildAt(i)));
        return views;
    }

    /** Draws the front activity, with the front dialog over it, into a PNG file. */
    public File png(File file) throws Exception {
        View decor = front().getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        decor.draw(canvas);
        Dialog d = frontDialog();
        if (d != null)
            d.getWindow().getDecorView().draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
