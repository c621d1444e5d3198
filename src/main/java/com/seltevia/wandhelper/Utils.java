/*
 * Static helpers shared across the app: USB device detection, time and file-name formatting,
 * persistence of settings and of a recorded-file list in one SharedPreferences file, a text-entry
 * dialog and a serial-number format check. Settings and the file list travel through a GlobalValue
 * instance: the load methods fill it from preferences, the save methods write it back, and callers
 * edit its fields in between. The file list is stored as a JSON array string. AddFileList puts new
 * entries at the front and saves. AdjustFileListSize refreshes each entry's size from disk through
 * FileUtils, and CalFileListSize totals those sizes.
 */
package com.seltevia.wandhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Utils {

    /**
     * Returns true as soon as any attached device matches one of three fixed vendor and product id
     * pairs, and false when none matches or no device is attached.
     */
    public static boolean QueryDeviceFromUsb(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> devList = usbManager.getDeviceList();
        for (Iterator<UsbDevice> iter = devList.values().iterator(); iter.hasNext(); ) {
            UsbDevice dev = iter.next();
            if(dev.getVendorId() == 60186 && dev.getProductId() == 33671) {
                return true;
            }
            if(dev.getVendorId() == 60186 && dev.getProductId() == 2004) {
                return true;
            }
            if(dev.getVendorId() == 7040 && dev.getProductId() == 58893) {
                return true;
            }
        }

        return false;
    }

    /**
     * Splits the count into hours, minutes and seconds without wrapping hours: 3725 gives
     * "01:02:05", 90000 gives "25:00:00", and -65 gives "-00:01:05".
     */
    public static String SecondToTimeString(int second) {
        String timestring = "";
        if (second >= 0) {
            timestring = String.format("%02d:%02d:%02d", second/3600, (second%3600)/60, (second%60));
        } else if (second < 0) {
            timestring = String.format("-%02d:%02d:%02d", Math.abs(second)/3600, (Math.abs(second)%3600)/60, (Math.abs(second)%60));
        }
        return timestring;
    }

    public static String GetFileNameString() {
        // Fields run month, day, year, then 24-hour hours, minutes and seconds, so two calls
        // within the same second produce the same name.
        SimpleDateFormat formatter = new SimpleDateFormat("MMddyyyyHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String fileName = "HCWH" + formatter.format(curDate) + ".mp4";
        return fileName;
    }

    public static void LoadSettings(GlobalValue Global, Context context) {
        // Uses the same preference file and resource-named keys as SaveSettings. Missing keys fall
        // back to 0 for codes, limits and flags, to 50 for the picture values, to empty strings
        // for the registration texts and to a fixed folder for the path.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Global.iRecordSize = sharedPref.getInt(context.getString(R.string.recordsize), 0);
        Global.iBitrate = sharedPref.getInt(context.getString(R.string.bitrate), 0);;
        Global.iMaxRecordTime = sharedPref.getInt(context.getString(R.string.maxrecordtime), 0);;
        Global.iMaxFileSize = sharedPref.getInt(context.getString(R.string.maxfilesize), 0);;
        Global.iRecordFilePath = sharedPref.getString(context.getString(R.string.recordfilepath), "DCIM/SelteViaFiles");;
        Global.iBrightness = sharedPref.getInt(context.getString(R.string.brightness), 50);;
        Global.iContrast = sharedPref.getInt(context.getString(R.string.contrast), 50);;
        Global.iSaturation = sharedPref.getInt(context.getString(R.string.saturation), 50);;
        Global.iRegistation = sharedPref.getInt(context.getString(R.string.registation), 0);;
        Global.Name = sharedPref.getString(context.getString(R.string.name), "");;
        Global.Email = sharedPref.getString(context.getString(R.string.email), "");;
        Global.SN = sharedPref.getString(context.getString(R.string.registationsn), "");;
        Global.iActivedFlag = sharedPref.getInt(context.getString(R.string.activedflag), 0);;

    }

    /**
     * Writes every field that LoadSettings reads, including the registration fields, so a settings
     * save also rewrites those from GlobalValue. commit writes synchronously before returning.
     */
    public static void SaveSettings(GlobalValue Global, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(context.getString(R.string.recordsize), Global.iRecordSize);
        editor.putInt(context.getString(R.string.bitrate), Global.iBitrate);
        editor.putInt(context.getString(R.string.maxrecordtime), Global.iMaxRecordTime);
        editor.putInt(context.getString(R.string.maxfilesize), Global.iMaxFileSize);
        editor.putString(context.getString(R.string.recordfilepath), Global.iRecordFilePath);
        editor.putInt(context.getString(R.string.brightness), Global.iBrightness);
        editor.putInt(context.getString(R.string.contrast), Global.iContrast);
        editor.putInt(context.getString(R.string.saturation), Global.iSaturation);

        editor.putInt(context.getString(R.string.registation), Global.iRegistation);
        editor.putString(context.getString(R.string.name), Global.Name);
        editor.putString(context.getString(R.string.email), Global.Email);
        editor.putString(context.getString(R.string.registationsn), Global.SN);
        editor.putInt(context.getString(R.string.activedflag), Global.iActivedFlag);

        editor.commit();
    }

    public static void LoadFileList(GlobalValue context, Activity activity) {
        try {
            // Any exception, including a parse error, is caught below. Entries added before a
            // failure stay in the list and the size refresh is skipped. A missing or empty string
            // leaves the list empty.
            SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            String FileListInfo = sharedPref.getString(activity.getString(R.string.filelist), null);;

            context.FilesList.clear();

            if (FileListInfo != null && FileListInfo.length() != 0) {
                JSONTokener jsonTokener = new JSONTokener(FileListInfo);
                // A stored value whose top level is not an array throws ClassCastException, which
                // lands in the same catch.
                JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonArrayObject = jsonArray.getJSONObject(i);

                    Files fileInfo = new Files();
                    fileInfo.setName(jsonArrayObject.getString("name"));
                    fileInfo.setPath(jsonArrayObject.getString("path"));
                    fileInfo.setLength(jsonArrayObject.getInt("length"));
                    fileInfo.setSize(jsonArrayObject.getLong("size"));

                    context.FilesList.add(fileInfo);
                }
            }

            AdjustFileListSize(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void SaveFileList(GlobalValue context,Context activity) {
        // Builds the array by concatenation: one entry with name "a.mp4", path "/x/", length 12
        // and size 3400 becomes [{"name":"a.mp4","path":"/x/","length":12,"size":3400}], and an
        // empty list is stored as "[]".
        String FileListInfo = "[";
        for (int i = 0; i < context.FilesList.size(); ++i) {
            Files fileInfo = context.FilesList.get(i);

            FileListInfo += "{";

            FileListInfo += "\"name\":\"";
            FileListInfo += fileInfo.getName();
            FileListInfo += "\",";

            FileListInfo += "\"path\":\"";
            FileListInfo += fileInfo.getPath();
            FileListInfo += "\",";

            FileListInfo += "\"length\":";
            FileListInfo += fileInfo.getLength();
            FileListInfo += ",";

            FileListInfo += "\"size\":";
            FileListInfo += fileInfo.getSize();

            // Only the last entry closes without a trailing comma, which keeps the array parseable
            // by LoadFileList.
            if (i == context.FilesList.size() - 1) {
                FileListInfo += "}";
            } else {
                FileListInfo += "},";
            }
        }

        FileListInfo += "]";

        SharedPreferences sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(activity.getString(R.string.filelist), FileListInfo);
        editor.commit();
    }

    /**
     * Matches entries by name alone; entries with a null name never match. A match gets its size
     * refreshed from disk and its length updated but is not saved again, and the method returns
     * false. A new name is inserted at index 0, the list is saved, and it returns true.
     */
    public static boolean AddFileList(GlobalValue context, Context activity, Files file) {
        boolean flag = false;
        int i = 0;
        for (i = 0; i < context.FilesList.size(); ++i) {
            Files fileInfo = context.FilesList.get(i);
            if (fileInfo.getName() != null) {
                if (fileInfo.getName().equals(file.getName())) {
                    break;
                }
            }
        }

        if (i < context.FilesList.size()) {
            Files fileInfo = context.FilesList.get(i);
            // The file on disk is addressed as the path followed directly by the name, with
            // nothing inserted between them.
            fileInfo.setSize(FileUtils.getFileSize(fileInfo.getPath() + fileInfo.getName()));
            fileInfo.setLength(file.getLength());
        } else {
            Files fileInfo = new Files();
            fileInfo.setName(file.getName());
            fileInfo.setPath(file.getPath());
            fileInfo.setLength(file.getLength());
            fileInfo.setSize(FileUtils.getFileSize(fileInfo.getPath() + fileInfo.getName()));

            context.FilesList.add(0, fileInfo);
            SaveFileList(context, activity);
            flag = true;
        }

        return flag;
    }

    /**
     * Refreshes the cached sizes in memory only; SaveFileList must be called to store them.
     */
    public static void AdjustFileListSize(GlobalValue context) {
        for (int i = 0; i < context.FilesList.size(); ++i) {
            Files fileInfo = context.FilesList.get(i);
            fileInfo.setSize(FileUtils.getFileSize(fileInfo.getPath() + fileInfo.getName()));
        }
    }

    /**
     * Sums the cached sizes in a long, so it reflects disk only as of the last AdjustFileListSize
     * or AddFileList.
     */
    public static long CalFileListSize(GlobalValue context) {
        long totalsize = 0;
        for (int i = 0; i < context.FilesList.size(); ++i) {
            Files fileInfo = context.FilesList.get(i);
            totalsize += fileInfo.getSize();
        }
        return totalsize;
    }

    /**
     * Receives the StartEditer result: true with the entered text on OK, or false with an empty
     * string on Cancel.
     */
    public interface ResultCallBack2 {
        void callback(boolean flag, String value);
    }

    /**
     * Builds a single-line text dialog prefilled with content. The callback fires only on a
     * non-empty OK or on Cancel, and a null callback is allowed.
     */
    public static void StartEditer(String title1, String content, Context context, final ResultCallBack2 mRCallBack) {
        final EditText input;
        //setup alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //title style
        TextView title = new TextView(context);
        title.setText(title1);
        title.setTextSize(22F);
        title.setPadding(30, 20, 10, 20);
        builder.setCustomTitle(title);

        input = new EditText(context);
        input.setText(content);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setSingleLine();

        //create layout
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams textTitle = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textTitle.setMargins(20, 20, 20, 20);
        //add to layout
        layout.addView(input,textTitle);

        builder.setView(layout);

        final DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry only shows a toast; together with the button override below, the
                // dialog stays open for another try.
                if (TextUtils.isEmpty(input.getText().toString())) {
                    Toast.makeText(context, "Sorry , should not be empty.", Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    if (mRCallBack != null) {
                        mRCallBack.callback(true, input.getText().toString());
                    }
                }
            }
        };
        builder.setPositiveButton("OK", positive);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mRCallBack != null) {
                    mRCallBack.callback(false, "");
                }
            }
        });

        final AlertDialog dialog = builder.create();
        // The keyboard starts hidden even though the input holds the focus.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
        // OK goes to the listener without the button's own dismiss, so an empty text keeps the
        // editor open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positive.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    /**
     * Accepts exactly 34 characters beginning with DA02 or DA03 and having '-' at indexes 6, 13,
     * 20 and 27; no other characters are checked, and null returns false.
     */
    public static boolean CheckSN(String SN) {
        boolean ret = false;

        if (SN != null && SN.length() == 34) {
            String SNN = SN.substring(0, 4);
            if (SNN.equals("DA02") || SNN.equals("DA03")) {
                if (SN.charAt(6) == '-' && SN.charAt(13) == '-' &&
                        SN.charAt(20) == '-' && SN.charAt(27) == '-') {
                    ret = true;
                }
            }
        }

        return ret;
    }
}
