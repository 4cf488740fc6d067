/*
 * Renders one launcher screen in Robolectric's native graphics mode and reports what it shows. It
 * queries this package's launcher activities, picks one by the screen property and builds it with
 * setup() under a new host. It then walks the decor view, printing the visible texts, and draws
 * the view into a bitmap that is written out as PNG.
 */
package com.brivorio.ringtonesdragonballforandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (see the README): opens a launcher screen as the launcher does, prints the
 * texts it shows and saves it as target/screen.png. -Dscreen names the activity or its index
 * among the launcher entries; the first by default.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Defaults to "0", the first entry.
        String wanted = System.getProperty("screen", "0");
        ResolveInfo entry = entries.get(0);
        // There is no break, so the last matching entry wins; "1" picks the second entry, and
        // "Audio472811" picks any entry whose name ends in ".Audio472811". When nothing matches,
        // entry stays the first; an empty list throws at entries.get(0).
        for (int i = 0; i < entries.size(); i++) {
            String name = entries.get(i).activityInfo.name;
            if (wanted.equals(String.valueOf(i)) || name.endsWith("." + wanted)) {
                entry = entries.get(i);
            }
        }
        Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.run();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + entry.activityInfo.name + ":");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, whose target directory must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Depth first, skipping empty texts, each line indented by two spaces.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
