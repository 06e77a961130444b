// Stand-in for the Play Store's in-app review service, which this machine lacks (Robolectric shadow,
// loaded through src/test/resources/robolectric.properties for the tests and the start).
// ReviewManagerFactory hands out the review library's own FakeReviewManager, whose flow completes.
package com.google.android.play.core.review;

import android.content.Context;

import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReviewManagerFactory.class)
public class PlayReviewStub {

    @Implementation
    protected static ReviewManager create(Context context) {
        // The fake manager shows no Play Store dialog, unlike the real one this factory returns.
        return new FakeReviewManager(context);
    }
}
