/*
 * Keeps one command handler per command id, creating it through HandlerFactory on first request
 * and dropping it on removal, so the next request for that id gets a new handler.
 */
package dispatch;

import handler.CommandHandler;
import handler.HandlerFactory;

import java.util.concurrent.ConcurrentHashMap;

import net.Connection;

import protocol.RequestType;

/**命令处理类注册表
 */
public final class HandlerRegistry {

	private final ConcurrentHashMap<Integer, CommandHandler> handlers;
	
	public HandlerRegistry(final Connection socket) {
		super();
		handlers = new ConcurrentHashMap<Integer, CommandHandler>();
	}

	/**
	 * 获取指定命令处理类，不存在时创建
	 * @param id 命令编号
	 * @param protocol 协议类型
	 * @return 返回指定处理类，创建失败时返回null
	 */
	private final synchronized CommandHandler getOrCreate(final int id, final RequestType protocol) {
		// Lookup is by id alone, so the request type matters only when a handler is created. A
		// factory failure is swallowed, null is returned and nothing is stored.
		CommandHandler result = handlers.get(id);
		if (result == null) {
			try {
				CommandHandler temp = HandlerFactory.create(protocol);
				synchronized (handlers) {
					handlers.put(id, temp);
				}
				result = temp;
			} catch (final Exception e) {
			}
		}
		return result;
	}
	
	//获取指定命令的处理类
	public final CommandHandler obtainHandler(final int id, final RequestType protocol) {
		return getOrCreate(id, protocol);
	}
	
	/**
	 * 从处理队列中清除该命令
	 * @param id 命令编号
	 */
	public void removeHandler(final int id) {
		handlers.remove(id);
	}
	
}
