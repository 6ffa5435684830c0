/*
 * Shows the stations returned by a bus-line query in a pull-to-refresh list and loads further
 * pages of 20 when the footer is pulled or when the list is too short to scroll. setSearchRequest
 * is where results enter the list: it either replaces the rows or appends a page, then decides
 * whether the footer stays enabled. loadNextPage runs a query on a worker thread and hands the
 * finished request back to setSearchRequest on the UI thread. Tapping a row queries each of its
 * line names and, when segments are found, shows them on the overlay page.
 */
package app.quanera;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.map.home.MapHomeActivity;
import app.ui.pullrefresh.PullRefreshListView;
import app.ui.pullrefresh.PullRefreshListView.OnRefreshListener;
import app.ui.util.MiscUtils;

import com.mirora.GeoPoint2;
import com.mirora.MapSdk;
import com.mirora.busline.BuslineQuery;
import com.mirora.busline.BuslineResult;

import java.util.ArrayList;
import java.util.HashSet;

public class SearchResultFragment extends BaseFragment {
	/**
	 * Backs the adapter. Its size is the offset sent for the next page, and it is compared with
	 * the response total to decide whether more pages exist.
	 */
	private ArrayList<BuslineResult.Station> results = new ArrayList<BuslineResult.Station>();

	private PullRefreshListView listView;
	private ResultAdapter adapter;
	private TextView countView = null;

	/**
	 * Integer.MAX_VALUE marks no selection, and it is reset whenever a new result replaces the
	 * list.
	 */
	int selectedPosition = Integer.MAX_VALUE;
	
	/**
	 * Holds the latest non-null result. A query that returns no result keeps the previous one, so
	 * that total still governs paging.
	 */
	BuslineResult response;
	private BuslineQuery searchRequest;
	/**
	 * Guarded by this fragment's monitor. It is set in loadNextPage on the worker thread and
	 * cleared on the UI thread only after the page has been appended.
	 */
	private boolean loading;

	/**
	 * Set by ItemView on each touch-down, so it refers to the row pressed last.
	 */
	private ItemView selectedItemView;

	private Runnable loadMoreRunnable = new Runnable() {
		public void run() {
			// When nearly every row fits on screen and the list is at the top, the user cannot
			// scroll down to the footer, so a click on the pull view starts the next load instead.
			// For example, with 12 rows in the list view, a last visible position of 10 or more at
			// first position 0 qualifies.
			if (listView.getLastVisiblePosition()>=listView.getCount()-2
					&& listView.getFirstVisiblePosition() == 0) {
				View pullView = listView.getPullView(false);
				pullView.performClick();
			}
		}
	};

	public SearchResultFragment(MapHomeActivity activity) {
		super(activity);
	}

	@Override
	public void setup(Bundle bundle) {
		super.setup(bundle);

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// initViews runs before setAdapter below, so the footer view is added to the list before
		// the adapter is set.
		view = this.inflater.inflate(R.layout.search_result, container, false);
		initViews();
		bindListeners();

		adapter = new ResultAdapter();
		listView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onEnter() {
		super.onEnter();

		// A keyword query shows the match line with the keyword and the response total, and labels
		// the back button for home. Otherwise the count line is hidden.
		if (searchRequest != null && !TextUtils.isEmpty(searchRequest.getKeyword())) {
			backButton.setText(getString(R.string.title_home));
			countView.setText(getString(R.string.matching, searchRequest.getKeyword(), response.getTotal()));
			countView.setVisibility(View.VISIBLE);
		} else {
			backButton.setText(getString(R.string.title_search));
			countView.setVisibility(View.GONE);
		}

		// Checks again after a second whether the list is short enough to need an automatic load.
		if (listView.isFooterEnabled()) {
			activity.getUiHandler().postDelayed(loadMoreRunnable, 1000);
		}

		if (resumed) {
			listView.setSelectionFromTop(0, 0);
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		
		listView = (PullRefreshListView) view.findViewById(R.id.listview);
		// This local view shadows the field, which is why the count view is looked up through
		// this.view.
		View view = inflater.inflate(R.layout.search_more, null);
		listView.addFooterView(view);
		countView = (TextView) this.view.findViewById(R.id.search_list);
	}

	@Override
	protected void bindListeners() {
		super.bindListeners();

		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(boolean header) {
				// Only footer pulls load more, and only once a first response exists. loadNextPage
				// runs the query on the calling thread, so it is started on a new thread.
				if (!header && response != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							loadNextPage();
						}
					}).start();

				}
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedPosition = position;
				adapter.notifyDataSetChanged();

				// The tags text is the comma-joined line names built in getView, which addKeywords
				// splits again on commas.
				if (view.getTag() != null && view.getTag() instanceof ViewHolder) {
					String s = ((ViewHolder) view.getTag()).tagsView.getText().toString();
					if (!TextUtils.isEmpty(s)) {
						addKeywords(s);
					}
				}
			}
		});

		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (selectedItemView != null) {
					final int position = ((ViewHolder) selectedItemView
							.getTag()).position;
					if (position != selectedPosition) {
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (selectedItemView != null) {
						if (selectedItemView.isSelected()
								|| selectedItemView.isFocused()
								|| !selectedItemView.isPressed()) {
						}
					}
				}
				return false;
			}
		});
	}

	final void loadNextPage() {
		synchronized (this) {
			if (searchRequest == null) {
				return;
			}
			// Example: with 40 rows loaded and a total of 40, nothing is requested. With 20 of 45,
			// the query below asks for 20 rows from offset 20.
			if (results.size() >= response.getTotal()) {
				return;
			}
			// A page already in flight is not appended yet, so another load would ask for it again.
			if (loading) {
				return;
			}
			loading = true;
			
			// UI work is posted to the UI thread because this method runs on a worker thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listView.setState(false, PullRefreshListView.STATE_LOADING);
				}
			});
			BuslineQuery r = new BuslineQuery(context);
			// The offset is the current row count and the page size is 20. Category, origin and
			// request type are copied so the next page matches the first.
			r.configure(searchRequest.getKeyword(), results.size(), 20, getId());
			r.setCategory(searchRequest.getCategory());
			r.setOrigin(searchRequest.getOrigin());
			r.setRequestType(searchRequest.getRequestType());
			r.execute();
			final BuslineQuery request = r;
			// loading stays set until setSearchRequest has added the page, so results.size() is
			// current before the next load can start.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setSearchRequest(request);
					synchronized (SearchResultFragment.this) {
						loading = false;
					}
				}
			});
		}
	}

	public void setSearchRequest(BuslineQuery request) {
		// The footer refresh is completed and the footer disabled first. It is turned back on at
		// the end only if more rows remain.
		listView.completeRefresh(false);
		listView.setFooterEnabled(false);

		this.searchRequest = request;
		BuslineResult result = this.searchRequest.getResult();
		if (result != null) {
			response = result;
		} else if (response == null) {
			// Without any response there is nothing to show, and the request is not kept.
			this.searchRequest = null;
			return;
		}

		// When isFiltered() is true, the page's stations are appended to the existing rows.
		// Otherwise the list is replaced and the selection cleared. A filtered request without a
		// result marks the list as having no more rows.
		if (this.searchRequest.isFiltered()) {
			result = this.searchRequest.getResult();
			if (result == null) {
				listView.setNoMore(true);
				return;
			}
			
			ArrayList<BuslineResult.Station> stations = response.getStations();
			if (stations != null) {
				results.addAll(stations);
				adapter.notifyDataSetChanged();
			}
		} else {
			results.clear();

			ArrayList<BuslineResult.Station> stations = response.getStations();
			if (stations != null) {
				results.addAll(stations);
			}
			selectedPosition = Integer.MAX_VALUE;
		}
		adapter.notifyDataSetChanged();

		// Example: 20 rows of a total of 45 re-enables the footer and schedules the short-list
		// check, while 45 of 45 leaves the footer off.
		if (results.size() >= response.getTotal()) {
			listView.setFooterEnabled(false);
		} else {
			listView.setFooterEnabled(true);
			activity.getUiHandler().postDelayed(loadMoreRunnable, 1000);
		}
	}

	/**
	 * Row view inflated from the list item layout. It records itself as the pressed row on
	 * touch-down and leaves the rest of touch handling to RelativeLayout.
	 */
	class ItemView extends RelativeLayout {
		public ItemView(Context context) {
			super(context);
			inflater.inflate(R.layout.list_item, this, true);
			setBackgroundResource(R.drawable.item_background);
		}

		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				selectedItemView = this;
			}
			return super.onTouchEvent(event);
		}
	}

	public static class ViewHolder {
		/**
		 * Rewritten on every bind, so it follows the row's current position after recycling.
		 */
		public int position;
		public TextView distanceView;
		public TextView nameView;
		public TextView tagsView;
	}
	
	/**
	 * Shows a progress dialog, then queries each comma-separated keyword in turn on a new thread
	 * and reports the outcome on the UI thread.
	 */
	protected void addKeywords(final String keywords) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(getString(R.string.is_querying));
		dialog.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Keywords are not trimmed, so any text around the commas is sent as is.
				String[] ks = keywords.split(",");
				final ArrayList<BuslineResult.Segment> segmentList = new ArrayList<BuslineResult.Segment>();
				
				final ArrayList<Integer> failedIndexes = new ArrayList<Integer>();
				ArrayList<String> names = new ArrayList<String>();
				synchronized (segmentList) {
					for (int i = 0, length = ks.length; i < length; i++) {
						String keyword = ks[i];
						BuslineQuery r = new BuslineQuery(activity);
						// Each keyword is queried from offset 0 for up to 20 rows, with category
						// "4" and the map's current zoom level as the request type.
						r.configure(keyword, 0, 20, R.id.TurnPageContainer);
						r.setCategory("4");
						r.setRequestType(activity.getMapView().getZoomLevel());
						r.execute();
						
						BuslineResult result = r.getResult();
						if (result != null) {
							ArrayList<BuslineResult.Segment> ss = result.getSegments();
							if (ss != null && !ss.isEmpty()) {
								for (BuslineResult.Segment s : ss) {
									// Segments are kept by name in order of arrival. If two
									// keywords both return a segment of the same name, only the
									// first is added.
									if (!names.contains(s.getName())) {
										segmentList.add(s);
										names.add(s.getName());
									}
								}
							}
						} else if (result == null) {
							// The index of each keyword whose query gave no result is recorded.
							failedIndexes.add(i);
						}
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							// A single failed keyword shows the failure toast even when other
							// keywords found segments. Segments appear on the overlay page only
							// when every query returned a result.
							if (failedIndexes.isEmpty()) {
								if (segmentList != null && !segmentList.isEmpty()) {
									activity.getOverlayPage().setBusLines(segmentList);
									activity.showPage(R.id.TurnPageContainer);
								} else {
									final Toast toast = Toast.makeText(activity, getString(R.string.no_match_result), Toast.LENGTH_LONG);
									toast.show();
								}
							} else {
								final Toast toast = Toast.makeText(activity, getString(R.string.cannot_fqueryany_city), Toast.LENGTH_LONG);
								toast.show();
							}
						}
					});
				}
			}
		}).start();
	}

	private class ResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// holder
			if (convertView == null) {
				// New rows get a holder that caches their three text views, and recycled rows
				// reuse the holder stored as their tag.
				convertView = new ItemView(context);
				holder = new ViewHolder();
				holder.distanceView = (TextView) convertView
						.findViewById(R.id.distance_view);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.name_view);
				holder.tagsView = (TextView) convertView
						.findViewById(R.id.tags_view);
				holder.position = position;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// data
			BuslineResult.Station item = (BuslineResult.Station) getItem(position);

			holder.nameView.setText(item.getName());
			// The distance is measured from the query's origin to the station and is shown only
			// when both points convert to map points.
			GeoPoint2 p1 = MapSdk.toMap(searchRequest.getOrigin());
			GeoPoint2 p2 = MapSdk.toMap(item.getLocation());
			if (p1 != null && p2 != null) {
				double distance = GeoPoint2.distance(p1,p2);
				holder.distanceView.setText(MiscUtils.formatDistance(activity, distance));
				holder.distanceView.setVisibility(View.VISIBLE);
			} else {
				holder.distanceView.setVisibility(View.GONE);
			}
			
			ArrayList<String> lineNames = item.getLines();
			HashSet<String> hashSet = new HashSet<String>(lineNames);
			ArrayList<String> lineNameList = new ArrayList<String>(hashSet);
			StringBuilder builder = new StringBuilder();
			if (lineNameList != null) {
				for (String name : lineNameList) {
					builder.append(",");
					builder.append(name);
				}
			}
			// Each name is preceded by a comma, and substring(1) removes the first one.
			if (builder.length() > 1) {
				holder.tagsView.setText(builder.substring(1));	
				holder.tagsView.setVisibility(View.VISIBLE);
			} else {
				// The view is hidden here and shown again in the other branch, since rows are
				// recycled.
				holder.tagsView.setVisibility(View.GONE);
			}

			if (selectedPosition == position) {
			}
			holder.position = position;

			return convertView;
		}

	}

}
