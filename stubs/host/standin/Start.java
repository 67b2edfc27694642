/*
 * Host side, not part of the app: the start command. It starts the app as the phone would, in
 * Robolectric: the application from the manifest, the services it starts, then the launcher
 * activity (or the one named by -Dstart.activity or the first argument) and a screenshot of its screen. With
 * -Dstart.addEvent=TITLE it first adds an event as a user would: the + button, the title, Done.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.meldaren.R;
import com.meldaren.activity.AddEventActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("start.activity", args[0]);
        }
        Result result = new JUnitCore().run(Request.method(Start.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("started " + app.getClass().getName() + "; services: " + Phone.runStartedServices());
        Phone.idleUntil(() -> Backend.calls.contains("extensions/get_events"));
        Phone.idle(300);

        String name = System.getProperty("start.activity", "");
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setComponent(new ComponentName(app, name.startsWith(".") ? app.getPackageName() + name : name));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Phone.idle(500);
        System.out.println("services: " + Phone.runStartedServices());
        Phone.idle(500);
        String title = System.getProperty("start.addEvent", "");
        if (!title.isEmpty()) {
            activity.findViewById(R.id.addeventbutton).performClick();
            ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
            // The editor is always built as AddEventActivity from the captured intent, whatever
            // component that intent names, unlike Android, which starts the activity the intent
            // resolves to.
            Activity editor = Robolectric.buildActivity(AddEventActivity.class, add.intent).setup().get();
            Phone.idleUntil(() -> ((TextView) editor.findViewById(R.id.dialog_title)).length() > 0);
            ((TextView) editor.findViewById(R.id.scrollView).findViewById(R.id.title)).setText(title);
            Phone.withText(editor.getWindow().getDecorView(), "Done").performClick();
            // The result reaches the launching activity here whether or not the editor has
            // finished, unlike Android, which delivers it only once the started activity finishes.
            shadowOf(activity).receiveResult(add.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            Phone.idle(500);
            System.out.println("added event \"" + title + "\" through " + AddEventActivity.class.getName());
        }

        File shot = Phone.screenshot(activity, new File("target/screenshot.png"));
        System.out.println("ran " + type.getName() + "; screenshot " + shot.getAbsolutePath()
                + "; next started activity: " + shadowOf(activity).peekNextStartedActivity());
    }
}
