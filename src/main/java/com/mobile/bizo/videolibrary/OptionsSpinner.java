/*
 * Spinner subclass that, when its choices open as a dialog, marks that dialog's window as
 * fullscreen so the status bar does not cover its top. The flag is applied through reflection
 * after each click opens the popup, and once after the first layout that follows a state restore.
 * Any reflection or cast failure is only logged, so the spinner keeps working without the flag.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Spinner;
import com.mobile.bizo.common.Logger;

import java.lang.reflect.Field;

/**
 * Spinner with dropdown menu which try not to get cut off on top by a status bar
 */
public class OptionsSpinner extends Spinner {

    public OptionsSpinner(Context context) {
        super(context);
    }

    public OptionsSpinner(Context context, int mode) {
        super(context, mode);
    }

    public OptionsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OptionsSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OptionsSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    /**
     * Reads Spinner's private popup field, then reads the dialog held inside the DialogPopup
     * class, and sets FLAG_FULLSCREEN on that dialog's window. In dropdown mode, or where those
     * fields are absent or not yet filled, the lookup, cast or window call throws. The catch then
     * logs a warning and leaves the spinner unchanged.
     */
    public void preventDropdownCutting() {
        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            Object popupWindow = popup.get(this);

            Field dialogPopup = Class.forName("android.widget.Spinner$DialogPopup").getDeclaredField("mPopup");
            dialogPopup.setAccessible(true);

            AlertDialog alertDialog = (AlertDialog) dialogPopup.get(popupWindow);
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        catch (Throwable e) {
            Logger.warn("OptionsSpinner", "preventCuttingDropdownDialogTopPart failed");
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        ViewTreeObserver observer = getViewTreeObserver();
        if(observer != null) {
            // The listener removes itself after its first run, so each restore reapplies the flag
            // only once, after the restored view has been laid out.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    preventDropdownCutting();
                    ViewTreeObserver observer = getViewTreeObserver();
                    if(observer != null) {
                        observer.removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    @Override
    public boolean performClick() {

        // The flag is set after super.performClick() so that the popup has been shown and its
        // dialog exists when the reflection reaches it.
        boolean result = super.performClick();
        preventDropdownCutting();
        return result;
    }
}
