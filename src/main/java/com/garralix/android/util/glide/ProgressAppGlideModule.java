/*
 * Makes Glide load GlideUrl models through OkHttp using the progress-reporting client from
 * GlideProgressManager, and gives Glide a fixed-size disk cache in the app's internal cache
 * directory.
 */
package com.garralix.android.util.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

/**
 * Glide的配置，
 * 每应用使用okhttp作为网络加载框架
 */
public class ProgressAppGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        // replace rather than append, so this loader is used for GlideUrl to InputStream instead
        // of Glide's default one.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(GlideProgressManager.getClient()));
    }
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        // 32 * 1024 * 1024 = 33,554,432 bytes.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 32 * 1024 * 1024)); // 32 MB
    }
}
