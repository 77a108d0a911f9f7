// Stand-in for the QQ open SDK, which is not served: the result listener of login and share.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);
    void onError(UiError error);
    void onCancel();
}
