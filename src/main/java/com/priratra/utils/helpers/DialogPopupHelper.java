package com.priratra.utils.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.priratra.R;

public class DialogPopupHelper {

    /**
     * Show custom dialog using AppCompat AlertDialog
     * @param view Custom View Layout
     */
    public AlertDialog showDialog(View view, Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setCancelable(true);

        // set background as transparent
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the custom view's own shape show through. The
            // animation style is set before show() so it applies to the dialog's appearance.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        // The dialog stays cancelable by back press, but a touch outside it does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setView(view);
        dialog.show();

        return dialog;
    }

    /**
     * Show custom popup
     * @param view Custom View Layout
     */
    public PopupWindow showPopup(View view, Context context, Point point) {
        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(view);
        popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);

        // A non-null background is what lets a PopupWindow dismiss on an outside touch or back
        // press on older platforms.
        popup.setBackgroundDrawable(new BitmapDrawable());
        // No gravity places the popup's top-left corner at the point, in the window's coordinates.
        popup.showAtLocation(view, Gravity.NO_GRAVITY, point.x, point.y);

        return popup;
    }

}
