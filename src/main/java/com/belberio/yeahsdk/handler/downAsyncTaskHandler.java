package com.belberio.yeahsdk.handler;

import android.graphics.Bitmap;

// 下载图片
public abstract class downAsyncTaskHandler {
    // 成功
    public abstract void finish(Bitmap result);

    // 取消
    public abstract void cancel();
}
