/*
 * Lets a logged-in user write a post (title and body) and save it to Bmob as a MyNewBase record
 * linked to a Review record. onCreate saves an empty Review at once, and its listener stores the
 * Review's object id in reId. Sending is refused until reId holds a non-empty id. The cold menu
 * toggle swaps the menu and the title hint, and on send it replaces the title with a fixed text
 * and marks the post as cold. Leaving through the back key or any other menu item deletes the
 * pending Review and finishes.
 */
package com.velbevan.ta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.SaveListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.LogCatBroadcaster;

public class NewContentActivity extends ActionBarActivity {


    EditText sendnewsTitle;
    EditText sendnewsDesc;
    /**
     * Null while a Review save is pending, empty after a failed save, otherwise the saved Review's
     * object id; onOptionsItemSelected sends only in the last state.
     */
    String  reId = null;
    /**
     * Flipped by the cold menu item; when true the title may be empty and isCold is sent as "yes".
     */
    boolean coldPressed = false;
    class SendNewsListener extends SaveListener {
        @Override
        public void onSuccess() {
            Toast.makeText(NewContentActivity.this,"发送成功！正在审核哦(´-ω-`)",Toast.LENGTH_SHORT).show();
            // Each successful send creates a fresh Review for the next post. Until that save
            // answers, reId is null, so the id already used is neither sent again nor deleted.
            reId = null;
            createReview();
            sendnewsTitle.setText("");
            sendnewsDesc.setText("");
        }

        @Override
        public void onFailure(int code, String msg) {
            Toast.makeText(NewContentActivity.this,"发送失败！",Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Keeps the Review it was made for, so onSuccess can read the object id that the save assigned
     * to it.
     */
    class CreateReviewListener extends SaveListener{
        private final Review review;
        CreateReviewListener(Review review) {
            this.review = review;
        }

        @Override
        public void onSuccess() {
            reId = review.getObjectId();
        }

        @Override
        public void onFailure(int code, String msg) {
            // An empty string rather than null marks a failed save, so the send check rejects it
            // just as it rejects a pending one.
            reId = "";
        }
    }

    /**
     * Both outcomes are ignored; back() has already called finish() without waiting for the
     * delete.
     */
    class DeleteReviewListener extends DeleteListener {

        @Override
        public void onSuccess() {

        }

        @Override
        public void onFailure(int code, String msg) {

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogCatBroadcaster.start(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_content);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Starting the Review save first gives it time to finish before the user can press send.
        createReview();
        sendnewsTitle = (EditText) findViewById(R.id.new_title);
        sendnewsDesc = (EditText) findViewById(R.id.new_descript);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_content, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt each time, so coldPressed picks which menu resource is
        // shown; supportInvalidateOptionsMenu after a toggle triggers this rebuild.
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        if(coldPressed){
            sendnewsTitle.setHint("笑话不需要标题");
            menuInflater.inflate(R.menu.menu_new_content_presd,menu);
        }else{
            sendnewsTitle.setHint("记得填标题");
            menuInflater.inflate(R.menu.menu_new_content,menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if(id == R.id.action_send){
            String title = sendnewsTitle.getText().toString();
            String text = sendnewsDesc.getText().toString();
            // Checks run in order: empty title (skipped in cold mode), empty body, login, then a
            // ready Review id. For example, in cold mode an empty title with body "x" passes the
            // first check.
            if(title.equals("") && !coldPressed){
                //空则弹出信息
                Toast.makeText(NewContentActivity.this,"标题不能为空哦(´-ω-`)",Toast.LENGTH_SHORT).show();
            }
            else if(text.equals("")){
                //空则弹出信息
                Toast.makeText(NewContentActivity.this,"内容不能为空哦(´-ω-`)",Toast.LENGTH_SHORT).show();
            }else{
                if(this.isLoggedIn()==true){
                    if(reId == null || reId.equals("")){
                        Toast.makeText(NewContentActivity.this,"发送失败！",Toast.LENGTH_SHORT).show();
                    } else{
                        String isCold = "no";
                        MyUser muser = BmobUser.getCurrentUser(this,MyUser.class);
                        String username = muser.getUsername();
                        if(coldPressed){
                            title = "冷笑话";
                            isCold = "yes";
                        }
                        sendNews(username,title,text,reId,isCold);
                    }
                }else{
                    //弹出提醒登录的Toast
                    Toast.makeText(NewContentActivity.this,"您没有登录",Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(NewContentActivity.this,LoginActivity.class));
                }
            }
            // Send is consumed here; the cold toggle falls through to super, and any other item,
            // including home/up, goes through back().
            return true;
        }else if (id == R.id.cold) {
            coldPressed = !coldPressed;
            this.supportInvalidateOptionsMenu();
        }else{
            back();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * True exactly when Bmob has a current MyUser.
     */
    private boolean isLoggedIn(){

        //判断mUser是否存在
        MyUser mUser = BmobUser.getCurrentUser(this, MyUser.class);
        if (mUser != null) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * The reId parameter shadows the field, so the id checked by the caller is the one stored on
     * the post.
     */
    private void sendNews(String username,String title,String text,String reId,String isCold){

        MyNewBase mnb = new MyNewBase();
        mnb.setTitle(title);
        mnb.setDescript(text);
        mnb.setIsCold(isCold);
        mnb.setUsername(username);
        Date curDate =  new Date(System.currentTimeMillis());//获取当前时间
        // Only the calendar day is stored: a four-digit year, then two-digit month and day, joined
        // by hyphens in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        mnb.setDate(formatter.format(curDate));
        mnb.setReviewId(reId);
        mnb.save(this, new SendNewsListener());
    }
    private void createReview(){
        Review review = new Review();
        review.setReview("");
        review.save(NewContentActivity.this, new CreateReviewListener(review));
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so back() deletes the pending Review before the activity
        // closes.
        if (keyCode==KeyEvent.KEYCODE_BACK) {  //如果按下的是返回键
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Builds a Review holding only the current reId and deletes it, then finishes at once; the
     * result of the delete is not awaited.
     */
    private void back() {
        Review review = new Review();
        review.setObjectId(reId);
        review.delete(NewContentActivity.this,new DeleteReviewListener());
        finish();
    }

}
