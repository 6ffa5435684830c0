/*
 * Extends a ListView so that a header at the top and a footer at the bottom can be dragged into
 * view to request a refresh or a further load. Both views start hidden by a negative top padding.
 * onTouchEvent measures the vertical drag from one shared start Y and moves each side through
 * IDLE, PULL, RELEASE and LOADING. applyState turns the stored states into padding and, for the
 * footer, into arrow, text and progress visibility. Letting go in RELEASE sets LOADING and calls
 * the OnRefreshListener, and the caller then calls completeRefresh to hide the view again.
 */
package app.ui.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.R;
import app.map.home.MapHomeActivity;

public class PullRefreshListView extends ListView {

	private View headerView;
	private View footerView;
	/**
	 * These are looked up only when the footer is added with pulling enabled, and stay null
	 * otherwise.
	 */
	private ImageView footerArrow;
	private TextView footerText;
	private ProgressBar footerProgress;

	/**
	 * True from the moment a gesture reaches the list edge until the finger is lifted; while true,
	 * touchStartY is the origin of the drag distance.
	 */
	private boolean headerPulling = false;
	private boolean footerPulling = false;

	/**
	 * Measured heights: a view is hidden by a top padding of minus this height, and a drag must
	 * reach this distance to enter RELEASE.
	 */
	private int headerHeight = 0;
	private int footerHeight = 0;
	private boolean headerEnabled = false;
	private boolean footerEnabled = false;
	/**
	 * When set, the footer's PULL text reads no more instead of the pull-up prompt.
	 */
	private boolean hasNoMore = false;

	// set while the footer was added without pull-to-load support
	private boolean footerSuppressed = true;

	/**
	 * Shared by header and footer; both are set from the same event, so when the whole list fits
	 * on screen both drags start from the same Y.
	 */
	private int touchStartY;

	private int headerState = STATE_IDLE;
	private int footerState = STATE_IDLE;

	public static final int STATE_NONE = -1;
	public static final int STATE_RELEASE = 0;
	public static final int STATE_PULL = 1;
	public static final int STATE_LOADING = 2;
	public static final int STATE_IDLE = 3;

	public PullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This replaces the field initializer's 100, which runs before this body, so a drag of up
		// to a screen height still moves the views.
		pullLimit = MapHomeActivity.screenHeight;
	}

	@Override
	public void addHeaderView(View v) {
		addHeader(v, true);
	}

	/**
	 * fullView decides whether the header can be pulled; only then is it hidden by a top padding
	 * of minus its measured height, otherwise it stays fully visible.
	 */
	public void addHeader(View v, boolean fullView) {

		headerView = v;
		headerEnabled = fullView;
		super.addHeaderView(headerView);
		measureView(headerView);
		headerView.measure(0, 0);
		headerHeight = headerView.getMeasuredHeight();
		headerView.setPadding(0, 0, 0, 0);
		if (headerEnabled) {
			headerView.setPadding(0, -1 * headerHeight, 0, 0);
		}
		headerView.invalidate();

	}

	@Override
	public void addFooterView(View v) {
		addFooter(v, true);
	}

	/**
	 * enabled also sets footerSuppressed to its negation, so a footer added with false is never
	 * dragged and applyState leaves its look alone.
	 */
	public void addFooter(View v, boolean enabled) {

		footerView = v;
		footerEnabled = enabled;
		footerSuppressed = !enabled;
		super.addFooterView(footerView);
		measureView(footerView);
		// Padding is zeroed before measuring so that the stored height is the content's own height
		// and not one shrunk by earlier padding.
		footerView.setPadding(0, 0, 0, 0);
		footerView.measure(0, 0);
		footerHeight = footerView.getMeasuredHeight();
		footerView.setPadding(0, 0, 0, 0);
		if (footerEnabled) {
			footerView.setPadding(0, -1 * footerHeight, 0, 0);

			footerArrow = (ImageView) footerView
					.findViewById(R.id.pulldown_footer_image);
			footerText = (TextView) footerView
					.findViewById(R.id.pulldown_footer_text);
			footerProgress = (ProgressBar) footerView
					.findViewById(R.id.pulldown_footer_loading);

			// Tapping the footer starts a load just as a completed drag would, but not while one
			// is already running.
			footerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (footerState != STATE_LOADING) {
						setState(false, STATE_LOADING);
						fireRefresh(false);
					}
				}
			});
		}

		footerView.invalidate();

	}

	// maximum drag distance that still moves the header or footer
	int pullLimit = 100;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {

		// A drag can start only when the first item (for the header) or the last item (for the
		// footer) is visible.
		case MotionEvent.ACTION_DOWN:

			if (headerEnabled) {
				if (getFirstVisiblePosition() == 0 && !headerPulling) {

					touchStartY = (int) ev.getY();
					headerPulling = true;
				}

			}

			if (footerEnabled) {
				if (getLastVisiblePosition() == (getCount() - 1)
						&& !footerPulling && !footerSuppressed) {

					touchStartY = (int) ev.getY();
					footerPulling = true;
				}

			}
			break;
		case MotionEvent.ACTION_UP:

			if (headerEnabled && headerPulling) {

				if (headerState == STATE_LOADING) {

				} else if (headerState == STATE_IDLE) {

				}

				if (headerState == STATE_PULL) {

					headerState = STATE_IDLE;
					applyState();
				}

				// Only a release past the header height starts loading; a release in PULL
				// returns to IDLE and hides the header.
				if (headerState == STATE_RELEASE) {
					// loading

					headerState = STATE_LOADING;
					applyState();
					fireRefresh(true);

				}

				// Clearing the flag lets the next gesture pick a new start Y.
				headerPulling = false;
			}

			if (footerEnabled && footerPulling && !footerSuppressed) {

				if (footerState == STATE_LOADING) {

				} else if (footerState == STATE_IDLE) {

				}

				// A footer released in PULL keeps that state and is only redrawn; it is not
				// hidden.
				if (footerState == STATE_PULL) {

					applyState();
				}

				if (footerState == STATE_RELEASE) {
					// loading

					footerState = STATE_LOADING;
					applyState();
					fireRefresh(false);

				}

				footerPulling = false;

			}

			break;
		case MotionEvent.ACTION_MOVE:

			int newY = (int) ev.getY();

			// If the list reaches the top during a move, pulling starts here, so the distance is
			// measured from where the top was reached, not from the original touch.
			if ((headerEnabled) && (getFirstVisiblePosition() == 0)
					&& (!headerPulling)) {

				touchStartY = newY;
				headerPulling = true;
			}

			if ((footerEnabled)
					&& (getLastVisiblePosition() == (getCount() - 1))
					&& (!footerPulling) && !footerSuppressed) {

				touchStartY = newY;
				footerPulling = true;

			}

			// The header follows only a downward drag d = newY - touchStartY with 0 < d <
			// pullLimit, and not while loading.
			if ((headerEnabled) && (headerState != STATE_LOADING) && headerPulling
					&& newY > 0 && (newY - touchStartY) > 0
					&& (newY - touchStartY) < this.pullLimit) {

				if (headerView == null) {

				} else {

					// The checks run in order: from IDLE with d above headerHeight, one event
					// gives PULL and the next gives RELEASE.
					if (headerState == STATE_RELEASE) {
						if ((newY - touchStartY) < headerHeight
								&& (newY - touchStartY) > 0) {
							headerState = STATE_PULL;
							applyState();
						} else if ((newY - touchStartY) <= 0) {
							headerState = STATE_IDLE;
							applyState();

						}
					}

					if (headerState == STATE_PULL) {
						if ((newY - touchStartY) >= headerHeight) {
							headerState = STATE_RELEASE;
							applyState();
						} else if ((newY - touchStartY) <= 0) {
							headerState = STATE_IDLE;
							applyState();

						}
					}

					if (headerState == STATE_IDLE) {
						if ((newY - touchStartY) > 0) {

							headerState = STATE_PULL;
							applyState();

						}
					}

					if (headerState == STATE_PULL) {
						// Any drag past the header's own height becomes extra top padding,
						// overriding the zero that applyState just set; with headerHeight 60, d =
						// 90 gives padding 30, while d = 40 gives 0.
						int toPad = (newY - touchStartY - headerHeight);
						headerView.setPadding(0, toPad > 0 ? toPad : 0, 0, 0);
						headerView.invalidate();

					} else if (headerState == STATE_RELEASE) {
						int toPad = (newY - touchStartY - headerHeight);
						headerView.setPadding(0, toPad > 0 ? toPad : 0, 0, 0);
						headerView.invalidate();

					}

				}
			}

			// The footer mirrors the header for an upward drag, so d is negative and must lie
			// between -pullLimit and 0.
			if ((footerEnabled) && (footerState != STATE_LOADING) && footerPulling
					&& newY > 0 && (newY - touchStartY) < 0
					&& (newY - touchStartY) > -this.pullLimit) {

				if (footerView == null) {

				} else if (!footerSuppressed) {

					if (footerState == STATE_RELEASE) {
						if ((newY - touchStartY) > -footerHeight
								&& (newY - touchStartY) < 0) {
							footerState = STATE_PULL;
							applyState();
						} else if ((newY - touchStartY) >= 0) {
							footerState = STATE_IDLE;
							applyState();

						}
					}

					if (footerState == STATE_PULL) {
						// Reaching minus the footer height enters RELEASE, for example d = -50
						// with a 50-pixel footer.
						if ((newY - touchStartY) <= -footerHeight) {
							footerState = STATE_RELEASE;
							applyState();
						} else if ((newY - touchStartY) >= 0) {
							footerState = STATE_IDLE;
							applyState();

						}
					}

					if (footerState == STATE_IDLE) {
						if ((newY - touchStartY) < 0) {

							footerState = STATE_PULL;
							applyState();

						}
					}

					if (footerState == STATE_PULL) {
						// Bottom padding grows by how far the drag passes the footer height:
						// footerHeight 50 and d = -80 give -(-80 + 50) = 30.
						int toPad = -(newY - touchStartY + footerHeight);
						footerView.setPadding(0, 0, 0, toPad > 0 ? toPad : 0);
						footerView.invalidate();

					} else if (footerState == STATE_RELEASE) {
						int toPad = -(newY - touchStartY + footerHeight);
						footerView.setPadding(0, 0, 0, toPad > 0 ? toPad : 0);
						footerView.invalidate();

					}

				}
			}

			break;
		}
		// Every event also goes on to ListView, so the list still scrolls while a view is pulled.
		return super.onTouchEvent(ev);
	}

	/**
	 * Forces a state from outside; this does not call the refresh listener.
	 */
	public void setState(boolean header, int state) {

		if (header) {
			this.headerState = state;
		} else {
			this.footerState = state;
		}
		applyState();
	}

	/**
	 * Each call redraws both sides from their stored states, so a change to one side also
	 * reapplies the other.
	 */
	private void applyState() {

		if (headerView != null) {
			switch (headerState) {
			// RELEASE, PULL and LOADING show the header at its natural height.
			case STATE_RELEASE:

				headerView.setPadding(0, 0, 0, 0);
				headerView.invalidate();

				break;
			case STATE_PULL:

				headerView.setPadding(0, 0, 0, 0);
				headerView.invalidate();

				break;
			case STATE_LOADING:

				headerView.setPadding(0, 0, 0, 0);
				headerView.invalidate();

				break;
			case STATE_IDLE:

				headerView.setPadding(0, -1 * headerHeight, 0, 0);
				headerView.invalidate();
				break;
			default:

				headerView.setPadding(0, -1 * footerHeight, 0, 0);
				headerView.invalidate();
				break;

			}
		}

		if (footerView != null) {
			// A suppressed footer keeps the padding addFooter gave it.
			if (footerSuppressed) {
				return;
			}
			switch (footerState) {
			case STATE_RELEASE:

				// Labels change only when the text and progress bar were found in the footer
				// layout.
				if (footerText != null && footerProgress != null) {

					footerArrow.setVisibility(View.VISIBLE);
					// The arrow rotation restarts every time RELEASE is applied.
					Animation animation = AnimationUtils.loadAnimation(
							getContext(), R.anim.pulldown_footer_rotate);
					footerArrow.startAnimation(animation);

					footerText.setText(R.string.pulldown_footer_pull_up);

					footerProgress.setVisibility(View.INVISIBLE);
				}

				footerView.setPadding(0, 0, 0, 0);
				footerView.invalidate();

				break;
			case STATE_PULL:

				if (footerText != null && footerProgress != null) {
					footerArrow.setAnimation(null);

					footerArrow.setVisibility(View.VISIBLE);

					if (hasNoMore) {
						footerText.setText(R.string.pulldown_footer_no_more);
					} else {

						footerText.setText(R.string.pulldown_footer_pull_up);
					}

					footerProgress.setVisibility(View.INVISIBLE);
				}

				footerView.setPadding(0, 0, 0, 0);
				footerView.invalidate();

				break;
			case STATE_LOADING:

				if (footerText != null && footerProgress != null) {
					footerArrow.setAnimation(null);

					footerArrow.setVisibility(View.GONE);

					footerText.setText(R.string.pulldown_footer_loading);

					footerProgress.setVisibility(View.VISIBLE);
				}

				footerView.setPadding(0, 0, 0, 0);
				footerView.invalidate();

				break;
			case STATE_IDLE:

				// IDLE and any other value, such as STATE_NONE, hide the footer.
				footerView.setPadding(0, -1 * footerHeight, 0, 0);
				footerView.invalidate();
				break;
			default:

				footerView.setPadding(0, -1 * footerHeight, 0, 0);
				footerView.invalidate();
				break;

			}
		}

	}

	public interface OnStateChangeListener {
		public void onStateChange(boolean header, int state);
	}

	public interface OnRefreshListener {
		public void onRefresh(boolean header);
	}

	public interface PullController {
		public void attach(boolean header, OnStateChangeListener listener);

		public boolean canPull(boolean header);
	}

	/**
	 * Receives true for a header refresh and false for a footer load; with no listener, nothing is
	 * called and the view stays in LOADING until completeRefresh.
	 */
	public OnRefreshListener refreshListener;

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}

	/**
	 * Called when the requested load ends; ending a footer load also clears the no-more flag.
	 */
	public void completeRefresh(boolean header) {
		if (header) {
			headerState = STATE_IDLE;
		} else {

			footerState = STATE_IDLE;

			hasNoMore = false;
		}
		applyState();
	}

	private void fireRefresh(boolean header) {

		if (refreshListener != null) {
			refreshListener.onRefresh(header);
		}

	}

	/**
	 * Builds measure specs from the child's layout params, defaulting to match-parent width and
	 * wrap-content height; a positive layout height is measured exactly, any other height
	 * unconstrained.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void setHeaderEnabled(boolean enabled) {
		this.headerEnabled = enabled;
	}

	/**
	 * Enabling puts the footer straight into PULL, so it shows at full height without a drag;
	 * disabling hides it. footerSuppressed is left as it is.
	 */
	public void setFooterEnabled(boolean enabled) {
		this.footerEnabled = enabled;
		if (enabled) {
			this.footerState = STATE_PULL;
			applyState();
		} else {
			this.footerState = STATE_IDLE;
			hasNoMore = false;
			applyState();
		}
	}

	public boolean isFooterEnabled() {
		return footerEnabled;
	}

	public int getState(boolean header) {
		if (header) {
			return headerState;
		} else {
			return footerState;
		}
	}

	public View getPullView(boolean header) {
		if (header) {
			return headerView;
		} else {
			return footerView;
		}
	}

	/**
	 * True also enables and shows the footer so the no-more text appears at once; false only
	 * clears the flag.
	 */
	public void setNoMore(boolean noMore) {
		hasNoMore = noMore;
		if (hasNoMore) {

			setFooterEnabled(true);
		}
	}
}
