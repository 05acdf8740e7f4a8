/*
 * Runs FileBridge calls through a Host, then inspects the files they left in the app's external
 * files directory. saveAsset and saveBundledAsset write there under the given name with an
 * upper-case extension, and Base64 input goes into a data folder. Each call answers with a status,
 * sometimes null, sometimes with its method name as the code even on success, plus a list of paths
 * or flags. A second case feeds in missing files, bad Base64 and non-image input and expects an
 * error for each.
 */
package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileBridgeTest {
    /** examples/dot.png, a 2×2 PNG. */
    private static final String DOT = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEklEQVR42mP4z8DAAMIM/4EAAB/uBfvxq7p3AAAAAElFTkSuQmCC";
    /**
     * The status JS receives on success: an empty code and an empty message.
     */
    private static final String OK = "{\"code\":\"\",\"message\":\"\"}";

    private final Host host = new Host();
    private File files;

    @Before
    public void start() {
        host.start();
        // Where the saves land, and the base that every expected path is built from.
        files = host.context().getExternalFilesDir(null);
    }

    @Test
    public void savesReadsCopiesAndDeletesImages() throws Exception {
        File copy = new File(files, "copy.png");
        // saveAsset takes an asset path and a name, saveBundledAsset a drawable resource name,
        // saveAssetFromBase64 the encoded bytes, and copyPath a source and a full target path.
        List<String> out = host.run(List.of(
                "FileBridge.saveAsset \"examples/photo.png\" \"42\"",
                "FileBridge.saveBundledAsset \"ic_notification_white\" \"icon\"",
                "FileBridge.saveAssetFromBase64 \"" + DOT + "\" \"dot\"",
                "FileBridge.copyPath \"examples/dot.png\" \"" + copy + "\"",
                "FileBridge.exists \"" + copy + "\"",
                "FileBridge.getDocsPath"));
        // Success answers are not uniform: saveAssetFromBase64 and exists put their method name in
        // code with an empty message, and getDocsPath answers null instead of a status. For the
        // copy, exists gives true as its first flag.
        assertEquals(List.of(
                "callback FileBridge.saveAsset [" + OK + ",[\"" + files + "/42.JPG\",\"42.JPG\"]]",
                "callback FileBridge.saveBundledAsset [" + OK + ",[\"" + files + "/icon.PNG\",\"icon.PNG\"]]",
                "callback FileBridge.saveAssetFromBase64 [{\"code\":\"saveAsset\",\"message\":\"\"},[\"" + files
                        + "/data\",\"dot.png\"]]",
                "callback FileBridge.copyPath [" + OK + ",[\"" + copy + "\"]]",
                "callback FileBridge.exists [{\"code\":\"exists\",\"message\":\"\"},[true,false]]",
                "callback FileBridge.getDocsPath [null,\"" + files + "/data\"]"), out);
        // 2160×1600 sampled down by 2 toward 1080×800.
        Bitmap saved = BitmapFactory.decodeFile(files + "/42.JPG");
        assertEquals(List.of(1080, 800), List.of(saved.getWidth(), saved.getHeight()));
        // The Base64 save keeps the 2-pixel width of its source.
        assertEquals(2, BitmapFactory.decodeFile(files + "/data/dot.png").getWidth());
        // The bundled drawable is written at the width the resources decode it to.
        assertEquals(BitmapFactory.decodeResource(host.context().getResources(),
                com.dranotia.kiddo_single.R.drawable.ic_notification_white).getWidth(),
                BitmapFactory.decodeFile(files + "/icon.PNG").getWidth());
        // copyPath copies the bytes unchanged instead of re-encoding the image.
        assertArrayEquals(Files.readAllBytes(new File("examples/dot.png").toPath()), Files.readAllBytes(copy.toPath()));

        // Base64 of the image re-encoded as PNG ("iVBORw0KGgo" is the PNG signature).
        assertTrue(host.run(List.of("FileBridge.getBase64String \"" + copy + "\"")).get(0)
                .startsWith("callback FileBridge.getBase64String [null,\"iVBORw0KGgo"));
        // delete answers a null status and an empty list, and the file is gone afterwards.
        assertEquals(List.of("callback FileBridge.delete [null,[]]"),
                host.run(List.of("FileBridge.delete \"" + copy + "\"")));
        assertFalse(copy.exists());
    }

    @Test
    public void missingFilesBadBase64AndUndecodableImagesGetErrors() {
        // saveAsset and both saveAssetFromBase64 failures share this status.
        String saveError = "{\"code\":\"saveAsset\",\"message\":\"[File] ERROR saving file\"}";
        List<String> out = host.run(List.of(
                "FileBridge.delete \"" + files + "/gone.png\"",
                "FileBridge.exists \"" + files + "/gone.png\"",
                "FileBridge.copyPath \"" + files + "/gone.png\" \"" + files + "/copy.png\"",
                "FileBridge.saveAsset \"examples/files.txt\" \"text\"",
                "FileBridge.saveAssetFromBase64 \"@@not base64@@\" \"bad\"",
                "FileBridge.saveAssetFromBase64 \"aGVsbG8=\" \"hello\"",
                "FileBridge.saveBundledAsset \"no_such_drawable\" \"none\"",
                "FileBridge.getBase64String \"examples/files.txt\""));
        // exists gives [false,false] for a missing file, saveBundledAsset's code reads
        // saveBundledAssetbb, and getBase64String answers with a bare error string and no status.
        assertEquals(List.of(
                "callback FileBridge.delete [{\"code\":\"delete\",\"message\":\"[File] ERROR deleting file\"},[]]",
                "callback FileBridge.exists [{\"code\":\"exists\",\"message\":\"\"},[false,false]]",
                "callback FileBridge.copyPath [{\"code\":\"copyPath\",\"message\":\"[File] ERROR copying file\"},[]]",
                "callback FileBridge.saveAsset [" + saveError + ",[]]",
                "callback FileBridge.saveAssetFromBase64 [" + saveError + ",[]]",
                "callback FileBridge.saveAssetFromBase64 [" + saveError + ",[]]",
                "callback FileBridge.saveBundledAsset [{\"code\":\"saveBundledAssetbb\",\"message\":\"[File] ERROR saving file\"},[]]",
                "callback FileBridge.getBase64String [\"Failed to decode Bitmap, uri: examples/files.txt\"]"), out);
        // A failed saveAsset leaves no partial file behind.
        assertFalse(new File(files, "text.JPG").exists());
    }
}
