/*
 * Runs on the UI thread after PlaceLookupRunnable has sent a name search, and turns the returned
 * snapshot into a chosen place for the route page. It first dismisses the lookup's progress
 * dialog. It then branches on how many frames the snapshot footer holds: several open a pick list,
 * exactly one is taken directly, and none shows a no-result toast. The chosen item's name, address
 * and location are copied into the lookup's PoiItem and button, and
 * RouteInputPage.startRouteSearch is called again so validation resumes with the new place.
 */
package app.quanera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.Toast;

import com.mirora.R;
import com.mirora.poi.PoiItem;
import com.mirora.poi.SyncSession;

import java.util.List;

class PlaceChoiceRunnable implements Runnable {
    

    /**
     * Null when the response was missing or was not a Snapshot, which is why run checks it first.
     */
    final SyncSession.Snapshot result;
    final PlaceLookupRunnable owner;

    PlaceChoiceRunnable(PlaceLookupRunnable placeLookupRunnable, SyncSession.Snapshot snapshot) {
        this.owner = placeLookupRunnable;
        this.result = snapshot;
    }

    @Override
    public void run() {
        // 关闭Progress对话框，判断result
        owner.dialog.dismiss();
        // A null snapshot and any result code other than 200 both end here with a generic failure
        // toast, leaving the place unchanged.
        if (result == null || result.getResultCode() != 200) {
            Toast.makeText(owner.owner.activity,
                    owner.owner.getString(R.string.operation_failure), Toast.LENGTH_LONG).show();
            return;
        }
        List<PoiItem> data = null;
        int POIcounter = 0;
        // A missing footer or frame list counts as zero results and falls through to the no-result
        // toast.
        if (result.getFooter() != null && result.getFooter().getFrames() != null) {
        	data = result.getFooter().getFrames();
        	POIcounter = data.size();
        }
        if (POIcounter > 1) {// if>1, then popup for choice
            final List<PoiItem> pois = data;
            
            AlertDialog.Builder builder = new AlertDialog.Builder(owner.owner.activity);
            builder.setTitle(owner.owner.getString(R.string.choose_place, owner.label));
            Spannable[] items = new Spannable[POIcounter];
            int i = 0;
            for (PoiItem poi : pois) {
                if (poi.address == null) {
                    items[i] = new SpannableString(poi.name);
                } else {
                    // Rows with an address show it on a second line, smaller and in the address
                    // color, and both spans cover only the address. For name "Park" and address
                    // "Main St" the text is "Park\nMain St", so both spans run from 5 to 12.
                    Spannable span = new SpannableString(poi.name + '\n' + poi.address);
                    Resources r = owner.owner.context.getResources();
                    span.setSpan(new ForegroundColorSpan(r.getColor(R.color.tk_address)),
                            poi.name.length() + 1, poi.name.length() + poi.address.length() + 1,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    span.setSpan(new RelativeSizeSpan(0.7f),
                            poi.name.length() + 1, poi.name.length() + poi.address.length() + 1,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    items[i] = span;
                }
                i++;
            }
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the row index, and the rows were built in list order, so it indexes
                    // pois directly.
                    PoiItem poi = pois.get(which);
                    // The fields are written into the lookup's PoiItem, which is the page's
                    // fromPlace or toPlace object, rather than replacing that object.
                    owner.item.name = poi.name;
                    owner.item.address = poi.address;
                    owner.item.location = poi.location;
                    owner.button.setText(owner.item.name);

                    // Re-enters the search from the start, so validation runs again with the
                    // location just set.
                    owner.owner.startRouteSearch();
                }
            });
            if (items.length > 0) {
                builder.show();
            }
        } else if (POIcounter == 1) {// the only choice.
            PoiItem poi = data.get(0);
            owner.item.name = poi.name;
            owner.item.address = poi.address;
            owner.item.location = poi.location;
            owner.button.setText(owner.item.name);
            
            owner.owner.startRouteSearch();
        } else {
            Toast.makeText(owner.owner.activity, owner.owner.getString(R.string.no_result, owner.keyword),
                    Toast.LENGTH_LONG).show();
        }
    }
}
