/*
 * A single Dispatcher, created eagerly and shared by the whole process.
 */
package dispatch;

/**
 * 全局唯一的调度器
 */
public final class DispatcherProvider {

	private static final Dispatcher dispatcher = new Dispatcher();

	public static Dispatcher get() {
		return dispatcher;
	}
}
