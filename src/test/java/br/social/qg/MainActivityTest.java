package br.social.qg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsTheDefaultPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = findFirst(activity.getWindow().getDecorView(), WebView.class);
        assertEquals("https://portal.example/app/www/index/", Shadows.shadowOf(webView).getLastLoadedUrl());
        assertEquals(5, findFirst(activity.getWindow().getDecorView(), BottomNavigationView.class).getMenu().size());
        assertEquals(9, findFirst(activity.getWindow().getDecorView(), NavigationView.class).getMenu().size());
    }

    static <T extends android.view.View> T findFirst(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
