/*
 * Runs the main map screen: a map view with locate, compass, layer and city controls, and a stack
 * of page panels that are created on first use. A 6-second runnable on uiHandler reads the tracked
 * location, draws an accuracy circle and marker, and moves followMode one step each time the
 * locate button was pressed. Compass sensor events update compassHeading, which sets the map
 * bearing and, in compass mode, rotates the map and the compass image. Page navigation keeps
 * integer container ids in viewStack, guarded by stackLock, and calls page lifecycle hooks such as
 * onEnter, onLeave, suspend and goBack. Map tap, move, rotate and drag listeners route input
 * according to the current MapMode.
 */
package app.map.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.quanera.BubblePagerFragment;
import app.quanera.BusLineFragment;
import app.quanera.HomePageFragment;
import app.quanera.KeyboardHelper;
import app.quanera.KeywordSearchFragment;
import app.quanera.LocationSettingsPanel;
import app.quanera.MeasurePanel;
import app.quanera.NearbyResultFragment;
import app.quanera.PoiListPanel;
import app.quanera.PointInputFragment;
import app.quanera.ResultActionsFragment;
import app.quanera.RouteInputPage;
import app.quanera.RouteResultFragment;
import app.quanera.RouteResultPage;
import app.quanera.SearchBarPage;
import app.quanera.SearchResultFragment;
import app.quanera.SelectPointFragment;
import app.quanera.TurnPageFragment;
import app.quanera.BaseFragment;
import map.tile.SatelliteTileProvider;
import app.ui.util.MiscUtils;

import com.mirora.AnchoredBitmap;
import com.mirora.AnchoredBitmapFactory;
import com.mirora.AppConfig;
import com.mirora.CityInfo;
import com.mirora.CityUtils;
import com.mirora.GeoPoint2;
import com.mirora.MapCircle;
import com.mirora.MapDataDownloader;
import com.mirora.MapItem;
import com.mirora.MapLayout;
import com.mirora.MapLayout.MapType;
import com.mirora.MapLayout.OverlayChangeListener;
import com.mirora.MapLayout.OverlayDragListener;
import com.mirora.MapLayout.OverlayMoveListener;
import com.mirora.MapLayout.OverlayRotateListener;
import com.mirora.MapLayout.OverlayScaleListener;
import com.mirora.MapLayout.OverlayTapListener;
import com.mirora.MapLayout.OverlayTouchListener;
import com.mirora.MapOverlays;
import com.mirora.location.TKLocationManager;
import com.mirora.poi.PoiItem;
import com.mirora.poi.SyncSession;
import com.mirora.support.BaseActivity;
import com.mirora.support.ListenerRegistry;

import java.util.ArrayList;
import java.util.Map;

/**
 * The activity is its own click listener; onClick switches on the view id of every control that
 * bindListeners wires to it.
 */
public class MapHomeActivity extends BaseActivity implements View.OnClickListener{
    
    public boolean trafficEnabled = false;
    public boolean myLocationEnabled = true;
    
    /**
     * Assigned in bindViews. Most methods below assume it is non-null once onCreate has run.
     */
    MapLayout mapView;
    
    private SatelliteTileProvider tileOverlay;
    /**
     * Singleton taken in onCreate. Keep-alive is enabled in onCreate and disabled in onDestroy,
     * and locationProvider is attached as a listener in onResume and detached in onPause.
     */
    protected TKLocationManager dataManager;
    /**
     * Read by locationUpdater through getLocation; a null location is handled as having no fix.
     */
    public LocationTracker locationProvider;
    
    
    /**
     * setSidePage clears this container and then adds at most one view, the parent of the current
     * side page.
     */
    private ViewGroup leftPanel;
    
    /**
     * getHistoryPage adds the search bar here, hidden; getPageContainer hands the container out.
     */
    private ViewGroup overlayContainer;
    
//===========================================
//  Map control buttons
//===========================================
    private View locateButton;
    private ImageButton layerToggleButton;
    private ImageButton sourceButton;
    private ImageButton favoriteButton;
    private ImageButton switchButton;
    
    /**
     * Toggled by layerToggleButton. Any map tap or move hides it, and so does choosing satellite
     * or street.
     */
    View layerPanel;
    private View hybridOption;
    private View streetOption;
    private Button nearbyButton;

//===========================================
//  Compass and page stack
//===========================================
    private ImageView compassImage;
    /**
     * True only when getDefaultSensor returned an orientation sensor. It gates listener
     * registration, the step from MODE_FOLLOW to MODE_COMPASS, and the choice of marker icon.
     */
    protected boolean compassAvailable = false;
    private SensorManager sensorManager = null;
    private Sensor compassSensor;
    /**
     * Built in onCreate after bindListeners. periodicRefresh is posted on it, and the map change
     * listener sends it what=1 messages carrying the map type in arg1.
     */
    Handler uiHandler;
    /**
     * setPanelContent replaces its content, and dismissTopPage checks whether it holds exactly one
     * HomePageFragment.
     */
    private ViewGroup stackContainer;
    /**
     * Guards viewStack and lazy page creation. Java monitors are reentrant, so methods holding it
     * can still call getTopPageId, containsPage and the page getters, which lock it again.
     */
    public Object stackLock = new Object();
    
    /**
     * Container ids with the top page last. An empty list means the bare map: getTopPageId then
     * returns MapContainer. pushPage never stores MapContainer and never repeats the current top.
     */
    private ArrayList<Integer> viewStack = new ArrayList<Integer>();
    /**
     * Starts at the field default 0, not -1, so on the first back press now - 0 is at least 2000
     * and the exit toast is shown.
     */
    private long lastBackPressTime;

    private BaseFragment panelContent;
    /**
     * Holds the parent of the page passed to setSidePage, not that page itself.
     */
    private BaseFragment sidePage;
    /**
     * Set while removePage or dismissPagesExcept edits the stack. dismissTopPage returns false
     * while it is set.
     */
    private boolean updatingStack;

    /**
     * Raised for the duration of showPage and dismissTopPage.
     */
    public boolean stackBusy = false;
    
    Dialog dialog = null;
    
    ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    /**
     * The keyboard helper that every overlay method below forwards to.
     */
    protected KeyboardHelper overlayManager;
    /**
     * Starts false in onCreate. The first usable fix centers the map once and sets it true. A
     * locate press with no fix also sets it true, so no later fix recenters the map by itself.
     */
    private boolean myLocationCentered;
    /**
     * Filled in onCreate with the keys of CityUtils.getCityMap().
     */
    public String[] cityNames;
    
    
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_SELECT = 2;
    public static final int TYPE_MEASURE = 3;
    public static final int TYPE_ROUTE = 4;
    public static final int TYPE_SEARCH = 5;
    public static final int TYPE_FAVORITE = 6;
    
    
    /**
     * Read by the tap, long-tap and move listeners on each event; changed only through setMode.
     */
    MapMode mode = MapMode.UNSPECIFIED;
    
    
    
    /**
     * Values of followMode. Each locate press that finds a fix steps NONE to FOLLOW, FOLLOW to
     * COMPASS (or NONE without a compass), and COMPASS to NONE.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_FOLLOW = 1;
    public static final int MODE_COMPASS = 2;
    /**
     * Static pixel size of the default display, written on each onCreate.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Set by the locate button and cleared by the next locationUpdater run, so one press causes at
     * most one follow-mode step.
     */
    public boolean locating = false;
    /**
     * One of the MODE_ values. Write it through setFollowMode so that the button icon, title and
     * rotation stay in step.
     */
    public int followMode = 0;
    /**
     * Runs locationUpdater and then reposts itself, so it repeats every 6000 ms until it is
     * removed from uiHandler. The locate button and resetLocationFollow remove pending copies
     * before posting, which keeps a single chain running.
     */
    private Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            // runOnUiThread runs the updater at once when already on the UI thread and queues it
            // otherwise.
            runOnUiThread(locationUpdater);
            uiHandler.postDelayed(this, 6000);
        }
    };
    
    /**
     * Degrees. The initial 365 lies above any azimuth (0–360), so the first sensor reading always
     * differs from it by at least 2 and is applied.
     */
    private float compassHeading = 365.0f;
    /**
     * Created in setupMap with overlay id "my_location_circle". Each fix moves it and resizes it;
     * it is added to the map once.
     */
    private MapCircle accuracyCircle;
    /**
     * In degrees. A drag value whose magnitude is below it snaps the map north-up, and
     * updateOverlayVisibility shows the compass only when the getMinScale() value exceeds it.
     */
    private static float rotateThreshold = 5.0f;
    
    /**
     * Reused by rotateOverlay so that no Matrix is allocated per sensor event.
     */
    private Matrix rotateMatrix = new Matrix();
    /**
     * Half the compass needle drawable's minimum size, computed in onCreate, so the image turns
     * about its center.
     */
    private int pivotX;
    private int pivotY;
    
    /**
     * Negates the heading because the map turns opposite to the device: heading 90 gives bearing
     * -90. The bearing is always set; the view and the compass image are rotated only in
     * MODE_COMPASS.
     */
    private void updateCompassRotation() {
        if (mapView == null) {
            return;
        }
        float heading = compassHeading;
        // Catches the 365 sentinel before any reading arrives and treats it as north (0).
        if (heading > 361) {
            heading = 0;
        }
        mapView.setBearing(-heading);
        if (followMode == MODE_COMPASS) {
            mapView.setBearing(-heading);
            mapView.setRotation((int) -heading);
            rotateOverlay(-heading);
        }
    }
    
    private SensorEventListener compassListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] of the orientation sensor is the azimuth in degrees. Changes under 2
            // degrees are ignored to limit redraws: from 100.0, a reading of 101.5 is dropped and
            // 102.5 is applied.
            if (Math.abs(compassHeading - event.values[0]) < 2.0f) {
                return;
            }
            compassHeading = event.values[0];
            updateCompassRotation();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    
    
    /**
     * Draws the user's position. With no fix it stops following; with a fix outside every known
     * city it removes the marker; otherwise it updates the circle, moves followMode one step if
     * the locate button was pressed, centers the map on the first fix, and shows a marker whose
     * tag is a PoiItem.
     */
    private Runnable locationUpdater = new Runnable() {
        @Override
        public void run() {
            Location loc = locationProvider.getLocation();
            GeoPoint2 center = (loc == null) ? null : new GeoPoint2(loc.getLatitude(), loc.getLongitude());
            boolean outside = (center == null);
            if (outside) {
                // The toast appears only for a user-initiated locate, not for the periodic
                // refresh.
                if (locating) {
                    Toast.makeText(MapHomeActivity.this, getString(R.string.mylocation_off_city), Toast.LENGTH_SHORT).show();
                    locating = false;
                    myLocationCentered = true;
                }
                mapView.setStyleUrl("my_location_circle");
                setFollowMode(MODE_NONE);
                // Restores the home side panel only when the home page is on top of the stack.
                if (getTopPageId() == R.id.HomePageContainer) {
                    returnToHome("my_location");
                }
                return;
            }

            // Location.getAccuracy is a radius in meters; it sizes the circle and becomes the
            // marker title below.
            float accuracyRadius = loc.getAccuracy();
            String name = CityUtils.getCityName(center);
            // An empty city name means the fix lies outside every known city. Following stops and
            // the marker layer is removed, but only after a locate press or while following.
            if (TextUtils.isEmpty(name)) {
                mapView.setStyleUrl("my_location_circle");
                if (locating || (followMode != MODE_NONE)) {
                    Toast.makeText(MapHomeActivity.this, getString(R.string.mylocation_on_city), Toast.LENGTH_SHORT).show();
                    locating = false;
                    MapOverlays.removeLayer(mapView, "my_location");
                    setFollowMode(MODE_NONE);
                }
                // Both branches leave without drawing the circle or the marker for this fix.
                if (myLocationCentered) {
                    return;
                }
                myLocationCentered = true;
                return;
            }
            accuracyCircle.setCenter(center);
            accuracyCircle.setRadius(accuracyRadius);
            // The overlay is looked up by the circle's id so that the shared circle is added only
            // once.
            if (mapView.getOverlay("my_location_circle") == null) {
                mapView.addOverlay(accuracyCircle);
            }
            // A button press with no active following switches to MODE_FOLLOW. A press in
            // MODE_FOLLOW switches to MODE_COMPASS when a compass exists and otherwise turns
            // following off; a press in compass mode turns following off.
            if (locating) {
                if (followMode == MODE_COMPASS) {
                    setFollowMode(MODE_NONE);
                    if (getTopPageId() == R.id.HomePageContainer) {
                        returnToHome("my_location");
                    }
                }
                else if (followMode == MODE_FOLLOW) {
                    if (compassAvailable) {
                        setFollowMode(MODE_COMPASS);
                    }
                    else {
                        setFollowMode(MODE_NONE);
                        if (getTopPageId() == R.id.HomePageContainer) {
                            returnToHome("my_location");
                        }
                    }
                }
                else {
                    setFollowMode(MODE_FOLLOW);
                }
            }
            // Cleared on every path that reaches here, so the next periodic run does not change
            // the mode again.
            locating = false;
            // Centers only on the first usable fix after onCreate, which leaves the user free to
            // pan afterwards.
            if (!myLocationCentered ) {
                mapView.setCenterPoint(center);
                myLocationCentered = true;
            }
            int icon;
            // With no compass the plain icon is used; compass mode and follow-without-compass each
            // get their own icon.
            if (! compassAvailable) {
                icon = R.drawable.location_visited;
            } else if (followMode == MapHomeActivity.MODE_COMPASS) {
                icon = R.drawable.location_not_visited;
            } else {
                icon = R.drawable.location_visited_heading;
            }
            AnchoredBitmap bmp = AnchoredBitmapFactory.load(getResources(), icon, 4);
            // The accuracy radius is carried as the item's title string, and the PoiItem tag holds
            // the point used by the other pages.
            MapItem selectedItem = new MapItem(center, bmp, bmp, String.valueOf(accuracyRadius));
            PoiItem poi = new PoiItem();
            poi.location = center;
            String label = mapView.getLabel(center);
            // Uses the map label when there is one, otherwise the coordinates to three decimals:
            // 31.23047, 121.47370 becomes "(31.230,121.474)". String.format uses the default
            // locale, so some locales print a decimal comma.
            if (TextUtils.isEmpty(label)) {
                poi.name = getString(R.string.location_center) + " (" + String.format("%.3f", center.latitude) + "," + String.format("%.3f", center.longitude) + ")" ;
            } else {
                poi.name = label;
            }
            selectedItem.tag = poi;
            // True for MODE_FOLLOW and MODE_COMPASS, both greater than 0, so the map moves to the
            // marker only while following.
            boolean hasRoute = followMode > 0;
                
            MapOverlays.showOverlay("my_location", mapView, selectedItem, hasRoute ? MapOverlays.FLAG_MOVE_TO : 0);
            
            if (hasRoute && getTopPageId() == R.id.HomePageContainer) {
                // Refreshes the home side panel with the city page keyed to "my_location".
                setPageData(R.id.HomePageContainer, "my_location", true);
            }
        }
    };
    
    
//===========================================
//  Lazily created pages
//===========================================
    
    private HomePageFragment homePage;    
    private KeywordSearchFragment nearbyPage;
    private BubblePagerFragment cityPage;
    private BusLineFragment feedbackPage;
    private LocationSettingsPanel mapPage;
    private MeasurePanel searchPage;
    private NearbyResultFragment routePage;
    private PoiListPanel collectPage;
    private RouteInputPage aroundPage;
    private RouteResultFragment detailPage;
    private RouteResultPage myPage;
    private PointInputFragment webPage;
    private TurnPageFragment overlayPage;
    private SearchBarPage historyPage;
    
    private ResultActionsFragment busPage;
    private SearchResultFragment settingsPage;
    private SelectPointFragment poiDetailDialog;

    
    /**
     * Order matters: views are bound before listeners, the compass pivot is computed before any
     * rotateOverlay call, and setupMap runs last because it uses the bound views, showPage and the
     * map.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationProvider = new LocationTracker(this, null);
        dataManager = TKLocationManager.getInstance(getApplicationContext());
        dataManager.enableKeepAlive();
        setContentView(R.layout.map_home);
        bindViews();
        bindListeners();
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // TYPE_ORIENTATION is deprecated but still served where present. A null result leaves
        // compassAvailable false, and the sensor listener is then never registered.
        compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (compassSensor != null) {
            compassAvailable = true;
        }
        Drawable compassDrawable = getResources().getDrawable(R.drawable.compass_needle);
        pivotX = compassDrawable.getMinimumWidth() / 2;
        pivotY = compassDrawable.getMinimumHeight() / 2;
        uiHandler = new DialogHandler(this);
        //===========================================
        //  Collect all city names
        //===========================================
        ArrayList<Object> names = new ArrayList<>();
        // Every key must be a String; toArray into a String[] throws ArrayStoreException for any
        // other key type.
        for (Map.Entry<?, ?> entry : CityUtils.getCityMap().entrySet()) {
            names.add(entry.getKey());
        }
        cityNames = (String[])names.toArray(new String[names.size()]);
        //===========================================
        //  Keyboard initialization
        //===========================================
        overlayManager = new KeyboardHelper(this);
        //===========================================
        //  Get screen resolution
        //===========================================
        WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Pixel size of the default display, taken once per onCreate; later rotation does not
        // update it.
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenHeight = outMetrics.heightPixels;
        screenWidth = outMetrics.widthPixels;
        myLocationCentered = false;
        setupMap();
    }

    
    /**
     * Must run after setContentView, because the ids come from the map_home layout.
     */
    protected void bindViews() {
        mapView = findViewById(R.id.map);
        overlayContainer = findViewById(R.id.PageContainer);
        nearbyButton = findViewById(R.id.btn_nearby);
        leftPanel = findViewById(R.id.left_panel);
        stackContainer = findViewById(R.id.HomeContainer);
        //===========================================
        //  Map control buttons
        //===========================================
        locateButton = (View) findViewById(R.id.locationButton);
        layerToggleButton = (ImageButton) findViewById(R.id.layerToggleButton);
        sourceButton = (ImageButton) findViewById(R.id.sourceButton);
        favoriteButton = (ImageButton) findViewById(R.id.favoriteButton);
        switchButton = (ImageButton) findViewById(R.id.switchButton);
        //===========================================
        //  Layer Panel
        //===========================================
        layerPanel = findViewById(R.id.layerPanel);
        hybridOption = findViewById(R.id.satelliteOption);
        streetOption = findViewById(R.id.streetOption);
        compassImage = findViewById(R.id.compassView);
    }

    
    //===========================================
    //  Map initialization
    //===========================================
    private void setupMap() {
        viewStack.clear();
        showPage(R.id.HomePageContainer);
        // Set satellite TileOverlay
        tileOverlay = new SatelliteTileProvider();
        streetOption.setBackgroundResource(R.drawable.btn_map_style_on);
        mapView.setMapTypeWithRenderer(MapType.HYBRID, tileOverlay);
        
        mapView.setCenterPoint(mapView.getPoiLocation(1));
        // The circle starts at the map center with radius 1.0 and is not drawn until
        // locationUpdater adds it.
        accuracyCircle = new MapCircle(mapView.getCenter(), 1.0D, "my_location_circle");
        
        mapView.setZoomPaddingTop(R.drawable.map_tile_mask);
        mapView.setZoomPaddingBottom(R.drawable.map_tile_mask_bottom);
        mapView.setZoomPadding(R.drawable.btn_minus_bg, R.drawable.btn_plus_bg);
        mapView.setZoomMargins(R.drawable.ic_minus, R.drawable.ic_add);
        // Every tap hides the layer panel. In MEASURE_DISTANCE the tap adds a point; in
        // CLICK_SELECT_POINT it shows the point titled with its map label or with its coordinates
        // to three decimals; on the home or unspecified mode in compass following it drops to
        // MODE_NONE.
        mapView.addTapListener(new OverlayTapListener() {
            @Override
            public void onTap(ListenerRegistry registry, GeoPoint2 pos) {
                layerPanel.setVisibility(View.GONE);
                if (MapMode.MEASURE_DISTANCE.equals(mode)) {
                    getSearchPage().addPoint(pos);
                } else if (MapMode.CLICK_SELECT_POINT.equals(mode)) {
                    String selectedPointTitle = mapView.getLabel(pos);
                    if (TextUtils.isEmpty(selectedPointTitle)) {
                        getPoiDetailDialog().showSelectedPoint(pos, getString(R.string.location_center) + " (" + String.format("%.3f", pos.latitude) + "," + String.format("%.3f", pos.longitude) + ")");
                    } else {
                        getPoiDetailDialog().showSelectedPoint(pos, getString(R.string.selected_poi_point, selectedPointTitle));
                    }
                } else if ((MapMode.HOME.equals(mode) || MapMode.UNSPECIFIED.equals(mode)) &&
                        MODE_COMPASS == followMode) {
                    resetLocationFollow();
                }
            }
        });
        // A long tap adds a measure point only in MEASURE_DISTANCE; other modes ignore it here.
        mapView.addLongTapListener(new OverlayTapListener() {
            @Override
            public void onTap(ListenerRegistry registry, GeoPoint2 pos) {
                if (MapMode.MEASURE_DISTANCE.equals(mode)) {
                    getSearchPage().addPoint(pos);
                }
            }
        });
        // A double tap ends compass following; in the other follow modes it does nothing here.
        mapView.addDoubleTapListener(new OverlayTapListener() {
            @Override
            public void onTap(ListenerRegistry registry, GeoPoint2 pos) {
                if (followMode == MODE_COMPASS) {
                	resetLocationFollow();
                }
            }
        });
        // Measuring uses the destination point, even when from is invalid. The other modes use
        // from with file as its title and ignore a null or invalid from. On the home mode, a move
        // while following first stops following, then sets the home location.
        mapView.addMoveListener(new OverlayMoveListener() {
            @Override
            public void onMove(ListenerRegistry registry, GeoPoint2 from, String file, GeoPoint2 to) {
                layerPanel.setVisibility(View.GONE);
                if (MapMode.MEASURE_DISTANCE.equals(mode)) {
                    getSearchPage().addPoint(to);
                    return;
                }
                if (from == null || !from.isValid()) {
                    return;
                }
                if (MapMode.CLICK_SELECT_POINT.equals(mode)) {
                    getPoiDetailDialog().showSelectedPoint(from, file);
                }
                else if (MapMode.HOME.equals(mode)) {
                    if ((followMode == MODE_COMPASS) || (followMode == MODE_FOLLOW)) {
                        resetLocationFollow();
                    }
                    getHomePage().setHomeLocation(from, file);
                }
            }
        });
        mapView.addTouchListener(new OverlayTouchListener() {
            @Override
            public void onTouch(ListenerRegistry registry, GeoPoint2 pos) {
                // Touching pans the map to the touched point.
                mapView.panTo(pos);
            }
        });
        mapView.addLongClickListener(new ReverseGeocodeCallback(this));
        mapView.addScaleListener(new OverlayScaleListener() {
            @Override
            public void onScale(ListenerRegistry registry, float zoom) {
                mapView.setScale(zoom);
            }
        });
        // A non-zero value rotates the compass image by the map's getMinScale() value, and compass
        // visibility is rechecked in every case.
        mapView.addRotateListener(new OverlayRotateListener() {
            @Override
            public void onRotate(ListenerRegistry registry, float zoom) {
                if (Math.abs(zoom) > 0.0001) {
                    rotateOverlay(mapView.getMinScale());
                }
                updateOverlayVisibility(followMode);
            }
        });
        // A drag value whose magnitude is below rotateThreshold snaps the map back to north: 3
        // resets the rotation, 8 keeps it.
        mapView.addDragListener(new OverlayDragListener() {
            @Override
            public void onDrag(ListenerRegistry registry, float zoom) {
                if (Math.abs(zoom) < rotateThreshold) {
                    mapView.setRotation(0);
                    rotateOverlay(0.0F);
                }
                updateOverlayVisibility(followMode);
            }
        });
        // The layer panel starts hidden.
        layerPanel.setVisibility(View.GONE);
    }
    
    /**
     * Shows the compass image while the getMinScale() value exceeds rotateThreshold in magnitude
     * or while in compass mode, and hides it otherwise. Visibility is read first so that unchanged
     * states cause no setVisibility call.
     */
    private final void updateOverlayVisibility(int mode) {
        boolean noRotation = (Math.abs(mapView.getMinScale()) > rotateThreshold) || (mode == MODE_COMPASS);
        if (noRotation) {
            if (compassImage.getVisibility() != View.VISIBLE) {
                compassImage.setVisibility(View.VISIBLE);
            }
        }
        else if (compassImage.getVisibility() != View.GONE) {
            compassImage.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Stores the mode before the null check, so it is recorded even before bindViews has run. NONE
     * and FOLLOW reset rotation to north; COMPASS keeps it so updateCompassRotation can apply the
     * heading. Any other value only updates the field and runs the two closing calls.
     */
    public void setFollowMode(int mode) {
        followMode = mode;
        if (locateButton == null) {
            return;
        }
        // Looked up by id on each call rather than cached in a field.
        ImageButton locationButton = (ImageButton)findViewById(R.id.locationIcon);
        TextView locationTitle = (TextView)findViewById(R.id.locationTitle);
        switch (mode) {
        case MODE_NONE:
            locationButton.setImageResource(R.drawable.ic_location);
            locationTitle.setText(R.string.location);
            mapView.setRotation(0);
            rotateOverlay(0.0F);
            break;
        case MODE_FOLLOW:
            locationButton.setImageResource(R.drawable.ic_location_active);
            locationTitle.setText(R.string.location_follow);
            MapOverlays.removeLayer(mapView, "select_point_home");
            mapView.setRotation(0);
            rotateOverlay(0.0F);
            break;
        case MODE_COMPASS:
            locationButton.setImageResource(R.drawable.ic_location_compass_on);
            locationTitle.setText(R.string.location_compass);
            MapOverlays.removeLayer(mapView, "select_point_home");
            break;
        }
        updateCompassRotation();
        updateOverlayVisibility(followMode);
    }

    
    public final void rotateOverlay(float degree) {
        // Rotates about the needle's center pivot.
        rotateMatrix.setRotate(degree, pivotX, pivotY);
        compassImage.setImageMatrix(rotateMatrix);
    }
    
    /**
     * Stops the refresh chain, drops to MODE_NONE with a north-up compass image, then posts the
     * chain again so the marker is redrawn at once without following.
     */
    public void resetLocationFollow() {
        uiHandler.removeCallbacks(periodicRefresh);
        setFollowMode(MapHomeActivity.MODE_NONE);
        rotateOverlay(0.0F);
        updateOverlayVisibility(MapHomeActivity.MODE_NONE);
        uiHandler.post(periodicRefresh);
    }
    
    
    /**
     * Attaches this activity to each control that onClick handles.
     */
    protected void bindListeners() {
        locateButton.setOnClickListener(this);
        layerToggleButton.setOnClickListener(this);
        sourceButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        // The change callback only forwards the map type to uiHandler as a what=1 message, so the
        // handling happens on the handler's thread. uiHandler is assigned in onCreate right after
        // this method.
        mapView.addChangeListener(new OverlayChangeListener() {
            @Override
            public void onChange(int mapType) {
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = mapType;
                uiHandler.sendMessage(msg);
            }
        });
        nearbyButton.setOnClickListener(this);
        layerPanel.setOnClickListener(this);
        hybridOption.setOnClickListener(this);
        streetOption.setOnClickListener(this);
        compassImage.setOnClickListener(this);
    }

    
    public MapLayout getMapView() {
        return mapView;
    }

    public ImageButton getLayerToggleButton() {
        return layerToggleButton;
    }

    public ImageButton getSourceButton() {
        return sourceButton;
    }

    public ImageButton getFavoriteButton() {
        return favoriteButton;
    }

    public ImageButton getSwitchButton() {
        return switchButton;
    }

    public View getLayerPanel() {
        return layerPanel;
    }
    
    /**
     * State 0 shows the locate button and keeps 62 dp of map padding below it; any other state
     * hides it and leaves 6 dp.
     */
    public void updateBottomPadding(int mapState) {
        if (0 == mapState) {
            locateButton.setVisibility(View.VISIBLE);
            mapView.setBottomPadding(MiscUtils.dpToPx(getBaseContext(), 62.0f));
        } else {
            locateButton.setVisibility(View.GONE);
            mapView.setBottomPadding(MiscUtils.dpToPx(getBaseContext(), 6.0f));
        }
    }
    
    /**
     * A null item yields a request centered on the map center, named map_center, with distance 2.
     * A given item needs a non-null location; its key is sent as poiid when present. i=0, dty=1
     * and subty=0 are always set, and cityCode comes from the city containing the item's location.
     */
    public SyncSession buildPoiRequest(PoiItem poiItem) {
        SyncSession buildSession = new SyncSession(this);
        buildSession.addParam("i", String.valueOf(0));
        if (poiItem == null) {
            poiItem = new PoiItem();
            GeoPoint2 center = mapView.getCenter();
            buildSession.addParam("x", String.valueOf(center.longitude));
            buildSession.addParam("y", String.valueOf(center.latitude));
            poiItem.setName(getString(R.string.map_center));
            poiItem.setLocation(center);
            poiItem.setDistance(2);
        } else {
            if (poiItem.getKey() != null) {
                buildSession.addParam("poiid", poiItem.getKey());
            }
            GeoPoint2 geoPoint = poiItem.getLocation();
            buildSession.addParam("x", String.valueOf(geoPoint.longitude));
            buildSession.addParam("y", String.valueOf(geoPoint.latitude));
        }
        buildSession.setZoomLevel(mapView.getZoomLevel());
        buildSession.addParam("dty", "1");
        buildSession.addParam("subty", "0");
        buildSession.setCache(poiItem);
        buildSession.cityCode = CityUtils.getCityId(CityUtils.getCityName(poiItem.location));
        return buildSession;
    }
		
    /**
     * Stops the location refresh and hides the zoom controls.
     */
    public void pauseLocationUpdates() {
        uiHandler.removeCallbacks(periodicRefresh);
        mapView.setZoomVisibility(View.GONE);
    }
		
    /**
     * Posts the refresh without removing pending copies, and shows the zoom controls again.
     */
    public void resumeLocationUpdates() {
        uiHandler.post(periodicRefresh);
        mapView.setZoomVisibility(View.VISIBLE);
    }
    
    /**
     * Clamps zoom into 7..15 before centering: a scale of 17 goes to 15, 5 goes to 7, and 10 is
     * left alone. With no stored location for the city it shows a long toast and does not move.
     */
    private void moveToCity(String cityName) {
        GeoPoint2 geoPoint = mapView.getPoiLocation( CityUtils.getCityId(cityName));
        if (geoPoint != null) {
            if (mapView.getScale() > 15.0f) {
                mapView.setZoom(15);
            } else if (mapView.getScale() < 7f) {
                mapView.setZoom(7);
            }
            mapView.setCenterPoint(geoPoint);
        } else {
            Toast.makeText(this, "经纬度信息丢失，无法切换", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Does nothing if the type is already active. Hybrid caps maxZoom at 18 and zooms down if
     * needed; other types allow 19 and reapply the current scale. The config is written back
     * through MainApplication either way.
     */
    private void setMapType(MapType mapType) {
        if (mapView.getMapType().equals(mapType)) {
            return;
        }
        mapView.enableZoomControl();
        mapView.setMapType(mapType);
        if (MapType.HYBRID.equals(mapType)) {
            AppConfig config = MainApplication.getInstance().getConfig();
            config.maxZoom = 18;
            MainApplication.getInstance().setConfig(config);
            if (mapView.getScale() > 18f) {
                mapView.setZoom(18);
            }
        } else {
            AppConfig config = MainApplication.getInstance().getConfig();
            config.maxZoom = 19;
            MainApplication.getInstance().setConfig(config);
            mapView.setScale(mapView.getScale());
        }
    }
    

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
        //===========================================
        //  Search nearby surroundings
        //===========================================
        case R.id.btn_nearby:
            // A null item builds a request from the map center; x, y and poiid are then removed,
            // so the nearby page gets the city code, zoom level and fixed parameters.
            final SyncSession request = buildPoiRequest((PoiItem)null);
            request.getParams().remove("y");
            request.getParams().remove("x");
            request.getParams().remove("poiid");
            getNearbyPage().configure(request, 0, CityUtils.getCityName(mapView.getCenter()));
            showPage(R.id.KeywordSearchContainer);
            break;
        case R.id.compassView:
            // In compass mode a tap on the compass ends following; otherwise it only turns the map
            // north-up.
            if (followMode == MODE_COMPASS) {
                resetLocationFollow();
            } else {
                mapView.setRotation(0);
                rotateOverlay(0.0f);
                updateOverlayVisibility(followMode);
            }
            break;
        case R.id.layerToggleButton:
            if (layerPanel.getVisibility() == View.VISIBLE) {
                layerPanel.setVisibility(View.GONE);
            } else {
                layerPanel.setVisibility(View.VISIBLE);
            }
            break;
        case R.id.sourceButton:
            showPage(R.id.SearchPanelContainer);
            break;
        case R.id.favoriteButton:
            // The city dialog opens only when the top page exists and reports isLoaded. An empty
            // or null province list opens no dialog.
            final BaseFragment topPage = this.getPage(this.getTopPageId());
            if (topPage != null && topPage.isLoaded()) {
                AlertDialog.Builder dialog = new  AlertDialog.Builder(this);
                dialog.setTitle(getString(R.string.summary_switch_city));
                ArrayList<String> cityList = CityUtils.getCityNamesByProvince(getString(R.string.shanghai));
                if (cityList != null && !(cityList.isEmpty())) {
                    final String[] items = cityList.toArray(new String[cityList.size()]);
                    dialog.setItems(items,new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogBox, int position)
                        {
                            dialogBox.dismiss();
                            // Centers the map on the chosen city, then tries returnToHome(""),
                            // which acts only when the home page is on top with the city page
                            // beside it.
                            moveToCity(items[position]);
                            returnToHome("");
                        }
                    });
                    AlertDialog listDialog = dialog.create();
                    listDialog.show();
                }
            }
            break;
        case R.id.switchButton:
            popToPage(R.id.HomePageContainer);
            break;
        case R.id.locationButton:
            // Sets the flag and restarts the chain at once, so the updater consumes the press
            // right away rather than up to 6 s later.
            locating = true;
            uiHandler.removeCallbacks(periodicRefresh);
            uiHandler.post(periodicRefresh);
            break;
        case R.id.satelliteOption:
            // setMapType ignores a repeat selection, but the panel still closes and the highlights
            // are redrawn.
            setMapType(MapLayout.MapType.HYBRID);
            layerPanel.setVisibility(View.GONE);
            hybridOption.setBackgroundResource(R.drawable.btn_map_satellite_on);
            streetOption.setBackgroundResource(R.drawable.map_style_item);
            break;
        case R.id.streetOption:
            setMapType(MapLayout.MapType.STREET);
            layerPanel.setVisibility(View.GONE);
            hybridOption.setBackgroundResource(R.drawable.map_satellite_item);
            streetOption.setBackgroundResource(R.drawable.btn_map_style_on);
            break;
        default:
            break;
        }
    }
    
    
    /**
     * Pairs with onPause: the top page is entered again, the compass listener is registered, and
     * locationProvider rejoins dataManager.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Broadcasts an action built from the package name, so receivers must match that exact
        // string.
        sendBroadcast(new Intent(getPackageName() + ".MainActivity.onResume"));
        BaseFragment topPage = getPage(getTopPageId());
        if (topPage != null) {
            topPage.onEnter();
        }
        mapView.zoomOut();
        if (compassAvailable) {
            sensorManager.registerListener(compassListener, compassSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        mapView.refreshPadding();
        dataManager.addListener(locationProvider);
    }

    /**
     * Undoes onResume before super.onPause; the top page leaves, and the sensor and location
     * listeners are released.
     */
    @Override
    public void onPause() {
        mapView.zoomIn();
        BaseFragment topPage = getPage(getTopPageId());
        if (topPage != null) {
            topPage.onLeave();
        }
        if (compassAvailable) {
            sensorManager.unregisterListener(compassListener);
        }
        dataManager.removeListener(locationProvider);
        super.onPause();
    }
    
    
    /**
     * Stops the 6 s refresh chain while the activity is not visible.
     */
    @Override
    public void onStop() {
        uiHandler.removeCallbacks(periodicRefresh);
        super.onStop();
    }
    
    
    /**
     * Matches enableKeepAlive in onCreate.
     */
    @Override
    public void onDestroy() {
        dataManager.disableKeepAlive();
        super.onDestroy();
    }
    
    /**
     * Each overlay method from here down makes one KeyboardHelper call; what it does is defined by
     * that call, whatever the method's own name suggests.
     */
    public void addOverlayView(View imeTarget) {
        overlayManager.showKeyboard(imeTarget);
    }
	
    public void dismissOverlays() {
        overlayManager.requestCurrentKeyboard();
    }

    public void removeOverlayView(View imeTarget) {
        overlayManager.requestKeyboard(imeTarget);
    }
    
    public void setOverlayVisible(boolean visible) {
        overlayManager.hideCurrentKeyboard(visible);
    }

    public void restoreOverlays() {
        overlayManager.clearAndHideKeyboard();
    }

    public void showOverlayView(View imeTarget) {
        overlayManager.hideKeyboard(imeTarget);
    }
    
    public void collapseOverlays() {
        overlayManager.hideCurrentKeyboardNow();
    }
    
    public void hideOverlayView(View imeTarget) {
        overlayManager.hideKeyboardNow(imeTarget);
    }
    
  //===========================================
  //  Hardware key handling
  //===========================================
    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            showPage(R.id.LocationSettingsPanelContainer);
            return true;
        case KeyEvent.KEYCODE_SEARCH:
            return true;
        case KeyEvent.KEYCODE_BACK:
            final BaseFragment topPage = getPage(getTopPageId());
            if (topPage != null && topPage.onKeyDown(keyCode, event)) {
                return true;
            }
            if (popPage()) {
                return true;
            }
            if (returnToHome("")) {
                return true;
            }
            long now = System.currentTimeMillis();
            // Exit needs two presses less than 2000 ms apart: a press at 10,000 ms shows the
            // toast, 11,500 exits, but 12,500 would toast again and restart the window.
            if (lastBackPressTime == -1 || (now - lastBackPressTime >= 2000)) {
                lastBackPressTime = now;
                Toast.makeText(this, R.string.check_exit_confirm, Toast.LENGTH_SHORT).show();
            } else {
                // Before finishing, the top page gets goBack and the downloader is shut down.
                BaseFragment backgroundPage = getPage(getTopPageId());
                if (backgroundPage != null) {
                    backgroundPage.goBack();
                }
                
                 
                MapDataDownloader.shutdown();
                finish();
            }
            
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    
    /**
     * Writes the new bottom into the Rect returned by getViewport and refreshes padding only when
     * the value differs, so repeated equal insets do nothing.
     */
    public void setMapBottomInset(int insetBottom) {
        Rect viewport = mapView.getViewport();
        if (viewport.bottom != insetBottom) {
            viewport.bottom = insetBottom;
            mapView.refreshPadding();
        }
    }

    /**
     * Refuses the current top and MapContainer, and returns whether an entry was added. Duplicates
     * deeper in the stack are allowed: [A, B] plus A gives [A, B, A], but [A] plus A is refused.
     */
    public boolean pushPage(int stateId) {
        synchronized (stackLock) {
            boolean pushed = false;
            if ((getTopPageId() != stateId) && (stateId != R.id.MapContainer)) {
                viewStack.add(Integer.valueOf(stateId));
                pushed = true;
            }
            return pushed;
        }
    }

    
    /**
     * The int argument is autoboxed, so contains compares Integer values, not positions.
     */
    public boolean containsPage(int stateId) {
        boolean is = false;
        synchronized (stackLock) {
            is = viewStack.contains(stateId);
        }
        return is;
    }
    
    
    /**
     * An empty stack reports MapContainer, which getPage maps to no page.
     */
    public int getTopPageId() {
        synchronized (stackLock) {
            int count = viewStack.size();
            if (count > 0) {
                return viewStack.get(count - 1).intValue();
            }
            return R.id.MapContainer;
        }
    }

    
    /**
     * Acts only with two or more entries, so the last page is never popped here. It removes
     * nothing itself; it calls hidePage on the top id and returns true whenever that id is not
     * MapContainer, even if hidePage found nothing shown.
     */
    public boolean popPage() {
        boolean is = false;
        synchronized (stackLock) {
            if (viewStack.size() > 1) {
                int id = getTopPageId();
                if (id != R.id.MapContainer) {
                    hidePage(id);
                    is = true;
                }
            } else {
                is = false;
            }
            return is;
        }
    }
    
    
    /**
     * Removes only the topmost occurrence, then calls goBack on that page: [A, B, A] minus A gives
     * [A, B]. Returns false if the id is absent.
     */
    public boolean removePage(int stateId) {
        boolean restored = false;
        synchronized (stackLock) {
            updatingStack = true;
            for (int i = viewStack.size() - 1; i >= 0; i--) {
                if (viewStack.get(i).intValue() == stateId) {
                    viewStack.remove(i);
                    BaseFragment removePage = getPage(stateId);
                    if (removePage != null) {
                        removePage.goBack();
                    }
                    restored = true;
                    break;
                }
            }

            updatingStack = false;
            return restored;
        }
    }

    
    /**
     * Acts only on the current top, and never on MapContainer or while the stack is being edited.
     * It pops the top and enters the new top: [Home, Keyword] dismissing Keyword gives [Home] and
     * returns true. [Keyword] leaves an empty stack with no page, so the stack is cleared and home
     * is shown unless it is already the only child; this returns false.
     */
    public boolean dismissTopPage(int stateId) {
        boolean result = false;
        synchronized (stackLock) {
            if (updatingStack) {
                return false;
            }
            if ((stateId == R.id.MapContainer) || (stateId != getTopPageId())) {
                return false;
            }
            stackBusy = true;
            int count = viewStack.size();
            if ((count > 0) && (getTopPageId() == stateId)) {
                viewStack.remove(count - 1);
                BaseFragment addPage = getPage(getTopPageId());
                if (addPage != null) {
                    addPage.onEnter();
                    result = true;
                } else {
                    boolean isDefaultPageShowed = (stackContainer.getChildCount() == 1) && ((stackContainer.getChildAt(0) instanceof HomePageFragment));
                    if (!isDefaultPageShowed) {
                        dismissPagesExcept(null);
                        showPage(R.id.HomePageContainer);
                    }
                }
            } else {
                boolean isDefaultPageShowed = (stackContainer.getChildCount() == 1) && ((stackContainer.getChildAt(0) instanceof HomePageFragment));
                if (!isDefaultPageShowed) {
                    dismissPagesExcept(null);
                    showPage(R.id.HomePageContainer);
                }
            }


            Log.d("UIStack", "Dismiss:" + viewStack);
            stackBusy = false;
        }

        return result;
    }
    
    
    /**
     * Walks from the top down and removes each id not in excludeSet, calling goBack on its page. A
     * null set removes everything. [Home, Keyword, Result] with {Home} gives [Home], after goBack
     * on Result and then on Keyword.
     */
    public void dismissPagesExcept(int[] excludeSet) {

        synchronized (stackLock) {
            updatingStack = true;
            for (int i = viewStack.size() - 1; i >= 0; i--) {
                int id = viewStack.get(i).intValue();
                boolean dismissCondition = true;
                if (excludeSet != null) {
                    for (int x : excludeSet) {
                        if (x == id) {
                            dismissCondition = false;
                            break;
                        }
                    }
                }
                if (dismissCondition) {
                    viewStack.remove(i);
                    BaseFragment removePage = getPage(id);
                    if (removePage != null) {
                        removePage.goBack();
                    }
                }
            }

            updatingStack = false;
        }
    }


    /**
     * Keeps everything up to the first occurrence of the id. Because exclusion goes by value,
     * copies of kept ids higher up survive dismissPagesExcept and are trimmed by the final loop
     * without goBack: [Home, A, Home, B] to Home removes B and A with goBack, enters Home, then
     * drops the second Home. Returns false if the id is absent or getPage has no page for it.
     */
    public boolean popToPage(int stateId) {
        synchronized (stackLock)
        {
            boolean addedViewActive = false;
            if (!containsPage(stateId)) {
                return addedViewActive;
            }

            int index = viewStack.indexOf(Integer.valueOf(stateId));
            int topIndex = viewStack.size();

            int[] excludeSet = null;
            if ((index > -1) && (index < topIndex)) {
                excludeSet = new int[index + 1];
                for (int i = 0; i <= index; i++)
                {
                    excludeSet[i] = viewStack.get(i).intValue();
                }
            }
            dismissPagesExcept(excludeSet);
            BaseFragment addPageById = getPage(stateId);
            if (addPageById != null) {
                addPageById.onEnter();
                addedViewActive = true;
            }
            for (int i = viewStack.size() - 1; i > index; i--) {
                viewStack.remove(i);
            }
            return addedViewActive;
        }
    }


    /**
     * Swaps views only when the first child differs; null just empties the container.
     */
    public void setPanelContent(BaseFragment panelContent) {

        synchronized (stackLock) {
            this.panelContent = panelContent;
            if (stackContainer.getChildAt(0) != this.panelContent)
            {
                stackContainer.removeAllViews();
                if (this.panelContent != null)
                {
                    stackContainer.addView(this.panelContent);
                }
            }
        }
    }
    
    
    
    /**
     * Shows the given page's parent, not the page itself. The map inset becomes that parent's
     * headerHeight, or 0. The parent is added to leftPanel only when the given page's id is the
     * current top; otherwise the panel stays empty.
     */
    public void setSidePage(BaseFragment sideContent) {
        synchronized (stackLock) {
            if (sideContent != null) {
                sidePage = sideContent.parent;
            } else {
                sidePage = null;
            }
            if (sidePage != null) {
                setMapBottomInset(sidePage.headerHeight);
            } else {
                setMapBottomInset(0);
            }
            if (leftPanel.getChildAt(0) != sidePage) {
                leftPanel.removeAllViews();
                int topPageId = getTopPageId();
                if ((sidePage != null) && (sideContent != null) && (sideContent.getId() == topPageId)) {
                    leftPanel.addView(sidePage);
                }
            }

        }
    }
    
    
    public BaseFragment getSidePage()
    {
        return this.sidePage;
    }
    
    
    
    //===========================================
    //  Return to home, return false if failed 
    //===========================================
    private boolean returnToHome(String keyword) {
        boolean condition = false;
        final BaseFragment prevPage = sidePage;
        BubblePagerFragment cityPage = getCityPage();
        HomePageFragment home = getHomePage();
        if ((getTopPageId() == R.id.HomePageContainer) && (prevPage != null) && (prevPage == cityPage) 
                && ((TextUtils.isEmpty(keyword)) || (keyword.equals(cityPage.getKey()))) ) {
            MapOverlays.removeLayer(mapView, "select_point_home");
            condition = true;
            home.parent = getBusPage();
            setSidePage(home);
            resetLocationFollow();
        }
        return condition;
    }
    
    
    
    /**
     * getPage must map stateId, or page is null and the call throws. Clearing the parent first
     * means setSidePage ends with no side page, an empty left panel and a zero inset.
     */
    public void showPageOnStack(int stateId, boolean showOnPanel) {
        BaseFragment page = getPage(stateId);
        page.parent = null ;
        if (showOnPanel) {
            setSidePage(page);
        }
    }
    
    /**
     * Always returns true, even when nothing was set. It configures the city page for this id, map
     * and keyword, and attaches it as the page's parent so setSidePage shows it.
     */
    public boolean setPageData(int stateId,String keyword,boolean showOnPanel) {
        BaseFragment page = getPage(stateId);
        BubblePagerFragment cityPage = getCityPage();
        if ((page != null) && (cityPage != null)) {
            cityPage.setup(stateId, mapView, keyword);
            page.parent = cityPage;
            if (showOnPanel) {
                setSidePage(page);
            }
        }
        return true;
    }
    
    /**
     * Does not touch viewStack. A different id makes the old top leave and the new page suspend;
     * the same id re-enters it. Returns false when getPage has no page for the id.
     */
    public boolean showPage(int stateId) {
        synchronized (stackLock) {
            stackBusy = true;
            boolean condition = false;
            final int prevPageId = getTopPageId();
            final BaseFragment topPage = this.getPage(stateId);
            if (prevPageId != stateId) { 
                if (topPage != null) {
                    BaseFragment leavePage = this.getPage(prevPageId);
                    if (leavePage != null) {
                        leavePage.onLeave();
                    }
                    topPage.suspend();
                    condition = true;
                }
            } else  if (topPage != null) {
                topPage.onEnter();
                condition = true;
            }

            if (condition) {
                Log.d("UIStack", "Show:" + viewStack);
            }
            stackBusy = false;
            return condition;
        }

    }


    /**
     * Calls goBack only on a page that is currently shown; otherwise it returns false.
     */
    public boolean hidePage(int stateId) {

        synchronized (stackLock) {
            boolean removed = false;
            final BaseFragment page = getPage(stateId);
            if ((page != null) && (page.isShown())) {
                page.goBack();
                removed = true;
            }
            return removed;
        }
    }
    
    /**
     * A download result carrying a CityInfo returns to the home page and centers on that city. The
     * result Intent must carry extras, or getExtras() is null and the call throws.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        switch (requestCode) {
        case R.id.download_page:
            if (resultCode == RESULT_OK && result != null) {
                Object obj = result.getExtras().get("cityinfo");
                if (obj != null && obj instanceof CityInfo) {
                    CityInfo city = (CityInfo)obj;
                    popToPage(R.id.HomePageContainer);
                    mapView.setCenterPoint(new GeoPoint2(city.getLocation().latitude, city.getLocation().longitude));
                    mapView.setCenterPoint(city.getCenter());
                }
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Maps container ids to lazily built pages. MapContainer and unknown ids return null, which
     * callers treat as the bare map. The bus and history pages have no id here.
     */
    public BaseFragment getPage(int pageId) {

        BaseFragment page = null;
        switch (pageId) {
        case R.id.SearchPanelContainer:
            page = getSearchPage();
            break;
        case R.id.HomePageContainer:
            page = getHomePage();
            break;
        case R.id.KeywordSearchContainer:
            page = getNearbyPage();
            break;
        case R.id.BubbleSearchContainer:
            page = getCityPage();
            break;
        case R.id.BusLineContainer:
            page = getFeedbackPage();
            break;
        case R.id.LocationSettingsPanelContainer:
            page = getMapPage();
            break;
        case R.id.PoiListContainer:
            page = getCollectPage();
            break;
        case R.id.NearbyResultContainer:
            page = getRoutePage();
            break;
        case R.id.RouteResultContainer:
            page = getDetailPage();
            break;
        case R.id.RouteInputContainer:
            page = getAroundPage();
            break;
        case R.id.PoiDetailDialogContainer:
            page = getPoiDetailDialog();
            break;
        case R.id.TurnPageContainer:
            page = getOverlayPage();
            break;
        case R.id.SearchResultContainer:
            page = getSettingsPage();
            break;
        case R.id.PoiInputContainer:
            page = getWebPage();
            break;
        case R.id.RouteResultPageContainer:
            page = getMyPage();
            break;
        default:
            break;
        }
        return page;
    }
    
    /**
     * Created hidden and added into the page container on first call; later calls return the same
     * view.
     */
    public SearchBarPage getHistoryPage() {
        synchronized (stackLock) {
            if (historyPage == null) {
                SearchBarPage barPage = new SearchBarPage(this);
                barPage.setup(null);
                barPage.setVisibility(View.GONE);
                overlayContainer.addView(barPage);
                historyPage = barPage;
            }
            return historyPage;
        }
    }
    
    public ViewGroup getPageContainer() {
        synchronized (stackLock) {
            return overlayContainer;
        }
    }
    
    /**
     * Unlike the other pages it gets no id, so getPage cannot reach it; only returnToHome attaches
     * it as home's parent.
     */
    public ResultActionsFragment getBusPage() {
        synchronized (stackLock) {
            if (busPage == null) {
                ResultActionsFragment actionsPanel = new ResultActionsFragment(this);
                actionsPanel.setup(null);
                busPage = actionsPanel;
            }
            return busPage;
        }
    }
    
    /**
     * Like each getter below, it builds the page on first call under stackLock, gives it the
     * container id that getPage maps to it, runs setup(null), and returns the same instance
     * afterwards.
     */
    public MeasurePanel getSearchPage() {
        synchronized (stackLock) {
            if (searchPage == null) {
                MeasurePanel panel = new MeasurePanel(this);
                panel.setId(R.id.SearchPanelContainer);
                panel.setup(null);
                searchPage = panel;
            }
            return searchPage;
        }
    }
    
    public HomePageFragment getHomePage() {
        synchronized (stackLock) {
            if (homePage == null) {
                HomePageFragment home = new HomePageFragment(this);
                home.setId(R.id.HomePageContainer);
                home.setup(null);
                homePage = home;
            }
            return homePage;
        }
    }
    
    public KeywordSearchFragment getNearbyPage() {
        synchronized (stackLock) {
            if (nearbyPage == null) {
                KeywordSearchFragment panel = new KeywordSearchFragment(this);
                panel.setId(R.id.KeywordSearchContainer);
                panel.setup(null);
                nearbyPage = panel;
            }
            return nearbyPage;
        }
    }
    
    public BubblePagerFragment getCityPage() {
        synchronized (stackLock) {
            if (cityPage == null) {
                BubblePagerFragment pager = new BubblePagerFragment(this);
                pager.setId(R.id.BubbleSearchContainer);
                pager.setup(null);
                cityPage = pager;
            }
            return cityPage;
        }
    }
    
    public PoiListPanel getCollectPage() {
        synchronized (stackLock) {
            if (collectPage == null) {
                PoiListPanel panel = new PoiListPanel(this);
                panel.setId(R.id.PoiListContainer);
                panel.setup(null);
                collectPage = panel;
            }
            return collectPage;
        }
    }
    
    public NearbyResultFragment getRoutePage() {
        synchronized (stackLock) {
            if (routePage == null) {
                NearbyResultFragment result = new NearbyResultFragment(this);
                result.setId(R.id.NearbyResultContainer);
                result.setup(null);
                routePage = result;
            }
            return routePage;
        }
    }
    
    public RouteResultFragment getDetailPage() {
        synchronized (stackLock) {
            if (detailPage == null) {
                RouteResultFragment detail = new RouteResultFragment(this);
                detail.setId(R.id.RouteResultContainer);
                detail.setup(null);
                detailPage = detail;
            }
            return detailPage;
        }
    }
    
    public RouteInputPage getAroundPage() {
        synchronized (stackLock) {
            if (aroundPage == null) {
                RouteInputPage around = new RouteInputPage(this);
                around.setId(R.id.RouteInputContainer);
                around.setup(null);
                aroundPage = around;
            }
            return aroundPage;
        }
    }
    
    public SelectPointFragment getPoiDetailDialog() {
        synchronized (stackLock) {
            if (poiDetailDialog == null) {
                SelectPointFragment detailDialog = new SelectPointFragment(this);
                detailDialog.setId(R.id.PoiDetailDialogContainer);
                detailDialog.setup(null);
                poiDetailDialog = detailDialog;
            }
            return poiDetailDialog;
        }
    }
    
    public TurnPageFragment getOverlayPage() {
        synchronized (stackLock) {
            if (overlayPage == null) {
                TurnPageFragment turn = new TurnPageFragment(this);
                turn.setId(R.id.TurnPageContainer);
                turn.setup(null);
                overlayPage = turn;
            }
            return overlayPage;
        }
    }
    
    public SearchResultFragment getSettingsPage() {
        synchronized (stackLock) {
            if (settingsPage == null) {
                SearchResultFragment detailPanel = new SearchResultFragment(this);
                detailPanel.setId(R.id.SearchResultContainer);
                detailPanel.setup(null);
                settingsPage = detailPanel;
            }
            return settingsPage;
        }
    }
    
    public BusLineFragment getFeedbackPage() {
        synchronized (stackLock) {
            if (feedbackPage == null) {
                BusLineFragment feedback = new BusLineFragment(this);
                feedback.setId(R.id.BusLineContainer);
                feedback.setup(null);
                feedbackPage = feedback;
            }
            return feedbackPage;
        }
    }

    
    public LocationSettingsPanel getMapPage() {
        synchronized (stackLock) {
            if (mapPage == null) {
                LocationSettingsPanel panel = new LocationSettingsPanel(this);
                panel.setId(R.id.LocationSettingsPanelContainer);
                panel.setup(null);
                mapPage = panel;
            }
            return mapPage;
        }
    }
    
    public PointInputFragment getWebPage() {
        synchronized (stackLock) {
            if (webPage == null) {
                PointInputFragment web = new PointInputFragment(this);
                web.setId(R.id.PoiInputContainer);
                web.setup(null);
                webPage = web;
            }
            return webPage;
        }
    }
    
    public RouteResultPage getMyPage() {
        synchronized (stackLock) {
            if (myPage == null) {
                RouteResultPage detailPanel = new RouteResultPage(this);
                detailPanel.setId(R.id.RouteResultPageContainer);
                detailPanel.setup(null);
                myPage = detailPanel;
            }
            return myPage;
        }
    }
    
    /**
     * Exposes the handler that carries the refresh chain and the map-type messages.
     */
    public Handler getUiHandler() {
        return uiHandler;
    }
    
    public MapMode getMode() {
        return (mode);
    }

    
    /**
     * The tap and move listeners read mode per event, so a change applies from the next event on.
     */
    public void setMode(MapMode mode) {
        this.mode = mode;
    }

    /**
     * The interaction modes read by the map tap and move listeners.
     */
    public static enum MapMode {
        UNSPECIFIED, CLICK_SELECT_POINT, MEASURE_DISTANCE, HOME;

        public static MapMode[] allModes() {
            // Returns a copy of values(), so callers may change it freely.
            return (MapMode[]) values().clone();
        }

        public static MapMode fromName(String mode) {
            // Enum.valueOf needs the exact constant name; any other name throws
            // IllegalArgumentException, and null throws NullPointerException.
            return (MapMode) Enum.valueOf(MapMode.class, mode);
        }
    }
}
