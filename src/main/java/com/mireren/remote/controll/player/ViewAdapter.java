/*
 * Pages over a list of ImageViews held as given. instantiateItem adds the view at a position to
 * the container and returns that view as its key, so isViewFromObject compares by identity.
 * destroyItem removes the view found at the same position in the list.
 */
package com.mireren.remote.controll.player;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

class ViewAdapter extends PagerAdapter {

    private List<ImageView> datas;
    public ViewAdapter(List<ImageView> ds) {
        this.datas = ds;

    }

    @Override
    public int getCount() {
        return this.datas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    //将ImageView加入到ViewGroup中，然后再以ImageView作为key返回到PagerAdapter框架中去
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = datas.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(this.datas.get(position));
    }
}
