/*
 * Backs a list in which each row shows one string in a text view. The caller hands over the
 * strings through setData. Rows reuse recycled views through a holder kept in each view's tag, so
 * findViewById runs only when a row is first inflated.
 */
package com.telrotia.GelApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class AdapterGetImage extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<String> mData;
	private boolean[] array;
	
	public AdapterGetImage(Context context) {
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Only replaces the list; no observers are notified here, so a list already on screen redraws
	 * only when the caller notifies the adapter.
	 */
	public void setData(List<String> data) {
        mData = data;
        array = new boolean[data.size()];
    }

	@Override
	public int getCount() {
		// Zero rows until setData has been called.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder mViewHolder;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.image_custom_list, null);
			mViewHolder = new AdapterGetImage.ViewHolder();
			mViewHolder.tvText = (TextView) convertView.findViewById(R.id.tv_deviceName_spect);
			convertView.setTag(mViewHolder);
		}else
			mViewHolder = (AdapterGetImage.ViewHolder) convertView.getTag();
		
		String text = mData.get(position);
		mViewHolder.tvText.setText(text);
		return convertView;
	}
	
	static class ViewHolder {
		TextView tvText;
	}
}
