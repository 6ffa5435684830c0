/*
 * Executes the fragment's shared provider on a worker thread, dismisses the progress dialog on the
 * UI thread, and posts the provider's response to the activity's UI handler.
 */
package app.quanera;

import android.app.ProgressDialog;
import android.os.Message;

import com.mirora.protocol.StatusResponse;

/**
 * 结果集搜索的任务
 */
class ResultLoadRunnable implements Runnable {
	final KeywordSearchFragment fragment;
	final ProgressDialog dialog;

	ResultLoadRunnable(KeywordSearchFragment fragment, ProgressDialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	public void run() {
		fragment.provider.execute();
		StatusResponse response = fragment.provider.getResponse();
		fragment.activity.runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		});
		Message msg = new Message();
		msg.what = 3;
		msg.arg1 = fragment.getId();
		// handleMessage passes Snapshot results to the collect page only when arg2 holds this id.
		msg.arg2 = R.id.PoiListContainer;
		msg.obj = response;
		fragment.activity.getUiHandler().sendMessage(msg);
	}
}
