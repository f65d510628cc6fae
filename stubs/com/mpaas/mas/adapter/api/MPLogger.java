// Stand-in for the mPaaS log service (not served): keeps the user id logs would carry; nothing is uploaded.
package com.mpaas.mas.adapter.api;

public class MPLogger {
    private static volatile String userId;

    public static void setUserId(String id) { userId = id; }
}
