/*
 * Bmob record for one post, holding title, description, date string, review id and author user
 * name behind plain getters and setters. MainActivity's queries match date as an exact yyyy-MM-dd
 * string, and getUsername fills each list row's name field.
 */
package com.velbevan.ta;

import cn.bmob.v3.BmobObject;

public class MyBase extends BmobObject{
	//标题
	private String title;
	//描述
	private String descript;
	//日期
	private String date;
	//帖子的id
	private String reviewId;
	//新建文章所依赖的用户
	private String userName;
	
	//设置标题以及内容
	public void setTitle(String title){
		this.title = title;
	}
	public void setDescript(String descript){
		this.descript = descript;
	}
	public void setDate(String date){
		this.date = date;
	}
	public void setReviewId(String reviewId){
		this.reviewId = reviewId;
	}
	//得到标题以及内容
	public String getTitle(){
		return this.title;
	}
	public String getDescript(){
		return this.descript;
	}
	public String getDate(){
		return this.date;
	}
	public String getReviewId(){
		return this.reviewId;
	}
	
	public void setUsername(String userName){
		this.userName = userName;
	}
	
	public String getUsername(){
		return this.userName;
	}
}
