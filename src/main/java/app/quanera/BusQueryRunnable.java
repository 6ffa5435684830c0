/*
 * Runs a bus search on a worker thread for the search fragment in route mode. It then dismisses
 * the progress dialog on the UI thread and posts the executed query to the activity's UI handler.
 */
package app.quanera;

import android.app.ProgressDialog;
import android.os.Message;

import com.mirora.busline.BuslineQuery;

/**
 * BusQuery搜索的任务
 */
class BusQueryRunnable implements Runnable {
	final KeywordSearchFragment fragment;
	final String query;
	final ProgressDialog dialog;

	BusQueryRunnable(KeywordSearchFragment fragment, String query, ProgressDialog dialog) {
		this.fragment = fragment;
		this.query = query;
		this.dialog = dialog;
	}

	public void run() {
		BuslineQuery busquery = new BuslineQuery(fragment.activity);
		busquery.configure(query, 0, 20, R.id.SearchResultContainer);
		busquery.setCategory("3");
		// Unlike the nearby keyword task, this query is anchored at the map's current center.
		busquery.setOrigin(fragment.activity.getMapView().getCenter());
		busquery.setRequestType(fragment.activity.getMapView().getZoomLevel());
		busquery.execute();
		fragment.activity.runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		});
		Message msg = new Message();
		msg.what = 6;
		msg.arg1 = fragment.getId();
		// The receiver tells this result apart by its category "3", not by msg.what.
		msg.obj = busquery;
		fragment.activity.getUiHandler().sendMessage(msg);
	}
}
