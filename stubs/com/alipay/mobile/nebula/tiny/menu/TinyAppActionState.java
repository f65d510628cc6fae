// Stand-in for the mPaaS Nebula container (not served): a mini-program's state shown by the option menu.
package com.alipay.mobile.nebula.tiny.menu;

public class TinyAppActionState {
}
