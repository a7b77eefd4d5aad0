package com.mireren.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 *
 * ListView的通用Adapter的ViewHolder
 *
 */

public class ViewHolder {
	/**
	 * Per-row cache of child views by id, so findViewById runs once per id per inflated row.
	 */
	private final SparseArray<View> mViews;
	private int mPosition;
	private View mConvertView;

	/**
	 * 构造函数
	 * @param context
	 * @param parent
	 * @param layoutId
	 * @param position
	 */
	private ViewHolder(Context context, ViewGroup parent, int layoutId,
					   int position) {
		this.mPosition = position;
		this.mViews = new SparseArray<View>();

		// Inflated against parent for its layout params but not attached; the adapter view
		// attaches it.
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent,
				false);
		// 设置tag
		mConvertView.setTag(this);
	}

	/**
	 * 获得一个ViewHolder对象
	 * @param context
	 * @param convertView
	 * @param parent
	 * @param layoutId
	 * @param position
	 * @return
	 */
	public static ViewHolder get(Context context, View convertView,
								 ViewGroup parent, int layoutId, int position) {

		// 判断是否为空,为空就新建一个ViewHolder对象
		if (convertView == null) {
			// Any non-null convertView must come from this class, because its tag is cast back to
			// ViewHolder unchecked.
			return new ViewHolder(context, parent, layoutId, position);
		}

		// 不为空就取Tag，并记下它现在显示的位置。
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.mPosition = position;
		return holder;
	}

	/**
	 * 拿到出这个实体对象
	 * @return
	 */
	public View getConvertView() {
		return mConvertView;
	}

	/**
	 * T is unchecked: asking for the wrong view type fails with ClassCastException at the caller's
	 * assignment. A missing id caches null and is looked up again next time.
	 */
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return (T) view;
	}

	/**
	 * 文本操作
	 * @param viewId
	 * @param text
	 * @return
	 */
	public ViewHolder setText(int viewId, String text) {
		TextView mText = getView(viewId);
		mText.setText(text);
		return this;
	}

	/**
	 * 设置图片资源
	 * @param viewId
	 * @param resId
	 * @return
	 */
	public ViewHolder setImageResource(int viewId, int resId) {
		ImageView view = getView(viewId);
		view.setImageResource(resId);
		return this;
	}

	/**
	 * 图片显示
	 * @param viewId
	 * @param bm
	 * @return
	 */
	public ViewHolder setImageBitmap(int viewId, Bitmap bm) {
		ImageView view = getView(viewId);
		view.setImageBitmap(bm);
		return this;
	}

	/**
	 * Returns the position this row was last got for.
	 */
	public int getPosition() {
		return mPosition;
	}
}
