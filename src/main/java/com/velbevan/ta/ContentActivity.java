/*
 * Shows one joke's text with its comment thread and lets a logged-in user append a comment. The
 * caller's intent supplies the title, the text and reviewId. onStart loads the Review with that id
 * into viewReview and the discuss view. Sending fetches the same object again, reconciles it with
 * viewReview, appends the new line and writes the whole thread back, so viewReview is the state
 * the query, send and update callbacks share. The menu shares the text or sends a back key event.
 */
package com.velbevan.ta;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.UpdateListener;

import java.io.IOException;

import unnamed.LogCatBroadcaster;

public class ContentActivity extends ActionBarActivity {

    TextView title;
	TextView descript;
	TextView discuss;
	EditText review;
	ImageButton send;
	/**
	 * Local copy of the whole thread. Sending checks it against the stored thread, appends to it and
	 * writes the full string back.
	 */
	String viewReview;
	/**
	 * Kept from onCreate so onStart and the send handler read the same extras every time.
	 */
	Intent launchIntent;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		LogCatBroadcaster.start(this);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        ActionBar ab=getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);

		launchIntent=this.getIntent();
		ab.setTitle(launchIntent.getStringExtra("title"));
		descript=(TextView)findViewById(R.id.msg_descript);
		discuss=(TextView)findViewById(R.id.discuss);
		review=(EditText)findViewById(R.id.review);
		send=(ImageButton)findViewById(R.id.send_button);

    	send.setOnClickListener(new SendReviewClickListener());

	}

	/**
	 * Comments need a cached user: without one the user goes to LoginActivity, and an empty box
	 * only gets a toast. Text is prefixed with the poster's name, so "hi" from amy becomes amy
	 * 说:"hi".
	 */
	class SendReviewClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if (isLoggedIn()){
				String text=review.getText().toString();
				if (!text.equals("")){
					MyUser m=BmobUser.getCurrentUser(ContentActivity.this,MyUser.class);
					String um=m.getUsername();
					text=um+" 说:\""+text+"\"";
					addReview(text,launchIntent.getStringExtra("reviewId"));
				}else Toast.makeText(ContentActivity.this,"不能发布空评论哦～",Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(ContentActivity.this,"您没有登录",Toast.LENGTH_SHORT).show();
				startActivity(new Intent(ContentActivity.this,LoginActivity.class));
			}
		}
	}


	/**
	 * Runs on every return to the screen, so the thread is reloaded, for example after logging in.
	 */
	@Override
	protected void onStart() {
		queryReview(launchIntent.getStringExtra("reviewId"));
		descript.setText(launchIntent.getStringExtra("descript"));
		super.onStart();
	}


	class AddReviewListener extends UpdateListener {
		@Override
		public void onSuccess() {
			// viewReview already holds the string just written, so no refetch is needed.
			discuss.setText(viewReview);
			Toast.makeText(ContentActivity.this,"评论成功。",Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure(int code, String msg) {
			Toast.makeText(ContentActivity.this,"评论失败。"+msg,Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * re carries only the objectId and the new thread, so update writes onto the existing Review
	 * named by reviewId.
	 */
	private void addReview(final String review,String reviewId){
		final Review re=new Review();
		re.setObjectId(reviewId);
		new BmobQuery<Review>().getObject(ContentActivity.this, reviewId, new GetListener<Review>() {
			@Override
			public void onSuccess(Review object) {
				// A thread that failed to load, or that others have commented on since, is taken
				// from the server before appending.
				String stored=object.getReview()+"\n";
				// Example: stored "a\n" matches a local "a\n", so the local copy is kept and
				// appending "b" gives "a\nb\n". If another user had made the thread "a\nc", stored
				// "a\nc\n" replaces the local copy before the append.
				if (!stored.equals(viewReview)&&!stored.equals(viewReview+"\n")) viewReview=stored;
				viewReview+=review+"\n";

				re.setReview(viewReview);
				re.update(ContentActivity.this,new AddReviewListener());
			}

			@Override
			public void onFailure(int code, String msg) {
				Toast.makeText(ContentActivity.this,"评论失败。"+msg,Toast.LENGTH_SHORT).show();
			}
		});
	}

	class QueryReviewListener extends GetListener<Review>{
		@Override
		public void onSuccess(Review object) {
			// The trailing newline lets the next appended comment start on its own line. An empty
			// stored thread gives just "\n", and discuss is left as it is.
			viewReview=object.getReview()+"\n";

			if (viewReview.equals("\n"));
			else discuss.setText(viewReview);
		}

		@Override
		public void onFailure(int code, String msg) {
			// Reset to empty; addReview takes the stored thread before it writes.
			viewReview="";
			Toast.makeText(ContentActivity.this,"获取评论失败"+msg,Toast.LENGTH_SHORT).show();
		}
	}
	private void queryReview(String reviewId){
		BmobQuery<Review> bmobQuery=new BmobQuery<Review>();
		bmobQuery.getObject(ContentActivity.this, reviewId, new QueryReviewListener());
	}

	/**
	 * True only when getCurrentUser returns a user.
	 */
	private boolean isLoggedIn(){
		MyUser m= BmobUser.getCurrentUser(this,MyUser.class);
		if (m!=null) return true;
		else return false;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_content, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
			// Share straight to QQ when it is installed, otherwise through a chooser
			Intent intent=new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/*");
			// The shared text is the joke plus a fixed attribution line.
			intent.putExtra(Intent.EXTRA_TEXT,descript.getText()+" \n"+"（分享自 细思恐极 http://downloads.example/app.apk）");
			boolean qq=checkQQ(ContentActivity.this);
			if (qq){
				// An explicit component skips the chooser and opens that app's activity directly.
				intent.setComponent(new ComponentName("com.tencent.mobileqq","com.tencent.mobileqq.activity.JumpActivity"));
				startActivity(intent);
			}else{
				Toast.makeText(ContentActivity.this,"没有扣扣在运行～",Toast.LENGTH_SHORT).show();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent,getTitle()));
			}
        }else{
			// Any other item (e.g. home) emulates a back key press
			String command="input keyevent "+ KeyEvent.KEYCODE_BACK;
			Runtime runtime=Runtime.getRuntime();
			try {
				// Runs input keyevent as a shell command. An IOException is swallowed, leaving the
				// screen unchanged.
				runtime.exec(command);
			} catch (IOException e) {
			}

		}
        // Every item counts as handled, including the back branch.
        return true;
    }

	public static boolean checkQQ(Context context){
		boolean installed=false;
		try {
			// GET_UNINSTALLED_PACKAGES also counts packages removed with their data kept. Only
			// NameNotFoundException yields false.
			context.getPackageManager().getApplicationInfo("com.tencent.mobileqq",PackageManager.GET_UNINSTALLED_PACKAGES);
			installed=true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}
}
