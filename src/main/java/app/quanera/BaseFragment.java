/*
 * Provides the shared page behaviour for views that the map home activity stacks and swaps as
 * pages. setup inflates the subclass content through onCreateView, records its measured height and
 * adds it as the only child. onEnter and onLeave then wire or release the shared bottom-bar
 * buttons and the popup each time a page becomes active or goes away. suspend pushes the page onto
 * the activity's stack and enters it, while goBack leaves it and asks the activity to drop it; the
 * resumed flag records which of the two ran last, so subclasses can decide whether to reset their
 * scroll position.
 */
package app.quanera;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.map.home.MapHomeActivity;

public class BaseFragment extends LinearLayout {

    protected static final String TAG = "BaseFragment";

    public Context context;

    public String name;

    public MapHomeActivity activity;

    public View view = null;

    public BaseFragment parent = null;

    protected LayoutInflater inflater;

    protected boolean loaded = false;

    public SearchBarPage bottomBar;

    public Button backButton;

    public Button actionButton;

    public Button secondButton;

    public EditText searchEdit;

    public boolean hidden = false;

    protected PopupWindow popupWindow;
    
    /**
     * Every page starts with the splash id, which setup and onEnter treat as "no bottom bar", so a
     * subclass that needs the bar must assign its own id before setup runs.
     */
    public BaseFragment(final MapHomeActivity activity) {
        super(activity);
        setId(R.id.page_splash);
        this.activity = activity;
    }
    
    /**
     * Must run before any getString call or onEnter, since it assigns context and inflater and,
     * for non-splash ids, the bottom-bar controls those methods use.
     */
    public void setup(Bundle savedInstanceState) {
        context = activity.getBaseContext();
        inflater = activity.getLayoutInflater();
                
        if (getId() != R.id.page_splash) {
            bottomBar = activity.getHistoryPage();
            backButton = bottomBar.backButton;
            searchEdit = bottomBar.searchEdit;
            actionButton = bottomBar.actionButton;
            secondButton = bottomBar.secondButton;
        }
        loaded = false;
        
        // Subclasses inflate through the inflater field because the parameter here is null; the
        // view is measured with unspecified bounds so headerHeight holds its natural height before
        // it is attached.
        onCreateView(null, this, null);
        if (view != null) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            headerHeight = view.getMeasuredHeight();
            addView(view);
        }
    }
    
    public boolean isLoaded() {
        return loaded;
    }

    public void onCreate(Bundle savedInstanceState) {
    };
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    protected void initViews() {
    }

    protected void bindListeners() {
        if (actionButton != null) {
            actionButton.setOnClickListener(backListener);
        }
    }

    /**
     * Goes back while holding the activity's stackLock, so a click cannot change the page stack
     * while other code holds that lock.
     */
    private OnClickListener backListener = new OnClickListener() {
        public void onClick(View v) {
            synchronized (activity.stackLock) {
                goBack();
            }
        }
    };
    
    public void onAttach(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onCreateOptionsMenu(Menu menu) {
    };

    public void onPrepareOptionsMenu(Menu menu) {
    };

    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }
    
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return null;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    };

    public void onStart() {
    };
    
    public void onResume() {
    }
    
    public void onPause() {
    }
    
    public void onStop() {
    }

    public void onHiddenChanged(boolean hidden) {
    }

    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
    }
    
    public void onDestroy() {
    }    

    /**
     * Splash pages skip this; every other page closes a showing popup when it is left.
     */
    public void onLeave() {
        if (getId() != R.id.page_splash) {
            dismissPopup();
        }
    }

    public int headerHeight;

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
    
    public boolean resumed = true;
    
    /**
     * The splash and webview pages leave the layout untouched. Other pages show the page
     * container's first child only when they are the home container, take over the panel and side
     * page, and reset the bottom bar with the action button bound to going back and the second
     * button hidden (subclasses may show it again afterwards). They then pause location updates.
     */
    public void onEnter() {
    	int id = getId();
    	if (id == R.id.page_splash || id == R.id.page_webview) {
    		return;
    	}

        if (R.id.HomePageContainer == id) {
            activity.getPageContainer().getChildAt(0).setVisibility(View.VISIBLE);
        } else {
            activity.getPageContainer().getChildAt(0).setVisibility(View.GONE);
        }
        activity.setPanelContent(this);
        activity.setSidePage(this);
        bottomBar.resetLayout();
        actionButton.setOnClickListener(backListener);
        actionButton.setVisibility(View.VISIBLE);
        secondButton.setVisibility(View.GONE);
        activity.getHistoryPage().setVisibility(View.VISIBLE);
        activity.pauseLocationUpdates();
    }

    public void onSaveInstanceState(Bundle outState) {
    };
    
    /**
     * Leaves first so any popup is dismissed, then removes this id from the activity's page stack.
     */
    public void goBack() {
        onLeave();
        activity.dismissTopPage(getId());
        resumed = true;
    }
    
    /**
     * resumed is cleared only after onEnter has run, so a subclass onEnter still sees the value
     * left by the previous goBack (true) or suspend (false).
     */
    public void suspend() {
        activity.pushPage(getId());
        onEnter();
        resumed = false;
    }
    
    public void hide() {
        setVisibility(View.GONE);
        onLeave();
    }
    
    public void show() {
        setVisibility(View.VISIBLE);
        onEnter();
    }

    public void onDetach() {
    }
    
    public void onDestroyView() {
    }
    
    public void inflateMenu(Menu menu, MenuInflater inflater2) {
    }
    
    public boolean onItemSelected(int id, MenuItem item) {
        return false;
    }
    
    public boolean isCurrent() {
        return activity.getTopPageId() == getId();
    }
    
    /**
     * The dismissal is posted to the content view, so it runs later on the UI thread instead of
     * inline; view must already exist from setup.
     */
    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            view.post(dismissRunnable);
        }
    }
    
    Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            popupWindow.dismiss();
        }
    };
    
    public DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
    
    public final String getString(int id) {
        return context.getString(id);
    }

    public final String getString(int id, Object... formatArgs) {
        return context.getString(id, formatArgs);
    }

	/**
	 * Null or empty text hides the view; any other text is set and made visible.
	 */
	public static final void setTextOrHide(TextView textView, String text) {
		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}

    public void handleMessage(Message msg) {
    }

	public void setPopupWindow(PopupWindow popupWindow) {
		this.popupWindow = popupWindow;
	}

	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

}
