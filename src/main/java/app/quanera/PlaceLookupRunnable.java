package app.quanera;

import android.app.ProgressDialog;
import android.widget.Button;

import com.mirora.poi.PoiItem;
import com.mirora.poi.SyncSession;
import com.mirora.protocol.StatusResponse;

/**
 * Background lookup of places matching the typed keyword; the result is handed to
 * PlaceChoiceRunnable on the UI thread.
 */
class PlaceLookupRunnable implements Runnable {
    

    final Button button;
    final ProgressDialog dialog;
    /**
     * 起点 or 终点
     */
    final String label;
    final String keyword;
    final PoiItem item;
    final RouteInputPage owner;

    PlaceLookupRunnable(RouteInputPage owner, PoiItem routePoi, String queryKey, ProgressDialog dialog, String label, Button v) {
        this.owner = owner;
        this.item = routePoi;
        this.keyword = queryKey;
        this.dialog = dialog;
        this.label = label;
        this.button = v;
    }

    @Override
    public void run() {
        // 在后台线程中发送request
        SyncSession req = owner.activity.buildPoiRequest(null);
        // The route PoiItem is attached to the request as its cache, and the coordinates and POI
        // id are removed so the name is looked up in the whole city.
        req.cache = this.item;
        req.getParams().remove("y");
        req.getParams().remove("x");
        req.getParams().remove("poiid");
        req.addParam("k", keyword);
        req.execute();
	    final StatusResponse resp = req.getResponse();

        SyncSession.Snapshot snapshot = null;
        // Any response that is not a Snapshot is passed on as null, which the UI side reports as a
        // failure.
        if (resp != null && resp instanceof SyncSession.Snapshot) {
            snapshot = (SyncSession.Snapshot) resp;
        } 
        owner.activity.runOnUiThread(new PlaceChoiceRunnable(this, snapshot));
    }
}
