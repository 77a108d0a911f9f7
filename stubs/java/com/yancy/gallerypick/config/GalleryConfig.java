// Stand-in for the GalleryPick library, which is not served: the picker's settings, made with
// Builder.
package com.yancy.gallerypick.config;

import com.yancy.gallerypick.inter.IHandlerCallBack;
import com.yancy.gallerypick.inter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GalleryConfig {
    ImageLoader imageLoader;
    IHandlerCallBack callBack;
    String provider;
    List<String> pathList = new ArrayList<>();
    boolean multiSelect;
    int maxSize = 1;
    boolean crop;
    boolean showCamera;
    String filePath;
    boolean openCamera;

    private GalleryConfig() { }

    public static class Builder {
        private final GalleryConfig c = new GalleryConfig();

        public Builder imageLoader(ImageLoader loader) { c.imageLoader = loader; return this; }
        public Builder iHandlerCallBack(IHandlerCallBack callBack) { c.callBack = callBack; return this; }
        public Builder provider(String provider) { c.provider = provider; return this; }
        public Builder pathList(List<String> paths) { c.pathList = paths; return this; }
        public Builder multiSelect(boolean multi, int max) { c.multiSelect = multi; c.maxSize = max; return this; }
        public Builder crop(boolean crop) { c.crop = crop; return this; }
        public Builder isShowCamera(boolean show) { c.showCamera = show; return this; }
        public Builder filePath(String path) { c.filePath = path; return this; }
        public Builder isOpenCamera(boolean open) { c.openCamera = open; return this; }
        public GalleryConfig build() { return c; }
    }
}
