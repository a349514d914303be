/*
 * Shows either a login form or, when a user is already cached, that user's profile with a logout
 * button. onCreate sets the login layout first and swaps in the profile layout only on the
 * logged-in branch, so login must wire its views while activity_login is shown. A login click
 * validates the input, turns an all-digit account into a pseudo e-mail and hands it to Bmob, and
 * the result is only reported by toast. The menu leads to SignInActivity.
 */
package com.velbevan.ta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.LogInListener;

import java.util.regex.Pattern;

import unnamed.LogCatBroadcaster;

public class LoginActivity extends ActionBarActivity {
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        LogCatBroadcaster.start(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        ActionBar ab=getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
		ab.setLogo(R.drawable.icon);
		ab.setDisplayShowHomeEnabled(true);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayShowTitleEnabled(true);

        if (isLoggedIn()){
			setTitle("用户信息");
            logined();

        } else {
            login();
		}
	}

	/**
	 * Looks its views up in activity_login, so it relies on onCreate having set that layout.
	 */
	public void login(){

	    Button loginButton= (Button) findViewById(R.id.login_button);
        EditText userEmail = (EditText) findViewById(R.id.email);
        EditText userPassword = (EditText) findViewById(R.id.password);
	    loginButton.setOnClickListener(new LoginClickListener(userPassword,userEmail));

    }

	public void logined(){
        // Replaces the login layout, so the views below come from activity_logined.
        setContentView(R.layout.activity_logined);
		TextView mail= (TextView) findViewById(R.id.email);
		TextView age= (TextView) findViewById(R.id.age);
        TextView nickName= (TextView) findViewById(R.id.nick_name);
        Button logout= (Button) findViewById(R.id.logout_button);
        // Non-null here only because onCreate checked isLoggedIn first.
        MyUser u= BmobUser.getCurrentUser(this,MyUser.class);

        String emailHint="邮箱："+u.getEmail();
		String ageHint="年龄："+u.getAge();
		String nickNameHint="昵称："+u.getUsername();
		mail.setText(emailHint);
		age.setText(ageHint);
        nickName.setText(nickNameHint);


        logout.setOnClickListener(new LogoutClickListener());
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_sign_in:
                startActivity(new Intent(LoginActivity.this,SignInActivity.class));
                // Finishing means back from the sign-in screen does not return here.
                finish();
                break;
        }
        // Every item, the handled one included, still falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

	class LoginResultListener extends LogInListener<MyUser>{

		@Override
		public void done(MyUser myUser, BmobException e) {
				// Success or failure only shows a toast; the form stays on screen either way.
				if (myUser!=null){
                    Toast.makeText(LoginActivity.this,"登录成功",Toast.LENGTH_LONG).show();
                }else{
					Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_LONG).show();
                }
		}
	}



	private void loginByEmailPwd(String account,String password){
		BmobUser.loginByAccount(LoginActivity.this, account, password, new LoginResultListener());
	}

    /**
     * True only when getCurrentUser returns a cached user.
     */
    private boolean isLoggedIn(){
        MyUser m = BmobUser.getCurrentUser(this,MyUser.class);
       if (m!= null)return true;
	   else return false;
    }

	class LoginClickListener implements View.OnClickListener{

		private final EditText userPassword;
		private final EditText userEmail;

		@Override
		public void onClick(View v) {

            String password = userPassword.getText().toString();
            String account = userEmail.getText().toString();

            // Either field empty stops here with a toast and no login call.
            if (password.equals("")||account.equals("")){
                Toast.makeText(LoginActivity.this,"输入有误哦～",Toast.LENGTH_LONG).show();
            }else{
                // A purely numeric account is a phone number, stored as a pseudo e-mail
                boolean mobile=Pattern.compile("[0-9]*").matcher(account).matches();
                if (mobile) account=account+"@phone.com";
                loginByEmailPwd(account,password);
            }
		}

		LoginClickListener(EditText userPassword, EditText userEmail) {
			this.userPassword = userPassword;
			this.userEmail = userEmail;
		}
	}

	class LogoutClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Clears the cached user before finishing, so isLoggedIn returns false the next time
			// this screen opens.
			BmobUser.logOut(LoginActivity.this);
			Toast.makeText(LoginActivity.this,"已退出～",Toast.LENGTH_SHORT).show();
			LoginActivity.this.finish();
		}
	}
}
