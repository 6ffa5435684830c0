/*
 * Vertical pair of 40dp zoom buttons, zoom-in above zoom-out, whose backgrounds and icons are
 * named drawables resolved through DistanceFormat. Callers attach click listeners and a repeat
 * speed, and they toggle each button with setZoomInEnabled or setZoomOutEnabled. Those methods
 * swap between enabled and disabled icons held in fields. The drawable setters replace those icons
 * and keep showing the one that matches the current state. The layout consumes touches that reach
 * it, reports focus through its buttons, and fades itself in or out.
 */
package com.mirora.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ZoomButton;

import com.mirora.util.DistanceFormat;

/**
 * ZoomControl控件。控制地图的放大、缩小。
 * 
 */
public class ZoomControl extends LinearLayout {

    /**
     * 放大地图按钮
     */
    private final ZoomButton zoomInButton;

    /**
     * 缩小地图按钮
     */
    private final ZoomButton zoomOutButton;

    /**
     * 应用程序上下文
     */
    private Context context;

    /**
     * 放大按钮可点击时的图标
     */
    private Drawable zoomInDrawable;
    
    /**
     * 放大按钮不可点击时的图标
     */
    private Drawable zoomInDisabledDrawable;
    
    /**
     * 缩小按钮可点击时的图标
     */
    private Drawable zoomOutDrawable;
    
    /**
     * 缩小按钮不可点击时的图标
     */
    private Drawable zoomOutDisabledDrawable;

    /**
     * ZoomControl的构造函数
     * 
     * @param context
     *            应用程序上下文
     */
    public ZoomControl(Context context) {
        this(context, null);
    }

    /**
     * ZoomControl的构造函数
     * 
     * @param context
     *            应用程序上下文
     * @param attrs
     *            属性集合
     */
    public ZoomControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout itself never takes focus; hasFocus below reports the buttons' focus instead.
        setFocusable(false);
        
        setOrientation(VERTICAL);

        this.context = context;
        zoomInButton = new ZoomButton(context);
        // Each button is a fixed 40dp square converted to pixels for the screen density, and the
        // CENTER scale type draws the icon at its own size without stretching.
        zoomInButton.setLayoutParams(new LinearLayout.LayoutParams(DistanceFormat.dpToPx(context, 40f),
                DistanceFormat.dpToPx(context, 40f)));
        zoomInButton.setScaleType(ImageView.ScaleType.CENTER);

        // The background is built from the normal image and the focused image, with the focused
        // name passed for two arguments.
        zoomInButton.setBackgroundDrawable(DistanceFormat.createStateDrawable(context,
                "btn_zoomin_normal", "btn_zoomin_focused", "btn_zoomin_focused", true));
        zoomInButton.setImageDrawable(DistanceFormat.getDrawable(context,
                "ic_zoomin"));

        zoomOutButton = new ZoomButton(context);
        zoomOutButton.setLayoutParams(new LinearLayout.LayoutParams(DistanceFormat.dpToPx(context, 40f),
                DistanceFormat.dpToPx(context, 40f)));
        zoomOutButton.setScaleType(ImageView.ScaleType.CENTER);

        zoomOutButton.setBackgroundDrawable(DistanceFormat.createStateDrawable(context,
                "btn_zoomout_normal", "btn_zoomout_focused", "btn_zoomout_focused", true));
        zoomOutButton.setImageDrawable(DistanceFormat.getDrawable(context,
                "ic_zoomout"));

        // The enabled icons are loaded a second time into fields, separate from the ones set on
        // the buttons, so the enable methods can switch back to them.
        zoomInDrawable = DistanceFormat.getDrawable(context,
                "ic_zoomin");
        zoomOutDrawable = DistanceFormat.getDrawable(context,
                "ic_zoomout");
        
        // These disabled icons stay unused until a button is disabled.
        zoomInDisabledDrawable = DistanceFormat.getDrawable(context,
                "ic_zoomin_disabled");
        zoomOutDisabledDrawable = DistanceFormat.getDrawable(context,
                "ic_zoomout_disabled");
        
        // The order of addView sets the stacking order, with zoom-in on top.
        this.addView(zoomInButton);
        this.addView(zoomOutButton);
    }

    /**
     * 设置放大按钮的背景资源
     * 
     * @param resid
     *            放大按钮的背景资源ID
     */
    public void setZoomInBackground(int resid) {
        zoomInButton.setBackgroundResource(resid);
    }
    
    /**
     * 设置缩小按钮的背景资源
     * 
     * @param resid
     *           缩小按钮的背景资源ID
     */
    public void setZoomOutBackground(int resid) {
        zoomOutButton.setBackgroundResource(resid);
    }
    
    /**
     * 设置放大按钮的图标资源
     * 
     * @param resourceId1
     *            放大按钮可点击时的资源ID
     * @param resourceId2
     *            放大按钮不可点击时的资源ID
     */
    public void setZoomInDrawables(int resourceId1, int resourceId2) {
        // The context kept by the constructor resolves the ids. The icon shown follows the
        // button's current enabled state, so replacing icons never makes a disabled button look
        // enabled.
        zoomInDrawable = context.getResources().getDrawable(resourceId1);
        zoomInDisabledDrawable = context.getResources().getDrawable(resourceId2);
        zoomInButton.setImageDrawable(zoomInButton.isEnabled() ? zoomInDrawable : zoomInDisabledDrawable);
    }

    /**
     * 设置缩小按钮的图标资源
     * 
     * @param resourceId1
     *            缩小按钮可点击时的资源ID
     * @param resourceId2
     *            缩小按钮不可点击时的资源ID
     */
    public void setZoomOutDrawables(int resourceId1, int resourceId2) {
        // Same as setZoomInDrawables, for the zoom-out button.
        zoomOutDrawable = context.getResources().getDrawable(resourceId1);
        zoomOutDisabledDrawable = context.getResources().getDrawable(resourceId2);
        zoomOutButton.setImageDrawable(zoomOutButton.isEnabled() ? zoomOutDrawable : zoomOutDisabledDrawable);
    }
    
    /**
     * 设置放大按钮的监听器
     * 
     * @param listener
     *            监听器对象
     */
    public void setZoomInOnClickListener(View.OnClickListener listener) {
        zoomInButton.setOnClickListener(listener);
    }

    /**
     * 设置缩小按钮的监听器
     * 
     * @param listener
     *            监听器对象
     */
    public void setZoomOutOnClickListener(View.OnClickListener listener) {
        zoomOutButton.setOnClickListener(listener);
    }

    /**
     * 设置按下放大、缩小按钮(按下不放)时的放大、缩小速度
     * 
     * @param speed
     *            放大、缩小速度
     */
    public void setZoomSpeed(long speed) {
        // ZoomButton repeats its click while held, and speed is the delay in milliseconds between
        // repeats, shared by both buttons.
        zoomInButton.setZoomSpeed(speed);
        zoomOutButton.setZoomSpeed(speed);
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 将提交到此控件的触摸事件都拦截
        return true;
    }

    /**
     * 淡入显示控件
     */
    public void fadeIn() {
        animateVisibility(VISIBLE, 0, 1);
    }

    /**
     * 淡出隐藏控件
     */
    public void fadeOut() {
        animateVisibility(GONE, 1, 0);
    }

    /**
     * 以淡入、淡出方式显示、隐藏控件
     * 
     * @param visibility
     *            控件完成动画后的可见状态。取值为View.GONE, View.VISIBLE, or
     *            View.INVISIBLE.
     * @param startAlpha
     *            动画开始时控件的透明度
     * @param endAlpha
     *            动画结束后控件的透明度
     */
    private void animateVisibility(int visibility, float startAlpha, float endAlpha) {
        // The fade lasts 500 ms. Visibility is set right after the animation starts, so it already
        // holds its final value during the fade.
        AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
        anim.setDuration(500);
        this.startAnimation(anim);
        this.setVisibility(visibility);
    }

    /**
     * 设置放大按钮的可点击状态
     * 
     * @param isEnabled
     *            true,表示放大按钮可点击。false,表示放大按钮不可点击。
     */
    public void setZoomInEnabled(boolean isEnabled) {
        // The enabled flag is set first, then the matching icon. Focus and pressed state are
        // cleared so a button disabled while held or focused drops its highlighted background, and
        // invalidate forces a redraw.
        zoomInButton.setEnabled(isEnabled);
        if (isEnabled) {
            zoomInButton.setImageDrawable(zoomInDrawable);
        } else {
            zoomInButton.setImageDrawable(zoomInDisabledDrawable);
        }
        zoomInButton.clearFocus();
        zoomInButton.setPressed(false);
        zoomInButton.invalidate();
    }

    /**
     * 设置缩小按钮的可点击状态
     * 
     * @param isEnabled
     *            true,表示缩小按钮可点击。false,表示缩小按钮不可点击。
     */
    public void setZoomOutEnabled(boolean isEnabled) {
        // Mirrors setZoomInEnabled for the zoom-out button.
        zoomOutButton.setEnabled(isEnabled);
        if (isEnabled) {
            zoomOutButton.setImageDrawable(zoomOutDrawable);
        } else {
            zoomOutButton.setImageDrawable(zoomOutDisabledDrawable);
        }
        zoomOutButton.clearFocus();
        zoomOutButton.setPressed(false);
        zoomOutButton.invalidate();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.view.View#hasFocus()
     */
    @Override
    public boolean hasFocus() {
        // The layout is not focusable, so it counts as focused whenever either button holds focus.
        return (zoomInButton.hasFocus() || zoomOutButton.hasFocus());
    }
}
