/*
 * Feeds a Gallery with thumbnails from the shared bitmap cache in ShopIndexActivity, keyed by each
 * item's SmallImageURL value. Each position gets a new ImageView sized by screen-width band. When
 * no bitmap is cached for the key, it falls back to the cached background_non_load bitmap.
 */
package com.dralaren.customview.mygalleryview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dralaren.mapshopuser.R;
import com.dralaren.mapshopuser.ShopIndexActivity;

import java.util.HashMap;
import java.util.List;

public class ImageAdapter extends BaseAdapter 
{
	public static final android.widget.BaseAdapter Adapter = null;
	private List<HashMap<String, Object>> imageUrls;

	int mGalleryItemBackground;
	private Context context;

	int mobileWidth = 0;
	int mobileHeight = 0;
	// imageUrls数据源, context上下文
	public ImageAdapter(List<HashMap<String, Object>> imageUrls, Context context, int mobileWidth, int mobileHeight) 
	{
		this.imageUrls = imageUrls;
		this.context = context;

		TypedArray typedArray = context.obtainStyledAttributes(R.styleable.Gallery1);

		// Reads the first attribute of the Gallery1 styleable as a resource id, giving 0 when it
		// is absent.
		mGalleryItemBackground = typedArray.getResourceId(0, 0);// 获取Gallery主题样式集值

		typedArray.recycle(); // 回收 typedArray
		
		this.mobileWidth=mobileWidth;
		this.mobileHeight=mobileHeight;
	}

	@Override
	public int getCount() // 获取图片数量
	{
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ImageView imageView = new ImageView(context);

		Bitmap bitmap = ShopIndexActivity.imagesCache.get(imageUrls.get(position).get("SmallImageURL")); 
		if(bitmap==null)
		{
			// If the fallback key is not cached either, bitmap stays null and the view shows no
			// image.
			bitmap=ShopIndexActivity.imagesCache.get("background_non_load");
		}

		imageView.setImageBitmap(bitmap);

		// Widths below 400, including the default 0, keep the view's default layout. Widths from
		// 400 to 719 give 180x140, and 720 or more give 230x180; for example, a width of 480 falls
		// in the first band.
		if(mobileWidth!=0&&mobileWidth>=400)
		{
			if(mobileWidth>=400&&mobileWidth<720)
			{
				// 设置浏览项布局参数
				imageView.setLayoutParams(new Gallery.LayoutParams(180, 140));
			}else
			{
				// 设置浏览项布局参数
				imageView.setLayoutParams(new Gallery.LayoutParams(230, 180));
			}	
		}
		
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		return imageView;
	}
}
