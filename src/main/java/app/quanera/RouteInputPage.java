/*
 * Lets the user enter an origin and a destination, pick transit, driving or walking, and run a
 * route query through BuslineRouteQuery. The start, end and favourite buttons hand off to the
 * keyword search page, swap exchanges the two places, and the search button calls
 * startRouteSearch. startRouteSearch runs validatePlace for the origin and then the destination. A
 * place without usable coordinates starts a background PlaceLookupRunnable, and the search stops
 * until PlaceChoiceRunnable calls startRouteSearch again. Once both places pass, the query runs on
 * a new thread and its RouteLine reaches showResult on the UI thread.
 */
package app.quanera;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import app.map.home.MapHomeActivity;
import app.ui.util.MiscUtils;

import com.mirora.CityUtils;
import com.mirora.GeoPoint2;
import com.mirora.MapSdk;
import com.mirora.R;
import com.mirora.busline.BuslineRouteQuery;
import com.mirora.busline.RouteLine;
import com.mirora.poi.PoiItem;

public class RouteInputPage extends BaseFragment implements View.OnClickListener {
    private Button addFavoriteButton;
    private Button removeFavoriteButton;
    
    Button fromButton = null;
    Button toButton = null;
    Button swapButton = null;
    RadioButton transitRadio;
    RadioButton drivingRadio;
    RadioButton walkingRadio;

    /**
     * The places behind the two buttons. Their locations come from a current-location fix, a POI
     * lookup or setPlace, and they are read when the query is built.
     */
    PoiItem fromPlace = new PoiItem();
    PoiItem toPlace = new PoiItem();
    /**
     * While true, the next onEnter writes the hint_from text into the start button, and
     * validatePlace treats that text as the current location. setToPlace sets this flag again.
     */
    boolean fromHintPending = true;
    
    ProgressDialog progressDialog;
    
    BuslineRouteQuery routeQuery;
    

    public RouteInputPage(MapHomeActivity activity) {
        super(activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = this.inflater.inflate(R.layout.route_input_page, container, false);
		initViews();
		bindListeners();
		
		// Transit is preselected each time the view is created.
		transitRadio.setChecked(true);
		return view;
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		fromButton = (Button) view.findViewById(R.id.start_btn);
		toButton = (Button) view.findViewById(R.id.end_btn);
		swapButton = (Button) view.findViewById(R.id.swap_btn);
		transitRadio = (RadioButton)view.findViewById(R.id.bus_radio);
		drivingRadio = (RadioButton)view.findViewById(R.id.driving_radio);
		walkingRadio = (RadioButton)view.findViewById(R.id.walking_radio);
		addFavoriteButton = (Button)view.findViewById(R.id.add_favourite_btn);
		removeFavoriteButton = (Button)view.findViewById(R.id.remove_favourite_btn);
	}

	@Override
	protected void bindListeners() {
		fromButton.setOnClickListener(this);
		toButton.setOnClickListener(this);
		addFavoriteButton.setOnClickListener(this);
		swapButton.setOnClickListener(this);
		removeFavoriteButton.setOnClickListener(this);
	}
	
	@Override
	public void onEnter() {
		super.onEnter();
		backButton.setText(R.string.nearby);
		secondButton.setText(R.string.search);
		secondButton.setVisibility(View.VISIBLE);
		secondButton.setOnClickListener(this);
		if (fromHintPending) {
			fromHintPending = false;
			fromButton.setText(R.string.hint_from);
		}
	}
	
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.start_btn) {
			// The nearby page gets a different mode per button: 1 for start, 2 for end, 3 and 4
			// for the favourite buttons together with the map-center city. Any existing keyword
			// search page is removed before it is shown.
			activity.getNearbyPage().configure(null, 1, null);
			if(activity.containsPage(R.id.KeywordSearchContainer))
	        {
	        	activity.removePage(R.id.KeywordSearchContainer);
	        }
	        activity.showPage(R.id.KeywordSearchContainer);
		} else if (id == R.id.end_btn) {
			activity.getNearbyPage().configure(null, 2, null);
			if(activity.containsPage(R.id.KeywordSearchContainer))
	        {
	        	activity.removePage(R.id.KeywordSearchContainer);
	        }
	        activity.showPage(R.id.KeywordSearchContainer);
		} else if (id == R.id.swap_btn) {
			// The button texts and the PoiItem references are swapped together, so each text still
			// equals its place's name and validatePlace keeps the coordinates.
			String startText = fromButton.getText().toString();
			PoiItem startPlace = fromPlace;
			fromButton.setText(toButton.getText().toString());
			toButton.setText(startText);
			fromPlace = toPlace;
			toPlace = startPlace;
		} else if (id == R.id.btn2) {
			activity.hideOverlayView(fromButton);
            activity.hideOverlayView(toButton);
            
			startRouteSearch();
		}  else if (id == R.id.add_favourite_btn) {
			// Favourites need the city at the map center; with no city name, only a toast is
			// shown.
			String city_name = CityUtils.getCityName(activity.getMapView().getCenter());
			if (TextUtils.isEmpty(city_name)) {
				Toast.makeText(context, getString(R.string.empty_name), Toast.LENGTH_LONG).show();
			} else {
				activity.getNearbyPage().configure(null, 3, city_name);
				if(activity.containsPage(R.id.KeywordSearchContainer))
				{
					activity.removePage(R.id.KeywordSearchContainer);
				}
				activity.showPage(R.id.KeywordSearchContainer);
			}
		} else if (id == R.id.remove_favourite_btn) {
			String city_name = CityUtils.getCityName(activity.getMapView().getCenter());
			if (TextUtils.isEmpty(city_name)) {
				Toast.makeText(context, getString(R.string.empty_name), Toast.LENGTH_LONG).show();
			} else {
				activity.getNearbyPage().configure(null, 4, city_name);
				if(activity.containsPage(R.id.KeywordSearchContainer))
				{
					activity.removePage(R.id.KeywordSearchContainer);
				}
				activity.showPage(R.id.KeywordSearchContainer);
			}
		}
	}

	/**
	 * Called by the search button and by PlaceChoiceRunnable, both on the UI thread. One search
	 * may pass through here several times, and each call restarts validation with the origin.
	 */
	final void startRouteSearch() {
        // 起点没有合法坐标时先查询起点，查询完成后会重新进入这里
        if (!validatePlace(0)) {
            return;
        }
        // 终点同理
        if (!validatePlace(1)) {
            return;
        }

		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(getString(R.string.requesting_route));
	
		// query the route in the background
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(transitRadio.isChecked()) {
					BuslineRouteQuery query = new BuslineRouteQuery(context);
					
					final BuslineRouteQuery query1 = query;
					// The query receives copies whose location is replaced with the MapSdk.toGeo
					// conversion; the new location is assigned on the copies, not on fromPlace and
					// toPlace.
					final PoiItem start = fromPlace.copy();
					final PoiItem end = toPlace.copy();
					
					start.location = MapSdk.toGeo(fromPlace.location);
					end.location = MapSdk.toGeo(toPlace.location);
					// The three branches differ only in the mode argument: 2 for transit, 3 for
					// driving, 1 for walking.
					query.configure(start, end, 2, RouteInputPage.this.getId());
					query.execute();

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							BuslineRouteQuery query = query1;
							progressDialog.dismiss();
							RouteLine result = query.getResult();
							showResult(result);
						}
					});
				} else if(drivingRadio.isChecked()) {
					BuslineRouteQuery query = new BuslineRouteQuery(context);
					
					final BuslineRouteQuery query1 = query;
					final PoiItem start = fromPlace.copy();
					final PoiItem end = toPlace.copy();

					start.location = MapSdk.toGeo(fromPlace.location);
					end.location = MapSdk.toGeo(toPlace.location);
					query.configure(start, end, 3, RouteInputPage.this.getId());
					query.execute();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							BuslineRouteQuery query = query1;
							progressDialog.dismiss();
							RouteLine result = query.getResult();
							showResult(result);
						}
					});
				} else if(walkingRadio.isChecked()) {
					BuslineRouteQuery query = new BuslineRouteQuery(context);
					
					final BuslineRouteQuery query1 = query;
					final PoiItem start = fromPlace.copy();
					final PoiItem end = toPlace.copy();

					start.location = MapSdk.toGeo(fromPlace.location);
					end.location = MapSdk.toGeo(toPlace.location);
					query.configure(start, end, 1, RouteInputPage.this.getId());
					query.execute();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							BuslineRouteQuery query = query1;
							progressDialog.dismiss();
							RouteLine result = query.getResult();
							showResult(result);
						}
					});
				}
			}
		}).start();
	}
	
	private void showResult(RouteLine result) {
		// A route is shown only when the type is 1 and there is at least one segment. Otherwise
		// the result's description is toasted, or a generic no-route message if it is empty, and a
		// null result is reported as a failed operation.
		if(result != null) {
			if(result.getType() == 1 
					&& result.getSegments() != null 
					&& result.getSegments().size() > 0) {
				// The radios are read again when the result arrives. Transit passes every segment
				// to the result list page, while driving and walking show only the first segment
				// on the detail page.
				if(transitRadio.isChecked()) { // 公交
					activity.getMyPage().setData(fromPlace.name, toPlace.name, result);
					activity.showPage(R.id.RouteResultPageContainer);
				} else if(drivingRadio.isChecked()) { // 驾车
					activity.getDetailPage().showDriveRoute(result.getSegments().get(0));
					activity.showPage(R.id.RouteResultContainer);
				} else if(walkingRadio.isChecked()) { // 步行
					activity.getDetailPage().showWalkRoute(result.getSegments().get(0));
					activity.showPage(R.id.RouteResultContainer);
				}
			} else if (!TextUtils.isEmpty(result.getDescription())){
				Toast.makeText(activity, result.getDescription(), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, getString(R.string.no_route_found), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(activity, getString(R.string.operation_failure), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * start 0 selects the origin and any other value the destination. Returns true only when the
	 * place already has a valid location; otherwise it shows a toast or starts a lookup and
	 * returns false.
	 */
	private boolean validatePlace(int start) {
		final Button textButton;
		final PoiItem result;
		String placetype;
		
		if (start == 0) {
			textButton = fromButton;	// startPlace corresponds to FROM box
			result = fromPlace;
			placetype = getString(R.string.origin);
		} else {
			textButton = toButton;
			result = toPlace;
			placetype = getString(R.string.destination);
		}

		// if text is empty, notice user
        String text = textButton.getText().toString().trim();
		if (text.length() == 0) {
			Toast.makeText(activity, getString(R.string.miss_place, placetype), Toast.LENGTH_LONG).show();
			return false;
		}

		// The hint text stands for the current location: the name becomes the hint, and the
		// coordinates come from locationProvider. Without a fix, both coordinates are set to 361,
		// outside any real latitude or longitude, and the search stops.
		if (getString(R.string.hint_from).equals(text)) {
			text = result.name = text;
			Location location = activity.locationProvider.getLocation();
			GeoPoint2 geo = location == null ? null : new GeoPoint2(location.getLatitude(), location.getLongitude());
			if (geo == null) {
				result.location.latitude = 361;
				result.location.longitude = 361;
				Toast.makeText(activity, getString(R.string.nofix_suggest), Toast.LENGTH_LONG).show();
				return false;
			} else if (!MiscUtils.hasValidContact(geo)){
				Toast.makeText(activity, getString(R.string.invalid_investigator_contact), Toast.LENGTH_LONG).show();
				return false;
			} else {
				result.location.latitude = geo.latitude;
				result.location.longitude = geo.longitude;
			}
		}
		
		// In the hint case the name was just set to the text. So only typed text that differs from
		// the stored name clears the coordinates.
		if (!text.equals(result.name) && !getString(R.string.hint_from).equals(text)) {
            // user typed something different from the last time, need to clear the coordinates
		    // because they may not point to the same place
	        result.location.latitude = 361;
	        result.location.longitude = 361;
		}
		
		// if no coord. for place, do POI lookup first
        if (!result.isValidLocation()) 
        {
			ProgressDialog dialog = new ProgressDialog(activity);
			dialog.setMessage(getString(R.string.requesting_route));
			dialog.setCancelable(false);
			dialog.show();
			
			// The lookup gets this place, the typed text, the origin or destination label and the
			// button. Its dialog cannot be cancelled and is dismissed by PlaceChoiceRunnable.
			new Thread(new PlaceLookupRunnable(this, result, text, dialog, placetype, textButton)).start();
			
			// It's MUST! return failure here, if success, we'll continue on in callback.
			return false;
		}
		
		return true;
	}
	
	/**
	 * type 0 sets the origin and any other value the destination; a null place is ignored. The
	 * given PoiItem object itself is stored, and its name is shown on the button.
	 */
	public void setPlace(int type, PoiItem place) {
		if(place == null) {
			return;
		}
		
		if (type == 0) {
			fromButton.setText(place.name);
			fromPlace = place;
		} else {
			toButton.setText(place.name);
			toPlace = place;
		}
	}
	
	/**
	 * Clears the origin and sets fromHintPending, so the next onEnter restores the
	 * current-location hint. A null place leaves an empty destination with a new PoiItem.
	 */
	public void setToPlace(PoiItem place) {
		fromHintPending = true;
		fromButton.setText("");
		if(place != null) {
            toButton.setText(place.name);
            toPlace = place;
		} else {
		    toButton.setText(null);
		    toPlace = new PoiItem();
		}
	}
}
