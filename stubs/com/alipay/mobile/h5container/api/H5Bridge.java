// Stand-in for the mPaaS Nebula container (not served): a page's bridge to its web side. There is no
// web side: it keeps what the app sends, in order, as {"action": .., "data": ..}.
package com.alipay.mobile.h5container.api;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class H5Bridge {
    private final List<JSONObject> sent = new CopyOnWriteArrayList<>();

    public void sendDataWarpToWeb(String action, JSONObject data, Object callback) {
        sent.add(new JSONObject().fluentPut("action", action).fluentPut("data", data));
    }

    public List<JSONObject> getSent() { return sent; }
}
