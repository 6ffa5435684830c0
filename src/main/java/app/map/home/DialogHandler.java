/*
 * Dispatches messages for the map home screen by their what code. Code 1 asks whether to download
 * an updated city map, showing at most one such dialog at a time; codes 4 and 2 show toasts when a
 * download starts and ends; codes 3, 5 and 6 are forwarded to the page whose id is in arg1. It
 * reads and writes the activity's dialog and selectedIds, which it shares with the rest of that
 * screen.
 */
package app.map.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import app.quanera.BaseFragment;
import com.mirora.CityUtils;
import com.mirora.MapDataDownloader;

class DialogHandler extends Handler {

    final MapHomeActivity activity;

    DialogHandler(MapHomeActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1: { // 监听到城市下载中心有需要更新的地图
            int cityCode = msg.arg1;
            if (activity.dialog != null && activity.dialog.isShowing()) {
                return;
            }
            // A city is prompted at most once: its code is added to selectedIds below before the
            // dialog shows, so later update notices for it stop here whichever button is pressed.
            if (activity.selectedIds.contains(cityCode)) {
                return;
            }
            if (activity.getTopPageId() != 2131296258
                    && activity.getTopPageId() != 2131296266
                    && activity.getTopPageId() != 2131296267
                    && activity.getTopPageId() != 2131296257) {
                // 只有在指定页面才弹出下载对话框
                return;
            }
            activity.selectedIds.add(cityCode);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.map_update_dialog_title));
            builder.setMessage(activity.getString(R.string.map_update_dialog_message, CityUtils
                    .getDistrictName(cityCode) + ""));
            builder.setPositiveButton(activity.getString(R.string.ok),
                    new ConfirmClickListener(this, cityCode));
            builder.setNegativeButton(activity.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        final int cityCode;

                        {
                            // arg1 is copied while the message is being handled, because the
                            // Message can be reused once handleMessage returns, long before the
                            // button is pressed.
                            this.cityCode = msg.arg1;
                        }

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel pauses the region's download instead of only closing the
                            // dialog.
                            MapDataDownloader.pauseRegion(activity, cityCode);
                            dialog.dismiss();
                        }
                    });
            activity.dialog = builder.create();
            activity.dialog.show();
        }
            break;
        case 2: // 下载完成
            // The toast and padding refresh happen only for a name under 10 characters; a null obj
            // or a longer string, say of 12 characters, does nothing.
            if (msg.obj != null && msg.obj.toString() != null && msg.obj.toString().length() < 10) {
                android.widget.Toast.makeText(activity,
                        activity.getString(R.string.map_update_complete, msg.obj.toString()),
                        android.widget.Toast.LENGTH_LONG).show();
                activity.mapView.refreshPadding();
            }
            break;
        case 4: // 确认下载
            if (msg.obj != null && msg.obj.toString() != null && msg.obj.toString().length() < 10) {
                android.widget.Toast.makeText(activity,
                        activity.getString(R.string.map_update_start, msg.obj.toString()),
                        android.widget.Toast.LENGTH_LONG).show();
            }
            break;
        case 3:
        case 5:
        case 6:
            // If arg1 names no page, the message is dropped.
            BaseFragment page = activity.getPage(msg.arg1);
            if (page != null) {
                page.handleMessage(msg);
            }
            break;
        }
    }
}
