/*
 * Checks MiniLoadingDialog's static calls: show opens a non-cancelable dialog on the activity with
 * the given string in dialog_loading_text. setCancelable and hide then act on that same dialog
 * with no reference passed, so the class keeps the shown dialog as static state.
 */
package com.belrania.centralcontrolvis.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.belrania.centralcontrolvis.LoginActivity;
import com.belrania.centralcontrolvis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MiniLoadingDialogTest {

    @Test
    public void showChangeCancelableAndHide() {
        // LoginActivity serves only as the host here; the test uses none of its own views.
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MiniLoadingDialog.show(activity, R.string.main_prompt_2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.main_prompt_2), ((TextView) dialog.findViewById(R.id.dialog_loading_text)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        MiniLoadingDialog.setCancelable(true);
        assertTrue(shadowOf(dialog).isCancelable());
        MiniLoadingDialog.hide();
        assertFalse(dialog.isShowing());
    }
}
