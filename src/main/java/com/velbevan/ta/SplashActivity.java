/*
 * Shows a full-screen splash image that fades in, then decides where to go when the fade ends. If
 * a marker file in the app's data directory is missing, a notice dialog appears. Accepting it
 * creates the marker and opens MainActivity; declining finishes the app. If the marker exists,
 * MainActivity opens directly, so the notice appears on each launch until it has been accepted
 * once.
 */
package com.velbevan.ta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.io.File;
import java.io.IOException;

import unnamed.LogCatBroadcaster;

public class SplashActivity extends Activity {

    /**
     * Fade duration in milliseconds.
     */
    public static final int ANIMATION_TIME = 500;// 设置动画时间

    class SplashAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            System.out.println("动画开始...");
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
            System.out.println("动画重复...");
        }
        class ExitClickListener implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }
        /**
         * An IOException from createNewFile is ignored, so MainActivity still opens; if the marker
         * was not written, the notice shows again on the next launch.
         */
        class CreateFileClickListener implements DialogInterface.OnClickListener{
            private final File file;

            CreateFileClickListener(File file) {
                this.file = file;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                }
                startActivity(new Intent(SplashActivity.this,MainActivity.class));
                finish();
            }
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            System.out.println("动画结束...");
            // Whether this file exists is the only record that the notice was accepted.
            File file = new File("/data/data/com.velbevan.ta/exist1");
            if(!file.exists()){
                new AlertDialog.Builder(SplashActivity.this).setTitle("敬告：")
                   .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage("更新说明：修复少量BUG。。。" +
                                "\n很多故事乍一看没什么，但是仔细想想就会觉得很恐怖，尤其是一个人的时候。" +
                                "胆小别下载哦～有心脏病的也别下哦～提醒过了，" +
                                "本人不负任何责任。")
                   .setPositiveButton("知道了",new CreateFileClickListener(file))
                   .setNegativeButton("不看了",new ExitClickListener()).show();
            }else{
                startActivity(new Intent(SplashActivity.this,MainActivity.class));
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogCatBroadcaster.start(this);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏显示
        AlphaAnimation animation = new AlphaAnimation(0.1f,1.0f);
        animation.setDuration(ANIMATION_TIME);
        findViewById(R.id.splash_imageView).startAnimation(animation);
        // The animation only begins on the next draw, so a listener set right after startAnimation
        // still receives the end callback.
        animation.setAnimationListener(new SplashAnimationListener());
    }
}
