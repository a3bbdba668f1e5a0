/*
 * Base dialog that applies the app_dialog style, sets a given layout on first show, and relays its
 * lifecycle to two places. In both create and dismiss, the subclass hook onDialogCreate or
 * onDialogDismiss runs first, then the optional DialogListener with the dialog ID. The dialog
 * registers itself as its own OnDismissListener, so a caller's later setOnDismissListener would
 * replace it and silence both dismiss callbacks.
 */
package com.example.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.example.MobilePhotokx.R;

public abstract class UserDialog extends Dialog implements DialogInterface.OnDismissListener {
    /**
     * Opaque to this class; it is only handed back to the listener so that one listener can tell
     * several dialogs apart.
     */
    private int mDialogID = 0; // dialog ID 默认为 0
    /**
     * Layout resource given to setContentView in onCreate; it must name a valid layout.
     */
    private int mResViewId = 0;
    private boolean mCancelOutside = false; // 点击外部区域是否退出;
    private DialogListener mListener = null; // 监听器变量
    
    public abstract void onDialogCreate();
    public abstract void onDialogDismiss();
    
    public UserDialog(Context context, int dialog_id, DialogListener listener, int res_view, boolean cancel_outside) {
        super(context, R.style.app_dialog);

        setOnDismissListener(this); // 在 dialog 销毁时，将被调用
        mDialogID = dialog_id;
        mListener = listener;
        mResViewId = res_view;  
        mCancelOutside = cancel_outside;
    }
    
    /**
     * Defaults to closing on an outside touch, unlike DialogPhotoSendProgress, which passes false.
     */
    public UserDialog(Context context, int dialog_id, DialogListener listener, int res_view) {
        this(context, dialog_id, listener, res_view, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is set here, on first show, so views in the layout can only be found from then
        // on.
        setContentView(mResViewId);

        setCanceledOnTouchOutside(mCancelOutside); // 点击屏幕外部区域，是否退出                    
        setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0); // 背景透明度设置                      
        
        onDialogCreate();
        
        // The listener is optional; null skips the callback but the subclass hook has already run.
        if(null != mListener) {
            mListener.onDialogCreate(mDialogID);
        }        
    }

    @Override
    public void onDismiss(DialogInterface dialog) {       
        onDialogDismiss();
        
        if( null != mListener ) {
            mListener.onDialogDismiss(mDialogID);
        }        
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {        
        return super.onKeyUp(keyCode, event);
    }
}
