/*
 * Resets singletons and shared collections, using reflection for private instance fields and
 * direct clears for public ones. Each test then starts with a fresh EventBus and downloader and
 * empty lists.
 */
package com.evrirel.store;

import com.evrirel.store.util.AppDownloadManager;
import com.evrirel.store.util.AppDownloader;
import com.evrirel.store.util.AppInstaller;
import com.evrirel.store.util.DownloadInfoStore;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;

/** Clears the process-wide state that one Robolectric test would otherwise hand to the next. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void resetStatics() {
        // Nulling EventBus's default instance makes the next getDefault build a new bus, which
        // drops earlier subscribers and sticky events.
        clear(EventBus.class, "defaultInstance");
        clear(AppDownloader.class, "instance");
        clear(AppDownloadManager.class, "instance");
        // Cleared through getInstance, so the store object stays and only its list is emptied.
        DownloadInfoStore.getInstance().getDownloadInfos().clear();
        AppInstaller.sysApps.clear();
        AppInstaller.launchableApps.clear();
        AppInstaller.installingFiles.clear();
        AppInstaller.uninstallingPackages.clear();
    }

    private static void clear(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            // f.set with a null target writes the static field. A renamed field raises
            // NoSuchFieldException, which is rethrown below as IllegalStateException so the test
            // fails at setup.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
