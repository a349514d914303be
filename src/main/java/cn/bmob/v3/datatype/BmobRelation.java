/*
 * Holds the objects of a many-to-many relation; getObjects returns the list itself, so changes to
 * it reach the relation.
 */
package cn.bmob.v3.datatype;

import cn.bmob.v3.BmobObject;

import java.util.ArrayList;
import java.util.List;

/**多对多关联：关联的对象*/
public class BmobRelation {

	private List<BmobObject> objects = new ArrayList<BmobObject>();

	public List<BmobObject> getObjects() {
		return objects;
	}
}
