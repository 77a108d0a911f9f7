// Stand-in for the GalleryPick library, which is not served: what the picker reports, in order
// onStart, then onSuccess / onCancel / onError, then onFinish.
package com.yancy.gallerypick.inter;

import java.util.List;

public interface IHandlerCallBack {
    void onStart();
    void onSuccess(List<String> photoList);
    void onCancel();
    void onFinish();
    void onError();
}
