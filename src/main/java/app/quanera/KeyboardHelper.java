/*
 * Shows and hides the soft keyboard for an activity, either at once or through a handler bound to
 * the main looper, so posted work runs on the UI thread. The delayed show paths wait 200 ms. Each
 * direction reuses a single task object, so a newer call retargets any post of that task that is
 * still pending.
 */
package app.quanera;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {

	Activity activity;
	InputMethodManager inputManager;
	Handler handler;

	/**
	 * One shared instance: posting it twice queues two runs, and both use whichever target was set
	 * last.
	 */
	private ShowKeyboardTask showKeyboardTask = new ShowKeyboardTask();
	private HideKeyboardTask hideKeyboardTask = new HideKeyboardTask();

	public KeyboardHelper(Activity activity) {
		this.activity = activity;
		this.inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.handler = new Handler(activity.getMainLooper());
	}

	public void showKeyboard(View target) {
		if (target == null) {
			return;
		}
		target.requestFocus();
		inputManager.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
	}

	public void requestKeyboard(View target) {
		showKeyboardDelayed(target);
	}

	public void showKeyboardDelayed(View target) {
		if (target == null) {
			return;
		}
		showKeyboardTask.target = target;
		handler.postDelayed(showKeyboardTask, 200);
	}

	public void requestCurrentKeyboard() {
		showCurrentKeyboardDelayed();
	}

	public void showCurrentKeyboardDelayed() {
		// Uses the view that holds focus at call time, not when the task runs; with no focused
		// view nothing is posted.
		View target = activity.getCurrentFocus();
		if (target != null) {
			showKeyboardTask.target = target;
			handler.postDelayed(showKeyboardTask, 200);
		}
	}

	public void clearAndHideKeyboard() {
		hideCurrentKeyboard(true);
	}

	/**
	 * clearAndHideKeyboard passes true here; with false the view keeps its focus and only the
	 * keyboard goes away.
	 */
	public void hideCurrentKeyboard(boolean clearFocusOnHide) {
		View target = activity.getCurrentFocus();
		if (target != null) {
			if (clearFocusOnHide) {
				target.clearFocus();
			}
			inputManager.hideSoftInputFromWindow(target.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void hideCurrentKeyboardNow() {
		View target = activity.getCurrentFocus();
		if (target != null) {
			hideKeyboardTask.target = target;
			// Runs on the next main-loop pass rather than inline, so it can be called from any
			// thread.
			handler.post(hideKeyboardTask);
		}
	}

	public void hideKeyboard(View target) {
		if (target == null) {
			return;
		}
		target.clearFocus();
		// Passes HIDE_NOT_ALWAYS as the hide flag, like the other hide paths.
		inputManager.hideSoftInputFromWindow(target.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void hideKeyboardNow(View target) {
		if (target == null) {
			return;
		}
		hideKeyboardTask.target = target;
		handler.post(hideKeyboardTask);
	}

	private class ShowKeyboardTask implements Runnable {

		View target;

		public void run() {
			// target is null only if the task runs before any show call has set it.
			if (target != null) {
				target.requestFocus();
				inputManager.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	private class HideKeyboardTask implements Runnable {

		View target;

		public void run() {
			if (target != null) {
				target.clearFocus();
				inputManager.hideSoftInputFromWindow(target.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
}
