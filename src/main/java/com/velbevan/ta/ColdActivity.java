package com.velbevan.ta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.LogCatBroadcaster;

/**
 * Shows one day's jokes, and each "more" click pages back one day at a time. colds is the single
 * list behind the adapter and every click handler.
 */
public class ColdActivity extends Activity {
	List<Cold> colds;
	private ListView listView;
	int nextDay=0;
	Button next;
	ProgressBar pb;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);

		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

		pb=(ProgressBar)findViewById(R.id.pbar);
		ConnectivityManager cm=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=cm.getActiveNetworkInfo();
		// Without a network the spinner is removed and a toast shown, but queryAllData still runs
		// below.
		if (info==null||!info.isAvailable()){
			((RelativeLayout)findViewById(R.id.mainRL)).removeView(pb);
			Toast.makeText(ColdActivity.this,"网络不好→_→，没办法了。",Toast.LENGTH_SHORT).show();
		}

		next=(Button)findViewById(R.id.more_button);
		next.setOnClickListener(new NextDayClickListener());


		queryAllData();
	}

	boolean loading=false;
	class NextDayClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if (!loading && colds!=null){
				pb.setVisibility(ProgressBar.VISIBLE);
				loading=true;
				// nextDay counts days back from today. Clicks wait for the first day's list, and
				// loading blocks further clicks until a day has been appended or its query failed.
				nextDay+=1;
				queryNextData();
			}
		}
	}
	/**
	 * Builds adapter rows in the same order as colds, so list positions index colds directly.
	 * Descriptions over 50 characters become the first 50 plus "..."; shorter ones keep their full
	 * text and still get "...".
	 */
	public List<Map<String,Object>> getData(){
        List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
		Map<String,Object> map ;
		for(int i=0;i<colds.size();i++){
			map=new HashMap<String,Object>();
			map.put("image", new Integer(R.drawable.icon));
			map.put("title","冷笑话");
			map.put("id",colds.get(i).getUsername());
			if (colds.get(i).getDescript().length()>50)
				map.put("descript",colds.get(i).getDescript().substring(0,50)+"...");

			else map.put("descript",colds.get(i).getDescript()+"...");

			list.add(map);
		}

        return list;
    }


	private void init(){
		listView=(ListView)findViewById(R.id.main_listView);
		pb.setVisibility(ProgressBar.GONE);
		listView.setVisibility(ListView.VISIBLE);


        List<Map<String,Object>> listItem=getData();
        MyAdapter ma=new MyAdapter(this,listItem);
        listView.setAdapter(ma);
        listView.setOnItemClickListener(new ColdItemClickListener());
	}



	class ColdItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent=new Intent();
			// position is valid for colds because the adapter rows come one-to-one from getData.
			intent.putExtra("reviewId",colds.get(position).getReviewId());
			intent.putExtra("descript",colds.get(position).getDescript());
			intent.putExtra("title","冷笑话");
			intent.setClass(ColdActivity.this,ContentActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Rebuilds the adapter from the grown colds and scrolls to position, the first row added by this
	 * load.
	 */
	private void init(int position){
		List<Map<String,Object>> listItem=getData();
		pb.setVisibility(ProgressBar.GONE);
		MyAdapter ma=new MyAdapter(this,listItem);
		listView.setAdapter(ma);
		listView.setSelection(position);
		listView.setOnItemClickListener(new ReloadItemClickListener());
	}



	class ReloadItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent=new Intent();
			intent.putExtra("reviewId",colds.get(position).getReviewId());
			intent.putExtra("descript",colds.get(position).getDescript());
			intent.putExtra("title","冷笑话");
			intent.setClass(ColdActivity.this,ContentActivity.class);
			startActivity(intent);
		}
	}


	private void queryAllData(){
		BmobQuery<Cold> bmobQuery = new BmobQuery<Cold>();
        String today;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date();
        today=formatter.format(curDate);

        bmobQuery.addWhereEqualTo("date", today);
		bmobQuery.setLimit(100);
		bmobQuery.findObjects(ColdActivity.this, new InitialLoadListener());

	}

	private void queryNextData(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date();

		long now=curDate.getTime();
		long oneDay=24*60*60*1000;
		// With nextDay = 2 this subtracts 2 × 86,400,000 ms, giving the date two days before
		// today.
		String someday=formatter.format(new Long(now-oneDay*nextDay));
		String earliestDate ="2015-07-18";
        // yyyy-MM-dd is fixed-width, so string order equals date order. The earliest date itself
        // is never queried.
        if (someday.compareTo(earliestDate)>0){
			BmobQuery<Cold> bmobQuery = new BmobQuery<Cold>();
            bmobQuery.addWhereEqualTo("date", someday);
			bmobQuery.setLimit(100);
			bmobQuery.findObjects(ColdActivity.this, new LoadMoreListener());
        }else{
            Toast.makeText(ColdActivity.this,"服务器的内容都被加载完啦～～～～",Toast.LENGTH_SHORT).show();
            pb.setVisibility(ProgressBar.GONE);
            loading=false;
        }


	}

	class InitialLoadListener extends FindListener<Cold> {
		@Override
		public void onSuccess(List<Cold> list) {
            int count=list.size();

			Toast.makeText(ColdActivity.this,"今天共更新了"+count+"条",Toast.LENGTH_SHORT).show();
			// Replaces colds wholesale; later loads append into this same list.
			colds=list;
			init();
		}

		@Override
		public void onError(int code, String msg) {
            Toast.makeText(ColdActivity.this, "发生了什么错误(●—●)", Toast.LENGTH_SHORT).show();
        }
	}


	class LoadMoreListener extends FindListener<Cold> {
		@Override
		public void onSuccess(List<Cold> list) {
			int count=list.size();
			// Records where the new rows start before colds grows.
			int lastPosition=colds.size();
			if (count!=0){
				Toast.makeText(ColdActivity.this,"本次加载了"+count+"条"+",还可以加载哦～",Toast.LENGTH_SHORT).show();
			}
			if (count>0) {
				for (int i=0;i<count;i++){
					// Every item is inserted at the same index, so each one pushes the previous
					// one down. The batch ends up after the existing rows in reverse order.
					colds.add(lastPosition,list.get(i));
				}
				init(lastPosition);
				loading=false;
			}else{
				// An empty day skips straight to the day before, repeating until data turns up or
				// the earliest date is reached.
				nextDay+=1;
				queryNextData();
			}
		}

		@Override
		public void onError(int code, String msg) {
			Toast.makeText(ColdActivity.this, "发生了什么错误(●—●)", Toast.LENGTH_SHORT).show();
			// The failed day is asked for again on the next click.
			nextDay-=1;
			loading=false;
			pb.setVisibility(ProgressBar.GONE);
		}
	}


}
