// Stand-in for the Play Core review manager: hands out an already successful review-info task.
package d.d.a.b.a.f;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.review.ReviewInfo;

import d.d.a.b.a.i.m;
import d.d.a.b.a.i.q;

public class a {

    public final Handler b = new Handler(Looper.getMainLooper());

    public a(Context context) {
    }

    public q<ReviewInfo> a() {
        m<ReviewInfo> source = new m<>();
        source.b(new ReviewInfo(null));
        return source.a;
    }
}
