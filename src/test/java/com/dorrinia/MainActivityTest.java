package com.dorrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.dorrinia.faq.FAQFragment;
import com.dorrinia.menu.MainActivity;
import com.dorrinia.wallet.WalletFragment;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import apiserver.ApiServer;

import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The app's jobs through MainActivity and its screens, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = ApiServer.serve(HttpServer.create(new InetSocketAddress("localhost", 0), 0),
                new ApiServer(Paths.get("stubs/server/data")));
        System.setProperty("api.base", "http://localhost:" + server.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop(0);
    }

    /** Starts the app for the user and waits until the Wallet screen has its answer. */
    public static MainActivity start(String userId) throws InterruptedException
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("user_id", userId)).setup().get();
        awaitLoaded();
        return activity;
    }

    /** Runs the main looper until no progress dialog shows, for 20 seconds at most. */
    public static void awaitLoaded() throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 20000;
        BooleanSupplier loading = () -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog.isShowing() && dialog.findViewById(R.id.txtPleaseWait) != null);
        for (shadowOf(Looper.getMainLooper()).idle(); loading.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("no answer from the API server", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private static void pull(MainActivity activity)
    {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipe_refresh_layout);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    private static void refresh(MainActivity activity) throws InterruptedException
    {
        pull(activity);
        awaitLoaded();
    }

    private static Set<Thread> volleyThreads()
    {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).collect(Collectors.toSet());
    }

    private static int registeredReceivers()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
    }

    private static CharSequence latestDialogMessage()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    @Test
    public void startsOnWalletMenuOpensFaqAndBackReturns() throws Exception
    {
        MainActivity activity = start("u100");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WalletFragment);
        assertEquals("Dorrinia", activity.getActionBar().getTitle());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(0).isChecked());

        activity.onOptionsItemSelected(menu.findItem(1));
        awaitLoaded();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FAQFragment);
        assertEquals(1, MainActivity.selectedItem);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(1).isChecked());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        awaitLoaded();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WalletFragment);
        assertEquals(0, MainActivity.selectedItem);
        // The shown Wallet view's screen receiver and Home watcher; FAQ's and the first Wallet
        // view's are released.
        assertEquals(2, registeredReceivers());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void walletShowsFiguresBarsAndBalanceAndReloadsOnPull() throws Exception
    {
        MainActivity activity = start("u200");
        TextView self = activity.findViewById(R.id.txtYourPoints);
        assertEquals("2,100", self.getText().toString());
        assertEquals("1,500", ((TextView) activity.findViewById(R.id.txtBankPoints)).getText().toString());
        ProgressBar selfBar = activity.findViewById(R.id.progressBarYourPoint);
        assertEquals(3400, selfBar.getMax());
        assertEquals(2100, selfBar.getProgress());
        assertEquals(3400, ((ProgressBar) activity.findViewById(R.id.progressBarPendingPoint)).getMax());
        assertEquals(500, ((ProgressBar) activity.findViewById(R.id.progressBarPendingPoint)).getProgress());
        assertEquals("Balance: 3,400 Points", activity.getActionBar().getSubtitle());
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());

        self.setText("");
        Set<Thread> dispatchers = volleyThreads();
        refresh(activity);
        assertEquals("2,100", self.getText().toString());
        assertTrue("the pull started another request queue", dispatchers.containsAll(volleyThreads()));
    }

    @Test
    public void walletFigureThatIsNotAWholeNumberShowsGenericError() throws Exception
    {
        start("u300");
        assertEquals(Utils.exceptionErrorMessage, latestDialogMessage());
    }

    @Test
    public void leavingWhileWalletLoadsReleasesReceiversAndDropsTheAnswer() throws Exception
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("user_id", "u100")).setup();
        awaitLoaded();
        ApiServer.lastForm = null;
        pull(controller.get());
        // Leaves once the server has answered, before the main looper hands the answer on.
        for (long deadline = System.currentTimeMillis() + 20000; ApiServer.lastForm == null; Thread.sleep(10)) {
            assertTrue("no request reached the API server", System.currentTimeMillis() < deadline);
        }
        Thread.sleep(500);
        controller.pause().stop().destroy();
        assertEquals(0, registeredReceivers());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unknownUserGetsServerMessageOnWalletAndNoItemOnFaq() throws Exception
    {
        MainActivity activity = start("nobody");
        assertEquals("Unknown user: nobody", latestDialogMessage());
        assertEquals("", ((TextView) activity.findViewById(R.id.txtYourPoints)).getText().toString());

        shadowOf(activity).clickMenuItem(1);
        awaitLoaded();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoItemFound).getVisibility());
    }

    @Test
    public void faqBindsRowsReloadsOnPullAndRowClickPostsNotification() throws Exception
    {
        MainActivity activity = start("u100");
        shadowOf(activity).clickMenuItem(1);
        awaitLoaded();
        ListView list = activity.findViewById(R.id.faqListView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.txtNoItemFound).getVisibility());

        list.setAdapter(null);
        refresh(activity);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("When can I withdraw?", ((TextView) row.findViewById(R.id.txtNotification)).getText().toString());
        assertEquals("Once your total credit reaches 1,000 points.",
                ((TextView) row.findViewById(R.id.txtNotification1)).getText().toString());

        row.findViewById(R.id.linearLayout).performClick();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(R.layout.layout_notification, notification.contentView.getLayoutId());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith("https://play.google.com/store/apps/details"));
    }

    @Test
    public void noNetworkShowsInternetErrorDialog() throws Exception
    {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start("u100");
        assertEquals(Utils.internetErrorMessage, latestDialogMessage());
    }

    @Test
    public void bannerAndWatchersTrackAdsHomeAndScreen() throws Exception
    {
        MainActivity activity = start("u100");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        AdView ad = (AdView) ((ViewGroup) activity.findViewById(R.id.adView)).getChildAt(0);
        assertEquals(Utils.bannerIds.getString(4), ad.getAdUnitId());
        ad.performClick();
        assertTrue(Utils.isClickedOnFullScreen);
        ad.onWindowFocusChanged(true);
        assertFalse(Utils.isClickedOnFullScreen);

        assertTrue(Utils.isClickable);
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Utils.isClickable);

        Utils.isClickable = true;
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Utils.isClickable);

        Utils.isClickable = true;
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Utils.isClickable);

        Utils.setTimer(activity, 0);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(0, activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getLong("timer", 0));
    }
}
