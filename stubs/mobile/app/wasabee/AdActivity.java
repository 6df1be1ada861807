// Stand-in for the push-box ad SDK's ad screen (an ad SDK is not rebuilt): the fields and methods
// that the first commit's ad helpers reach, with no ad shown.
package mobile.app.wasabee;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

public class AdActivity extends Activity {

    Dialog fullDialog;
    int timeoutSeconds;
    Handler handler = new Handler();
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    View bannerLayout;
    ProgressDialog progressDialog;

    public class PushBoxInterface {
        AdActivity activity = AdActivity.this;
    }

    void scheduleDefaultAlarm(String callbackText) {
    }

    void launchTarget(String url, String packageName, String title, String text) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        finish();
    }

    void launchTarget(String url, String packageName) {
        launchTarget(url, packageName, null, null);
    }
}
