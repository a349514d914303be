/*
 * Plain record for one joke stored through Bmob, holding its text, date, poster's username and the
 * id of the Review object that keeps its comment thread.
 */
package com.velbevan.ta;

import cn.bmob.v3.BmobObject;

/**
 * 冷笑话的数据封装类
 */
public class Cold extends BmobObject {
	private String descript;
	private String date;
	private String reviewId;

    public void setUsername(String username) {
        this.userName = username;
    }

    public String getUsername() {
        return userName;
    }

    private String userName;

	public void setDescript(String descript){
		this.descript=descript;
	}
	public void setDate(String date){
		this.date=date;
	}
	public void setReviewId(String reviewId){
		this.reviewId=reviewId;
	}
	public String getDescript(){
		return descript;
	}
	public String getDate(){
		return date;
	}
	/**
	 * ColdActivity passes this id on, and ContentActivity loads the thread with it.
	 */
	public String getReviewId(){
		return reviewId;
	}

}
