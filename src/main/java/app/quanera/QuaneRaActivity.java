/*
 * Shows the offline map cities in an expandable list and lets the user start, pause, update or
 * delete each city's download. Top-level entries are either cities or provinces, and a province's
 * cities are its children. onResume registers four receivers and then asks DownloadStatsService
 * for the list; the reply, progress and per-city stats broadcasts all update the shared cityGroups
 * entries, and then refreshList redraws the rows. Menu choices send "add" or "remove" operations
 * to MapDownloadService. onPause writes the city states to a preference string and unregisters the
 * receivers, so updates only arrive while the screen is resumed.
 */
package app.quanera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.pullrefresh.StringIconAdapter;
import app.ui.util.MiscUtils;

import com.mirora.QuaneRaInfo;
import com.mirora.CityInfo;
import com.mirora.MapSdk;
import com.mirora.R;
import com.mirora.service.DownloadStatsService;
import com.mirora.service.MapDownloadService;

import java.util.ArrayList;

/**
 * Implements OnClickListener only for the close button; list taps go through the
 * ExpandableListView listeners set in setListeners.
 */
public class QuaneRaActivity extends Activity implements View.OnClickListener {

    /**
     * Key of the result extra that carries city.getResultValue() when the user picks the "viewed"
     * menu item.
     */
    public final static String CITY_INFO_EXTRA = "cityinfo";

    public final static String VIEWED_CITY_IDS = "viewed_city_id_list";
    public final static float HALF_SCALE = 0.5f;
    
    static final String TAG = "MapDownload";

    /**
     * Assigned in findViews and read by the adapter setup in onCreate, by scrollToTop and by the
     * group and child listeners.
     */
    private ExpandableListView cityListView;

    /**
     * Looked up in both findViews and onCreate with the same ids; in the shown code this button
     * only gets its label set.
     */
    protected Button confirmButton;
    protected Button closeButton;

    /**
     * Created in onCreate after setListeners; refreshList dereferences it, so it must exist before
     * any receiver or menu action calls refreshList.
     */
    private CityListAdapter cityAdapter;

    // status: 0 waiting, 1 downloading, 2 paused, 3 downloaded, 4 needs update
    private ArrayList<QuaneRaInfo> cityGroups = new ArrayList<QuaneRaInfo>();

    /**
     * Taken from the system service in onCreate and used by the adapter to inflate group and child
     * rows.
     */
    protected LayoutInflater inflater;

    /**
     * Holds only the most recently shown dialog, whether a menu or a delete confirmation, so
     * onPause can dismiss it.
     */
    private Dialog dialog;

    /**
     * A new instance is made on each loadCityList call; onCityListLoaded or saveCityStates
     * dismisses it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Set only when a list reply has been applied; saveCityStates writes preferences only while
     * this is true and then clears it, so a pause before the list arrives leaves the stored states
     * unchanged.
     */
    private boolean listChanged = false;

    Handler handler;

    /**
     * The activity itself, used as the Context for dialogs, strings, services and preferences.
     */
    Activity activity;;

    /**
     * Receives the full list that DownloadStatsService returns in reply to the request made by
     * loadCityList.
     */
    private BroadcastReceiver cityListReceiver = new BroadcastReceiver() {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.hasExtra("extra_download_city_list")) {
					ArrayList<QuaneRaInfo> cityList = intent
							.getParcelableArrayListExtra("extra_download_city_list");
					onCityListLoaded(cityList);
				}
			}
		}
	};

    /**
     * Applies download progress to the matching city entry while that city is queued or
     * downloading.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // All three extras are required; a broadcast that lacks any of them is ignored.
                if (intent.hasExtra("extra_city_info") && intent.hasExtra("extra_total_size") && intent.hasExtra("extra_download_size")) {
                	CityInfo cityInfo = intent.getParcelableExtra("extra_city_info");
                    int totalSize = intent.getIntExtra("extra_total_size", 0);
                    int downloaded = intent.getIntExtra("extra_download_size", 0);
                    
                    // The cities under a province are searched as well.
                    ArrayList<QuaneRaInfo> cityGroups = getAllCities();
                    // Searches the flattened list, so top-level cities and the cities under
                    // provinces match, but province entries themselves never do.
                    int n = cityGroups.size();
                    for (int i = 0; i < n; i++) {
                    	QuaneRaInfo cityGroup = cityGroups.get(i);
                    	CityInfo city = cityGroup.city;
                    	// Both id and type must match, so a city and a province that share an id
                    	// are kept apart.
                    	if (cityInfo.getId() == city.getId() && cityInfo.getType() == city.getType()) {
                    		// Only statuses 0 and 1 accept progress; any other status ends the
                    		// search, so a late progress broadcast cannot overwrite a city the
                    		// user has already paused or deleted.
                    		if (cityGroup.status != 0 && cityGroup.status != 1) {
                    			break;
                    		}
                    		
                    		cityGroup.totalSize = totalSize;
                    		cityGroup.downloadedSize = downloaded;

                    		// The first progress report moves a city from 0 to 1.
                    		if (cityGroup.status == 0) {
                    			cityGroup.status = 1;
                    		}
                    		
                    		// Float division marks the city as 3 at 98 percent or more: 49 of 50
                    		// gives 0.98 and becomes 3, while 48 of 50 gives 0.96 and stays 1.
                    		if ((float) cityGroup.downloadedSize / cityGroup.totalSize >= 0.98f) {
                    			cityGroup.status = 3;
                    		}
                    		
                    		refreshList();

                    		break;
                    	}
                    }
                }
            }
        }
    };

    /**
     * Receives DownloadStatsService's reply to a per-city stats request sent from bindCityView,
     * and copies the result into the matching entry.
     */
    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.hasExtra("extra_download_city")) {
                	QuaneRaInfo cityGroup2 = intent.getParcelableExtra("extra_download_city");
                	CityInfo cityToDownload = cityGroup2.city;
                	// Walks only the top-level groups; a city under a province is reached through
                	// the else branch below.
                	int n = cityGroups.size();
                	for (int i = 0; i < n; i++) {
                		QuaneRaInfo cityGroup = cityGroups.get(i);
                        CityInfo city = cityGroup.city;
                        // Same type means a top-level match is possible; a different type, such as
                        // a city against a province group, sends the search into that group's
                        // children.
                        if (cityToDownload.getType() == city.getType()) {
                        	if (cityToDownload.getId() != city.getId()) {
                        		// not the same city
                        		continue;
                        	}
                        	copyDownloadState(cityGroup2, cityGroup);
                        	break;
                        } else {
                        	// Children are compared by id alone, because the type was already
                        	// found to differ from the group's type.
                        	ArrayList<QuaneRaInfo> cityChilren = cityGroup.children;
                        	boolean found = false;
                        	int m = cityChilren.size();
                        	for (int j = 0; j < m; j++) {
                        		cityGroup = cityChilren.get(j);
	                        	city = cityGroup.city;
	                        	if (cityToDownload.getId() == city.getId()) {
	                        		found = true;
	                        		copyDownloadState(cityGroup2, cityGroup);
	                        		break;
	                        	}
                        	}
                        	// Stops scanning groups once a child matched; otherwise the scan moves
                        	// on to the next group.
                        	if (found) {
                        		break;
                        	}
                        }
                	}
                }
            }
        }
    };

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Setting checked stops bindCityView from requesting stats for this entry again. The sizes are
     * always copied, but the status is taken from the reply only when the local status is not 0 or
     * 1, so a local queue or download state wins: local 2 with incoming 3 becomes 3, while local 1
     * with incoming 2 stays 1.
     */
    void copyDownloadState(QuaneRaInfo cityGroup2, QuaneRaInfo cityGroup) {
    	cityGroup.checked = true;
    	cityGroup.totalSize = cityGroup2.totalSize;
        cityGroup.downloadedSize = cityGroup2.downloadedSize;

        if (cityGroup2.status != cityGroup.status) {
        	if (cityGroup.status != 0 &&
        		cityGroup.status != 1) {
        		cityGroup.status = cityGroup2.status;
        	}
        }

        refreshList();
    }

    /**
     * setContentView must come before findViews, and setListeners needs the views that findViews
     * assigned; the adapter is attached last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = (LayoutInflater) getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.lk_set_download_map);
        findViews();
        setListeners();
        // Repeats the lookups done in findViews with the same ids.
        confirmButton = (Button) findViewById(R.id.feedback);
        closeButton = (Button) findViewById(R.id.search);
        
        handler = new Handler();
        activity = this;
        
        confirmButton.setText(R.string.download_begin);
        // Sets the same listener as setListeners; the second call replaces the first with an
        // identical one.
        closeButton.setOnClickListener(this);

        cityAdapter = new CityListAdapter();
        cityListView.setAdapter(cityAdapter);
        cityListView.setGroupIndicator(null);
    }
    
	/**
	 * Reloads the list when storage is mounted or unmounted, because MapSdk readiness and the
	 * stored map data may have changed.
	 */
	BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                onStorageChanged();
            }
        }
    };
    
    /**
     * attach runs first so MapSdk.isReady reflects the new storage when the reply is processed;
     * saveCityStates runs before the reload so the current states are written before cityGroups is
     * replaced.
     */
    protected void onStorageChanged() {
        MapSdk.attach(activity);
        saveCityStates();
        loadCityList();
    }

    /**
     * The four receivers are active only between onResume and onPause, so the list is requested
     * again on every resume to catch changes made while the screen was paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        registerReceiver(mediaReceiver, intentFilter);


        intentFilter = new IntentFilter("action.com.mirora.stats.download.city.list.complate");
        registerReceiver(cityListReceiver, intentFilter);
        intentFilter = new IntentFilter("action.com.mirora.map.download.progress");
        registerReceiver(progressReceiver, intentFilter);
        intentFilter = new IntentFilter("action.com.mirora.stats.download.city.complate");
        registerReceiver(completeReceiver, intentFilter);

        // The request is sent after the receivers are registered, so the reply cannot arrive
        // before cityListReceiver is listening.
        loadCityList();
    }

    /**
     * Shows a cancelable spinner, and cancelling it finishes the activity. It then starts
     * DownloadStatsService with the list action; the answer comes back through cityListReceiver.
     */
    void loadCityList() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.loading_data));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        progressDialog.show();

        Intent req = new Intent("action.com.mirora.stats.download.city.list");
        req.setClass(activity, DownloadStatsService.class);
        startService(req);
    }
    
    /**
     * Replaces the contents of cityGroups instead of the list object, because the adapter reads
     * that field directly.
     */
    private void onCityListLoaded(ArrayList<QuaneRaInfo> cityList) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        cityGroups.clear();
        cityGroups.addAll(cityList);
        
        // if MapSdk not ready, change download state
        if (!MapSdk.isReady()) {
        	// Only top-level entries are changed, turning 0 or 1 into 2 when MapSdk is not ready;
        	// cities under provinces keep their status.
        	for (int i = cityGroups.size() - 1; i >= 0; i--) {
        		QuaneRaInfo group = cityGroups.get(i);
        		if (group.status == 0 || group.status == 1) {
        			group.status = 2;
        		}
        	}
        }

        // Works on a separate list holding the same elements as MapDownloadService.pendingCities.
        // Each pending city sets its top-level entry to 0, matched by id only. This runs after the
        // readiness step, so pending cities end as 0 even when the SDK is not ready.
        ArrayList<CityInfo> cities = new ArrayList<CityInfo>();
        cities.addAll(MapDownloadService.pendingCities);
        for (int i = cities.size() - 1; i >= 0; i--) {
        	CityInfo city = cities.get(i);
        	for (int j = cityGroups.size() - 1; j>= 0; j--) {
        		QuaneRaInfo group = cityGroups.get(j);
        		if (group.city.getId() == city.getId()) {
        			group.status = 0;
        			break;
        		}
        	}
        }

        // listChanged is set so that the next saveCityStates persists the list that was just
        // loaded.
        scrollToTop();
        refreshList();
        listChanged = true;
    }

    /**
     * States are saved before the receivers are removed; the receivers must be unregistered here
     * because onResume registers them again.
     */
    @Override
    public void onPause() {
    	saveCityStates();
    	unregisterReceiver(mediaReceiver);
        unregisterReceiver(cityListReceiver);
        unregisterReceiver(progressReceiver);
        unregisterReceiver(completeReceiver);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPause();
    }

	/**
	 * Also used by onStorageChanged, which is why it dismisses any loading spinner first.
	 */
	void saveCityStates() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The flattened list from getAllCities is serialized, so cities under provinces are stored
        // along with top-level ones.
        if (listChanged) {
            listChanged = false;
            StringBuilder sb = new StringBuilder();
            ArrayList<QuaneRaInfo> cityList = getAllCities();
            for (QuaneRaInfo cityGroup : cityList) {
            	appendCityState(cityGroup, sb);
            }
            MiscUtils.setPrefString(activity, "map_download_citys_v2", sb.toString());
        }
	}
	
	/**
	 * Appends "name,total,downloaded,status" for TYPE_CITY entries only, joined by ";". For
	 * example, A(100,50,1) and B(0,0,2) give "A,100,50,1;B,0,0,2".
	 */
	private void appendCityState(QuaneRaInfo cityGroup, StringBuilder sb) {
    	CityInfo city = cityGroup.city;
        if (city.getType() == CityInfo.TYPE_CITY) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(city.getName());
            sb.append(",");
            sb.append(cityGroup.totalSize);
            sb.append(",");
            sb.append(cityGroup.downloadedSize);
            sb.append(",");
            sb.append(cityGroup.status);
        }
	}
    
    protected void findViews() {
        confirmButton = (Button) findViewById(R.id.feedback);
        closeButton = (Button) findViewById(R.id.search);
        cityListView = (ExpandableListView) findViewById(R.id.city_list);
    }

    /**
     * The collapse and expand callbacks both open the menu for entries with no children, because
     * each tap on such a group toggles its state and so fires exactly one of them.
     */
    protected void setListeners() {
        closeButton.setOnClickListener(this);

        cityListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				QuaneRaInfo cityGroup = cityGroups.get(groupPosition);
				if (cityGroup.children.size() == 0) {
					showCityMenu(cityGroup);
				}
			}
        });

        cityListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
        	@Override
			public void onGroupExpand(int groupPosition) {
        		QuaneRaInfo cityGroup = cityGroups.get(groupPosition);
				if (cityGroup.children.size() == 0) {
					showCityMenu(cityGroup);
				}
			}
        });

        // Returns false so the list still performs its default child-click handling after the menu
        // opens.
        cityListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				QuaneRaInfo group = cityGroups.get(groupPosition);
				QuaneRaInfo cityChild = group.children.get(childPosition);
				showCityMenu(cityChild);
				return false;
			}
        });
    }

    /**
     * Province entries get no menu. The options depend on the status captured when the menu opens,
     * and the click handler identifies each option by its text.
     */
    private void showCityMenu(final QuaneRaInfo cityGroup) {
        final CityInfo city = cityGroup.city;
        if (city.getType() == CityInfo.TYPE_PROVINCE) {
        	return;
        }
        final String cityName = city.getName();
        final ArrayList<String> list = new ArrayList<String>();
        final int state = cityGroup.status;
        // The "viewed" option is left out for the entry whose name equals the city_country string.
        if (!getString(R.string.city_country).equals(cityName)) {
        	// not show to country
        	list.add(activity.getString(R.string.city_download_viewed));
        }
        // Status 0 or 1 offers the waiting option, which pauses the city; 2 offers begin; 4 offers
        // update; 3 adds nothing here. Cancel is always the last item.
        if (state == 0 || state == 1) {
            list.add(activity.getString(R.string.city_download_waiting));
        } else if (state == 2) {
            list.add(activity.getString(R.string.download_begin));
        } else if (state == 4) {
            list.add(activity.getString(R.string.update_btn));
        }
        list.add(activity.getString(R.string.city_download_cancel));
        StringIconAdapter adapter = new StringIconAdapter(activity, list);

        View mapToolMenu = getLayoutInflater()
                .inflate(R.layout.lk_tools, null, false);
        ListView mapToolMenuList = (ListView) mapToolMenu
                .findViewById(R.id.tools_list);
        mapToolMenuList.setAdapter(adapter);

        // Registered through setDialog so that onPause can dismiss it.
        final Dialog menuDialog = MiscUtils.createCenteredDialog(activity, mapToolMenu, R.style.dialog);

        TextView tv = (TextView) mapToolMenu.findViewById(R.id.txt_title);
        tv.setText(R.string.city_download_menu);
        Button cancel = (Button) mapToolMenu.findViewById(R.id.cancel);
        cancel.setVisibility(View.GONE);

        setDialog(menuDialog);
        menuDialog.show();

        mapToolMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                String item = list.get(position);
                // Returns the city's result value to the caller and closes the screen.
                if (item.equals(activity.getString(R.string.city_download_viewed))) {
                	Intent intent = new Intent();
                	intent.putExtra(CITY_INFO_EXTRA, city.getResultValue());
                	QuaneRaActivity.this.setResult(Activity.RESULT_OK, intent);
                	QuaneRaActivity.this.finish();
                } else if (item.equals(activity.getString(R.string.download_begin))) {
                	// The status is set to 0 before "add" is sent, because progressReceiver only
                	// accepts progress for statuses 0 and 1.
                	if (MapSdk.isReady()) {
    					// begin download
    					cityGroup.status = 0;
    					refreshList();
    					sendOperation(city, "add");
                	} else {
                		Toast.makeText(activity, R.string.operation_fail_opensdcard, Toast.LENGTH_LONG).show();
                	}
                } else if (item.equals(activity.getString(R.string.update_btn))) {
                	// Unlike begin, this option does not check MapSdk.isReady; it resets the
                	// downloaded size and queues the city again.
                	MapSdk.setSearchKey(cityName);
                	cityGroup.downloadedSize = 0;
					cityGroup.status = 0;
					refreshList();
					sendOperation(city, "add");
                } else if (item.equals(activity.getString(R.string.city_download_waiting))) {
                    // cancel the downloading task
                	if (cityGroup.status == 0||
                		cityGroup.status == 1) {
                		cityGroup.status = 2;
                		refreshList();
                		sendOperation(city, "remove");
                	}
                	
                } else if (item.equals(activity.getString(R.string.city_download_cancel))) {
                    // ask before deleting the city's map data
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.offline_map);
                    builder.setMessage(R.string.city_download_delete_map_confirm);
                    builder.setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sends "remove" and then resets the local entry to paused
                                    // with nothing downloaded.
                                    sendOperation(city, "remove");
                                    cityGroup.status = 2;
                                    cityGroup.downloadedSize = 0;
                                    MapSdk.setSearchKey(cityName);
                                    refreshList();
                                }
                            });
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    Dialog dialog = builder.create();
                    dialog.show();
                    // Replaces menuDialog as the tracked dialog; menuDialog is dismissed right
                    // after this anyway.
                    setDialog(dialog);
                }
                // Runs for every item, so the menu closes whichever option was picked.
                menuDialog.dismiss();
            }
        });
    }

    /**
     * Starts MapDownloadService with an operation code, "add" or "remove" in the shown calls; the
     * city extra is left out when city is null.
     */
    void sendOperation(CityInfo city, String operation) {
    	Intent intent = new Intent(activity, MapDownloadService.class);
    	if (city != null) {
    		intent.putExtra("extra_city_info", city);
    	}
    	intent.putExtra("extra_operation_code", operation);
        startService(intent);
    }

	/**
	 * Redraws every visible row from the current cityGroups entries; it depends on cityAdapter
	 * having been created in onCreate.
	 */
	final void refreshList() {
	    cityAdapter.notifyDataSetChanged();
	}

    /**
     * Reads cityGroups directly: each top-level entry is a group, and the entry's own children are
     * its child rows.
     */
    private class CityListAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return ((QuaneRaInfo)getGroup(groupPosition)).children.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
        	// The background is set only when a row is inflated; recycled rows already have it.
        	if (convertView == null) {
        		convertView = inflater.inflate(R.layout.cities_child, parent, false);
        		convertView.setBackgroundResource(R.drawable.round_corner_middle);
        	}
        	QuaneRaInfo cityGroup = (QuaneRaInfo)getChild(groupPosition, childPosition);
        	bindCityView(cityGroup, convertView);
        	return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return cityGroups.get(groupPosition).children.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return cityGroups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return cityGroups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            // A province shows a header with an arrow that reflects its expanded state; a city
            // shows the item row bound by bindCityView.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cities_group, parent, false);
            }
            QuaneRaInfo cityGroup = (QuaneRaInfo) getGroup(groupPosition);
            CityInfo city = cityGroup.city;
            View cityIdView = convertView.findViewById(R.id.cityid_view);
            View cityItem = convertView.findViewById(R.id.city_item);
            TextView subTitle = (TextView) cityIdView.findViewById(R.id.txt_title);
            ImageView flagView = (ImageView) cityIdView.findViewById(R.id.downlaod_state);
            TextView cityTitle = (TextView) cityIdView.findViewById(R.id.title);
            
            // group city
            if (city.getType() == CityInfo.TYPE_PROVINCE) {
                convertView.setBackgroundResource(R.drawable.round_corner_single);
                cityIdView.setVisibility(View.VISIBLE);
                cityItem.setVisibility(View.GONE);

                cityTitle.setText(city.getName());
                cityTitle.setVisibility(View.VISIBLE);
                subTitle.setVisibility(View.GONE);
                flagView.setVisibility(View.VISIBLE);

                if (isExpanded) {
                    flagView.setBackgroundResource(R.drawable.address_updown_up_small);
                } else {
                    flagView.setBackgroundResource(R.drawable.address_updown_small);
                }
            } else { // regular city
                convertView.setBackgroundResource(R.drawable.round_corner_single);
                cityIdView.setVisibility(View.GONE);
                cityItem.setVisibility(View.VISIBLE);

                bindCityView(cityGroup, cityItem);
            }

            return convertView;
        }

        /**
         * Binding has a side effect: every bind of an unchecked entry starts a stats request.
         * completeReceiver then calls copyDownloadState, which sets checked and ends these
         * requests, so binds before the reply arrives send repeated requests.
         */
        private void bindCityView(QuaneRaInfo cityGroup, View cityItemView) {
        	
        	if (!cityGroup.checked) {
        		// get downloaded size
        		Intent intent = new Intent("action.com.mirora.stats.download.city");
        		intent.setClass(activity, DownloadStatsService.class);
        		intent.putExtra("extra_download_city", cityGroup);
        		startService(intent);
        	}
        	
        	CityInfo city = cityGroup.city;
        	TextView titleView = (TextView) cityItemView.findViewById(R.id.title);
            TextView statusView = (TextView) cityItemView.findViewById(R.id.ret_addr);
            TextView stateView = (TextView) cityItemView.findViewById(R.id.state);
            
            ProgressBar progressBar = (ProgressBar) cityItemView.findViewById(R.id.download_progress);

            String sizeString = null;
            // Without a known total size, the size text is set to null and the field shows
            // nothing.
            if (cityGroup.totalSize > 0) {
                sizeString = cityGroup.getSizeText() + "M";
            }
            
            String title = city.getName();
            // An entry with id 0 takes the nation title string instead of its name.
            if (city.getId() == 0) {
            	title = getString(R.string.city_nation_title);
            }
            titleView.setText(title);
            statusView.setText(sizeString);
            
            // The bar is hidden until stats arrive and once the city is 3. Otherwise the percent
            // string is parsed and truncated, so "42.7" shows as 42.
            if (!cityGroup.checked || cityGroup.status == 3) {
            	progressBar.setVisibility(View.INVISIBLE);
            } else {
            	progressBar.setProgress((int) Float.parseFloat(cityGroup.getDownloadPercent()));
            	progressBar.setVisibility(View.VISIBLE);
            }

            stateView.setText(getStatusText(cityGroup));
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Unchecked entries show the retry-waiting text. Statuses 4, 1, 0 and 3 have their own texts,
     * and any other value, 2 included, shows the paused text with the percent.
     */
    private String getStatusText(QuaneRaInfo cityGroup) {
        if (!cityGroup.checked) {
            return activity.getString(R.string.download_map_status_waiting_retry);
        } else {
            if (cityGroup.status == 4) {
            	return activity.getString(R.string.isneedupdate);
            } else if (cityGroup.status == 1) {
            	return activity.getString(R.string.download_map_status_downloading, 
            			String.valueOf(cityGroup.getDownloadPercent()));
            } else if (cityGroup.status == 0) {
            	return activity.getString(R.string.download_map_status_waiting, 
            			String.valueOf(cityGroup.getDownloadPercent()));
            } else if (cityGroup.status == 3) {
            	return activity.getString(R.string.download_map_status_downloaded);
            } else {
            	return activity.getString(R.string.download_map_status_paused, 
            			String.valueOf(cityGroup.getDownloadPercent()));
            }
        }
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Back finishes without setting a result, so the caller receives RESULT_CANCELED; returning
     * true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                closeActivity();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the view with id search closes the screen; other clicks do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search:
                closeActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Focuses the list and moves its first row to the top edge.
     */
    private void scrollToTop() {
        cityListView.requestFocus();
        cityListView.setSelectionFromTop(0, 0);
    }

	/**
	 * Flattens the list: top-level cities are kept, and any other entry is replaced by its
	 * children, so [A, P{B, C}] gives [A, B, C]. The same objects are returned, so callers change
	 * the shared entries in place.
	 */
	ArrayList<QuaneRaInfo> getAllCities() {
	    ArrayList<QuaneRaInfo> cities = new ArrayList<QuaneRaInfo>();
	    int n = cityGroups.size();
	    for (int i = 0; i < n; i++) {
	    	QuaneRaInfo cityGroup = cityGroups.get(i);
	    	CityInfo city = cityGroup.city;
	        if (city.getType() == CityInfo.TYPE_CITY) {
	            cities.add(cityGroup);
	        } else {
	            cities.addAll(cityGroup.children);
	        }
	    }
	    return cities;
	}

}
