// Stand-in for Rong Cloud IMKit's RongUserInfoManager: the cache of users' names and portraits.
package io.rong.imkit.userInfoCache;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

/** Filled from the app's RongIM.UserInfoProvider on a miss, refreshed through RongIM.refreshUserInfoCache. */
public class RongUserInfoManager {
    private static final RongUserInfoManager INSTANCE = new RongUserInfoManager();
    private final Map<String, UserInfo> cache = new HashMap<>();
    private RongIM.UserInfoProvider provider;

    public static RongUserInfoManager getInstance() {
        return INSTANCE;
    }

    /** The cached info, else the provider's (cached when it has one), else null. */
    public synchronized UserInfo getUserInfo(String userId) {
        if (userId == null) return null;
        UserInfo info = cache.get(userId);
        if (info == null && provider != null) {
            info = provider.getUserInfo(userId);
            if (info != null) cache.put(userId, info);
        }
        return info;
    }

    public synchronized void setUserInfo(UserInfo info) {
        cache.put(info.getUserId(), info);
    }

    public synchronized void setProvider(RongIM.UserInfoProvider provider) {
        this.provider = provider;
        cache.clear();
    }
}
