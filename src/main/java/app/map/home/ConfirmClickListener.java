/*
 * Handles the positive button of the map-update dialog: it posts a start notice carrying the
 * district name, starts the region download for the stored city code, and posts a completion
 * notice when the download ends. Both notices go through the activity's uiHandler with codes 4 and
 * 2, which DialogHandler handles as the start and completion toasts.
 */
package app.map.home;

import android.content.DialogInterface;
import android.os.Message;

import com.mirora.CityUtils;
import com.mirora.MapDataDownloader;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final int cityCode;
    final DialogHandler owner;

    ConfirmClickListener(DialogHandler owner, int cityCode) {
        this.owner = owner;
        this.cityCode = cityCode;
    }

    public void onClick(DialogInterface dialog, int which) {
        final Message msgStart = new Message();
        msgStart.what = 4;
        msgStart.obj = CityUtils.getDistrictName(cityCode);
        owner.activity.uiHandler.sendMessage(msgStart);
        MapDataDownloader.downloadRegion(owner.activity, cityCode,
                new MapDataDownloader.DownloadListener() {
                    final ConfirmClickListener listener;

                    {
                        this.listener = ConfirmClickListener.this;
                    }

                    @Override
                    public void onProgress(final long done, final long total) {
                    }

                    // Runs whether or not the download succeeded; the flag is not passed on, so
                    // the completion notice is the same in both cases.
                    @Override
                    public void onComplete(boolean successful) {
                        final Message msgEnd = new Message();
                        msgEnd.what = 2;
                        msgEnd.obj = CityUtils
                                .getDistrictName(listener.cityCode);
                        listener.owner.activity.uiHandler.sendMessage(msgEnd);
                    }
                });
        dialog.dismiss();
    }
}
