/*
 * Shows seven wallet figures for the current user, each as a text value paired with a progress bar
 * measured against total credit. onCreateView inflates the layout, runs initAds, sizes and styles
 * the bars and texts from the Utils screen values, and hooks the back key. When the network is up
 * it then calls getWallet, and pull to refresh calls getWallet again. getWallet posts the user id
 * through the Volley queue held in requestQueue and passes the reply to parseJSONResponse, which
 * fills the views and Utils.balance. The receiver and home watcher started for each view are
 * released in onDestroyView, and queued requests are cancelled in onDestroy.
 */
package com.dorrinia.wallet;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletFragment extends Fragment {
	/**
	 * Bars start at 0 in onCreateView and get their max and progress only from a successful wallet
	 * reply.
	 */
	private ProgressBar progressBarWelcomePoint, progressBarYourPoint,
			progressBarFriendsPoint, progressBarBankPoint,
			progressBarPendingPoint, progressBarApplicationPoint,
			progressBarRefPoint;
	private TextView txtWelcomePoints, txtYourPoints, txtFriendsPoints,
			txtBankPoints, txtPendingPoints, txtAppPoints, txtRefPoints;

	/**
	 * One receiver instance, registered again for each new view and unregistered in onDestroyView.
	 */
	private BroadcastReceiver mReceiver = new ScreenReceiver();
	private HomeWatcher mHomeWatcher;
	/**
	 * Created lazily by the first getWallet call and reused for later refreshes until onDestroy
	 * stops it.
	 */
	private RequestQueue requestQueue;

	/**
	 * Sets up the overlay image, pull to refresh, the banner, the screen on/off receiver, the
	 * timer and the home key watcher. Runs on every onCreateView, so each new view registers the
	 * receiver and starts a watcher again; onDestroyView releases both.
	 */
	private void initAds(View rootView) {

		ImageView imageView = rootView
				.findViewById(R.id.imageView);

		// The image is hidden while ads are clickable and shown over the content otherwise.
		if (Utils.isAdsClickable) {
			imageView.setVisibility(View.INVISIBLE);
		} else {
			imageView.setVisibility(View.VISIBLE);
		}

		// The empty listener still makes the image clickable, so while it is visible, taps on it
		// stop there instead of reaching the views beneath.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		// SWIPE REFRESH
		final SwipeRefreshLayout swipeRefreshLayout = rootView
				.findViewById(R.id.swipe_refresh_layout);

		swipeRefreshLayout.setRefreshing(false);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is stopped at once because getWallet shows its own progress dialog
				// for the request.
				swipeRefreshLayout.setRefreshing(false);
				if (Utils.isNetworkAvailable(getActivity())) {
					getWallet(APIConstant.API_WALLET);
				} else {
					Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
				}
			}
		});

		// BANNER AD BY ADMOB
		if (Utils.bannerIds != null) {
			// Any exception from here on is printed and the banner is left out, for example when
			// bannerIds has no entry at index 4.
			try {
				AdRequest adRequest = new AdRequest.Builder().build();
				AdView adView = new AdView(getActivity());
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId(Utils.bannerIds.getString(4));
				if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
					adView.loadAd(adRequest);
				}
				LinearLayout layout = rootView.findViewById(R.id.adView);
				layout.addView(adView);

				// Utils.isClickedOnFullScreen stays true from the moment the ad opens until it
				// closes, so other code can tell that the user left through the banner.
				adView.setAdListener(
						new AdListener() {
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

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// SCREEN ACTION
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// This registration must be matched by the unregister in onDestroyView, or the next view
		// would register the same receiver again.
		getActivity().registerReceiver(mReceiver, filter);

		// SECOND CALCULATE
		Utils.setTimer(getActivity(), Calendar.getInstance().getTimeInMillis());

		// Set on each new view and cleared by either kind of home press below.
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
		mHomeWatcher.startWatch();
	}

	/**
	 * Order matters here: initAds needs rootView before anything else, the views must be bound
	 * before getWallet runs, and the reply handler writes to those fields.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wallet, container,
				false);

		initAds(rootView);

		// Each bar height is screenHeight / 60 in pixels with integer division, so a 1920 pixel
		// screen gives 32; the layout params are changed before the view is attached, so no extra
		// layout request is needed.
		progressBarRefPoint = rootView
				.findViewById(R.id.progressBarRefPoint);
		progressBarRefPoint.getLayoutParams().height = Utils.screenHeight / 60;
		progressBarRefPoint.setProgress(0);

		progressBarPendingPoint = rootView
				.findViewById(R.id.progressBarPendingPoint);
		progressBarPendingPoint.getLayoutParams().height = Utils.screenHeight / 60;
		progressBarPendingPoint.setProgress(0);

		progressBarWelcomePoint = rootView
				.findViewById(R.id.progressBarWelcomePoint);
		progressBarWelcomePoint.getLayoutParams().height = Utils.screenHeight / 60;
		progressBarWelcomePoint.setProgress(0);

		progressBarYourPoint = rootView
				.findViewById(R.id.progressBarYourPoint);
		progressBarYourPoint.getLayoutParams().height = Utils.screenHeight / 60;
		progressBarYourPoint.setProgress(0);

		progressBarFriendsPoint = rootView
				.findViewById(R.id.progressBarFriendsPoint);
		progressBarFriendsPoint.getLayoutParams().height = Utils.screenHeight / 60;
		progressBarFriendsPoint.setProgress(0);

		progressBarApplicationPoint = rootView
				.findViewById(R.id.progressBarApplicationPoint);
		progressBarApplicationPoint.getLayoutParams().height = Utils.screenHeight / 60;
		progressBarApplicationPoint.setProgress(0);

		progressBarBankPoint = rootView
				.findViewById(R.id.progressBarBankPoint);
		progressBarBankPoint.getLayoutParams().height = Utils.screenHeight / 60;
		progressBarBankPoint.setProgress(0);

		// setTextSize with one argument takes scaled pixels, and screenWidth / 25 uses integer
		// division, so a width of 1080 gives 43.
		txtRefPoints = rootView.findViewById(R.id.txtRefPoints);
		txtRefPoints.setTypeface(Utils.fontDigital, Typeface.BOLD);
		txtRefPoints.setTextSize(Utils.screenWidth / 25);

		txtPendingPoints = rootView
				.findViewById(R.id.txtPendingPoints);
		txtPendingPoints.setTypeface(Utils.fontDigital, Typeface.BOLD);
		txtPendingPoints.setTextSize(Utils.screenWidth / 25);

		txtBankPoints = rootView.findViewById(R.id.txtBankPoints);
		txtBankPoints.setTypeface(Utils.fontDigital, Typeface.BOLD);
		txtBankPoints.setTextSize(Utils.screenWidth / 25);

		txtAppPoints = rootView.findViewById(R.id.txtAppPoints);
		txtAppPoints.setTypeface(Utils.fontDigital, Typeface.BOLD);
		txtAppPoints.setTextSize(Utils.screenWidth / 25);

		txtWelcomePoints = rootView
				.findViewById(R.id.txtWelcomePoints);
		txtWelcomePoints.setTypeface(Utils.fontDigital, Typeface.BOLD);
		txtWelcomePoints.setTextSize(Utils.screenWidth / 25);

		txtYourPoints = rootView.findViewById(R.id.txtYourPoints);
		txtYourPoints.setTypeface(Utils.fontDigital, Typeface.BOLD);
		txtYourPoints.setTextSize(Utils.screenWidth / 25);

		txtFriendsPoints = rootView
				.findViewById(R.id.txtFriendsPoints);
		txtFriendsPoints.setTypeface(Utils.fontDigital, Typeface.BOLD);
		txtFriendsPoints.setTextSize(Utils.screenWidth / 25);

		// Each label adds Utils.incomeType to a fixed prefix, so the wording follows whatever unit
		// the app uses.
		TextView lblWelcomePoints = rootView
				.findViewById(R.id.lblWelcomePoints);
		lblWelcomePoints.setTypeface(Utils.font);
		lblWelcomePoints.setText("Welcome " + Utils.incomeType);

		TextView lblPendingPoints = rootView
				.findViewById(R.id.lblPendingPoints);
		lblPendingPoints.setTypeface(Utils.font);
		lblPendingPoints.setText("Pending " + Utils.incomeType);

		TextView lblYourPoints = rootView
				.findViewById(R.id.lblYourPoints);
		lblYourPoints.setTypeface(Utils.font);
		lblYourPoints.setText("Self " + Utils.incomeType);

		TextView lblFriendsPoints = rootView
				.findViewById(R.id.lblFriendsPoints);
		lblFriendsPoints.setTypeface(Utils.font);
		lblFriendsPoints.setText("Team " + Utils.incomeType);

		TextView lblBankPoints = rootView
				.findViewById(R.id.lblBankPoints);
		lblBankPoints.setTypeface(Utils.font);
		lblBankPoints.setText("Total Withdrawal " + Utils.incomeType);

		TextView lblAppPoints = rootView
				.findViewById(R.id.lblAppPoints);
		lblAppPoints.setTypeface(Utils.font);
		lblAppPoints.setText("Extra Self Earn " + Utils.incomeType);

		TextView lblRefPoints = rootView
				.findViewById(R.id.lblRefPoints);
		lblRefPoints.setTypeface(Utils.font);
		lblRefPoints.setText("Referral " + Utils.incomeType);

		// The root view must be focusable and focused, or the key listener below never receives
		// the back key.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {

				// Only the key up of back is handled, so one press triggers it once; returning
				// false leaves the event unconsumed, so the activity still handles back as usual.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					WalletFragment.this.onBackPressed();
				}
				return false;
			}
		});

		// The first load happens here; later loads come from pull to refresh.
		if(Utils.isNetworkAvailable(getActivity())) {
			getWallet(APIConstant.API_WALLET);
		}else{
			Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregistering throws if the receiver is not registered, which relies on initAds having
		// run for this view.
		getActivity().unregisterReceiver(mReceiver);
		mHomeWatcher.stopWatch();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelled requests never reach the callbacks, which need the activity.
		if (requestQueue != null) {
			// Matches the tag set on each request in getWallet, so only this fragment's requests
			// are dropped.
			requestQueue.cancelAll(this);
			requestQueue.stop();
		}
	}

	/*
	 * *****************************
	 * ****** Back Button Functions *****
	 * *******************************
	 */

	private void onBackPressed() {

		// Back only resets the menu selection; navigation itself is left to the activity, since
		// the key listener does not consume the event.
		MainActivity.selectedItem = 0;
	}

	/**
	 * Handles the wallet reply. On "success" each field that is present updates its text and bar,
	 * and absent fields leave the screen as it was. On any other status the server message is
	 * shown in a dialog, and nothing is shown if the reply has no message. Malformed JSON shows
	 * the generic error dialog, as does a figure that is not a whole number.
	 */
	private void parseJSONResponse(String response){

		try {

			JSONObject jsonObj = new JSONObject(response);

			// A reply without "status" throws JSONException and ends in the generic error dialog.
			if (jsonObj.getString("status").equals("success")) {

				if (jsonObj.has("total_credit")) {

					// The balance and action bar are updated before parsing, so a total that is
					// not a whole number still shows in the action bar while the bars stay
					// unchanged.
					Utils.balance = jsonObj.getString("total_credit");
					MainActivity.setActionBarBalance(getActivity());

					// Commas are stripped before parsing, so "1,250" becomes 1250 and is the max
					// of every bar; total_credit is handled first so that the max is set before
					// any progress.
					int intBalance = Integer.parseInt(Utils.balance.replace(",", ""));
					progressBarWelcomePoint.setMax(intBalance);
					progressBarYourPoint.setMax(intBalance);
					progressBarFriendsPoint.setMax(intBalance);
					progressBarApplicationPoint.setMax(intBalance);
					progressBarBankPoint.setMax(intBalance);
					progressBarPendingPoint.setMax(intBalance);
					progressBarRefPoint.setMax(intBalance);
				}

				if (jsonObj.has("welcome_coin")) {
					// The text keeps the server string with its commas, while the bar gets the
					// stripped number; a progress above the max is clamped, so 1500 against a max
					// of 1250 shows a full bar.
					txtWelcomePoints.setText(jsonObj.getString("welcome_coin"));
					// A decimal such as "12.5" throws NumberFormatException; fields already
					// applied above stay on screen, and the rest are skipped.
					int intWelcome = Integer.parseInt(jsonObj.getString("welcome_coin").replace(",", ""));
					progressBarWelcomePoint.setProgress(intWelcome);
				}

				if (jsonObj.has("my_credit")) {
					txtYourPoints.setText(jsonObj.getString("my_credit"));
					int intYour = Integer.parseInt(jsonObj.getString("my_credit").replace(",", ""));
					progressBarYourPoint.setProgress(intYour);
				}

				if (jsonObj.has("referral_credit")) {
					txtRefPoints.setText(jsonObj.getString("referral_credit"));
					int intRef = Integer.parseInt(jsonObj.getString("referral_credit").replace(",", ""));
					progressBarRefPoint.setProgress(intRef);
				}

				if (jsonObj.has("friend_credit")) {
					txtFriendsPoints.setText(jsonObj.getString("friend_credit"));
					int intFriend = Integer.parseInt(jsonObj.getString("friend_credit").replace(",", ""));
					progressBarFriendsPoint.setProgress(intFriend);
				}

				if (jsonObj.has("install_credit")) {
					txtAppPoints.setText(jsonObj.getString("install_credit"));
					int intInstalled = Integer.parseInt(jsonObj.getString("install_credit").replace(",", ""));
					progressBarApplicationPoint.setProgress(intInstalled);
				}

				if (jsonObj.has("total_withdrawal")) {
					txtBankPoints.setText(jsonObj.getString("total_withdrawal"));
					int intWithdrawal = Integer.parseInt(jsonObj.getString("total_withdrawal").replace(",", ""));
					progressBarBankPoint.setProgress(intWithdrawal);
				}

				if (jsonObj.has("pending_withdrawal")) {
					txtPendingPoints.setText(jsonObj.getString("pending_withdrawal"));
					int intPending = Integer.parseInt(jsonObj.getString("pending_withdrawal").replace(",", ""));
					progressBarPendingPoint.setProgress(intPending);
				}
				// On success the optional message appears briefly as a toast, not as a dialog.
				if (jsonObj.has("message")) {
					Toast.makeText(getActivity(), jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
				}

			} else if (jsonObj.getString("status").equals("fail")) {

				if (jsonObj.has("message")) {
					Utils.showErrorDialog(getActivity(), "Response From Server", jsonObj.getString("message"));
				}
			} else {
				if (jsonObj.has("message")) {
					Utils.showErrorDialog(getActivity(), "Response From Server", jsonObj.getString("message"));
				}
			}
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
			// Malformed replies and non-numeric figures share one generic dialog.
			Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
		}
	}

	//called wallet api
	private void getWallet(String apiPath){

		// Translucent theme with a transparent background and no title, so only the custom
		// progress layout shows; whether it can be cancelled depends on Utils.isDialogCancelable.
		final Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.custom_progress_dialog);
		progressDialog.setCancelable(Utils.isDialogCancelable);

		if(progressDialog.getWindow() != null) {
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}

		progressDialog.show();

		TextView txtPleaseWait = progressDialog.findViewById(R.id.txtPleaseWait);
		txtPleaseWait.setTypeface(Utils.font, Typeface.BOLD);

		StringRequest strReq = new StringRequest(Request.Method.POST, apiPath,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The dialog is closed before parsing, so an error dialog from the parser
						// is not covered by it.
						progressDialog.dismiss();
						parseJSONResponse(response);
					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						progressDialog.dismiss();
						// Timeouts, server errors and lost connections all end here with the
						// generic error dialog, after any retries.
						Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
					}
				}){

			@Override
			protected Map<String, String> getParams() {
				// The server receives the user id as a form field, which matches the body type
				// declared below.
				Map<String, String> params = new HashMap<>();
				params.put("user_id", Utils.userId);
				return params;
			}

			@Override
			public String getBodyContentType() {
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}
		};

		// With Volley's defaults of one retry and a backoff multiplier of 1, the first attempt
		// waits 30000 ms and the retry waits 60000 ms, so a dead server can take about 90 seconds
		// to report.
		int socketTimeout = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		strReq.setRetryPolicy(policy);
		// The fragment itself is the tag that onDestroy uses to cancel outstanding requests.
		strReq.setTag(this);

		// The request queue is made once per fragment and stopped when the fragment is destroyed.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getActivity());
		}
		// Volley delivers both callbacks on the main thread, so the handlers may touch views
		// directly.
		requestQueue.add(strReq);
	}
}
