/*
 * Checks the image cache that pollen details and widgets share, under Robolectric with native
 * graphics so real bitmaps decode. Download maps an image URI to a file in a cache directory,
 * ImageLoader.loadBitmap reads that file or fetches the image again, and WebImageView loads a
 * Download into a view while driving a progress view. setUp starts the stub web service, and the
 * tests count network fetches by how much its requests list grows.
 */
package com.cylevel.pollenallergyalert.appwidgets;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.cylevel.pollenallergyalert.StubNetwork;
import com.cylevel.pollenallergyalert.image.ImageLoader;
import com.cylevel.pollenallergyalert.model.Download;
import com.cylevel.pollenallergyalert.ui.util.WebImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import webservice.WebServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The rules of the image disk cache that the pollen details and the widgets rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRulesTest {
    /**
     * Each test gets a fresh cache directory, which JUnit deletes afterwards, so no cached file
     * carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WebServiceStub stub;

    @Before
    public void setUp() throws Exception {
        stub = StubNetwork.start();
    }

    @Test
    public void downloadIsCachedUnderItsFileNameWithoutExtension() throws Exception {
        File dir = folder.getRoot();
        // Only the last extension is dropped from the last path segment: "gauge-7.3.png" becomes
        // "gauge-7.3", so a dot inside the name stays part of the key.
        assertEquals(new File(dir, "quercus-tree"),
                new Download(new URI("http://www.botany-images.example/library_images/plant/quercus-tree.png"), dir).getLocalFile());
        assertEquals(new File(dir, "gauge-7.3"),
                new Download(new URI("http://gauges.example/app/tree/gauge-7.3.png"), dir).getLocalFile());
    }

    @Test
    public void cachedFileIsUsedAndAnUndecodableOneIsFetchedAgain() throws Exception {
        // This img subdirectory is not created here, so the file check below also requires that
        // loading creates it.
        File dir = new File(folder.getRoot(), "img");
        Download download = new Download(new URI("http://www.botany-images.example/library_images/plant/poa-leaf.png"), dir);
        assertNotNull(ImageLoader.loadBitmap(download));
        assertTrue(download.getLocalFile().isFile());
        // This is the request count after the first fetch; the next load must be served from disk
        // without raising it.
        int requests = stub.requests.size();

        Bitmap cached = ImageLoader.loadBitmap(download);
        assertNotNull(cached);
        assertEquals(requests, stub.requests.size());

        // The cached file now holds text that cannot be decoded, so the loader must fetch the
        // image once more (exactly one new request) and still return a bitmap.
        try (FileOutputStream out = new FileOutputStream(download.getLocalFile())) {
            out.write("not an image".getBytes());
        }
        assertNotNull(ImageLoader.loadBitmap(download));
        assertEquals(requests + 1, stub.requests.size());
    }

    @Test
    public void loadingAgainAfterACancelShowsTheImage() throws Exception {
        Download download = new Download(new URI("http://www.botany-images.example/library_images/plant/quercus-tree.png"),
                new File(folder.getRoot(), "img"));
        WebImageView view = new WebImageView(RuntimeEnvironment.getApplication());
        View progress = new View(RuntimeEnvironment.getApplication());
        view.setProgressBar(progress);
        view.load(download);
        // Cancelling the first load and then starting a second for the same Download must not
        // leave the view empty.
        view.cancelLoad();
        view.load(download);
        StubNetwork.settle();
        assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
        // Once the image is shown, the progress view must be hidden as INVISIBLE rather than left
        // visible.
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }
}
