package com.dorrinia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrinia.menu.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's example: starts MainActivity for the user id in -Duser_id against the running API
 * server and prints what the Wallet screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletExample
{
    @Test
    public void printWallet() throws Exception
    {
        MainActivity activity = MainActivityTest.start(System.getProperty("user_id"));
        System.out.println(activity.getActionBar().getTitle() + " - " + activity.getActionBar().getSubtitle());
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.lblWelcomePoints).getParent();
        for (int i = 0; i + 1 < rows.getChildCount(); i += 3) {
            System.out.println(((TextView) rows.getChildAt(i)).getText() + ": " + ((TextView) rows.getChildAt(i + 1)).getText());
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
    }
}
