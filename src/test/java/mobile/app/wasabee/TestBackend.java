package mobile.app.wasabee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import backend.WasabeeBackend;
import mobile.app.wasabee.DB.database.WasabeeDatabaseOperations;
import mobile.app.wasabee.data.Contact;
import mobile.app.wasabee.service.WasabeeService;
import mobile.app.wasabee.util.PreferencesManager;

/** Runs the backend stand-in for the tests, on the port that the host setting names. */
final class TestBackend {

    private static int sPort;
    private static WasabeeBackend sBackend;

    /** A fresh backend for each test; the first call picks a free port and points the app at it. */
    static synchronized WasabeeBackend start() throws IOException {
        if (sPort == 0) {
            ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
            sPort = socket.getLocalPort();
            socket.close();
            System.setProperty("wasabee.host", "http://127.0.0.1:" + sPort);
        }
        // The analytics library (Mixpanel) takes its hosts from the manifest's meta-data: here they
        // are a closed port of this machine, so that no test reaches an outside host.
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        for (String endpoint : new String[]{"Events", "People", "Decide"}) {
            info.metaData.putString("com.mixpanel.android.MPConfig." + endpoint + "Endpoint", "http://127.0.0.1:9/");
            info.metaData.putString("com.mixpanel.android.MPConfig." + endpoint + "FallbackEndpoint", "http://127.0.0.1:9/");
        }
        if (sBackend != null) {
            sBackend.stop();
        }
        sBackend = new WasabeeBackend(sPort, new File("stubs/backend"));
        return sBackend;
    }

    /** A user whom the backend knows on this device, registered and past the first start's splash screen. */
    static void signIn(WasabeeBackend backend, String msisdn) {
        PreferencesManager preferences = PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        backend.validateDevice(preferences.getUserDeviceId(), msisdn);
        preferences.setAppVersion(1);
        preferences.setSplashScreenPassed(true);
        preferences.setUserRegistered(true);
        preferences.setUserMsisdn(msisdn);
    }

    /** A contact who uses the app, in the app's contacts table as a sync leaves it. */
    static void addAppUserContact(String name, String msisdn, String number) {
        Contact contact = new Contact();
        contact.name = name;
        contact.msisdn = msisdn;
        contact.contactNumber = number;
        contact.isWasabeeUser = true;
        WasabeeDatabaseOperations.insertWasabeeContact(RuntimeEnvironment.getApplication(), contact);
    }

    /** Plays the system: creates the app's service, which the application started on launch. */
    static void createAppService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(WasabeeService.class, service).create();
    }

    /** Runs the main looper, where Volley delivers, until the condition holds (10 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
