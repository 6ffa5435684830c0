/*
 * Two ViewPager helpers: an adapter that reuses a fixed list of views by page position, and a page
 * listener that asks a PullController to load more once the user keeps pushing against the last
 * page. The listener reports each selected page to a PageSelectListener; callers must set
 * pageCount and pageLoader on it before any load can start.
 */
package app.ui.pullrefresh;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class PagerHelper {
	public static class ListPagerAdapter extends PagerAdapter {
		/**
		 * Page count reported to the pager; the caller sets it, and it may exceed views.size()
		 * because positions wrap by remainder.
		 */
		public int count = 0;
		public List<View> views;
		
		public ListPagerAdapter() {
			
		}
		public ListPagerAdapter(List<View> views) {
			this();
			this.views = views;
		}
		
		@Override
		public int getCount() {
			return count;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}
		
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object); 
		}
		
		@Override
		public void destroyItem(View collection, int position, Object view) {
		}
		
		@Override
		public void finishUpdate(View arg0) {
				
		}
		
		/**
		 * With 3 views, position 4 maps to view 1. That view is first removed from the pager in
		 * case it sits at another position, then added again, and a failure in either step is
		 * ignored.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			try {
				((ViewPager)collection).removeView(views.get(position % views.size()));
			} catch (Exception e) {
			}
			
			try {
				((ViewPager)collection).addView(views.get(position % views.size()));
			} catch (Exception e) {
			} 
			
			
			return views.get(position % views.size());
		}
		
		
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
				
		}
		
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public void startUpdate(View arg0) {
				
		}
	}
	
	public static class PageChangeListener implements ViewPager.OnPageChangeListener {
		
		public interface PageSelectListener {
			public void onPageIndexChanged(int index);
		}
		
		public PageSelectListener listener;
		public PullRefreshListView.PullController pageLoader;
		public PullRefreshListView.OnStateChangeListener dataSource;
		
		
		public int pageCount = 0;
		public boolean loadTriggered = false;
		int edgeHits = 0;
		
		String name;
		Context context;
		
		public PageChangeListener(Context context, PageSelectListener listener, PullRefreshListView.OnStateChangeListener dataSource, String name) {
			this.listener = listener;
			this.dataSource = dataSource;
			this.context = context;
			this.name = name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
				
		}
		
		@Override
		public void onPageScrolled(int position, float arg1, int offset) {
			
			// Each scroll callback resting on the last page counts as one hit. On the third hit,
			// if the loader can pull and no load has started, attach runs once; nothing in this
			// class clears loadTriggered.
			if (position == pageCount-1 && offset==0) {
				edgeHits++;
				
				if ((edgeHits>2) && pageLoader!=null && pageLoader.canPull(false) && !loadTriggered) {
					
					pageLoader.attach(false, dataSource);
					loadTriggered = true;
				}
			}
		}
		
		@Override
		public void onPageSelected(int position) {
			listener.onPageIndexChanged(position);
			// Selecting a page restarts the hit count.
			edgeHits = 0;
		}
		
	
	}
}
