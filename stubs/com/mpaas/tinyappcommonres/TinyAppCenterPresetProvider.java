// Stand-in for the mPaaS mini-program common resources (not served): the preset provider.
package com.mpaas.tinyappcommonres;

import com.alipay.mobile.nebula.provider.H5AppCenterPresetProvider;

public class TinyAppCenterPresetProvider implements H5AppCenterPresetProvider {
}
