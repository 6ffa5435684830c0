/*
 * Fires when the long-press timer expires: under the view's render lock it sets longPressed, posts
 * a call that turns the pressed screen point into a geo point for mapListener.onLongPress, and
 * requests a redraw.
 */
package com.b.a.tile;

import java.util.TimerTask;

import com.mirora.PointF2;
import com.mirora.map.GeoPoint2;

class TilesView$1
  extends TimerTask
{
  final PointF2 point;
  final TilesView tilesView;

  TilesView$1(TilesView paramTilesView, PointF2 paramPointF2)
  {
    super();
    this.tilesView = paramTilesView;
    this.point = paramPointF2;
  }


	
	@Override
	public void run()
	{
		synchronized (this.tilesView.renderLock)
		{
			this.tilesView.longPressed = true;
			this.tilesView.post(new Runnable()
			{
				@Override
				public void run()
				{
					GeoPoint2 p = TilesView$1.this.tilesView.toGeoPoint(TilesView$1.this.point.x,
							TilesView$1.this.point.y);
					TilesView$1.this.tilesView.mapListener
							.onLongPress(p);
					
				}
			});
			this.tilesView.requestRedraw();
		}
	}
}
