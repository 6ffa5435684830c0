/*
 * Holds the shared search bar at the top of the screen. initViews looks up its back button, search
 * field, action button and second button, and resetLayout returns them to a neutral state.
 * onCreateView also loads the button text colors and the search background color. Because
 * resetLayout applies buttonTextColor, it belongs after the view has been created.
 */
package app.quanera;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.map.home.MapHomeActivity;

import com.mirora.R;

public class SearchBarPage extends BaseFragment {
	
    public ColorStateList buttonTextColor;
    public int backgroundColor;
    
    public SearchBarPage(MapHomeActivity activity) {
        super(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = this.inflater.inflate(R.layout.searchbar_page, container, false);
		initViews();
		bindListeners();
		
        Resources r = activity.getResources();
        buttonTextColor = r.getColorStateList(R.color.tk_btn_txt);
        backgroundColor = r.getColor(R.color.tk_bg_search);
		return view;
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		backButton = (Button)view.findViewById(R.id.back_btn);
		searchEdit = (EditText)view.findViewById(R.id.searchbar_edt);
		actionButton = (Button)view.findViewById(R.id.action_btn);
		secondButton = (Button)view.findViewById(R.id.btn2);
	}
	
    public void resetLayout() {
	    view.setBackgroundResource(R.drawable.bg_tab);
	    // consume clicks on the bar itself
	    view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
	    
	    // A view at index 4 is removed if present. Only that one view is removed per call, so six
	    // children become five.
	    if (((ViewGroup)view).getChildCount() > 4) {
	        ((ViewGroup)view).removeViewAt(4);
	    }
	    
	    // The back button is reduced to plain, left-aligned, 20sp text with no background, icon,
	    // padding, margins, listener or text.
	    backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        backButton.setText(null);
        backButton.setBackgroundDrawable(null);
        backButton.setPadding(0, 0, 0, 0);
        backButton.setCompoundDrawables(null, null, null, null);
        backButton.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        backButton.setOnClickListener(null);
        backButton.setVisibility(View.VISIBLE);
        backButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        lp.leftMargin = 0;
        lp.rightMargin = 0;
	    
        // The search field is hidden, and the action button shows only the search drawable with no
        // listener. RouteInputPage.onEnter, for example, sets the second button's text, visibility
        // and listener itself afterwards.
        searchEdit.setVisibility(View.GONE);
        
        actionButton.setText(null);
        actionButton.setBackgroundResource(R.drawable.btn_search);
        actionButton.setOnClickListener(null);
        actionButton.setVisibility(View.VISIBLE);
        
        // The second button is styled with the loaded text colors, enabled, emptied, stripped of
        // its listener and hidden.
        secondButton.setBackgroundResource(R.drawable.btn_sec);
        secondButton.setTextColor(buttonTextColor);
        secondButton.setText(null);
        secondButton.setEnabled(true);
        secondButton.setOnClickListener(null);
        secondButton.setVisibility(View.GONE);
	}
}
