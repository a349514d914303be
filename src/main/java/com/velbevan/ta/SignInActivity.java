/*
 * Registration screen. onStart looks up the four input fields and attaches a click listener to the
 * sign-in button. The listener rejects the form if any field is empty, turns an all-digit email
 * entry into an address, and passes the values to SignUp. SignUp fills a MyUser, parses the age
 * and asks Bmob to sign up, with the result shown as a toast. The login menu item just finishes
 * the activity.
 */
package com.velbevan.ta;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.bmob.v3.listener.SaveListener;

import java.util.regex.Pattern;

import unnamed.LogCatBroadcaster;

public class SignInActivity extends ActionBarActivity {
    /**
     * Only shows toasts; the activity stays open after a successful sign-up.
     */
    class SignUpListener extends SaveListener {
        @Override
        public void onSuccess() {
            Toast.makeText(SignInActivity.this, "注册成功", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFailure(int code, String msg) {
            Toast.makeText(SignInActivity.this, "注册失败:" + msg, Toast.LENGTH_LONG).show();
        }
    }
    class SignInClickListener implements View.OnClickListener{

        private final EditText password;
        private final EditText email;
        private final EditText nickName;
        private final EditText age;

        /**
         * The parameter order (nickname, password, email, age) differs from the field order;
         * onStart passes the views to match.
         */
        SignInClickListener(EditText nickName, EditText password, EditText email, EditText age) {
            this.nickName = nickName;
            this.password = password;
            this.email = email;
            this.age = age;
        }

        @Override
        public void onClick(View v) {
            String name = nickName.getText().toString();
            String pass = password.getText().toString();
            String emails = email.getText().toString();
            String ages = age.getText().toString();
            // Any empty field stops here, so SignUp never sees an empty string.
            if (pass.equals("") || emails.equals("") || ages.equals("") || name.equals("")) {
                Toast.makeText(SignInActivity.this, "输入有误哦～", Toast.LENGTH_LONG).show();
            } else {
                boolean isNum = Pattern.compile("[0-9]*").matcher(emails).matches();
                if(isNum){
                    emails = emails + "@phone.com";
                }
                SignUp(emails, pass, name, ages);
            }
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogCatBroadcaster.start(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setLogo(R.drawable.icon);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

    }

    @Override
    protected void onStart() {
        // Views are looked up and a new listener attached each time the activity starts, replacing
        // the previous listener on the button.
        EditText email = (EditText) findViewById(R.id.email);
        EditText password = (EditText) findViewById(R.id.password);
        EditText nickname = (EditText) findViewById(R.id.nick_name);
        EditText age = (EditText) findViewById(R.id.age);
        Button signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new SignInClickListener(nickname,password,email,age));
        super.onStart();
    }
    /**
     * Name and email go straight into MyUser; only the age is checked here, and an age that fails
     * to parse stops before any network call.
     */
    private void SignUp(String email, String password, String name, String age) {

        MyUser bu = new MyUser();
        bu.setUsername(name);
        bu.setEmail(email);
        bu.setPassword(password);
        // The age must be a base-10 int in int range; anything else is an input error.
        try {
            bu.setAge(new Integer(Integer.parseInt(age)));
        } catch (NumberFormatException e) {
            Toast.makeText(this, "输入有误哦～", Toast.LENGTH_LONG).show();
            return;
        }
        bu.signUp(this, new SignUpListener());

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_in, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Finishing returns to whatever activity opened this screen on the back stack.
            case R.id.action_login:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
