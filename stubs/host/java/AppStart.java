// Host of the start command, not part of the app: starts the controller stand-in on loopback,
// names it in the discovery setting (rtspndk.systems), launches com.zalmelio.MainActivity under
// Robolectric and follows the activities the app starts by itself, printing the texts each
// screen shows and writing a PNG of each screen to target/screens/.
// Run: mvn -B test -Dtest=AppStart [-Dcontroller.script=FILE] (see controllerstub.Controller).
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmelio.MainActivity;

import controllerstub.Controller;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        try (Controller controller = new Controller("")) {
            String script = System.getProperty("controller.script");
            if (script != null)
                controller.setScript(Files.readAllLines(Paths.get(script)));
            System.setProperty("rtspndk.systems", "Home=127.0.0.1:" + controller.getPort());
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int screen = 1; activity != null; screen++) {
                Intent next = null;
                String last = "";
                for (long end = System.currentTimeMillis() + 15000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    String texts = String.join(" | ", texts(activity.getWindow().getDecorView(), new ArrayList<>()));
                    if (!texts.equals(last))
                        System.out.println(activity.getClass().getSimpleName() + ": " + (last = texts));
                    next = shadowOf(activity).getNextStartedActivity();
                }
                write(activity, screen);
                activity = next == null ? null : Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static void write(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written: " + file);
    }
}
