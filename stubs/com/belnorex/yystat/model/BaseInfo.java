// Stand-in for the yystat telemetry SDK's BaseInfo (com.belnorex.yystat.model.BaseInfo): who the
// records in one log file belong to.
package com.belnorex.yystat.model;

import android.content.Context;

import com.belnorex.yystat.YYUtil;

import java.io.Serializable;

public class BaseInfo implements Serializable {
    public String userId;
    public String userName;
    public String clientId;

    @Override
    public String toString() {
        return "BaseInfo{userId=" + userId + ", userName=" + userName + ", clientId=" + clientId + "}";
    }

    public static class BaseInfoBuilder {
        private final BaseInfo info = new BaseInfo();

        public BaseInfoBuilder(BaseInfo from) {
            if (from != null) {
                info.userId = from.userId;
                info.userName = from.userName;
                info.clientId = from.clientId;
            }
        }

        public BaseInfoBuilder setUserId(String userId) {
            info.userId = userId;
            return this;
        }

        public BaseInfoBuilder setUserName(String userName) {
            info.userName = userName;
            return this;
        }

        public BaseInfo build(Context context) {
            if (info.clientId == null) {
                info.clientId = YYUtil.getDeviceId(context);
            }
            return info;
        }
    }
}
