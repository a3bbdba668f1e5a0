/*
 * Static helpers that show a toast with a given message: the first three build it through
 * InfoToast.makeText, with gravity defaulting to centered and duration to short, while
 * showToastLongTime uses the platform Toast for a long, centered message.
 */
package com.example.MobilePhotokx.contants;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class UIToast {


    public static void showToast(Context context, String msg) {
        new InfoToast(context);
        Toast toast = InfoToast.makeText(context,
                msg, Gravity.CENTER, Toast.LENGTH_SHORT);
        toast.show();
    }
    public static void showToast(Context context, String msg, int gravity) {
        new InfoToast(context);
        Toast toast = InfoToast.makeText(context,
                msg, gravity, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void showToast(Context context, String msg, int gravity,
                                 int duration) {
        new InfoToast(context);
        Toast toast = InfoToast.makeText(context,
                msg, gravity, duration);
        toast.show();
    }

    /**
     * Bypasses InfoToast; setGravity with zero x and y offsets puts the toast exactly at the
     * screen center.
     */
    public static void showToastLongTime(Context context, String msg) {
        Toast toast = Toast.makeText(context,
                msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }
}
