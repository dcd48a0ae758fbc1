/*
 * Single-method listener that receives the text result of an HttpConnect request.
 */
package com.ixnevio.gamecenter.net;

/**
 * HttpConnect的结果回调：在请求的工作线程上调用，失败时为""
 */
public interface CallBack {
    void callBack(String result);
}
