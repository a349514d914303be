/*
 * Contract for a reply handler: handle each packet, report completion, expose its id and clear its
 * state.
 */
package handler;

import android.content.Context;

import request.Request;
import net.Connection;

/**
 * 一个命令号的返回包处理类
 */
public interface CommandHandler {

	void handle(Context context, Connection channel, Request req);

	boolean isFinished();

	/** 命令号 */
	int getId();

	void clear();
}
