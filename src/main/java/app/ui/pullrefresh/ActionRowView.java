/*
 * Row holding a title and a button; a button click is passed to the OnActionListener only while
 * the row is enabled and a listener has been set. The constructor inflates, binds and then wires
 * the click handler, in that order, because each step uses the views from the step before.
 */
package app.ui.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirora.R;

/**
 * set title which is a action and listener when action click
 */
public class ActionRowView extends LinearLayout {

    private View button;
    private TextView titleView;
    
    OnActionListener listener;
    String key;
    /**
     * Click gate that stays true until setTitleAndEnabled passes false; it is checked on every
     * click, not when the handler is wired.
     */
    private boolean enabled = true;

    public ActionRowView(Context context) {
        this(context, null);
    }

    public ActionRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setFocusable(false);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this row makes the layout's title and button its children, so findViewById
        // in bindViews can find them.
        inflater.inflate(R.layout.action_row_view, this, true);
        
        bindViews();
        setupListeners();
    }

    protected void bindViews() {
        titleView = (TextView) findViewById(R.id.title);
        button = findViewById(R.id.button);
    }

    protected void setupListeners() {
    	button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (enabled && listener != null) {
            		listener.onActionClick();
            	} 
            }
        });
    }

    
    /**
     * Returning true keeps touches that land on the row itself from reaching the parent's
     * handling; the button still handles its own clicks.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // consume all touch events
        return true;
    }

    /**
     * Returns false until the title has been bound.
     */
    public boolean hasFocus() {
        if (titleView == null) {
            return false;
        } else {
            return titleView.hasFocus();
        }
        
    }

    public void setActionListener(OnActionListener listener, String key) {
        this.listener = listener;
        this.key = key;
    }

    public void setTitleAndEnabled(int textId, boolean enabled) {
        titleView.setText(textId);
        this.enabled  = enabled;
    }
    
    public static interface OnActionListener {
    	public void onActionClick();
    }

}
