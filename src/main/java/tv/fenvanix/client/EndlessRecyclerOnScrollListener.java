/*
 * Calls onLoadMore once the list is scrolled near its end, then waits until the item count grows
 * before it can call it again. The LinearLayoutManager given to the constructor must be the one
 * the RecyclerView uses.
 */
package tv.fenvanix.client;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    private int previousTotal = 0; // общее колличество элементов до последней подгрузки
    private boolean loading = true; // подгружаем ли следующую подборку
    private int visibleThreshold = 5; // колличество элементов до конца списка - по достижению которго будет выполнена подгрузка
    private LinearLayoutManager  mLinearLayoutManager;
    int firstVisibleItem, visibleItemCount, totalItemCount;


    public EndlessRecyclerOnScrollListener(LinearLayoutManager  linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = mLinearLayoutManager.getItemCount();
        firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

        // After a load request, the listener stays blocked until the adapter has more items than
        // before; the first scroll with any items also clears the initial block.
        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }

        // Triggers when the unseen items past the visible window number at most visibleThreshold:
        // with 20 items, 6 visible and the first at index 10, 14 <= 15 calls onLoadMore.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            // новые данные не загружаются
            onLoadMore(); // вызываем наш обработчик
            loading = true;
        }
    }


    public abstract void onLoadMore();
}
