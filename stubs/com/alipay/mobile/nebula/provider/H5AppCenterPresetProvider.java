// Stand-in for the mPaaS Nebula container (not served): the preset mini-program resources provider (a marker here).
package com.alipay.mobile.nebula.provider;

public interface H5AppCenterPresetProvider {
}
