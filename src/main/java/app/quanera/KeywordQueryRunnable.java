/*
 * Runs the nearby keyword search on a worker thread for the search fragment. It dismisses the
 * progress dialog on the UI thread, then posts the executed query to the activity's UI handler.
 */
package app.quanera;

import android.app.ProgressDialog;
import android.os.Message;

import com.mirora.busline.BuslineQuery;

/**
 * BusQuery搜索的任务
 */
class KeywordQueryRunnable implements Runnable {
	final KeywordSearchFragment fragment;
	final String query;
	final ProgressDialog dialog;

	KeywordQueryRunnable(KeywordSearchFragment fragment, String query, ProgressDialog dialog) {
		this.fragment = fragment;
		this.query = query;
		this.dialog = dialog;
	}

	public void run() {
		BuslineQuery busquery = new BuslineQuery(fragment.activity);
		busquery.configure(query, 0, 20, R.id.TurnPageContainer);
		// Category "4" sends the result in handleMessage to the segment check and the turn page;
		// no origin is set here, unlike the bus task.
		busquery.setCategory("4");
		busquery.setRequestType(fragment.activity.getMapView().getZoomLevel());
		busquery.execute();
		fragment.activity.runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		});
		Message msg = new Message();
		msg.what = 5;
		msg.arg1 = fragment.getId();
		msg.obj = busquery;
		fragment.activity.getUiHandler().sendMessage(msg);
	}
}
