package com.seltevia.wandhelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Asks the update server for the latest version ({"version":"1.5","url":"download address"}) and
 * tells the user the app is up to date or offers the newer version's download.
 */
public class UpdateManager {

    // The app's version, as AboutActivity shows it.
    static final double AppVersion = 1.4;

    private Context mContext;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context) {
        mContext = context;
    }

    /**
     * Asks from its own thread and answers on the UI thread; a silent check only tells of a newer
     * version.
     */
    public void checkUpdateInfo(final boolean bSilent) {
        new Thread(new Runnable() {
            public void run() {
                String msg = null, url = null;
                try {
                    JSONObject info = new JSONObject(HttpRequest.Request(HttpRequest.ServerUrl() + "/update", null));
                    String version = info.getString("version");
                    if (Double.parseDouble(version) > AppVersion) {
                        url = info.getString("url");
                        msg = "Version " + version + " is available. Download it now?";
                    } else if (!bSilent) {
                        msg = "You are using the latest version.";
                    }
                } catch (Exception e) {
                    if (!bSilent) {
                        msg = "Could not check for updates. Please try again later.";
                    }
                }
                if (msg != null) {
                    final String fMsg = msg, fUrl = url;
                    mHandler.post(new Runnable() {
                        public void run() {
                            showResult(fMsg, fUrl);
                        }
                    });
                }
            }
        }).start();
    }

    private void showResult(String msg, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Check for updates");
        builder.setMessage(msg);
        if (url == null) {
            builder.setPositiveButton("OK", null);
        } else {
            builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });
            builder.setNegativeButton("Later", null);
        }
        builder.create().show();
    }
}
