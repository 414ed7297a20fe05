/*
 * Asks the common server whether the installed build may keep running. The Builder collects the
 * version code and name, create wraps that Builder, and get sends them with the fixed so=android
 * as a GET query. The answer is read as GetAppVersionResult.
 */
package uy.ixtera.multimedios.services.actions;

import java.util.LinkedHashMap;
import java.util.Map;

import uy.ixtera.multimedios.utils.ServerConfig;

/**
 * Update policy for the installed version: GET {common}actualizarVersionApp
 * ?versionCode=&versionName=&so=android.
 */
public class GetAppVersionAction extends BaseAction<GetAppVersionResult> {

    private final Builder b;

    private GetAppVersionAction(Builder builder) {
        super(GetAppVersionResult.class);
        this.b = builder;
    }

    @Override
    protected String getBaseUrl() {
        return ServerConfig.getServiceUrlCommon();
    }

    @Override
    protected String getOperation() {
        return "actualizarVersionApp";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        // versionCode is an int, so a Builder that never set it sends "0"; this parameter is never
        // dropped.
        params.put("versionCode", String.valueOf(b.versionCode));
        // A null versionName is dropped from the query, while versionCode and so are always sent.
        params.put("versionName", b.versionName);
        params.put("so", "android");
        return params;
    }

    public static class Builder {
        private int versionCode;
        private String versionName;

        public Builder versionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder versionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public GetAppVersionAction create() {
            return new GetAppVersionAction(this);
        }
    }
}
