package app.ui.pullrefresh;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * Builder that can fill a container with Views provided from a List, similar to
 * content provided to {@link android.widget.ListView} widgets.
 */
public abstract class RowListBuilder {

    Activity activity;
    LinearLayout container;
    LayoutInflater inflater;
    int itemLayoutId;
    /**
     * Items are never removed from the pool, so it grows to the largest list ever populated and
     * its views are reused afterwards.
     */
    List<RecycledItem> pool = new LinkedList<RecycledItem>();
    /** True when the container's children are rows built by a columnar populate. */
    private boolean containerHasRows = false;

    public RowListBuilder(Activity activity, LinearLayout container, int itemLayoutId) {
        this.activity = activity;
        this.container = container;
        this.inflater = this.activity.getLayoutInflater();
        this.itemLayoutId = itemLayoutId;
    }

    private class RecycledItem {
        View view;
        boolean inUse = true;

        public RecycledItem(int layoutFileId) {
            this.view = inflater.inflate(layoutFileId, null);
        }
    }

    public abstract View bindView(Object object, View view, int index);

    public void populate(List items) {
        populateWithColumns(items, 1);
    }

    /**
     * @param items
     * @param columns
     *            Columns must be at least 1, if you want to simulate a
     *            vertical array that would be just be columns = 1. A
     *            one column view is handled as a special case of a
     *            columnar list.
     */
    @SuppressWarnings("unchecked")
    public void populateWithColumns(List items, int columns) {
        int count = (items != null) ? items.size() : 0;
        boolean isListType = (columns > 1)? true: false;
        //First, clear out the old views.
        if (containerHasRows) {
            // Rows are emptied before the container so pooled item views lose their parent and can
            // be added to a new row.
            for(int i=0; i < container.getChildCount(); i++) {
                LinearLayout col = (LinearLayout)container.getChildAt(i);
                col.removeAllViews();
            }
        }
        container.removeAllViews();
        containerHasRows = isListType;
        //No longer in use
        for(RecycledItem ri: pool)
            ri.inUse = false;
        if(count == 0)
            return;
        // Add each item from the list
        int rowIndex = 0;
        for (int i = 0; i < count; i++) {
            Object obj = items.get(i);
            final View view = obtainView();
            // Bind the data from this object into the view
            bindView(obj, view, i);
            //Bundle the views into rows of columns
            if (isListType) {
               // Integer division already floors; with 3 columns item 7 goes into row 2.
               rowIndex = (int)Math.floor(i / columns);
            } 
            if (isListType) {
                // The row is created by its first item, so later items of the same row find it at
                // rowIndex.
                if (i % columns == 0) { //since first column is zero columns mod.
                    //Deal with weights in horizontal
                    LinearLayout newRow = new LinearLayout(activity);
                    newRow.setOrientation(LinearLayout.HORIZONTAL);
                    // Weight sum equals columns, so a last row with fewer items keeps the same
                    // cell widths and leaves empty space.
                    newRow.setWeightSum(columns);
                    LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    fill.weight = 1;
                    newRow.addView(view, fill);
                    LinearLayout.LayoutParams fill2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    container.addView(newRow, fill2);
                } else {  
                    LinearLayout col = (LinearLayout)container.getChildAt(rowIndex); 
                    LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    fill.weight = 1;
                    col.addView(view, fill);
                }
            }
            //Single column case: the view is added directly to the container.
            else {
                LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                container.addView(view, fill);
            }
            // Tweak the view to be seen, now that it's bound
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With more than one column this counts rows, not items.
     */
    public int getItemCount() {
        return container.getChildCount();
    }

    public View getChildView(int index) {
        return container.getChildAt(index);
    }

    /**
     * Grab an recycled view or create a new item as needed.
     * 
     * @return View ready to bind data into.
     */
    private View obtainView() {
        RecycledItem recycledItem = null;
        if (pool.size() != 0) {
            //look for not in use
            for(RecycledItem ri: pool) 
                if(!ri.inUse) {
                    recycledItem = ri;
                    recycledItem.inUse = true;
                    break;
                }
            if(recycledItem == null) {//not found
                recycledItem = new RecycledItem(itemLayoutId);
                pool.add(recycledItem);
            }
        } else {//no pool initialized yet
            recycledItem = new RecycledItem(itemLayoutId);
            pool.add(recycledItem);
        }
        return recycledItem.view;
    }
}
