/*
 * An empty BmobRelation serializes to null. Any other relation is turned into a tree by a fresh
 * Gson that does not have this serializer registered, so the call does not loop back here.
 */
package app.device;

import cn.bmob.v3.datatype.BmobRelation;

import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

public final class RelationConverter implements JsonSerializer<BmobRelation> {

	@Override
	public final JsonElement serialize(BmobRelation src, Type typeOfSrc,
			JsonSerializationContext context) {
		if(src.getObjects().size()==0){
			return null;
		}else{
			return new Gson().toJsonTree(src);
		}
	}

}
