/*
 * Row click callbacks; long click returns whether it consumed the event.
 */
package com.velmedex.download;

import android.view.View;

interface RecyclerViewClickListener {
    void recyclerViewItemClicked(View v, int position);

    boolean recyclerViewItemLongClicked(View v, int position);
}
