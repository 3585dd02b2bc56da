package com.cylevel.pollenallergyalert;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylevel.pollenallergyalert.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host does: the device has location permission and a fix in Springfield,
 * IL; MainActivity goes through its whole start; then the texts on the screen are printed and a
 * picture of it is written, and the same again with the drawer open.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubNetwork.start();
        StubNetwork.giveFix(39.7817, -89.6501);

        MainActivity activity = StubNetwork.startMain();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(root);
        picture(root, "target/app-start.png");

        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        drawer.openDrawer(GravityCompat.START, false);
        StubNetwork.settle();
        System.out.println("Drawer texts:");
        printTexts(activity.findViewById(R.id.list));
        picture(root, "target/app-start-drawer.png");
    }

    private static void picture(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(path).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + png);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
