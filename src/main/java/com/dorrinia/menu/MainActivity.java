package com.dorrinia.menu;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import com.dorrinia.R;
import com.dorrinia.Utils;
import com.dorrinia.faq.FAQFragment;
import com.dorrinia.wallet.WalletFragment;

import java.util.Arrays;

import org.json.JSONArray;

/**
 * The launcher: hosts the Wallet and FAQ screens, reached from the options menu. The user id comes
 * from the starting Intent's "user_id" extra.
 */
public class MainActivity extends FragmentActivity
{
    /** The index of the shown menu entry: 0 Wallet, 1 FAQ. */
    public static int selectedItem = 0;

    private static final String[] SCREENS = {"Wallet", "FAQ"};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Utils.screenWidth = metrics.widthPixels;
        Utils.screenHeight = metrics.heightPixels;
        Utils.userId = getIntent().getStringExtra("user_id");
        Utils.bannerIds = new JSONArray(Arrays.asList(getResources().getStringArray(R.array.banner_ids)));
        Utils.font = Typeface.DEFAULT;
        Utils.fontDigital = Typeface.MONOSPACE;

        setActionBarBalance(this);
        if (savedInstanceState == null) {
            selectedItem = 0;
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new WalletFragment())
                    .commit();
        }
    }

    /** Shows the app name and, once the wallet has loaded, the balance in the action bar. */
    public static void setActionBarBalance(Activity activity)
    {
        ActionBar actionBar = activity.getActionBar();
        actionBar.setTitle(R.string.app_name);
        actionBar.setSubtitle(Utils.balance == null ? null : "Balance: " + Utils.balance + " " + Utils.incomeType);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        for (int i = 0; i < SCREENS.length; i++) {
            menu.add(0, i, i, SCREENS[i]);
        }
        menu.setGroupCheckable(0, true, true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        menu.findItem(selectedItem).setChecked(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == selectedItem) {
            return true;
        }
        if (item.getItemId() == 1) {
            // FAQ goes on the back stack, so Back returns to Wallet.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FAQFragment())
                    .addToBackStack(null)
                    .commit();
        } else {
            getSupportFragmentManager().popBackStack();
        }
        selectedItem = item.getItemId();
        return true;
    }
}
