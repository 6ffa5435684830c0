/*
 * Lists the transit routes of one RouteLine and opens the chosen one on the detail page.
 * RouteInputPage.showResult passes the origin name, the destination name and the result to
 * setData, which replaces the list and its adapter. onEnter writes the two names into the header.
 * Tapping a row passes that row's segment to the detail page's showBusRoute.
 */
package app.quanera;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.map.home.MapHomeActivity;

import com.mirora.R;
import com.mirora.busline.RouteLine;

import java.util.ArrayList;

public class RouteResultPage extends BaseFragment {
	private ListView listView = null;
	
	TextView originView = null;
	TextView destinationView = null;
	String origin;
	String destination;
	/**
	 * After setData this is the same list the adapter shows, so a click position indexes the
	 * tapped segment directly.
	 */
	private ArrayList<RouteLine.RouteSegment> results = new ArrayList<RouteLine.RouteSegment>();
	private ResultAdapter adapter = null;
	
	public RouteResultPage(MapHomeActivity activity) {
        super(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = this.inflater.inflate(R.layout.route_result_page, container, false);
		initViews();
		bindListeners();
		
		return view;
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		originView = (TextView)view.findViewById(R.id.origin);
        destinationView = (TextView)view.findViewById(R.id.destination);
		listView = (ListView)view.findViewById(R.id.result_list);
	}
	
	@Override
	protected void bindListeners() {
		super.bindListeners();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				activity.getDetailPage().showBusRoute(results.get(position));
				activity.showPage(R.id.RouteResultContainer);
			}
		});
	}
	
	@Override
	public void onEnter() {
		super.onEnter();
		backButton.setText(R.string.inquiry);
		// origin and destination stay null until setData runs; before that, string concatenation
		// would show the text "null".
		originView.setText(getString(R.string.origin) + getString(R.string.colon)  + origin);
		destinationView.setText(getString(R.string.destination) + getString(R.string.colon) + destination);
	}
	
	public void setData(String origin, String destination,
			RouteLine result) {
	
		this.origin = origin;
		this.destination = destination;
		// The segment list is taken from the result object itself. The listView from initViews
		// must already exist. showResult calls this only with a non-null result that has at least
		// one segment.
		this.results = result.getSegments();
		adapter = new ResultAdapter(activity, results);
		listView.setAdapter(adapter);

	}

class ResultAdapter extends ArrayAdapter<RouteLine.RouteSegment> {

    	
    	private LayoutInflater inflater;
        private static final int ITEM_LAYOUT = R.layout.bus_record_item;

        public ResultAdapter(Context context, ArrayList<RouteLine.RouteSegment> list) {
            super(context, ITEM_LAYOUT, list);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

		/**
		 * Rows are reused through convertView. Each row shows the segment summary, then its name
		 * and end time separated by a space.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				v = inflater.inflate(ITEM_LAYOUT, parent, false);
			}
			
			RouteLine.RouteSegment item = (RouteLine.RouteSegment)this.getItem(position);
			
			TextView busTextView = (TextView)v.findViewById(R.id.bus_text);
			TextView stopTextView = (TextView)v.findViewById(R.id.stop_text);
			
			busTextView.setText(item.getSummary(context));
			stopTextView.setText(item.getName() + " " + item.getEndTime());
			
			return v;
		}
    	
    }

}
