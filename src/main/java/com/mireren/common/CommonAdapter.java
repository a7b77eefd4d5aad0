/*
 * Base adapter over a list owned by the caller. The list is held by reference, not copied, so the
 * count and items reflect its current contents. Each getView obtains a holder for the row and
 * passes it, with that position's item, to the subclass's convert.
 */
package com.mireren.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * ListView/GridView的通用Adapter：行视图由ViewHolder复用，子类只需实现convert
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mDatas;
	protected final int mItemLayoutId;

	public CommonAdapter(Context context, List<T> mDatas, int itemLayoutId) {
		this.mContext = context;
		this.mDatas = mDatas;
		this.mItemLayoutId = itemLayoutId;
	}

	@Override
	public int getCount() {
		// mDatas must not be null, or the count and every item lookup throw.
		return mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId, position);
		convert(viewHolder, position, getItem(position));
		return viewHolder.getConvertView();
	}

	public abstract void convert(ViewHolder holder, int position, T item);
}
