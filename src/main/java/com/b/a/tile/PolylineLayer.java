/*
 * Polyline overlay that turns geographic points into screen coordinates and draws them with OpenGL
 * or with an Android Canvas. setPoints projects every point once at level 13 and caches the
 * result. Each draw method scales the cached points by two to the power of the level difference,
 * subtracts the anchor and flips y, then draws using color, alpha and lineWidth.
 */
package com.b.a.tile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.mapengine.core.error.LoadException;
import com.pellatec.tiles.GeoMath;
import com.mirora.Owner;
import com.mirora.map.GeoPoint2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * 多边形图层
 *
 */

public class PolylineLayer extends Overlay {

	private List<GeoPoint2> points = null;
	private Owner[] pathPoints = null;

	public int color = 0xFF047EFB; // ARGB格式
	public float alpha = 0.6f;// 透明度 范围（0~1）
	public int lineWidth = 6;

	/**
	 * 多边形图层的创建
	 * 
	 * @param p Polyline对象包含的点列表
	 * @param name 多边形图层的相关信息
	 * */
	public PolylineLayer(List<GeoPoint2> p, String name) throws LoadException {
		super(name);
		setPoints(p);
	}

	/**
	 * 设置LINE图层的端点列表
	 * 
	 * @param p Polyline对象包含的点列表
	 * */
	public void setPoints(List<GeoPoint2> p) throws LoadException {
		this.points = p;

		if (p == null || p.size() <= 0) {
			this.pathPoints = null;
			return;
		}

		try {
			this.pathPoints = new Owner[p.size()];
			for (int i = 0; i < p.size(); ++i) {
				GeoPoint2 point = p.get(i);
				this.pathPoints[i] = GeoMath.project(point, 13.0f);
			}
		} catch (LoadException exc) {
			this.pathPoints = null;
			throw exc;
		}
	}

	/**
	 * 使用OpenGL绘制的方法
	 */
	public void drawGL(GL10 gl, Owner anchor, float scaleLevel) {
		// Null or empty points leave pathPoints null, since setPoints clears it before
		// returning early.
		if (this.pathPoints == null || this.pathPoints.length < 2) {
			return; // 必须至少有两个端点才能绘制线段
		}

		// Scale from the level-13 projection: level 15 gives 2^2 = 4, and level 12 gives 0.5.
		double scale = Math.pow(2.0d, scaleLevel - 13.0f);
		// Only the RGB bytes are used; the default 0xFF047EFB gives r = 4/255, g = 126/255 and b =
		// 251/255, and transparency comes from alpha, not the top byte.
		float r = ((color & 0x00ff0000) >> 16) / 255.0f;
		float g = ((color & 0x0000ff00) >> 8) / 255.0f;
		float b = ((color & 0x000000ff)) / 255.0f;

		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_CULL_FACE); // 允许反面可见
		gl.glColor4f(r, g, b, alpha);

		// Two floats of four bytes each per point, in native order as GL reads a direct buffer.
		ByteBuffer sbb = ByteBuffer.allocateDirect(2 * this.pathPoints.length * 4);
		sbb.order(ByteOrder.nativeOrder());
		FloatBuffer vertexbuf = sbb.asFloatBuffer();

		for (int i = 0; i < this.pathPoints.length; ++i) {
			Owner lpt = this.pathPoints[i];
			float x = (float) (lpt.x * scale - anchor.x);
			float y = (float) (-lpt.y * scale + anchor.y);

			vertexbuf.put(x);
			vertexbuf.put(y);
		}

		vertexbuf.position(0); // 从头开始读取buf
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexbuf);

		gl.glLineWidth(this.lineWidth);
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, this.pathPoints.length);

		// Culling was switched off only for this draw; it is turned back on here with back faces
		// culled.
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);
	}

	/**
	 * 使用canvas绘制的方法
	 */
	public void drawCanvas(Canvas canvas, Owner anchor, float scaleLevel) {
		if (this.pathPoints == null || this.pathPoints.length < 2) {
			return; // 必须至少有两个端点才能绘制线段
		}

		double scale = Math.pow(2.0d, scaleLevel - 13.0f);
		// 将所有路径点连接成线段
		Path pathForDrawing = new Path();
		for (int i = 0; i < this.pathPoints.length; ++i) {
			Owner lpt = this.pathPoints[i];
			float x = (float) (lpt.x * scale - anchor.x);
			float y = (float) (-lpt.y * scale + anchor.y);

			if (i == 0) {
				pathForDrawing.moveTo(x, y);
			} else {
				pathForDrawing.lineTo(x, y);
			}
		}

		Paint paint = new Paint();
		paint.setColor(this.color);
		paint.setStrokeWidth(this.lineWidth);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.STROKE);
		// Set after setColor, which also sets alpha from the color's top byte; the default 0.6
		// gives round(153.0) = 153.
		int acomponent = Math.round(alpha * 255);
		paint.setAlpha(acomponent);

		paint.setAntiAlias(true);
		canvas.drawPath(pathForDrawing, paint);
	}

	/**
	 * 获得LINE图层的实际端点列表
	 * 
	 * @return LINE图层的端点列表
	 * */
	public List<GeoPoint2> getPoints() {
		return points;
	}

	public void setColor(int color) {
		this.color = color;
	}

}
