/*
 * Turns the row maps built by MainActivity.getData into list item views, one per map in list
 * order. getView inflates main_list_item only when no recycled view is offered, keeps its four
 * child views in a Zujian through setTag, and gets them back with getTag when a view is reused. It
 * then binds image, title, id and descript from the map at that position.
 */
package com.velbevan.ta;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MyAdapter extends BaseAdapter
{
    private LayoutInflater layoutInflater;
    private Context context;
    private List<Map<String,Object>> data;
    public MyAdapter(Context context, List<Map<String,Object>> data){
        this.context = context;
        this.data = data;
        layoutInflater = LayoutInflater.from(context);
    }
 
    public int getCount(){
        return data.size();
    }
 
    public Object getItem(int position){
        return data.get(position);
    }
 
    public long getItemId(int position){
        // The position doubles as the row id.
        return position;
    }
 
    public View getView(int position, View convertView, ViewGroup parent){
        Zujian zujian = null;
        if (convertView == null) {
            zujian=new Zujian();
             //获得组件布局
            convertView = layoutInflater.inflate(R.layout.main_list_item, null);
            zujian.image=(ImageView)convertView.findViewById(R.id.user_head);
            zujian.title=(TextView)convertView.findViewById(R.id.title);
            zujian.descript=(TextView)convertView.findViewById(R.id.descript);
            zujian.id=(TextView)convertView.findViewById(R.id.user_name);
            convertView.setTag(zujian);
        }else {
            zujian=(Zujian)convertView.getTag();
        }
        //绑定数据
        zujian.image.setBackgroundResource((Integer)data.get(position).get("image"));
        zujian.title.setText((String)data.get(position).get("title"));
        zujian.id.setText((String)data.get(position).get("id"));
        zujian.descript.setText((String)data.get(position).get("descript"));
        return convertView;
    }
    /**
     * Holds one row's child views and is stored as that row view's tag.
     */
    public final class Zujian{
        public ImageView image;
        public TextView title;
        public TextView descript;
        public TextView id;
    }
}
