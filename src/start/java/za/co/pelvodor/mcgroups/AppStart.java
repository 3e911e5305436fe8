/*
 * Starts the real MainActivity under Robolectric against a local GroupServer that reads
 * stubs/groupserver/features.json, and plays the host's steps through Host. It then prints the
 * title, the visible drawer items, the last WebView URL and post, and any activity that was
 * started. Finally it draws the window to target/screen.png; native graphics mode is what lets
 * that draw produce real pixels.
 */
package za.co.pelvodor.mcgroups;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import za.co.pelvodor.mcgroups.groupserver.GroupServer;

/**
 * The app's start (README): MainActivity launched under Robolectric against the group-server stand-in, the
 * host doing only its part; prints what the screen holds and saves target/screen.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        GroupServer server = Host.startServer();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);   // the system starts it with the process
        MainActivity a = Host.launchMain(server).get();
        Menu menu = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        // the first features answer signs in (or opens sign-up) and sets the drawer
        Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null || Host.lastUrl(a) != null);
        // Only a page load needs finishing: the splash holds until onPageFinished, which
        // Robolectric's WebView never calls by itself.
        if (Host.lastUrl(a) != null) Host.finishPage(a);
        // A condition that is already true makes idleUntil run the main looper once and return,
        // which delivers whatever the page finish posted.
        Host.idleUntil(() -> true);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) shown.add(menu.getItem(i).getTitle().toString());
        // Taking the next started activity removes it from the shadow's queue, so it is read only
        // once, here.
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("title:         " + ((AppCompatActivity) a).getSupportActionBar().getTitle());
        System.out.println("drawer items:  " + String.join(", ", shown));
        System.out.println("webview url:   " + Host.lastUrl(a));
        // Null when the last URL was loaded rather than posted, because RecordingWebView clears it
        // on each load.
        System.out.println("webview post:  " + Host.web(a).postedData);
        System.out.println("next activity: " + (next == null ? "none" : next.getComponent().getClassName()));

        // The window was never drawn, so it is measured and laid out at the display size by hand
        // before being drawn into a bitmap of the same size.
        View screen = a.getWindow().getDecorView();
        DisplayMetrics size = a.getResources().getDisplayMetrics();
        screen.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, size.widthPixels, size.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // directory does not exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:        target/screen.png");
        server.stop();
    }
}
