/*
 * Waits for an order to be taken: a countdown shows the time left as mm:ss while MyRunnable asks
 * the server through CheckOrder every 3 seconds. The handler, checkStateOfOrder and the
 * handlerRemoved flag are shared by the poll loop, the cancel button, the task callbacks and the
 * lifecycle methods. Each path that stops polling removes the callback, and all of them except the
 * countdown's end also set the flag. A successful check moves on to PreOrdersScreen or
 * SuccessfulOrderScreen, a successful cancel moves to StartOrderScreen, and a countdown that runs
 * out shows the unsuccessful-order text with a back-home link.
 */
package hu.melvono.itaxiku.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hu.melvono.itaxiku.MainActivity;
import hu.melvono.itaxiku.R;
import hu.melvono.itaxiku.asynctasks.CancelOrderFromUnder;
import hu.melvono.itaxiku.asynctasks.CheckOrder;
import hu.melvono.itaxiku.asynctasks.CloseOrderAfterUnder;
import hu.melvono.itaxiku.models.DataBaseHelper;
import hu.melvono.itaxiku.models.OrderDetails;
import hu.melvono.itaxiku.util.Blank;
import hu.melvono.itaxiku.util.OnTaskExecutedListenerCancel;
import hu.melvono.itaxiku.util.SpecLogger;
import hu.melvono.itaxiu.interfaces.OnTaskExecutedListener;

@SuppressLint("NewApi")
public class UnderProgressScreen extends BaseFragment implements
		OnTaskExecutedListener, OnTaskExecutedListenerCancel {

	private View mainView;
	private TextView timer, info;
	private CountDownTimer countDownTimer;
	private TextView backtohome;
	private TextView cancelorder;
	private SpecLogger logger = new SpecLogger(getClass().getSimpleName());
	/**
	 * Set once polling is stopped by cancel, success or destroy; a failed cancel resets it and
	 * restarts polling.
	 */
	private boolean handlerRemoved = false;
	/**
	 * Used only to number the log lines, starting at 1.
	 */
	int checkCount = 1;

	private Handler handler;
	private Runnable checkStateOfOrder;

	/**
	 * Seconds become milliseconds here, e.g. 90 is stored as 90000, next to the order id that the
	 * countdown and preorder activation read back.
	 */
	public static UnderProgressScreen newInstance(
			int intervall_of_countdown_in_sec, String orderid) {
		UnderProgressScreen fragment = new UnderProgressScreen();
		Bundle args = new Bundle();
		args.putInt("time", intervall_of_countdown_in_sec * 1000);
		args.putString("orderid", orderid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mainView = inflater.inflate(R.layout.fragment_order_under_progress,
				container, false);

		timer = (TextView) mainView.findViewById(R.id.countdown_timer);
		info = (TextView) mainView.findViewById(R.id.order_progress_text);

		MainActivity.actionBar.removeAllActions();
		MainActivity.actionBar.addAction(new Blank());
		MainActivity.actionBar.setHomeAction(new Blank());
		// The sliding menu stays off while waiting; back-home and a successful cancel turn it back
		// on.
		MainActivity.sm.setSlidingEnabled(false);

		backtohome = (TextView) mainView.findViewById(R.id.backtohome);
		backtohome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderDetails.preorder = false;
				MainActivity.sm.setSlidingEnabled(true);

				FragmentManager fm = getActivity()
						.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				StartOrderScreen fragment = new StartOrderScreen();
				ft.replace(R.id.fragment_container, fragment,
						"STARTORDERSCREEN");
				ft.addToBackStack("StartOrderScreen");
				ft.commit();
			}
		});

		cancelorder = (TextView) mainView.findViewById(R.id.cancelorder);
		cancelorder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping polling first and raising the flag makes onTaskExecuted ignore a check
				// already running while the cancel request is out.
				if (handlerRemoved == false) {
					handler.removeCallbacks(checkStateOfOrder);
					handlerRemoved = true;
				}

				new CancelOrderFromUnder(getActivity(),
						UnderProgressScreen.this).execute();
			}
		});

		handler = new Handler();
		checkStateOfOrder = new MyRunnable(UnderProgressScreen.this);
		// The first check runs at once through post; each run then schedules the next.
		handler.post(checkStateOfOrder);

		startCountDown();

		return mainView;
	}

	private void startCountDown() {
		countDownTimer = new CountDownTimer(getArguments().getInt("time"),
				1000) {

			private long actualLong;

			@Override
			public void onTick(long l) {
				timer.setText(timeConvert(l));
				// Holds the remaining milliseconds from the last tick and stays 0 if no tick
				// happened.
				actualLong = l;
			}

			@Override
			public void onFinish() {
				timer.setText("00:00");
				info.setText(getString(R.string.unsuccessful_order_info));
				cancelorder.setVisibility(View.GONE);
				backtohome.setVisibility(View.VISIBLE);
				// Polling stops here without raising handlerRemoved.
				handler.removeCallbacks(checkStateOfOrder);
				logger.showLog("actual " + actualLong);
				// E.g. a last tick with 900 ms left starts CloseOrderAfterUnder, while one with
				// 2500 ms left does not.
				if(actualLong < 2000){
					// 2000 ms == 2 sec
					new CloseOrderAfterUnder(getActivity()).execute();
				}
			}
		}.start();

	}

	/**
	 * Milliseconds become mm:ss with both parts zero-padded, e.g. 125000 gives "02:05"; minutes
	 * wrap at 60, so 3660000 gives "01:00".
	 */
	private String timeConvert(long l) {
		String timeStr = "";
		String sec = String.valueOf(l / 1000 % 60);
		String min = String.valueOf(l / (1000 * 60) % 60);

		if (min.length() == 1) {
			min = "0" + min;
		}
		if (sec.length() == 1) {
			sec = "0" + sec;
		}
		timeStr = min + ":" + sec;
		return timeStr;
	}

	// The countdown belongs to the view, which onCreateView builds again with a new one.
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		countDownTimer.cancel();
	}

	public void onDestroy() {
		super.onDestroy();
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if (handlerRemoved == false) {
			handler.removeCallbacks(checkStateOfOrder);
			handlerRemoved = true;
		}
	}

	@Override
	public void onTaskExecuted(boolean success) {
		// A check still running when the order was handled, cancelled or the screen left
		// reports nothing more.
		if (success && !handlerRemoved) {

			FragmentManager fm = getActivity()
					.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// The timer and polling stop and the flag is raised before navigating, so later check
			// results are ignored.
			countDownTimer.cancel();
			handler.removeCallbacks(checkStateOfOrder);
			handlerRemoved = true;
			
			if(OrderDetails.preorder){
				logger.showLog("Listener: Sikeres előrendelés");

				DataBaseHelper db = new DataBaseHelper(getActivity());
				// For a preorder the order is marked active in the local database under the
				// "orderid" argument before PreOrdersScreen opens.
				db.activateOrder(getArguments().getString("orderid"));
				
				OrderDetails.preorder = false;
				
				PreOrdersScreen fragment = new PreOrdersScreen();
				ft.replace(R.id.fragment_container, fragment,
						"PreOrdersScreen");
				ft.addToBackStack("PreOrdersScreen");
				// commitAllowingStateLoss lets the transaction go through even when the result
				// arrives after the activity saved its state, where commit would throw
				// IllegalStateException.
				ft.commitAllowingStateLoss();	
			} else {
				OrderDetails.preorder = false;

				SuccessfulOrderScreen fragment = new SuccessfulOrderScreen();
				ft.replace(R.id.fragment_container, fragment,
						"SuccessfulOrderScreen");
				ft.addToBackStack("SuccessfulOrderScreen");
				ft.commitAllowingStateLoss();
			}
		}
	}

	private class MyRunnable implements Runnable {
		OnTaskExecutedListener listener;

		public MyRunnable(OnTaskExecutedListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			try {

				// executeOnExecutor exists from API 11, so older platforms fall back to execute.
				if (Build.VERSION.SDK_INT >= 11) {
					new CheckOrder(getActivity(), listener)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new CheckOrder(getActivity(), listener)
							.execute();
				}

				logger.showLog("Check State of Order #" + checkCount
						+ ". occasion.");
				checkCount++;

				// The next run is posted before the flag is read; if polling was stopped, that
				// post is removed again and the loop ends.
				handler.postDelayed(this, 3000);

				if (handlerRemoved == true) {
					handler.removeCallbacks(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTaskExecutedListenerCancel(boolean success) {
		// A failed cancel leaves the order live: the screen stays and polling goes on.
		if (!success) {
			handlerRemoved = false;
			handler.post(checkStateOfOrder);
			return;
		}
		// After a successful cancel, sliding is re-enabled and the app returns to StartOrderScreen
		// with a plain commit.
		MainActivity.sm.setSlidingEnabled(true);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		StartOrderScreen fragment = new StartOrderScreen();
		ft.replace(R.id.fragment_container, fragment, "STARTORDERSCREEN");
		ft.addToBackStack("StartOrderScreen");
		ft.commit();
	}
}
