/*
 * Holds one feedback entry for Bmob: who sent it and what they said, each a single space until
 * set.
 */
package com.velbevan.ta;

import cn.bmob.v3.BmobObject;

public class FeedBack extends BmobObject {

    //用于反馈时更新上 如 username:有bug
    public String username=" ";
    public String fb=" ";

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFb(String fb) {
        this.fb = fb;
    }
}
