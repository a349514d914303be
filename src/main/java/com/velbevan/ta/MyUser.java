/*
 * Adds a nullable age to BmobUser; as a subclass, its rows use the _User table.
 */
package com.velbevan.ta;

import cn.bmob.v3.BmobUser;

/**用户，多一个年龄*/
public class MyUser extends BmobUser {
	private Integer age;

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}
}
