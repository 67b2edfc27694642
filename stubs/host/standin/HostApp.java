/*
 * Host side, not part of the app: the application Robolectric creates (robolectric.properties).
 * It is the app's own App; before App starts, the phone's surroundings are set up: the backend
 * stand-in runs, the system property meldaren.api points the app at it, and the calendar and
 * contacts provider stand-ins are installed. Each run is a fresh install: Robolectric gives every
 * test new app data but keeps static fields, so the database singleton left open on the last
 * run's file is dropped.
 */
package standin;

import android.content.ContentProvider;
import android.content.pm.ProviderInfo;

import com.meldaren.App;
import com.meldaren.Database;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.IOException;
import java.lang.reflect.Field;

public class HostApp extends App {

    @Override
    public void onCreate() {
        try {
            System.setProperty("meldaren.api", Backend.start());
        } catch (IOException e) {
            throw new IllegalStateException("the backend stand-in did not start", e);
        }
        try {
            Field database = Database.class.getDeclaredField("instance");
            database.setAccessible(true);
            database.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        install(new CalendarProvider(), CalendarProvider.AUTHORITY);
        install(new ContactsProvider(), ContactsProvider.AUTHORITY);
        super.onCreate();
    }

    private void install(ContentProvider provider, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        provider.attachInfo(this, info);
        ShadowContentResolver.registerProviderInternal(authority, provider);
    }
}
