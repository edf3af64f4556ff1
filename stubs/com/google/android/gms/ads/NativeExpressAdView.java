// Stand-in for the Google Mobile Ads SDK: a native express ad slot, an empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class NativeExpressAdView extends View {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
