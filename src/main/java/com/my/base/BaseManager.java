/*
 * Lazily creates one shared instance whose init() creates the ConfigManager singleton with the
 * application instance, which starts fetching and saving the server's gray-control parameters.
 */
package com.my.base;

import com.my.ttsyyhc.MyApplication;
import com.my.ttsyyhc.bl.config.ConfigManager;

/**
 * 启动时的基础初始化：取服务器灰度控制参数
 */
public class BaseManager {
    private static BaseManager instance;

    public static synchronized BaseManager getInstance() {
        if (instance == null) {
            instance = new BaseManager();
        }
        return instance;
    }

    public void init() {
        ConfigManager.getInstance(MyApplication.getInstance());
    }
}
