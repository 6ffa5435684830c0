/*
 * Runs on a background thread to re-request the panel's current session, put the panel back into
 * its loading state on the UI thread, then send the response as message 3, tagged with the panel
 * and result page ids, to the UI handler.
 */
package app.quanera;

import android.os.Message;

import com.mirora.poi.SyncSession;
import com.mirora.protocol.StatusResponse;

class PoiLoader implements Runnable {

    final PoiListPanel panel;
    
    PoiLoader(PoiListPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public void run() {
        // Its own session, since the panel's field changes when the user goes back or searches again.
        final SyncSession query = panel.currentQuery;
        query.requestData();
        final StatusResponse result = query.getResponse();
        
        panel.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                panel.resetState(query);
            }
        });
        
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = panel.getId();
        msg.arg2 = R.id.poi_result_page;
        msg.obj = result;
        panel.activity.getUiHandler().sendMessage(msg);
    }
}
