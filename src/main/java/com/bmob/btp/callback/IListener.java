package com.bmob.btp.callback;

/**
 * 所有请求监听器的基类型
 */
public interface IListener {
}
