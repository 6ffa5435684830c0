/*
 * Shows four buttons that lead from the map to location actions: centering on a chosen city, the
 * download page, the system location settings or the welcome page. onCreateView inflates the
 * layout, initViews looks up the buttons and bindListeners sends all four clicks to onClick, which
 * picks the action by view id. A city pick with a known location centers the map at zoom 14 and
 * pops back to the home page. onEnter labels the GPS button with a two-line status from
 * isGpsEnabled.
 */
package app.quanera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.map.home.MapHomeActivity;

import com.mirora.CityUtils;
import com.mirora.GeoPoint2;
import com.mirora.MapLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Location settings panel.
 * <p>
 * The user can pick a city to center the map on, open the city download
 * page, open the system location settings or open the welcome page.
 */
public class LocationSettingsPanel extends BaseFragment implements
        View.OnClickListener {

    /**
     * Button to pick a city to center the map on.
     */
    private Button cityButton;

    /**
     * Button to open the city download page.
     */
    private Button categoryButton;

    /**
     * Button to open the system location settings.
     */
    private Button gpsButton;

    /**
     * Button to open the welcome page.
     */
    private Button helpButton;

    public LocationSettingsPanel(MapHomeActivity activity) {
        super(activity);
    }

    @Override
    public void setup(Bundle args) {
        super.setup(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates through the base class's inflater field rather than the parameter; view must be
        // assigned here because initViews looks up the buttons in it.
        view = this.inflater.inflate(R.layout.location_settings, container, false);
        // initViews must run before bindListeners, which dereferences the four button fields that
        // initViews fills.
        initViews();
        bindListeners();
        return view;
    }

    @Override
    protected void initViews() {
        super.initViews();
        cityButton = (Button) view.findViewById(R.id.city_button);
        categoryButton = (Button) view.findViewById(R.id.category_button);
        gpsButton = (Button) view.findViewById(R.id.gps_button);
        helpButton = (Button) view.findViewById(R.id.help_button);
    }

    @Override
    protected void bindListeners() {
        cityButton.setOnClickListener(this);
        categoryButton.setOnClickListener(this);
        gpsButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Every button shares this listener, so the id alone picks the action; an id not listed
        // does nothing.
        switch (view.getId()) {
        case R.id.city_button: {
            final MapLayout mapView = activity.getMapView();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            Set<String> provinceSet = CityUtils.getCityMap().keySet();
            List<String> cityNameList = new ArrayList<String>();
            // Names are gathered province by province in the key set's iteration order; the dialog
            // item index is later mapped back through this same array, so the two must stay in
            // step.
            for (String province : provinceSet) {
                cityNameList.addAll(CityUtils.getCityNamesByProvince(province));
            }
            final String[] names = cityNameList.toArray(new String[cityNameList
                    .size()]);
            builder.setTitle(R.string.city_setting_title);
            builder.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item < names.length) {
                        int cityId = CityUtils.getCityId(names[item]);
                        GeoPoint2 location = mapView.getPoiLocation(cityId);
                        // A city without a known location just closes the dialog and leaves the
                        // map as it was.
                        if (location != null) {
                            mapView.refresh();
                            mapView.setCenterPoint(location);
                            mapView.setZoom(14);
                            activity.popToPage(R.id.HomePageContainer);
                        }
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            break;
        }
        case R.id.category_button: {
            Intent intent = new Intent();
            intent.setClass(activity, QuaneRaActivity.class);
            // The download page id doubles as the request code, so the activity can tell this
            // result apart in its result callback.
            activity.startActivityForResult(intent, R.id.download_page);
            break;
        }
        case R.id.gps_button: {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(intent);
            break;
        }
        case R.id.help_button: {
            Intent intent = new Intent();
            intent.setClass(activity, WelcomeActivity.class);
            activity.startActivity(intent);
            break;
        }
        }
    }
    
    /**
     * Reads the secure setting that lists allowed location providers as one comma-separated string
     * and checks it for the GPS provider name by substring; a null or empty setting gives false.
     * For example "network,gps" gives true and "network" gives false.
     */
    public static boolean isGpsEnabled(Context context) {
        String locationProviders = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        boolean ret = false;
        if (!TextUtils.isEmpty(locationProviders)) {
            ret = locationProviders
                    .contains(LocationManager.GPS_PROVIDER);
        }
        return ret;
    }

    @Override
    public void onEnter() {
        super.onEnter();
        backButton.setText(R.string.location_settings);

        String statusText = "";
        String iconText = "";
        if (isGpsEnabled(context)) {
            statusText = context
                    .getString(R.string.gps_status_enabled);
            iconText = context.getString(R.string.gps_icon_status_enabled);
        } else {
            statusText = context
                    .getString(R.string.gps_status_disabled);
            iconText = context.getString(R.string.gps_icon_status_disabled);
        }
        // The icon text sits after the newline, so both spans run from statusText.length() + 1 to
        // the end: a 2-character status and 3-character icon give a 6-character string and a span
        // of 3 to 6.
        SpannableString text = new SpannableString(statusText + '\n'
                + iconText);
        text.setSpan(
                new ForegroundColorSpan(context.getResources().getColor(
                        R.color.btn_2nd_level_hint)), statusText.length() + 1,
                statusText.length() + iconText.length() + 1,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Shrinks only the second line to 80% of the button's text size, over the same range as
        // the color span.
        text.setSpan(new RelativeSizeSpan(0.8f), statusText.length() + 1,
                statusText.length() + iconText.length() + 1,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        gpsButton.setText(text);
    }
}
