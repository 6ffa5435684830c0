/*
 * Page offering three follow-up actions for a result: a nearby keyword search, a route input and a
 * commute page. The fragment is the click listener of all three views. Its onClick dispatches on
 * the view id, prepares the target page where needed, then asks the activity to show that page's
 * container.
 */
package app.quanera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.map.home.MapHomeActivity;

import com.mirora.poi.PoiItem;
import com.mirora.poi.SyncSession;

public class ResultActionsFragment extends BaseFragment implements View.OnClickListener {
    private View firstAction;
    private View secondAction;
    private View thirdAction;

    public ResultActionsFragment(MapHomeActivity activity) {
        super(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = this.inflater.inflate(R.layout.page_result_actions, container, false);
        initViews();
        bindListeners();
        return view;
    }

    @Override
    protected void initViews() {
        firstAction = view.findViewById(R.id.result_action_nearby);
        secondAction = view.findViewById(R.id.result_action_around);
        thirdAction = view.findViewById(R.id.result_action_commute);
    }

    @Override
    protected void bindListeners() {
        // Keeps whatever listeners the base class binds before adding the three action views.
        super.bindListeners();
        firstAction.setOnClickListener(this);
        secondAction.setOnClickListener(this);
        thirdAction.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.result_action_nearby:
                // The request is built with no place, and its cached name becomes the search
                // filter, so buildPoiRequest must return a session whose cache is set.
                SyncSession session = activity.buildPoiRequest((PoiItem) null);
                String filter = session.cache.name;
                activity.getNearbyPage().configure(session, 0, filter);
                activity.showPage(R.id.KeywordSearchContainer);
                break;
            case R.id.result_action_around:
                // Clears the target place before the route input page is shown.
                activity.getAroundPage().setToPlace((PoiItem) null);
                activity.showPage(R.id.RouteInputContainer);
                break;
            case R.id.result_action_commute:
                activity.showPage(R.id.face_commute_page_root);
                break;
        }
    }
}
