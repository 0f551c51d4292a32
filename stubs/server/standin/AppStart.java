/*
 * The app's start in its host: runs the launcher activity under Robolectric, with every server
 * answered by StandInServer, until the splash moves on, then prints what the screen shows.
 * Run by the README's start command; it is not one of the tests.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralranex.fuelfinder_lib.ApplicationEntryActivity;
import com.ralranex.fuelfinder_lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0);
        server.useAsProxy();
        ApplicationEntryActivity activity = Robolectric.buildActivity(ApplicationEntryActivity.class).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && "splash".equals(screen(activity).getTag())) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("==== screen: " + screen(activity).getTag());
        print(activity.findViewById(R.id.content_frame));
        server.stop();
    }

    private static Fragment screen(ApplicationEntryActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
