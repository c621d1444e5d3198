/*
 * Common base for the app's activities. It makes the action bar icon act as a back control and
 * gives subclasses shared helpers. These include one tracked progress dialog at a time, toasts,
 * and alert dialogs that report the user's choice through ResultCallBack. Subclasses call
 * super.onCreate before their own setup so that the action bar is configured first.
 */
package com.seltevia.wandhelper;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the default action bar
        ActionBar actionBar = getActionBar();
        // set if the actionbar show Home as up arrow button
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setLogo(R.drawable.icon);

        ((ImageView) this.findViewById(android.R.id.home)).setPadding(10, 0, 14, 0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // if click the actionbar icon
            case android.R.id.home: {
                // The up icon goes through onBackPressed rather than finish, so a subclass
                // override also applies to the icon. FilesActivity's override, for example, first
                // leaves multi-select mode.
                onBackPressed();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Only one progress dialog is held at a time. showProgress replaces it and dismissProgress
     * clears it.
     */
    private ProgressDialog mProgressDialog;

    protected void showProgress(String msg) {
        // A visible dialog is dismissed before the field is overwritten. Otherwise its reference
        // would be lost and nothing could close it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            dismissProgress();
        }
        mProgressDialog = ProgressDialog.show(this, null, msg);
        // A user cancel closes the dialog but leaves the field set. A later dismissProgress or
        // showProgress still handles it.
        mProgressDialog.setCancelable(true);
    }

    protected void showProgress(String msg, boolean cancelable) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            dismissProgress();
        }
        mProgressDialog = ProgressDialog.show(this, null, msg);
        mProgressDialog.setCancelable(cancelable);
    }

    /**
     * Does nothing when no dialog is held. Nulling the field makes a second call a no-op.
     */
    protected void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    protected void showToast(String msg) {
        ToastUtil.showMessage(this, msg, 5000);
    }

    /**
     * A single-button notice with no callback; the button only dismisses it.
     */
    protected void showAlert1(String msg, final String yes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);

        TextView title = new TextView(this);
        title.setText("Tips");
        title.setTextSize(22);
        title.setPadding(30, 20, 10, 20);
        builder.setCustomTitle(title);

        builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The callback fires only from the button. The builder is cancelable by default, so dismissing
     * with back closes the dialog without any callback.
     */
    protected void showAlert1(String msg, final String yes, final ResultCallBack mRCallBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);

        TextView title = new TextView(this);
        title.setText("Tips");
        title.setTextSize(22);
        title.setPadding(30, 20, 10, 20);
        builder.setCustomTitle(title);

        builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mRCallBack != null) {
                	mRCallBack.callback(true);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected void showAlert2(String msg, final String yes, final String no, final ResultCallBack mRCallBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        // Not cancelable, so the user must press one of the two buttons. A non-null callback
        // therefore runs exactly once, with true or false.
        builder.setCancelable(false);

        TextView title = new TextView(this);
        title.setText("Tips");
        title.setTextSize(22);
        title.setPadding(30, 20, 10, 20);
        builder.setCustomTitle(title);

        builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mRCallBack != null) {
                	mRCallBack.callback(true);
                }
            }
        });

        builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mRCallBack != null) {
                	mRCallBack.callback(false);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Receives true for the positive button and false for the negative one.
     */
    public interface ResultCallBack {
        public void callback(boolean result);
    }
}
