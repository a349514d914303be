/*
 * Extends MyBase with an isCold string stored alongside the inherited post fields.
 */
package com.velbevan.ta;

/*
 * 比MyBase多出一个是否是冷笑话的标记，以方便区分
 */
public class MyNewBase extends MyBase{
	private String isCold;
	
	public String getIsCold() {
		return isCold;
	}
	public void setIsCold(String isCold) {
		this.isCold = isCold;
	}
}
