package com.solrofen.plbce.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.solrofen.plbce.R;

import java.util.List;

/**
 * 消息面板中的评论列表，每行一条
 */
public class MyArrayAdapter extends ArrayAdapter<String> {

	public MyArrayAdapter(Context context, List<String> objects) {
		// No text view id is given, so the root of the row layout must itself be a TextView.
		super(context, R.layout.msg_popupview_item, objects);
	}
}
