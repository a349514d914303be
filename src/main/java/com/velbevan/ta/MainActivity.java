/*
 * Shows a list of posts from the Bmob backend, starting with those dated today and reaching one
 * day further back each time the more button is pressed. onCreate starts Bmob, checks the network
 * and sends the first query. TodayFindListener then stores the results in items, and init builds
 * the adapter rows through getData. MoreClickListener, queryNextData and NextPageFindListener
 * share nextDay, loading and items: a click steps nextDay back one day, empty days are skipped by
 * querying again automatically, and a day with posts is appended before the list is rebuilt at its
 * first new row. A popup menu, opened by the menu key or the action bar item, offers a cold-posts
 * screen, sharing and a feedback dialog that saves a FeedBack record.
 */
package com.velbevan.ta;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.LogCatBroadcaster;

public class MainActivity extends ActionBarActivity {
	private ListView listView;
	ImageButton userLogin;
	ImageButton mainSend;
	ProgressBar progressBar;
	Button moreButton;
	/**
	 * Posts shown in the list, in row order. It stays null until today's query succeeds, and
	 * MoreClickListener relies on that.
	 */
	List <MyBase> items;
	/**
	 * Number of days before today that the latest page query targeted; 0 means only today's list
	 * has been asked for.
	 */
	int nextDay = 0;
	/**
	 * True while a "more" query is pending. Further clicks are ignored until a non-empty day
	 * arrives, the query fails or the cutoff is reached.
	 */
	boolean loading = false;
	//注意更新下面的APPID
	public static String APPID = "YOUR_BMOB_APP_ID";
	/**
	 * LogCat capture and Bmob start before super.onCreate, and queryAllData runs last because its
	 * callback uses progressBar, which has to be looked up first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//引入LogCat
		LogCatBroadcaster.start(this);
		//引入Bmob
		Bmob.initialize(this.getApplicationContext(), APPID);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		//设置ActionBar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.icon);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		progressBar = (ProgressBar) this.findViewById(R.id.pbar);
		//判断下网络
		ConnectivityManager netManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which is why the check
		// below tests for null before calling isAvailable.
		NetworkInfo info = netManager.getActiveNetworkInfo();
		// The check only warns; the first query below still runs offline.
		if(info == null || !info.isAvailable()){
			progressBar.setVisibility(5);
			Toast.makeText(this, "网络不好→_→，没办法了。", Toast.LENGTH_SHORT).show();
		}
		moreButton = (Button)this.findViewById(R.id.more_button);
		moreButton.setOnClickListener(new MoreClickListener());
		//首次查询所有数据
		queryAllData();
	}

	
	  /**
	   * Builds one row map per item in the same order, so a list position indexes straight into
	   * items. The keys image, title, id and descript are the ones MyAdapter.getView reads. Every
	   * row gets the same icon, and id carries the user name.
	   */
	  public List<Map<String,Object>> getData(){
		  List<Map<String,Object>> list = new ArrayList<Map<String, Object>>(); 
	      for(int i=0;i<items.size();i++){
	          Map<String,Object> map = new HashMap<String, Object>();
	          map.put("image", R.drawable.icon);
	          map.put("title", items.get(i).getTitle());
	          map.put("id", items.get(i).getUsername());
	          // Example: a 120-character description becomes its first 50 characters plus an
	          // ellipsis, while a 30-character one is kept whole with the ellipsis appended. A
	          // null description throws at length().
	          if(items.get(i).getDescript().length()>50){
	        	  map.put("descript", items.get(i).getDescript().substring(0, 50)+"...");
	          }else{
	        	  map.put("descript", items.get(i).getDescript()+"...");
	          }
	          list.add(map);
	      }
		  return list;
	  }
	  
	  /**
	   * Runs after the first query. It looks up listView, shows it and attaches the item click
	   * handler. init(int) reuses the listView and handler set here, so this has to run first.
	   */
	  private void init(){
		  listView = (ListView) this.findViewById(R.id.main_listView);
		  progressBar.setVisibility(5);
		  listView.setVisibility(View.VISIBLE);
		  List<Map<String,Object>> list = getData();  
		  MyAdapter adapter = new MyAdapter(this,list);
	      listView.setAdapter(adapter);
		  listView.setOnItemClickListener(new ItemClickListener());
		  
	  }
	  /**
	   * Rebuilds the adapter from the whole, now larger items list and scrolls to position. The
	   * caller passes the old size, so the first newly added row comes into view.
	   */
	  private void init(int position){
		  List<Map<String,Object>> list = getData();  
		  progressBar.setVisibility(5);
		  MyAdapter adapter = new MyAdapter(this,list);
	      listView.setAdapter(adapter);
	      listView.setSelection(position);
	  }
	  
	  class ItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
				// Opens ContentActivity with the tapped post's reviewId, descript and title as
				// extras.
				Intent intent = new Intent();
				// position is valid as an index into items because getData keeps one
				// row per item in order.
				intent.putExtra("reviewId", items.get(position).getReviewId());
				intent.putExtra("descript", items.get(position).getDescript());
				intent.putExtra("title", items.get(position).getTitle());
				intent.setClass(MainActivity.this, ContentActivity.class);
				startActivity(intent);
		}
	  }
	  
	  //查询当天数据
	  private void queryAllData(){
		  SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");    
		  Date curDate = new Date();
		  String dateFormat = formatter.format(curDate);
		  BmobQuery <MyBase> bmobQuery = new BmobQuery <MyBase>();
		  // The stored date string must equal today's local date in yyyy-MM-dd form exactly, and
		  // at most 100 posts come back per query.
		  bmobQuery.addWhereEqualTo("date",dateFormat);
		  bmobQuery.setLimit(100);
		  bmobQuery.findObjects(MainActivity.this, new TodayFindListener());
	  }
	  
	  //查询前一天的数据
	  private void queryNextData(){
		  SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");    
		  // Goes back nextDay whole days in milliseconds. The 24L makes the product a long; in int
		  // arithmetic nextDay=25 would give 2,160,000,000 and overflow. Example: nextDay=1
		  // subtracts 86,400,000 ms, which is yesterday.
		  Date curDate = new Date(System.currentTimeMillis() - nextDay * 24L * 60 * 60 * 1000);
		  String dateFormat = formatter.format(curDate);
		  // Zero-padded yyyy-MM-dd strings sort lexically in date order, so compareTo works as a
		  // date comparison. At or before the fixed cutoff no query is sent, and loading is
		  // cleared so clicks are accepted again.
		  if(dateFormat.compareTo("2015-07-03") <= 0){
				Toast.makeText(MainActivity.this, "服务器的内容都被加载完啦～～～～", Toast.LENGTH_SHORT).show();
				progressBar.setVisibility(View.GONE);
				loading = false;
				return ;
		  }
		  BmobQuery <MyBase> bmobQuery = new BmobQuery <MyBase>();
		  bmobQuery.addWhereEqualTo("date",dateFormat);
		  bmobQuery.setLimit(100);
		  // NextPageFindListener calls back into this method for empty days, so one click can send
		  // several queries in a row.
		  bmobQuery.findObjects(MainActivity.this, new NextPageFindListener());
	  }
	  
	
	//按下menu键时弹出抽屉菜单
	  @Override  
	    public boolean onKeyDown(int keyCode,KeyEvent event){  
	        // The hardware menu key opens the same popup as the action bar menu item.
	        switch(keyCode){   
	        case KeyEvent.KEYCODE_MENU:  
	        	this.initPopWindow(MainActivity.this);
	        	return true;
	        default:  
	            return super.onKeyDown(keyCode, event);   
	        }  
	    }
	  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	//设置弹出菜单点击事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id){
		case(R.id.action_menu):
			this.initPopWindow(MainActivity.this);
		break;
		case(R.id.action_new_msg):{
			this.startActivity(new Intent(MainActivity.this, NewContentActivity.class));
		}
		break;
		case R.id.action_user_info:
			this.startActivity(new Intent(MainActivity.this, LoginActivity.class));
		break;
		}
		// All three items still go on to the superclass call, and its result is what gets
		// returned.
		return super.onOptionsItemSelected(item);
	}
	
	//反馈函数
	private void feedBack(String user,String info){
		  // Saves one FeedBack record with the text and user name; FeedbackSaveListener reports
		  // the outcome by toast.
		  FeedBack feedBack = new FeedBack();
		  feedBack.setFb(info);
		  feedBack.setUsername(user);
		  feedBack.save(MainActivity.this, new FeedbackSaveListener());
	  }
	
	//检查是否安装了QQ
	public static boolean checkQQ(Context context) {  
        // Asks PackageManager for the app info of a fixed messaging package. NameNotFoundException
        // means the package is absent, and the result is then false.
        PackageManager pm = context.getPackageManager();  
        boolean installed = false;  
        try {  
           pm.getApplicationInfo("com.tencent.mobileqq",  
                  PackageManager.GET_UNINSTALLED_PACKAGES);  
           installed = true;  
        } catch (PackageManager.NameNotFoundException e) {  
           installed = false;  
        }  
        return installed;  
     }
	//弹出抽屉菜单，因为两种弹出方式都会用其所以就提取出来了
	private void initPopWindow(Context context){
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup, null);

		final PopupWindow popupWindow = new PopupWindow(null,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

		popupWindow.setContentView(view);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		// A background drawable, together with focusable and outside-touchable, lets touches
		// outside the popup reach it, so the popup can close when tapped outside.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(this.findViewById(R.id.action_menu));
		//设置各按钮和弹出框以外的区域被触摸的监听器
		Button coldButton = (Button)view.findViewById(R.id.popupCold);		
		coldButton.setOnClickListener(new ColdClickListener(popupWindow));
		Button shareButton = (Button)view.findViewById(R.id.share);
		shareButton.setOnClickListener(new ShareClickListener(popupWindow));
		Button feedbackButton = (Button)view.findViewById(R.id.feedBack);
		feedbackButton.setOnClickListener(new FeedbackClickListener(popupWindow));
		Button cancelButton = (Button)view.findViewById(R.id.cancal);
		cancelButton.setOnClickListener(new CancelClickListener(popupWindow));
		// Outside touches are handled by PopupTouchListener, which dismisses the popup.
		popupWindow.setTouchInterceptor(new PopupTouchListener(popupWindow));
	}
	//弹出抽屉菜单中冷点击事件监听器
	class ColdClickListener implements View.OnClickListener{
		/**
		 * Each popup button listener keeps the popup it belongs to, so it can dismiss it after
		 * acting.
		 */
		private final PopupWindow popupWindow;

		@Override
		public void onClick(View v) {
			MainActivity.this.startActivity(new Intent(MainActivity.this, ColdActivity.class));
			popupWindow.dismiss();
		}

		ColdClickListener(PopupWindow popupWindow) {
			this.popupWindow = popupWindow;
		}
	}
	//弹出抽屉菜单中分享点击事件监听器
	class ShareClickListener implements View.OnClickListener{
		private final PopupWindow popupWindow;
		@Override
		public void onClick(View v) {
			Intent intent=  new Intent(); 
			intent.setAction(Intent.ACTION_SEND);  
            intent.setType("text/*");     
            intent.putExtra(Intent.EXTRA_TEXT, "这里的故事好有意思，快来一起看吧！ （分享自 细思恐极 http://app.example/thr/download/xisikongji.apk）");
            if(checkQQ(MainActivity.this)){
            	 ComponentName cn = new ComponentName("com.tencent.mobileqq","com.tencent.mobileqq.activity.JumpActivity");  
            	 intent.setComponent(cn);  
            	 MainActivity.this.startActivity(intent); 
            }else{
            	Toast.makeText(MainActivity.this, "没有扣扣在运行～", Toast.LENGTH_SHORT).show();
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	intent = Intent.createChooser(intent, MainActivity.this.getTitle());
            	MainActivity.this.startActivity(intent);
            }
            popupWindow.dismiss();
		}
		ShareClickListener(PopupWindow popupWindow) {
			this.popupWindow = popupWindow;
		}
	}
	//弹出抽屉菜单中反馈点击事件监听器
	
	class FeedbackClickListener implements View.OnClickListener{
		private final PopupWindow popupWindow;
		
		@Override
		public void onClick(View v) {
            //弹出一个对话框对用户反馈进行详细的反馈操作
            final EditText editText = new EditText(MainActivity.this);
            editText.setHint("想说界面太丑吗？没办法，哥没钱。想说内容太少吗？没办法，用户少。想吐槽吗？来吧。什么？你还有建议？快来快来！");
            // The popup is dismissed right after show(); the dialog stays up because it is its own
            // window.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("反馈")
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(editText)
            .setPositiveButton("确定", new ConfirmClickListener(editText))
            .setNegativeButton("取消", null)
            .show();
            //执行之后关闭菜单
            popupWindow.dismiss();
		}
		FeedbackClickListener(PopupWindow popupWindow) {
			this.popupWindow = popupWindow;
		}
		//对话框之确定点击事件监听器
		class ConfirmClickListener implements DialogInterface.OnClickListener {
			/**
			 * The text is read from this EditText when the button is clicked, so whatever the user
			 * typed is what gets sent.
			 */
			private final EditText editText;
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String info = editText.getText().toString();
				// Only an exactly empty string is rejected, so whitespace-only text is still sent.
				// Logged-in users send under their user name, and everyone else under a fixed
				// guest label.
				if(info.equals("")){
					Toast.makeText(MainActivity.this.getApplicationContext(), "反馈内容不能为空！", Toast.LENGTH_SHORT).show();
				}else{
					MyUser myUser = BmobUser.getCurrentUser(MainActivity.this, MyUser.class);
					if(myUser != null){
						feedBack(myUser.getUsername(),info);
					}else{
						//未登录时以游客身份反馈
						feedBack("游客",info);
					}
				}
			}
			ConfirmClickListener(EditText editText) {
				this.editText = editText;
			}
	    	}	
	}
	
	//popup界面取消按钮点击事件
	class CancelClickListener implements View.OnClickListener{
		private final PopupWindow popupWindow;
		@Override
		public void onClick(View v) {
			popupWindow.dismiss();
		}
		CancelClickListener(PopupWindow popupWindow) {
			this.popupWindow = popupWindow;
		}
	}
	//弹出菜单中以外触摸事件
	class PopupTouchListener implements View.OnTouchListener{
		private final PopupWindow popupWindow;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns true only for ACTION_OUTSIDE, consuming the touch after dismissing. Other
			// events return false and go on to the popup's own views.
			boolean flag = false;
			if(event.getAction() == MotionEvent.ACTION_OUTSIDE)  {  
				popupWindow.dismiss(); 
				flag = true;
	        } 
			return flag;
		}
		PopupTouchListener(PopupWindow popupWindow) {
			this.popupWindow = popupWindow;
		}
	}
	
	//下一页点击
	class MoreClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			// Guards against stacking queries from repeated clicks, and waits for today's list. The
			// flag is cleared in NextPageFindListener once a day with posts loads, or the query fails.
			if((loading == false) && items != null){
				progressBar.setVisibility(View.VISIBLE);
				loading = true;
				// Example: the first click moves nextDay from 0 to 1, so yesterday is queried.
				nextDay++;
				queryNextData();
			}
		}
	}
	
	
	
	//反馈保存监听器,当数据保存完毕后调用
	class FeedbackSaveListener extends SaveListener{

		@Override
		public void onFailure(int code, String msg) {
			Toast.makeText(MainActivity.this, "呃呃,出了点什么问题。。。", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess() {
			Toast.makeText(MainActivity.this, "反馈成功！", Toast.LENGTH_SHORT).show();
		}

	}
	
	//当天数据查询监听器
	class TodayFindListener extends FindListener<MyBase>{
		@Override
		public void onSuccess(List <MyBase> items) {
			Toast.makeText(MainActivity.this, "今天共更新了"+items.size()+"条", Toast.LENGTH_SHORT).show();
			MainActivity.this.items = items;
			init();
		}

		@Override
		public void onError(int code, String msg) {
			// items stays null here, so MoreClickListener keeps ignoring clicks.
			Toast.makeText(MainActivity.this, "发生了什么错误(●—●)", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	//增加页查询监听器
	class NextPageFindListener extends FindListener<MyBase>{
		@Override
		public void onSuccess(List <MyBase> items) {
			int loadMore = items.size();
			// The old size is taken before adding; it is the index new posts are inserted at and
			// the row later scrolled to.
			int size = MainActivity.this.items.size();
			
			if(loadMore != 0){
				Toast.makeText(MainActivity.this, "本次加载了"+loadMore+"条,还可以加载哦～", Toast.LENGTH_SHORT).show();
			}
			if(loadMore > 0){
				for(int i=0;i<loadMore;i++){
					MainActivity.this.items.add(size, items.get(i));
				}
	            // loading is cleared only once posts arrive, so clicks made during a chain of
	            // empty days are ignored.
	            loading = false;
				MainActivity.this.init(size);
			}else{
				// For an empty day, step one more day back and query again without a click,
				// keeping loading true. The chain ends at a day with posts, an error or the
				// cutoff.
				nextDay++;
				queryNextData();	
			}
		}

		@Override
		public void onError(int code, String msg) {
			Toast.makeText(MainActivity.this, "发生了什么错误(●—●)", Toast.LENGTH_SHORT).show();
			// The failed day is asked for again on the next click.
			nextDay--;
			loading = false;
			progressBar.setVisibility(View.GONE);
		}
		
	}	
}
