/*
 * Tests the patch download flow. Each patch p is served as /p/p.zip beside a PatchInfo.jb JSON
 * that names its MD5 and size. The game sends a JSON list of patch base URLs with message 99996 or
 * 99995, starts the download with 99993 and moves the result with 99988. The tests check the
 * numbered JSON replies and the files that land in the target folder. Other tests check the
 * failure status and text for a missing PatchInfo, a mismatched MD5, a zip entry that escapes its
 * folder, and a server error.
 */
package com.fenvabex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.fenvabex.AppActivity;
import com.fenvabex.GameMessages;
import com.fenvabex.download.multifile.PatchInfoFetcher;
import com.fenvabex.download.viewmodel.MyViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlinx.coroutines.sync.Mutex;
import okhttp3.mockwebserver.MockWebServer;
import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class PatchDownloadTest {
    private final MockWebServer server = new MockWebServer();
    private final FileServer files = new FileServer();
    private GameMessages game;
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        FileServer.forgetDownloadUtils();
        server.setDispatcher(files);
        server.start();
        shadowOf(android.app.Application.class.cast(org.robolectric.RuntimeEnvironment.getApplication()))
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        game = new GameMessages();
    }

    @After
    public void stop() throws Exception {
        game.close();
        server.shutdown();
    }

    /**
     * Builds a one-entry zip in memory; the try block closes the stream, writing the zip's end
     * records, before the bytes are taken.
     */
    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Serves patch p as p/p.zip with its PatchInfo.jb, which names the given MD5. */
    private String patch(String p, byte[] zip, String md5) {
        // The size in PatchInfo is the zip's own length, so the totals the tests expect are sums
        // of zip lengths.
        files.files.put("/" + p + "/" + p + ".zip", zip);
        files.files.put("/" + p + "/PatchInfo.jb",
                ("{\"md5\":\"" + md5 + "\",\"size\":" + zip.length + "}").getBytes(StandardCharsets.UTF_8));
        // Returns the patch's base URL already in quotes, ready to join into the patchUrls array.
        return "\"" + server.url("/" + p) + "\"";
    }

    @Test
    public void patchesAreSizedDownloadedExtractedAndMoved() throws Exception {
        byte[] p1 = zip("a.txt", "one");
        byte[] p2 = zip("sub/b.txt", "two");
        String urls = "{\"patchUrls\":[" + patch("p1", p1, FileServer.md5(p1)) + "," + patch("p2", p2, FileServer.md5(p2)) + "]}";
        WJUtils.receiveCppMessage(99996, urls);
        // totalBytes is the sum of both zip lengths, and isResume is false because nothing was
        // downloaded before.
        assertTrue(game.text(), game.await("{\"action\":99994,\"totalBytes\":" + (p1.length + p2.length) + ",\"isResume\":false}"));

        WJUtils.receiveCppMessage(99993, "");
        assertTrue(game.text(), game.await("{\"action\":99990,\"status\":0,\"data\":null}"));
        // Progress, count and final replies are read from the text gathered so far, after the
        // 99990 reply has arrived.
        assertTrue(game.text().contains("{\"action\":99992,\"bytes\":" + (p1.length + p2.length)));
        assertTrue(game.text().contains("{\"action\":99991,\"count\":2,\"totalCount\":2}"));
        // Splitting on the action text and subtracting one counts its occurrences, so 99990 must
        // appear exactly once.
        assertEquals(1, game.text().split("\"action\":99990").length - 1);

        File target = new File(activity.getFilesDir(), "patch");
        // The target is passed as patchPath, and the files must appear there with the sub folder
        // kept from the zip entry.
        WJUtils.receiveCppMessage(99988, "{\"patchPath\":\"" + target.getPath() + "\"}");
        game.await("");
        assertEquals("one", new String(Files.readAllBytes(new File(target, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("two", new String(Files.readAllBytes(new File(target, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void manyPatchesAreSizedWhileTheirCacheIsBusy() throws Exception {
        byte[] p = zip("a.txt", "one");
        StringBuilder urls = new StringBuilder("{\"patchUrls\":[");
        // One hundred patches, all served with the same zip and MD5.
        for (int i = 0; i < 100; i++) {
            urls.append(i == 0 ? "" : ",").append(patch("p" + i, p, FileServer.md5(p)));
        }
        // Another user of the PatchInfo cache holds it for a second while the sizes are asked.
        PatchInfoFetcher fetcher = DownloadUtils.Companion.init(activity, new MyViewModel()).getPatchInfoFetcher();
        // cacheMutex is private, so it is read by reflection.
        Field field = PatchInfoFetcher.class.getDeclaredField("cacheMutex");
        field.setAccessible(true);
        Mutex cache = (Mutex) field.get(fetcher);
        // tryLock with a null owner must succeed, showing the cache was free; the test now holds
        // it.
        assertTrue(cache.tryLock(null));
        WJUtils.receiveCppMessage(99996, urls + "]}");
        game.await("");
        // Keeps the lock for a second while the sizes are being asked, then frees it; the total
        // must still cover all 100 patches.
        Thread.sleep(1000);
        cache.unlock(null);
        assertTrue(game.text(), game.await("{\"action\":99994,\"totalBytes\":" + 100 * p.length + ","));
    }

    @Test
    public void aMissingPatchInfoFails() throws Exception {
        // /none has no PatchInfo.jb, so FileServer answers 404 and the reply carries status 9.
        WJUtils.receiveCppMessage(99996, "{\"patchUrls\":[\"" + server.url("/none") + "\"]}");
        assertTrue(game.text(), game.await("{\"action\":99990,\"status\":9,\"data\":\"PATCH_INFO_FETCH_FAILED\"}"));
    }

    @Test
    public void aWrongMd5Fails() throws Exception {
        byte[] p1 = zip("a.txt", "one");
        // 99995 sends the list without awaiting a size reply, and 99993 then starts the download.
        WJUtils.receiveCppMessage(99995, "{\"patchUrls\":[" + patch("p1", p1, "00000000000000000000000000000000") + "]}");
        WJUtils.receiveCppMessage(99993, "");
        assertTrue(game.text(), game.await("{\"action\":99990,\"status\":7,\"data\":\"MD5 verification failed\"}"));
    }

    @Test
    public void anEntryThatLeavesThePatchFolderIsRefused() throws Exception {
        // The entry name climbs two folders up; the test expects status 13 and no evil.txt in the
        // files directory.
        byte[] p1 = zip("../../evil.txt", "evil");
        WJUtils.receiveCppMessage(99995, "{\"patchUrls\":[" + patch("p1", p1, FileServer.md5(p1)) + "]}");
        WJUtils.receiveCppMessage(99993, "");
        assertTrue(game.text(), game.await("{\"action\":99990,\"status\":13,\"data\":\"EXTRACT_SECURITY_ERROR\"}"));
        assertTrue(!new File(activity.getFilesDir(), "evil.txt").exists());
    }

    @Test
    public void aServerErrorMapsToTheHttpCode() throws Exception {
        byte[] p1 = zip("a.txt", "one");
        String urls = "{\"patchUrls\":[" + patch("p1", p1, FileServer.md5(p1)) + "]}";
        // Only the zip fails, and PatchInfo is still served, so the error comes from the body
        // download and maps to status 10.
        files.errors.put("/p1/p1.zip", 500);
        WJUtils.receiveCppMessage(99995, urls);
        WJUtils.receiveCppMessage(99993, "");
        assertTrue(game.text(), game.await("{\"action\":99990,\"status\":10,\"data\":\"HTTP_RESPONSE_ERROR\"}"));
    }
}
