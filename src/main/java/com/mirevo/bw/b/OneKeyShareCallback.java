/*
 * Share-result listener that reports each outcome with a short toast on the Context given at
 * construction.
 */
package com.mirevo.bw.b;

import android.content.Context;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OneKeyShareCallback implements PlatformActionListener {

    private Context mContext;

    public OneKeyShareCallback(Context context) {
        this.mContext = context;
    }

    @Override
    public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
        // The platform's result map is printed to standard output before the success toast.
        System.out.println(res.toString());
        Toast.makeText(mContext, "分享成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(Platform plat, int action, Throwable t) {
        t.printStackTrace();
        // 失败的后续操作
        Toast.makeText(mContext, "分享失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel(Platform plat, int action) {
        Toast.makeText(mContext, "取消分享", Toast.LENGTH_SHORT).show();
    }
}
