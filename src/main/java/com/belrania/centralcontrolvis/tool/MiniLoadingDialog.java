/*
 * Holds one static loading dialog for the app, inflated from a layout with a text line. show
 * builds or reuses it, displays it and sets whether it can be cancelled. hide dismisses it and
 * forgets it, so the next show builds a new one. Calls touch views and belong on the UI thread,
 * which WelcomeActivity gets by posting through its handler.
 */
package com.belrania.centralcontrolvis.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrania.centralcontrolvis.R;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class MiniLoadingDialog {

    private static AlertDialog loadingDialog;
    /**
     * Weak, so the static field does not keep a finished activity alive.
     */
    private static WeakReference<Activity> reference;
    private static TextView textView;

    public static void show(Activity activity, int id) {
        show(activity, activity.getResources().getText(id).toString());
    }

    public static void show(Activity activity, String text) {
        show(activity, text, false);
    }

    public static void show(Activity activity, String text, boolean is_cancel) {
        show(activity, text, R.layout.dialog_loading, is_cancel);
    }

    public static void show(Activity activity, String text, int layout, boolean is_cancel) {
        init(activity, text, layout);
        loadingDialog.show();
        // Runs after show, overriding the non-cancellable default set when the dialog is built.
        setCancelable(is_cancel);
    }

    public static void setCancelable(boolean flag) {
        if (loadingDialog == null) {
            return;
        }
        loadingDialog.setCancelable(flag);
    }

    public static void hide() {
        // Does nothing unless the dialog is showing, so one that was built but never shown is kept
        // for reuse.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
            reference = null;
        }
    }

    private static void init(Activity activity, String text, int layout) {
        // A dialog is rebuilt only when none exists or its activity is gone or finishing. On reuse
        // the earlier text stays, because setText runs only in this branch.
        if (loadingDialog == null || reference == null || reference.get() == null || reference.get().isFinishing()) {
            reference = new WeakReference<>(activity);
            loadingDialog = new AlertDialog.Builder(reference.get()).create();
            // textView is assigned only when a layout is inflated; a layout id of 0 or less keeps
            // the view from an earlier call.
            if (layout > 0) {
                @SuppressLint("InflateParams")
                View view = LayoutInflater.from(activity).inflate(layout, null);  //加载布局
                textView = view.findViewById(R.id.dialog_loading_text);
                loadingDialog.setView(view);
                Objects.requireNonNull(loadingDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            }
            textView.setText(text);
            loadingDialog.setCancelable(false);
        }
    }

}
