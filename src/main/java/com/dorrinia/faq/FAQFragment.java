/*
 * Shows a list of question-and-answer entries fetched from the server, with a banner ad, inside a
 * support-library fragment. onCreateView runs initAds, which sets up the banner, the screen-on/off
 * receiver, a timer and a home-key watcher. It then calls getFAQData when the network is
 * available, and swipe-to-refresh makes the same call. getFAQData posts the user id through Volley
 * and passes the body to parseJSONResponse, which builds a FAQAdapter over the parsed entries or
 * shows the empty-state text. The receiver and home watcher from initAds are released in
 * onDestroyView and the request queue in onDestroy, so each setup has a matching teardown.
 */
package com.dorrinia.faq;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorrinia.APIConstant;
import com.dorrinia.HomeWatcher;
import com.dorrinia.R;
import com.dorrinia.ScreenReceiver;
import com.dorrinia.Utils;
import com.dorrinia.menu.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class FAQFragment extends Fragment
{
    private ListView faqListView;
    private TextView txtNoItemFound;

    /**
     * Created once per fragment instance and reused when the view is rebuilt; each onCreateView
     * registers it again through initAds and each onDestroyView unregisters it.
     */
    private BroadcastReceiver mReceiver = new ScreenReceiver();
    /**
     * Replaced on every initAds call; onDestroyView stops whichever watcher the latest view
     * created, so it relies on initAds having run first.
     */
    private HomeWatcher mHomeWatcher;
    /**
     * Stays null until the first getFAQData call creates it, which is why onDestroy checks for
     * null before cancelling.
     */
    private RequestQueue queue;

    /**
     * Holds a row's views in the row's tag so recycled rows skip the findViewById lookups and
     * typeface setup.
     */
    private class ViewHolder {
        private TextView txtNotification;
        private TextView txtNotification1;
        private TextView txtReadMore;
        private LinearLayout linearLayout;
    }

    private class FAQAdapter extends BaseAdapter
    {
        private ArrayList<FAQItem.Content> dataArrayList;
        /**
         * Index of the tapped row, or -1 when none is selected; tapping the selected row again
         * clears it, so taps on row 2, row 2 and row 5 give 2, -1 and 5.
         */
        private int selectedIndex = -1;

        /**
         * Keeps the given list by reference; getCount, getItem and getView all read from it
         * directly.
         */
        FAQAdapter(ArrayList<FAQItem.Content> dataArrayList)
        {
            this.dataArrayList = dataArrayList;
        }

        @Override
        public int getCount()
        {
            return dataArrayList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return dataArrayList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View vi = convertView;
            ViewHolder viewHolder;

            // A null convertView means the list has no row to recycle, so a new row is inflated
            // and its holder built once.
            if (vi == null) {
                vi = getActivity().getLayoutInflater().inflate(R.layout.list_item_faq, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.linearLayout = vi.findViewById(R.id.linearLayout);
                viewHolder.txtNotification1 = vi.findViewById(R.id.txtNotification1);
                viewHolder.txtNotification1.setTypeface(Utils.font, Typeface.NORMAL);
                viewHolder.txtNotification = vi.findViewById(R.id.txtNotification);
                viewHolder.txtNotification.setTypeface(Utils.font, Typeface.NORMAL);
                viewHolder.txtReadMore = vi.findViewById(R.id.txtReadMore);
                viewHolder.txtReadMore.setTypeface(Utils.font, Typeface.NORMAL);
                vi.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) vi.getTag();
            }

            // Hidden on every bind, including recycled rows, so no row carries over a visible
            // read-more label.
            viewHolder.txtReadMore.setVisibility(View.GONE);
            viewHolder.txtNotification.setText(dataArrayList.get(position).title);
            viewHolder.txtNotification1.setText(dataArrayList.get(position).answer);
            // A new listener is set on each bind so the captured position always matches the row
            // now shown, even after recycling.
            viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectedIndex == position) {
                        selectedIndex = -1;
                    } else {
                        selectedIndex = position;
                    }
                    // Makes the list rebind its visible rows after selectedIndex changes.
                    notifyDataSetChanged();

                    // Each tap posts the same notification again; it uses a fixed id, so it
                    // replaces the earlier one instead of stacking.
                    notification();
                }
            });

            return vi;
        }
    }

    /**
     * Besides the banner, it registers the screen receiver, starts the timer and starts the home
     * watcher, so onDestroyView's cleanup depends on this having run.
     */
    private void initAds(View rootView)
    {
        ImageView imageView = rootView.findViewById(R.id.imageView);
        // The overlay image is hidden when ads are clickable and shown over the ad area when they
        // are not.
        if (Utils.isAdsClickable) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // A banner is built only when a list of banner ids exists, and only the first id is used.
        if (Utils.bannerIds != null)
        {
            // Any exception while building the banner is printed, and the rest of initAds still
            // runs.
            try {
                AdRequest adRequest = new AdRequest.Builder().build();

                AdView adView = new AdView(getActivity());
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Utils.bannerIds.getString(0));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    adView.loadAd(adRequest);
                }

                LinearLayout layAdvertising = rootView.findViewById(R.id.adView);
                layAdvertising.addView(adView);
                // isClickedOnFullScreen stays true while the ad is open and resets when it closes.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        Utils.isClickedOnFullScreen = true;
                    }
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        Utils.isClickedOnFullScreen = false;
                    }
                });

            } catch (Exception e)  {
                e.printStackTrace();
            }
        }

        // The receiver hears screen-on and screen-off events. It is registered every time the view
        // is created, and unregistered when the view is destroyed.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(mReceiver, filter);
        // Starts the shared timer from the current time in milliseconds.
        Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());
        // Set true each time the view is created and cleared when the home key is pressed or
        // long-pressed.
        Utils.isClickable = true;

        mHomeWatcher = new HomeWatcher(getActivity());
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Utils.isClickable = false;
            }
            @Override
            public void onHomeLongPressed() {
                Utils.isClickable = false;
            }
        });
        // Paired with stopWatch in onDestroyView.
        mHomeWatcher.startWatch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_faq, container, false);
        initAds(rootView);

        final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        // The swipe spinner is switched off at once; getFAQData's progress dialog shows loading
        // instead.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(false);
                if (Utils.isNetworkAvailable(getActivity())) {
                    getFAQData(APIConstant.API_FAQ);
                } else {
                    Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
                }
            }
        });

        txtNoItemFound = rootView.findViewById(R.id.txtNoItemFound);
        txtNoItemFound.setTypeface(Utils.font);
        txtNoItemFound.setVisibility(View.GONE);

        faqListView = rootView.findViewById(R.id.faqListView);

        // Loads the list as soon as the view is created; with no network, only the error dialog
        // appears and the list stays empty.
        if (Utils.isNetworkAvailable(getActivity())) {
            getFAQData(APIConstant.API_FAQ);
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        // The root view must be focusable and focused to receive the back key through its key
        // listener.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key release, and returning false leaves the event unconsumed so
                // normal back handling still runs.
                if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackPressed();
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Undoes the registerReceiver in initAds; each created view registers once and unregisters
        // once here.
        getActivity().unregisterReceiver(mReceiver);
        mHomeWatcher.stopWatch();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancelled requests never reach the callbacks, which need the activity.
        if (queue != null) {
            // Cancels only requests tagged with this fragment, the tag getFAQData sets.
            queue.cancelAll(this);
            queue.stop();
        }
    }

    private void onBackPressed()
    {
        // Resets the shared menu selection to its first item when back is released.
        MainActivity.selectedItem = 0;
    }

    /**
     * Gson fills a FAQItem from the body; the list is shown only when content is present and
     * status is "success". A missing status throws inside the try, as malformed JSON does, and
     * both lead to the empty text and an error dialog. An empty content list still installs an
     * adapter with zero rows and keeps the empty text hidden.
     */
    private void parseJSONResponse(String jsonResp)
    {
        try
        {
            Gson gson = new Gson();
            FAQItem faqItem = gson.fromJson(jsonResp, FAQItem.class);
            if (faqItem != null && faqItem.content != null && faqItem.status.equals("success"))
            {
                // A new adapter on every successful load, so the row selection starts over at -1
                // after a refresh.
                FAQAdapter faqAdapter = new FAQAdapter(faqItem.content);
                faqListView.setAdapter(faqAdapter);

                txtNoItemFound.setVisibility(View.GONE);
            } else {
                txtNoItemFound.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            txtNoItemFound.setVisibility(View.VISIBLE);
            e.printStackTrace();

            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Shows a full-screen progress dialog before queueing the request; both the success and error
     * callbacks dismiss it.
     */
    private void getFAQData(String apiPath)
    {
        final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Whether the user can dismiss the dialog depends on a shared flag.
        progressDialog.setCancelable(Utils.isDialogCancelable);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();

        final TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
        txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST, apiPath,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        parseJSONResponse(response);
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {
                // Sends the current user id as a form field, matching the form-encoded body type
                // below.
                Map<String, String> params = new HashMap<>();
                params.put("user_id", Utils.userId);
                return params;
            }

            @Override
            public String getBodyContentType()
            {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        // A timeout of 30 s. One retry is allowed, and a backoff factor of 1.0 doubles the retry
        // timeout to 60 s.
        strReq.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // This tag lets onDestroy cancel the request.
        strReq.setTag(this);

        // The RequestQueue is made once per fragment and stopped when the fragment is destroyed.
        if (queue == null) {
            // The queue is built on the activity context and reused by every refresh.
            queue = Volley.newRequestQueue(getActivity());
        }
        queue.add(strReq);
    }

    /**
     * Builds a custom-layout notification whose tap opens a web address through ACTION_VIEW; any
     * exception is printed and nothing is shown.
     */
    private void notification()
    {
        try
        {
            // Using RemoteViews to bind custom layouts into Notification
            RemoteViews remoteViews = new RemoteViews(getActivity().getPackageName(),
                    R.layout.layout_notification);

            remoteViews.setImageViewResource(R.id.imageViewNotification, R.drawable.play_store);

            // Set Notification Title
            remoteViews.setTextViewText(R.id.txtTitle, "Ha moh Ha");
            // Set Notification Text
            remoteViews.setTextViewText(R.id.txtMessage, "Custom Notification Here!");

            String url = "https://play.google.com/store/apps/details?id=com.kbbccc";
            Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            resultIntent.putExtra("message", "");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras instead of making a new one.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getActivity(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // setContent puts the RemoteViews layout in place of the standard notification
            // content; auto-cancel removes it once tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity().getApplicationContext())
                    .setSmallIcon(R.drawable.play_store)
                    .setTicker(getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .setContent(remoteViews);

            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 makes each call replace the notification already shown.
            notificationManager.notify(0, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
