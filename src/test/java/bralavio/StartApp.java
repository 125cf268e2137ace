package bralavio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import bralavio.api.APIClient;
import bralavio.service.TaxistaService;
import bralavio.stub.DispatchServer;

import com.squareup.picasso.PicassoProvider;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, run in its host (Robolectric): the stand-in server, the user's permissions, the
 * application and the launcher activity from the manifest, sign-in with the seeded account through
 * the login screen, then what the screens show. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        DispatchServer server = new DispatchServer();
        server.start();
        APIClient.URL = server.url();
        APIClient.URL_WSS = server.wsUrl();

        // The host has made the application from the manifest; the user grants what the app asks for.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(PicassoProvider.class);

        lanzar(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity login = lanzar(shadowOf(app).getNextStartedActivity());
        mostrar(login);
        ((EditText) login.findViewById(R.id.txtEmail)).setText("juan@example.com");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("taxi1234");
        login.findViewById(R.id.btnLogin).performClick();
        correr(3);

        Activity map = lanzar(shadowOf(app).getNextStartedActivity());
        correr(3);
        AppTestBase.entregarServicios();
        correr(3);
        mostrar(map);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) mostrar("diálogo", dialog.getWindow().getDecorView());
        }
        TaxistaService.getInstance().finishService();
        server.shutdown();
    }

    /** Starts an activity as Android does: one that finishes while it is created is taken down at once. */
    private static Activity lanzar(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Lets the app run for some seconds: its answers and its timers. */
    private static void correr(int segundos) throws InterruptedException {
        for (int i = 0; i < segundos * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private static void mostrar(Activity activity) {
        mostrar(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
    }

    private static void mostrar(String pantalla, View raiz) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + pantalla);
        textos(raiz);
    }

    private static void textos(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textos(((ViewGroup) view).getChildAt(i));
        }
    }
}
