/*
 * Shows a swipeable guide of images found by reflection on R.raw and leaves it once the third
 * image is tapped. The preference first_use is read at start and then set to "true"; when it
 * already was "true", InitActivity is started at once. The value read before that write decides on
 * exit whether InitActivity is opened or the activity just finishes. MyGalleryAdater builds one
 * full-size ImageView per resource id in imgList.
 */
package com.solrofen.plbce.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.solrofen.plbce.R;
import com.solrofen.plbce.utility.MySharedPreference;
import com.solrofen.plbce.widget.MyGallery;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class UseGuideActivity extends BaseActivity {
	private ArrayList<Integer> imgList = new ArrayList<Integer>();
	private MyGallery mGalleryView;
	private Gallery.LayoutParams params;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mySharedPreference=new MySharedPreference(getApplicationContext());
		// flag keeps the value from before the write below, so later clicks see the earlier state.
		final String flag=mySharedPreference.getValueByKey("first_use");
		// finish does not end onCreate, so the layout and gallery below are still built.
		if("true".equals(flag)){
			Intent intent=new Intent(UseGuideActivity.this,InitActivity.class);
			startActivity(intent);
			finish();
		}
		params=new Gallery.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		//将第一次使用标志改为true
		mySharedPreference.setKeyandValue("first_use", "true");
		setContentView(R.layout.use_guide);
		getResourceImage();
		mGalleryView=(MyGallery) findViewById(R.id.use_guide_gallery);
		mGalleryView.setAdapter(new MyGalleryAdater(imgList, getApplicationContext()));
		//实现图片点击后事件
		mGalleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("UseGuideActivity", "position:"+position+"  imgList.size():"+imgList.size());
				// Position 2 is the third image; taps on other images do nothing.
				if(position==2){
					// Only the value "default" opens InitActivity; any other value just closes the
					// guide.
					if("default".equals(flag)){
						Intent intent=new Intent(UseGuideActivity.this,InitActivity.class);
						startActivity(intent);
						finish();
					}else{
						finish();
					}
				}
				
			}
		});
	}
	
	/**
	 * 获取raw中声明的图片资源id
	 */
	private void getResourceImage() {
		// Every declared field of R.raw except icon and beep is taken as an image id, in the order
		// getDeclaredFields returns them.
		Field[] fields=R.raw.class.getDeclaredFields();
		
		for (Field field : fields) {
			if("icon".equals(field.getName())||"beep".equals(field.getName())){
				continue;
			}
			try {
				// The fields are static, so the argument is ignored and the field's own int id is
				// returned.
				int index=field.getInt(R.drawable.class);
				imgList.add(index);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * 适配数据
	 *
	 */
	class MyGalleryAdater extends BaseAdapter{
		
		private Context context;
		private ArrayList<Integer> imgList=new ArrayList<Integer>();
		
		public MyGalleryAdater(ArrayList<Integer> imgList,Context context){
			this.imgList=imgList;
			this.context=context;
		}
		@Override
		public int getCount() {
			return imgList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is made on every call; convertView is never reused.
			ImageView imageView=new ImageView(context);
			imageView.setImageResource(imgList.get(position));
			// params is the activity's fill-parent layout, shared by every view.
			imageView.setLayoutParams(params);
			return imageView;
		}
		
	}
}
