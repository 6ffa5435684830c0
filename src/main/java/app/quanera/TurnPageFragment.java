/*
 * Lists bus lines returned by a search and pages in more of them when the footer is pulled.
 * onSearchResult either replaces the list or, when the query reports isFiltered, appends its
 * segments, and it enables the footer while fewer lines are loaded than the result's total. A
 * footer pull runs loadMore on a new thread; loadMore repeats the last query's settings from the
 * current list size and posts the new query back to onSearchResult on the UI thread. Tapping a row
 * hands that line, its position and the query keyword to the activity's feedback page and shows
 * the bus line container.
 */
package app.quanera;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.map.home.MapHomeActivity;
import app.ui.pullrefresh.PullRefreshListView;

import com.mirora.busline.BuslineQuery;
import com.mirora.busline.BuslineResult;

import java.util.ArrayList;
import java.util.List;

public class TurnPageFragment extends BaseFragment {

	private PullRefreshListView refreshListView;

	private BusLineAdapter adapter = null;

	private List<BuslineResult.Segment> busLines = new ArrayList<BuslineResult.Segment>();

	private BuslineQuery pendingRequest;
	
	private TextView hintView = null;
	
	public static final String TURNPAGE_KEY = "BUSLINE_TURNPAGE";

	/* 用来显示 下一页 */
	private View footerView = null;

	/**
	 * Integer.MAX_VALUE marks no selection because no row position can equal it; it is reset
	 * whenever the list is replaced.
	 */
	int selectedPosition = Integer.MAX_VALUE;

	/* 列表未填满一屏时自动加载更多 */
	private Runnable loadMoreRunnable = new Runnable() {
		// Clicks only while the first row is visible and the last visible position is at least
		// getCount() minus 2; with 10 counted positions, that means position 8 or later.
		public void run() {
			if (refreshListView.getLastVisiblePosition() >= refreshListView
					.getCount() -  2
					&& refreshListView.getFirstVisiblePosition() == 0) {
				refreshListView.getPullView(false).performClick();
			}
		}
	};

	/* 滚到顶部 */
	private Runnable scrollToTopRunnable = new Runnable() {
		public void run() {
			refreshListView.setSelectionFromTop(0, 0);
		}
	};

	public TurnPageFragment(MapHomeActivity mapHomeActivity) {
		super(mapHomeActivity);
	}
	
	BuslineResult lastResult;

	public List<BuslineResult.Segment> getBusLines() {
		return busLines;
	}

	@Override
	public void setup(Bundle savedInstanceState) {
		super.setup(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = this.inflater.inflate(R.layout.turnpage, container, false);
		initViews();
		bindListeners();

		adapter = new BusLineAdapter();
		refreshListView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onEnter() {
		super.onEnter();
		
		// The hint uses the keyword and lastResult's total. setBusLines clears pendingRequest, so
		// a directly supplied list shows no hint.
		if (pendingRequest != null && !TextUtils.isEmpty(pendingRequest.getKeyword())) {
			backButton.setText(getString(R.string.back_to_map));
			hintView.setText(getString(R.string.bus_line_result, pendingRequest.getKeyword(), lastResult.getTotal()));
			hintView.setVisibility(View.VISIBLE);
		} else {
			backButton.setText(getString(R.string.back_to_map));
			hintView.setVisibility(View.GONE);
		}

		// While the footer is enabled, a load check runs a second later; on a resumed entry the
		// list also scrolls back to the top after 300 ms.
		if (refreshListView.isFooterEnabled()) {
			activity.getUiHandler().postDelayed(loadMoreRunnable, 1000);
		}
		if (resumed) {
			activity.getUiHandler().postDelayed(scrollToTopRunnable, 300);
		}
	}


	@Override
	protected void initViews() {
		super.initViews();
		refreshListView = (PullRefreshListView) view
				.findViewById(R.id.list_view);
		// The footer is added here, before onCreateView calls setAdapter, which ListView requires
		// on older platform versions.
		footerView = inflater.inflate(R.layout.result_footer, null);
		refreshListView.addFooterView(footerView);
		hintView = (TextView) view.findViewById(R.id.hint_view);
	}

	@Override
	protected void bindListeners() {
		super.bindListeners();
		refreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> p, View v, int pos,
							long id) {
						// Positions at or past the data size, such as the footer row, are ignored.
						if (busLines == null || busLines.size() <= pos) {
							return;
						}
						selectedPosition = pos;
						activity.getFeedbackPage().setBusLine(busLines.get(pos), pos,
								pendingRequest == null ? null : pendingRequest.getKeyword());
						activity.showPage(R.id.BusLineContainer);
					}
				});
		refreshListView
				.setOnRefreshListener(new PullRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh(boolean isHeadered) {
						// Only a footer pull after at least one result starts loading. The work
						// goes to a new thread, and loadMore sends every view change back through
						// runOnUiThread.
						if (!isHeadered && lastResult != null) {
							new Thread(new Runnable() {
								public void run() {
									loadMore();
								}
							}).start();
						}
					}
				});

		refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (lastTouchedItem != null) {
					ItemHolder holder = (ItemHolder) lastTouchedItem.getTag();
					if (holder.position != selectedPosition) {
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/* 加载更多 */
	final void loadMore() {
		// Holding this object's lock keeps two background loads from running at once. Loading
		// stops once the list holds at least the reported total: with a total of 45 and 40 loaded,
		// one more request asks from 40 with 20, and once the remaining 5 arrive, 45 ≥ 45 stops
		// further requests.
		synchronized (this) {
			if (lastResult == null) {
				return;
			}
			if (busLines.size() >= lastResult.getTotal()) {
				return;
			}

			activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    refreshListView.setState(false, PullRefreshListView.STATE_LOADING);
                }
            });
			int requestType = pendingRequest.getRequestType();
			final BuslineQuery query = new BuslineQuery(context);
			query.configure(pendingRequest.getKeyword(),
					busLines.size(), 20, getId());
			query.setCategory(pendingRequest.getCategory());
			query.setOrigin(pendingRequest.getOrigin());
			query.setRequestType(requestType);
			query.execute();
			activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    onSearchResult(query);
                }
            });
		}
	}

	/* 设置要显示的公交线路列表 */
	public void setBusLines(List<BuslineResult.Segment> e) {
		// Replaces the list with a ready-made set of lines and drops the query and result, so
		// loadMore has nothing to continue and the footer stays off.
		refreshListView.completeRefresh(true);
		refreshListView.setFooterEnabled(false);
		pendingRequest = null;
		lastResult = null;
		busLines.clear();
		busLines.addAll(e);
		adapter.notifyDataSetChanged();
		selectedPosition = Integer.MAX_VALUE;
	}

	public void onSearchResult(BuslineQuery query) {
		refreshListView.completeRefresh(false);
		refreshListView.setFooterEnabled(false);
		pendingRequest = query;
		BuslineResult result = pendingRequest.getResult();
		// A null result keeps the previous lastResult, so totals and paging still refer to the
		// last non-null answer.
		if (result != null) {
			lastResult = result;
		}

		// For an isFiltered query the segments are appended, and a null result marks the list as
		// having no more. Otherwise the list is replaced and the selection reset.
		if (pendingRequest.isFiltered()) {
			if (result == null) {
			    refreshListView.setNoMore(true);
				return;
			}
			ArrayList<BuslineResult.Segment> b = lastResult.getSegments();
			if (b != null) {
				busLines.addAll(b);
				adapter.notifyDataSetChanged();
			}
		} else {
			busLines.clear();
			ArrayList<BuslineResult.Segment> b = lastResult == null ? null : lastResult.getSegments();
			if (b != null) {
				busLines.addAll(b);
				adapter.notifyDataSetChanged();
			}
			selectedPosition = Integer.MAX_VALUE;
		}

		// The footer and the delayed load check are turned on only while fewer lines are loaded
		// than lastResult reports.
		if (lastResult == null || busLines.size() >= lastResult.getTotal()) {
			refreshListView.setFooterEnabled(false);
		} else {
			refreshListView.setFooterEnabled(true);
			activity.getUiHandler().postDelayed(loadMoreRunnable, 1000);
		}
	}

	public List<BuslineResult.Segment> getBusLineList() {
		return busLines;
	}

	private class BusLineAdapter extends BaseAdapter {
		public BusLineAdapter() {
		}

		@Override
		public Object getItem(int position) {
			return busLines.get(position);
		}

		@Override
		public int getCount() {
			return busLines.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			if (convertView == null) {
				// Each new row view inflates its own layout, so the holder can find the name and
				// info views at once; position is refreshed on every bind because rows are reused.
				convertView = new TouchableRowLayout(context);
				holder = new ItemHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.name_view);
				holder.infoView = (TextView) convertView
						.findViewById(R.id.info_view);

				holder.position = position;
                convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			BuslineResult.Segment b = (BuslineResult.Segment) getItem(position);

			holder.nameView.setText(b.getName());
			holder.infoView.setText(getString(R.string.bus_line_info,
					b.getDirection(), b.formatDistance(activity)));
			holder.position = position;
			if (selectedPosition == position) {
			}
			return convertView;
		}
	}

	public static class ItemHolder {
		public TextView nameView;
		public TextView infoView;
		public int position;
	}

	private TouchableRowLayout lastTouchedItem;

	/**
	 * Records the row that last received a touch-down in lastTouchedItem, which the scroll
	 * listener reads; the event itself is still handled by RelativeLayout.
	 */
	class TouchableRowLayout extends RelativeLayout {
		public TouchableRowLayout(Context context) {
			super(context);
			inflater.inflate(R.layout.turnpage_row, this, true);
			setBackgroundResource(R.drawable.list_cell_bg_normal);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				lastTouchedItem = TouchableRowLayout.this;
			}
			return super.onTouchEvent(ev);
		}
	}

	/**
	 * Clears the loaded lines once the page has been left and removed from the stack.
	 */
	@Override
	public void goBack() {
		super.goBack();
		busLines.clear();
	}
}
