/*
 * Requests the latest app version by posting {"apptype":"1"} to the version path with the loading
 * broadcast off. The response is parsed into UpdateManager.Version and delivered to the caller's
 * listener. A failure to build the body is only logged.
 */
package com.velnoro.ysgq.biz;

import com.quanenix.lib.utils.LogUtil;
import com.quanenix.lib.utils.UpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionBiz extends HttpBiz {
    //获取版本
    public void getVersion() {
        JSONObject parts = new JSONObject();
        try {
            parts.put("apptype", "1");
        } catch (JSONException e) {
            LogUtil.error(VersionBiz.class, e.getMessage());
        }
        isShowLoading(false);
        doPost(HttpConstants.VERSION, parts, UpdateManager.Version.class);
    }


}
