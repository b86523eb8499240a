package gr.fenlavel.lola.dev;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import gr.fenlavel.lola.Phone;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would, under Robolectric (its host here; JUnit is only the way into the
 * sandbox): the replacement server, then the launcher activity that the manifest names. It runs the
 * main looper and what the app starts for -Drun.seconds (default 5), then prints what the screen shows
 * and writes target/launcher.png. Not picked up by surefire (the name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(RunApp.class, "launcher"));
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);   // the app's executors are non-daemon threads
    }

    @Test
    public void launcher() throws Exception {
        Phone phone = new Phone();
        System.out.println("server " + phone.server.apiBase() + " " + phone.server.mediaBase());
        phone.launch();
        long end = System.currentTimeMillis() + Long.getLong("run.seconds", 5) * 1000;
        while (System.currentTimeMillis() < end) {
            phone.pump();
            Thread.sleep(16);
        }
        View decor = phone.top().getWindow().getDecorView();
        System.out.println("screen: " + phone.top().getClass().getSimpleName());
        dump(decor, "");
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File png = new File(System.getProperty("run.png", "target/launcher.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + png.getAbsolutePath());
        phone.shutDown();
    }

    static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try { if (v.getId() > 0) id = v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException generatedId) { }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
