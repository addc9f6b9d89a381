package com.ixderex.mp3.oemc.android;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AbsSpinner;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.common.base.Supplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAsyncQueryHandler;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part that Robolectric leaves out, for the start and the tests (a rule): the card is
 * mounted with 4 GB free and holds three songs in Music/, rows of the media store; Wi-Fi is
 * connected (every network has its type name, the Wi-Fi has an SSID, this machine's loopback
 * address and DHCP info); the app's
 * own services (those its manifest declares) are created when started or bound, get
 * onStartCommand and hand their binder to each connection, on the main looper as the system does,
 * and are destroyed once neither started (stopService, stopSelf) nor bound with BIND_AUTO_CREATE,
 * or when the test ends; and the native graphics are used once on the main thread, a PNG made and
 * decoded, as a phone has them loaded before any app starts (the JVM aborts with "Class not
 * found: java/nio/FloatBuffer" when images first load on a background thread). The services need
 * {@link Services}, the app's context as the system serves it, and {@link Stops}, which
 * robolectric.properties names, as it names {@link Widgets}, the home screen, {@link Selection},
 * a Gallery's selection, and {@link Queries}, a query handler's query.
 */
public class Phone extends ExternalResource {

    /** The songs on the card: the tagged test tones. */
    private static final String[] SONGS = { "morning_tone.mp3", "evening_tone.mp3", "yueguang.mp3" };

    /** The phone of the running test; with none the app's context does only what Robolectric does. */
    private static Phone sPhone;

    private final Map<ComponentName, Running> mRunning = new LinkedHashMap<ComponentName, Running>();
    private final Map<ServiceConnection, Intent> mBindings = new LinkedHashMap<ServiceConnection, Intent>();
    private final Map<ServiceConnection, ComponentName> mConnected = new HashMap<ServiceConnection, ComponentName>();
    /** The bindings made with BIND_AUTO_CREATE: only these keep a service that is not started. */
    private final Set<ServiceConnection> mKeeping = new HashSet<ServiceConnection>();
    private Handler mMain;

    private static final class Running {
        Service service;
        IBinder binder;
        boolean started;
        int startId;
    }

    @Override
    protected void before() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 8 GB of 4 KB blocks, half of them free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 21, 1 << 20, 1 << 20);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // the media scanner's part: each song is a row written into the database of the media store
        // (Robolectric's FakeMediaProvider), which refuses _data from apps
        SQLiteDatabase media = ReflectionHelpers.<Supplier<SQLiteDatabase>>getField(ShadowContentResolver
                .getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), "dbSupplier").get();
        for (String song : SONGS) {
            putSong(song, new File(music, song));
            ContentValues row = new ContentValues();
            row.put(MediaStore.Audio.Media.DATA, new File(music, song).getAbsolutePath());
            media.insert("files", null, row);
        }

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        Shadows.shadowOf(cm).setActiveNetworkInfo(
                network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(wifi).setSSID("Home");
        Shadows.shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        Shadows.shadowOf(wm).setConnectionInfo(wifi);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;   // 127.0.0.1, the first byte lowest as Android keeps it
        dhcp.netmask = 0x00ffffff;     // 255.255.255.0
        Shadows.shadowOf(wm).setDhcpInfo(dhcp);

        Bitmap dot = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        new Canvas(dot).drawColor(Color.BLACK);
        File png = File.createTempFile("dot", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            dot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileInputStream in = new FileInputStream(png)) {
            BitmapFactory.decodeStream(in);
        }
        try (FileInputStream in = new FileInputStream(png)) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
        png.delete();
        mMain = new Handler(Looper.getMainLooper());
        sPhone = this;
    }

    @Override
    protected void after() {
        sPhone = null;
        for (Running running : mRunning.values()) {
            running.service.onDestroy();
        }
        mRunning.clear();
    }

    /** The running instance of one of the app's services, or null when it is not running. */
    public <T extends Service> T service(Class<T> type) {
        Running running = mRunning.get(new ComponentName(RuntimeEnvironment.getApplication(), type));
        return running == null ? null : type.cast(running.service);
    }

    private static NetworkInfo network(int type, String typeName, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    /**
     * A song on a phone runs for minutes, past the scan's smallest size (500 KB): the test tone's
     * frames are repeated to about two minutes between its ID3v2 tag and its ID3v1 tag.
     */
    private static void putSong(String name, File file) throws Exception {
        byte[] tone;
        try (InputStream in = Phone.class.getResourceAsStream("/audio/" + name)) {
            tone = in.readAllBytes();
        }
        int start = 10 + ((tone[6] << 21) | (tone[7] << 14) | (tone[8] << 7) | tone[9]);
        int end = tone.length - 128;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(tone, 0, start);
            for (int size = 0; size < 512 * 1024; size += end - start) {
                out.write(tone, start, end - start);
            }
            out.write(tone, end, 128);
        }
    }

    /** The app's own service that the intent names, or null for another app's. */
    private static ComponentName own(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private Running run(ComponentName name, Intent intent) {
        Running running = mRunning.get(name);
        if (running == null) {
            running = new Running();
            try {
                running.service = Robolectric.buildService(Class.forName(name.getClassName())
                        .asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            mRunning.put(name, running);
            for (Map.Entry<ServiceConnection, Intent> binding : new ArrayList<Map.Entry<ServiceConnection, Intent>>(
                    mBindings.entrySet())) {
                if (name.equals(own(binding.getValue()))) {
                    connect(name, running, binding.getKey(), binding.getValue());
                }
            }
        }
        return running;
    }

    private void connect(ComponentName name, Running running, ServiceConnection connection, Intent intent) {
        if (mConnected.containsKey(connection)) {
            return;
        }
        if (running.binder == null) {
            running.binder = running.service.onBind(intent);
        }
        mConnected.put(connection, name);
        if (running.binder != null) {
            connection.onServiceConnected(name, running.binder);
        } else {
            connection.onNullBinding(name);
        }
    }

    /**
     * Stops the service once it is neither started nor bound with BIND_AUTO_CREATE; its other
     * connections are told it is gone and are connected again when it is created again.
     */
    private void stopIfUnused(ComponentName name, Running running) {
        if (running.started || mRunning.get(name) != running) {
            return;
        }
        Intent bound = null;
        for (Map.Entry<ServiceConnection, ComponentName> connected : mConnected.entrySet()) {
            if (name.equals(connected.getValue())) {
                if (mKeeping.contains(connected.getKey())) {
                    return;
                }
                bound = mBindings.get(connected.getKey());
            }
        }
        mRunning.remove(name);
        for (ServiceConnection connection : new ArrayList<ServiceConnection>(mConnected.keySet())) {
            if (name.equals(mConnected.get(connection))) {
                mConnected.remove(connection);
                connection.onServiceDisconnected(name);
            }
        }
        if (bound != null) {
            running.service.onUnbind(bound);
        }
        running.service.onDestroy();
    }

    /**
     * stopSelfResult(startId) of a service: for one of those running a stop unless a later start
     * came, for another what Robolectric answered.
     */
    private boolean stopSelf(Service service, int startId, boolean other) {
        for (Map.Entry<ComponentName, Running> entry : mRunning.entrySet()) {
            final ComponentName name = entry.getKey();
            final Running running = entry.getValue();
            if (running.service == service) {
                if (startId >= 0 && startId != running.startId) {
                    return false;
                }
                running.started = false;
                mMain.post(() -> stopIfUnused(name, running));
                return true;
            }
        }
        return other;
    }

    private boolean start(final Intent intent) {
        final ComponentName name = own(intent);
        if (name == null) {
            return false;
        }
        mMain.post(() -> {
            Running running = run(name, intent);
            running.started = true;
            running.service.onStartCommand(new Intent(intent), 0, ++running.startId);
        });
        return true;
    }

    private boolean stop(Intent intent) {
        final ComponentName name = own(intent);
        if (name == null) {
            return false;
        }
        mMain.post(() -> {
            Running running = mRunning.get(name);
            if (running != null) {
                running.started = false;
                stopIfUnused(name, running);
            }
        });
        return true;
    }

    private boolean bind(final Intent intent, final ServiceConnection connection, final int flags) {
        final ComponentName name = own(intent);
        if (name == null) {
            return false;
        }
        mBindings.put(connection, intent);
        if ((flags & Context.BIND_AUTO_CREATE) != 0) {
            mKeeping.add(connection);
        } else {
            mKeeping.remove(connection);
        }
        mMain.post(() -> {
            if (mBindings.get(connection) == intent
                    && (mRunning.containsKey(name) || (flags & Context.BIND_AUTO_CREATE) != 0)) {
                connect(name, run(name, intent), connection, intent);
            }
        });
        return true;
    }

    private boolean unbind(ServiceConnection connection) {
        Intent intent = mBindings.remove(connection);
        if (intent == null) {
            return false;
        }
        mKeeping.remove(connection);
        ComponentName name = mConnected.remove(connection);
        Running running = name == null ? null : mRunning.get(name);
        if (running != null) {
            if (!mConnected.containsValue(name)) {
                running.service.onUnbind(intent);
            }
            stopIfUnused(name, running);
        }
        return true;
    }

    /** The app's context as the phone's system serves it: its own services run (see Phone). */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Services extends ShadowContextImpl {

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            ComponentName name = super.startService(service);
            if (sPhone != null) {
                sPhone.start(service);
            }
            return name;
        }

        @Implementation
        @Override
        protected boolean stopService(Intent service) {
            boolean stopped = super.stopService(service);
            return sPhone != null && sPhone.stop(service) || stopped;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            if (sPhone != null && sPhone.bind(service, connection, flags)) {
                return true;
            }
            return super.bindService(service, connection, flags);
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            if (sPhone == null || !sPhone.unbind(connection)) {
                super.unbindService(connection);
            }
        }
    }

    /** The app's services stop themselves as the system has them do (see Phone). */
    @Implements(Service.class)
    public static class Stops extends ShadowService {

        @RealObject
        private Service mService;

        @Implementation
        @Override
        protected void stopSelf() {
            super.stopSelf();
            if (sPhone != null) {
                sPhone.stopSelf(mService, -1, true);
            }
        }

        @Implementation
        @Override
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            if (sPhone != null) {
                sPhone.stopSelf(mService, startId, true);
            }
        }

        @Implementation
        @Override
        protected boolean stopSelfResult(int startId) {
            boolean stopped = super.stopSelfResult(startId);
            return sPhone == null ? stopped : sPhone.stopSelf(mService, startId, stopped);
        }
    }

    /**
     * The home screen, with or without a Phone: an update of a provider's widgets by its
     * component reaches each widget placed for it, as a launcher has it (Robolectric takes
     * updates by widget id only).
     */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * A Gallery's or Spinner's selection as a phone reports it, with or without a Phone:
     * setSelection only moves it, and the layout that follows tells the listener, once and only
     * when it changed (Robolectric calls onItemSelected at once from inside each setSelection).
     */
    @Implements(AbsSpinner.class)
    public static class Selection extends ShadowAbsSpinner {

        @Filter(order = Filter.Order.AFTER)
        @Override
        protected void setSelection(int position) {
        }
    }

    /**
     * A query handler as a phone runs it, with or without a Phone: startQuery returns at once and
     * the result reaches onQueryComplete later on the main looper (Robolectric delivers it from
     * inside startQuery).
     */
    @Implements(AsyncQueryHandler.class)
    public static class Queries extends ShadowAsyncQueryHandler {

        @Implementation
        @Override
        protected void startQuery(final int token, final Object cookie, final Uri uri,
                final String[] projection, final String selection, final String[] selectionArgs,
                final String orderBy) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Queries.super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
                }
            });
        }
    }
}
