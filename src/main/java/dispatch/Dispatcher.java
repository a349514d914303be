/*
 * Keeps one HandlerRegistry per remote address in a concurrent map and forwards handler lookup and
 * removal to it.
 */
package dispatch;

import handler.CommandHandler;

import java.net.SocketAddress;
import java.util.concurrent.ConcurrentHashMap;

import protocol.RequestType;
import net.Connection;

/**
 * 调度器: 每个远程地址一个处理类注册表
 */
public final class Dispatcher {

	private final ConcurrentHashMap<SocketAddress, HandlerRegistry> registries = new ConcurrentHashMap<SocketAddress, HandlerRegistry>();

	/** 地址第一次出现时为它建立注册表 */
	public void register(SocketAddress address, Connection socket) {
		// If two threads race, putIfAbsent keeps the first registry, so the first socket seen for
		// an address stays bound to it.
		if (!registries.containsKey(address)) {
			registries.putIfAbsent(address, new HandlerRegistry(socket));
		}
	}

	public CommandHandler getHandler(SocketAddress address, int id, RequestType type) {
		return registries.get(address).obtainHandler(id, type);
	}

	public void remove(SocketAddress address, int id) {
		HandlerRegistry registry = registries.get(address);
		if (registry != null) {
			registry.removeHandler(id);
		}
	}
}
