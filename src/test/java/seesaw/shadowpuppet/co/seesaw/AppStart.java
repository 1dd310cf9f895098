package seesaw.shadowpuppet.co.seesaw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import apiserver.StandInApiServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the stand-in API server, then the app as Android does (the
 * Application, then the manifest's MAIN/LAUNCHER activity), prints the texts the screen shows and
 * writes a PNG of it. -Dstart.user=teacher|parent|student signs that seeded user in first, through
 * the app's own sign-in screen, so the launcher opens that user's home.
 * Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInApiServer server = StandInApiServer.start(Integer.getInteger("start.port", 0));
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
        Context context = RuntimeEnvironment.getApplication();

        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            Intent signIn = new Intent(context, AccountSignInActivity.class)
                    .putExtra(AccountSignInActivity.INTENT_PARAM_ROLE, user);
            Activity activity = Robolectric.buildActivity(AccountSignInActivity.class, signIn).setup().get();
            ((EditText) activity.findViewById(R.id.email)).setText(user + "@example.com");
            ((EditText) activity.findViewById(R.id.password)).setText(user + "pass");
            activity.findViewById(R.id.account_sign_in_button).performClick();
            idle(3000);
        }

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = build(launcher);
        idle(2000);
        // Follow the screens the app opens by itself (a signed-in user goes on to their home).
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null && next.getComponent() != null;
                next = shadowOf(activity).getNextStartedActivity()) {
            activity = build(next);
            idle(3000);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity build(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the API answers arrive on the main looper. */
    private static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
