/*
 * Turns a Parameter into a Bitmap. It first checks the memory cache, keyed by the parameter's
 * value. On a miss it loads from a URL when the parameter has server priority, otherwise from a
 * drawable resource named by the value. If that fails it uses the default drawable. The result is
 * put back into memory storage, so later reads of the same value skip loading.
 */
package com.midavel.android.app_config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.midavel.android.R;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicates;
import com.googlecode.totallylazy.numbers.Numbers;

class BitmapParameterIoAdapter implements ParameterIoAdapter {
    private final Context context;

    public BitmapParameterIoAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Bitmap read(Parameter parameter) {
        // A null from the memory cache becomes none, so a miss goes to the loader. The value
        // string is the cache key whether it holds a URL or a resource name.
        return Option.option(CacheManager.getMemoryStorage().get(parameter.value, Bitmap.class))
                .getOrElse(() -> {
                    Bitmap bitmap = fromParameter(parameter)
                            .getOrElse(() -> bitmapByResourceId(R.drawable.appConfigDefaultDrawable));

                    // The default drawable is cached under the value too, so a failing URL or
                    // unknown name is not loaded again while the entry stays in memory.
                    CacheManager.getMemoryStorage().put(parameter.value, bitmap);

                    return bitmap;
                });
    }

    private Option<Bitmap> fromParameter(Parameter parameter) {
        return parameter.priority == Parameter.Priority.SERVER
                ? byUrl(parameter.value)
                : byResourceName(parameter.value);
    }

    private Option<Bitmap> byUrl(String imageUrl) {
        // With a network the HTTP storage is queried, otherwise only the disk storage. A hit is
        // then copied to disk so it can be served offline later.
        Option<Bitmap> bitmapOption = Option.option((NetUtils.isNetworkAvailable(context) ? CacheManager.getHttpStorage() : CacheManager.getDiskStorage()).get(imageUrl, Bitmap.class));
        Fn.ifSome(bitmapOption, bitmap -> CacheManager.getDiskStorage().put(imageUrl, bitmap));
        return bitmapOption;
    }

    private Option<Bitmap> byResourceName(String resourceName) {
        return getDrawableResourceId(resourceName)
                .map(resourceId -> bitmapByResourceId(resourceId));
    }

    private Option<Integer> getDrawableResourceId(String resourceName) {
        // getIdentifier returns 0 when no drawable has that name. The filter turns 0 into none,
        // which makes read fall back to the default drawable.
        return Option.option(context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName()))
                .filter(Predicates.not(Numbers.zero()));
    }

    private Bitmap bitmapByResourceId(int resourceId) {
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    @Override
    public String defaultValue() {
        // Same resource name that read falls back to, so a parameter built from this default
        // resolves through byResourceName to that drawable.
        return "appConfigDefaultDrawable";
    }
}
