package com.mirirex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * Starts the app in its host here (README: mvn -B test -Dtest=StartApp): MainActivity under
 * Robolectric with the stand-ins running. Prints what the first screen shows and saves it as
 * target/screen.png. Not part of the test run.
 */
public class StartApp extends AppTest {
  @Test public void start() throws Exception {
    MainActivity a = launch();
    System.out.println("Screen shows: " + texts(a));
    View screen = a.getWindow().getDecorView();
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(shot));
    try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, png);
    }
    System.out.println("Saved target/screen.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
  }
}
