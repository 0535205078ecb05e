/*
 * List adapter for the web gallery. Each entry is a String[] where index 0 is the image key and
 * index 1 is the caption. Rows reuse their views through a ViewHolder, and each row's image is
 * requested from its own ImageLoaderWeb.
 */
package com.jaltevo.scamera.ui.actions.webgallery;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltevo.scamera.R;

import java.util.ArrayList;

public class LazyAdapterWeb extends BaseAdapter{
    /**
     * Holds the String[] rows in order; positions in the list view index directly into it.
     */
    public ArrayList mData = new ArrayList();
    private LayoutInflater mInflater=null;
    public ImageLoaderWeb mImageLoader; 
    
    public LazyAdapterWeb(Context context, String[][] d) {
    	    	         
        for (int i = 0; i < d.length; i++) {
		  mData.add(d[i]);
		}
        
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImageLoader=new ImageLoaderWeb(context);
    }
    
    /**
     * Appends rows and then notifies the list so the new rows appear.
     */
    public synchronized void addMoreItems(String[][] d){    	 
       
    	for (int i = 0; i < d.length; i++) {
  		  mData.add(d[i]);
  		}
          
    	this.notifyDataSetChanged();
    }
    
    public int getCount() {
        return mData.size();
    }

    /**
     * Returns the position itself rather than the row data; callers read mData directly.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when one is given. The image key is stored as the ImageView's tag before
     * displayImage, which lets PhotoLoaderThread skip a result once the view has been rebound to
     * another row.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        Log.d("Panorama_Camera", "getView called");
        ViewHolder holder;
        if(convertView == null)
        {
            vi = mInflater.inflate(R.layout.list_row_web, null);
            holder=new ViewHolder();
            
            holder.text=(TextView)vi.findViewById(R.id.textId);
            holder.image=(ImageView)vi.findViewById(R.id.imageId);
            vi.setTag(holder);
        }
        else
            holder=(ViewHolder)vi.getTag();

        holder.text.setText(((String[]) mData.get(position))[1]);
        holder.image.setTag(((String[]) mData.get(position))[0]);
        mImageLoader.displayImage(((String[]) mData.get(position))[0], holder.image);
        
        return vi;
    }
    
    /**
     * Indexes outside the list are ignored. Both array slots are set to text, so the row's image
     * key changes as well. It does not call notifyDataSetChanged.
     */
    public void updateText(int index, String text)
    {
    	if (index >= 0 && index < mData.size())
    	{
    		mData.set(index, new String[]{text, text});
    	}   
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    public static class ViewHolder{
        public TextView text;
        public ImageView image;
    }
}
