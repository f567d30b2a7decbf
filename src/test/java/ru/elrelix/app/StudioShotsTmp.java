package ru.elrelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ru.elrelix.app.ui.activity.Main;

// temporary: screenshots for the issue note (not part of the suite)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudioShotsTmp {
    static void save(View v, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/studio-shots/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    static void wait(int ms) { long end = System.currentTimeMillis() + ms; TestSupport.idleUntil(() -> System.currentTimeMillis() > end); }

    @Test
    @Config(qualifiers = "w360dp-h1300dp")
    public void shots() throws Exception {
        TestSupport.startServer();
        Main m = Robolectric.buildActivity(Main.class, new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("drawerItemId", 1)).setup().get();
        wait(500); shadowOf(m).clickMenuItem(R.id.studio); wait(6000);
        RecyclerView rows = (RecyclerView) m.findViewById(R.id.my_recycler_view);
        // Robolectric draws no frames, so the 300 ms fade-in never advances: end it as a device would
        for (int i = 1; i < 4; i++) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.recycler_view_list).clearAnimation();
        save(m.getWindow().getDecorView(), "studio");
    }
}
