/*
 * A FlutterJNI that changes the engine start arguments so the AOT shared library comes from a path
 * given at construction. init drops every argument that sets that library name, adds one pointing
 * at the stored path, and hands the rest to the parent unchanged. CustomFactory gives the same
 * path to a new instance on each provideFlutterJNI call.
 */
package com.mirotro.sdk.android;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class XYFlutterJNI extends FlutterJNI {
    private final String mAppSoPath;
    
    public XYFlutterJNI(String appSoPath) {
        super();
        mAppSoPath = appSoPath;
    }
    
    @Override
    public void init(
            Context context,
            String[] args,
            String bundlePath,
            String appStoragePath,
            String engineCachePath,
            long initTimeMillis,
            int initialDisplayWidth) {
        // 创建新的参数列表，移除可能的默认路径
        List<String> newArgs = new ArrayList<>();
        // Copied into a mutable list because arguments have to be removed from it.
        Collections.addAll(newArgs, args);
        
        // 移除默认的 libapp.so 路径参数
        Iterator<String> iterator = newArgs.iterator();
        while (iterator.hasNext()) {
            String arg = iterator.next();
            // Drops each argument starting with the flag, e.g.
            // "--aot-shared-library-name=libapp.so", so only the one added below is left.
            if (arg.startsWith("--aot-shared-library-name")) {
                iterator.remove();
            }
        }
        
        // 添加我们自己的路径
        newArgs.add("--aot-shared-library-name=" + mAppSoPath);
        
        // 调用父类方法
        super.init(
            context,
            newArgs.toArray(new String[0]),
            bundlePath,
            appStoragePath,
            engineCachePath,
            initTimeMillis,
            initialDisplayWidth);
    }
    
    public static class CustomFactory extends FlutterJNI.Factory {
        private final String mAppSoPath;
        
        public CustomFactory(String appSoPath) {
            mAppSoPath = appSoPath;
        }
        
        @Override
        public FlutterJNI provideFlutterJNI() {
            return new XYFlutterJNI(mAppSoPath);
        }
    }
}
