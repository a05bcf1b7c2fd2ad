/*
 * Sets up a Robolectric world in which the app's activity, services and playlist jobs run as they
 * would on a device, and gives the tests helpers to drive it. The constructor resets the app's
 * static state, mounts external storage, makes every MediaPlayer source report a TRACK_MILLIS-long
 * track, registers a media store provider, and routes binds for the AudioService and
 * AudioCacheService actions to binders from cached service instances. service() returns those same
 * cached instances, so a test inspects the very object that the app binds to and starts.
 * Robolectric only queues started services: idle() takes each queued start intent and calls
 * onStartCommand on the cached instance, running the main looper between deliveries. idleFor and
 * await build on idle to move the clock forward or to wait for background threads.
 */
package com.cynelor.lagusitinurhaliza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which stands in for the device: it delivers the app's
 * started and bound services to live instances of the real service classes, runs the main
 * looper, gives MediaPlayer its media info, reads ID3 tags for MediaMetadataRetriever and keeps
 * the media store's rows.
 */
final class Host {
    /**
     * Length, in milliseconds, that every MediaPlayer source reports. Tests idle this long to
     * reach a track's end, and the screen shows it as 0:03.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one live instance per service class, keyed by class name and created on first use.
     * Bindings and delivered start intents both reach these instances for the Host's whole life.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Counts deliveries across all services of this Host, so the first onStartCommand gets 1.
     */
    private int startId;

    /**
     * The statics are cleared before bindable creates the first services, so those services start
     * from empty state.
     */
    Host() {
        // A fresh process: the app's static state from an earlier test or start is gone.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "audioCacheMaps");
        clearStatic(Audio569846_PlaylistManager.class, "currentPlaylist");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a duration of TRACK_MILLIS, whatever it is, and 100 ms is the
        // preparation delay that ShadowMediaPlayer applies before the source is ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
        MediaProvider media = new MediaProvider();
        // The same provider answers under the plain authority and under the one prefixed with user
        // 0, so URIs that carry a user id reach the same rows.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, media);
        // Both AudioService actions are bound to the one cached instance, and onBind runs once per
        // action here, with an intent that has no action.
        bindable(AudioService.class, "com.cynelor.lagusitinurhaliza.audio.action.START");
        bindable(AudioService.class, "com.cynelor.lagusitinurhaliza.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.example.lagusitinurhaliza.AudioCache.action.START");
    }

    /**
     * Sets a static field to null by reflection. A missing field becomes an IllegalStateException,
     * so a renamed field fails the test at once instead of leaving old state behind.
     */
    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    <T extends Service> T service(Class<T> type) {
        // The first call runs the service's onCreate through Robolectric's controller. Later
        // calls, including idle's deliveries, get the same object back.
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    private void bindable(Class<? extends Service> type, String action) {
        ComponentName name = new ComponentName(app, type);
        // Registers the binder for an intent with this action and component, so the app's
        // bindService with a matching intent connects to the cached instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name,
                service(type).onBind(new Intent()));
    }

    /** Starts the manifest's launcher activity, as the device's launcher does. */
    ActivityController<Audio569846> launch() {
        // Takes the package's own launch intent, so the activity gets what the manifest declares.
        // setup runs the lifecycle through resume, and idle then delivers the services the
        // activity started.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio569846> controller = Robolectric.buildActivity(Audio569846.class, launcher).setup();
        idle();
        return controller;
    }

    /** Collects the app's local broadcasts of these actions, in the order they come. */
    List<Intent> listen(String... actions) {
        // The list fills as broadcasts arrive while the test idles. The receiver lives as long as
        // this LocalBroadcastManager instance, which the next Host clears.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches a filter only if the filter has every one of the intent's categories,
        // so adding DEFAULT lets intents carrying it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The screen's rows once the playlist is there. */
    RecyclerView rows(Audio569846 activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Rows appear only after the playlist reaches the adapter. await fails the test if no row
        // appears within 10 s.
        await(() -> recycler.getChildCount() > 0);
        return recycler;
    }

    /** Long-presses a row and chooses the context menu's item with that title. */
    void contextMenu(Audio569846 activity, int row, String title) {
        rows(activity).getChildAt(row).performLongClick();
        idle();
        // The newest AlertDialog is taken to be the menu that the long click opened. Titles must
        // match an item's toString exactly, and no match fails with an AssertionError.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(title)) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + title + " in the context menu");
    }

    /** Taps a row and lets it play. */
    void play(Audio569846 activity, int row) {
        rows(activity).getChildAt(row).performClick();
        // 300 ms covers the player's 100 ms preparation delay, with idles in between delivering
        // the play intent.
        idleFor(300);
    }

    /** Delivers started services and runs the main looper's due work until both are quiet. */
    void idle() {
        // Each round first drains the main looper, so work posted by the last onStartCommand runs
        // before the next delivery. The loop ends when no start intent is left, or after 200
        // rounds if services keep starting each other.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                // Only explicit intents can be delivered, because the class is looked up from the
                // intent's component.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets time pass on the main looper, delivering services on the way. */
    void idleFor(long millis) {
        // Time moves in 100 ms steps with a full idle after each, so millis is rounded up to a
        // multiple of 100. For example, 250 gives passed values 0, 100 and 200: three steps, or
        // 300 ms.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            idle();
        }
    }

    /** Idles until the condition holds, for work on background threads, the main looper's clock
     * keeping up with real time; fails after 10 s. */
    void await(BooleanSupplier condition) {
        // The deadline is measured in real time, 10 000 ms from the call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The condition is checked only after an idle, so a condition that already holds
            // returns without sleeping.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // After the 20 ms real sleep, the looper's clock also moves 20 ms, so delayed
            // main-thread work scheduled by background threads comes due at about the same pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The device's media store, as far as the app uses it: rows with their MIME types. */
    static final class MediaProvider extends ContentProvider {
        /**
         * Rows are keyed by the URI that insert returned, with their values kept as given.
         */
        final Map<Uri, ContentValues> rows = new ConcurrentHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids come from the map's size, and delete never removes rows, so the nth insert
            // anywhere gets id n. For example, a second insert ends in /2.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // The user-id prefix is stripped, so a 0@ URI finds a row inserted without it. An
            // unknown row gives null.
            ContentValues values = rows.get(ContentProvider.getUriWithoutUserId(uri));
            return values != null ? values.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /** The device's tag reader: the ID3v2.3 text tags of a file or of a file descriptor's part. */
    @Implements(MediaMetadataRetriever.class)
    public static class TagReader extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            // Tags are added under this source before the source is set on the shadow. An
            // unreadable file surfaces as an IllegalArgumentException.
            DataSource source = DataSource.toDataSource(path);
            try (InputStream in = new FileInputStream(path)) {
                readTags(source, in);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            setDataSource(source);
        }

        @Implementation
        @Override
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            DataSource source = DataSource.toDataSource(fd, offset, length);
            try {
                FileInputStream in = new FileInputStream(fd);
                // The stream is positioned through its channel, so a part inside a larger file is
                // read from its own start. The stream is left open along with fd.
                in.getChannel().position(offset);
                readTags(source, in);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            setDataSource(source);
        }

        private static void readTags(DataSource source, InputStream stream) throws IOException {
            DataInputStream in = new DataInputStream(stream);
            byte[] header = new byte[10];
            // The ten header bytes are "ID3", two version bytes, a flags byte, and the tag size.
            // Anything without the marker adds no tags.
            in.readFully(header);
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                return;
            }
            // The size is synchsafe, with seven bits per byte. For example, the bytes 00 00 02 01
            // give 2<<7 | 1 = 257.
            int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | (header[9] & 0x7f);
            // Frames are read while a whole 10-byte frame header still fits within the tag size.
            for (int read = 0; read + 10 <= size; ) {
                byte[] id = new byte[4];
                in.readFully(id);
                // ID3v2.3 frame sizes are plain big-endian ints, unlike the header's size. The two
                // flag bytes are read and dropped.
                int frameSize = in.readInt();
                in.readShort();
                byte[] body = new byte[frameSize];
                in.readFully(body);
                read += 10 + frameSize;
                // The first body byte names the text encoding and is skipped. The rest is read as
                // ISO-8859-1 whatever encoding it names, and an empty frame gives empty text.
                String text = frameSize > 0 ? new String(body, 1, frameSize - 1, StandardCharsets.ISO_8859_1) : "";
                int key;
                switch (new String(id, StandardCharsets.US_ASCII)) {
                    case "TIT2": key = MediaMetadataRetriever.METADATA_KEY_TITLE; break;
                    case "TPE1": key = MediaMetadataRetriever.METADATA_KEY_ARTIST; break;
                    case "TALB": key = MediaMetadataRetriever.METADATA_KEY_ALBUM; break;
                    case "TYER": key = MediaMetadataRetriever.METADATA_KEY_YEAR; break;
                    // Other frames are ignored. read already counts them, so the loop still moves
                    // on.
                    default: continue;
                }
                addMetadata(source, key, text);
            }
        }
    }
}
