/*
 * Non-focusable, transparent row that inflates a layout holding a single text label and sets that
 * label's text from a string resource.
 */
package app.ui.pullrefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirora.R;

public class LabelView extends LinearLayout {

    private TextView label;
   

    public LabelView(Context context) {
        this(context, null);
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setFocusable(false);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the label a child, which bindViews then looks up; setLabel
        // needs that lookup to have run.
        inflater.inflate(R.layout.label_view, this, true);
        
        bindViews();
        setupListeners();
        setBackgroundColor(Color.TRANSPARENT);
    }


	protected void bindViews() {
        label = (TextView) findViewById(R.id.label);
    }

    protected void setupListeners() {
    	    	
    }

    
    /**
     * Consumes every touch on the row so none reaches the parent's handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // consume all touch events
        return true;
    }

    /**
     * Reports the label's focus, and false before the label is bound.
     */
    public boolean hasFocus() {
        if (label == null) {
            return false;
        } else {
            return label.hasFocus();
        }
        
    }

    public void setLabel(int textId) {
        label.setText(textId);
    }
    

   

}
