package com.ixdador.hub;

import android.app.Application;
import android.net.Uri;

import com.google.firebase.FirebaseApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Starts what every screen needs: Firebase and the image loader that the adapters and
 * HostelDetails use. The loader also opens android.resource URLs such as Constants.IMAGE_URL.
 */
public class HubApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new BaseImageDownloader(this) {
                    @Override
                    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
                        return context.getContentResolver().openInputStream(Uri.parse(imageUri));
                    }
                }).build());
    }
}
