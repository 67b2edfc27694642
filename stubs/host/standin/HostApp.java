/*
 * Host side, not part of the app: the application Robolectric creates (robolectric.properties).
 * It is the app's own App; before App starts, the phone's surroundings are set up: the backend
 * stand-in runs and the system property meldaren.api points the app at it.
 */
package standin;

import com.meldaren.App;

import java.io.IOException;

public class HostApp extends App {

    @Override
    public void onCreate() {
        try {
            System.setProperty("meldaren.api", Backend.start());
        } catch (IOException e) {
            throw new IllegalStateException("the backend stand-in did not start", e);
        }
        super.onCreate();
    }
}
