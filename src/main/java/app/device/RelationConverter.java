package app.device;

import cn.bmob.v3.datatype.BmobRelation;

import java.lang.reflect.Type;

import json.JsonMapper;
import json.JsonTypeAdapter;
import json.JsonValue;
import json.SerializationContext;

final class RelationConverter implements JsonTypeAdapter {

	@Override
	public final JsonValue serialize(Object src, Type typeOfSrc,
			SerializationContext context) {
		BmobRelation relation = (BmobRelation) src;
		if(relation.getObjects().size()==0){
			return null;
		}else{
			JsonMapper gson = new JsonMapper();
			return gson.toTree(relation);
		}
	}

}
