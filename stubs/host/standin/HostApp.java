/*
 * Host side, not part of the app: the application Robolectric creates (robolectric.properties).
 * It is the app's own App; before App starts, the phone's surroundings are set up: the backend
 * stand-in runs, the system property meldaren.api points the app at it, and the calendar and
 * contacts provider stand-ins are installed.
 */
package standin;

import android.content.ContentProvider;
import android.content.pm.ProviderInfo;

import com.meldaren.App;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.IOException;

public class HostApp extends App {

    @Override
    public void onCreate() {
        try {
            System.setProperty("meldaren.api", Backend.start());
        } catch (IOException e) {
            throw new IllegalStateException("the backend stand-in did not start", e);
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
