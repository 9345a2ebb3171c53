/*
 * Drives file downloads started from the page. A server ticket for 120 000 random bytes is sent as
 * a link, the app opens a save picker with FileDownloads.REQUEST and the file name as title, and
 * after a pick the saved file must hold the same bytes. A second download while that picker is
 * still open is turned away with a notice and leaves the first save intact. A download path the
 * server does not serve gives the re-download notice.
 */
package cn.zalrinix.eco;

import static cn.zalrinix.eco.Phone.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

/** J8: a ticket's file comes over the page's channel in chunks and is saved where the user picks. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  @Test
  public void ticketIsSavedToThePickedDocument() throws Exception {
    Host host = Host.launch(null);
    byte[] data = new byte[120_000];
    // A fixed seed gives the same bytes on every run, so a failure can be repeated.
    new Random(8).nextBytes(data);
    host.command("link", host.server().ticket("周报.xlsx", "application/vnd.ms-excel", data));
    // The picker opens after work on the app's threads, so the test waits for it through await
    // instead of checking at once.
    await(host, () -> shadowOf(host.activity()).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult save = shadowOf(host.activity()).peekNextStartedActivityForResult();
    assertEquals(FileDownloads.REQUEST, save.requestCode);
    assertEquals("周报.xlsx", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    Path saved = Files.createTempFile("saved", ".xlsx");
    host.pick(saved);
    await(host, () -> "文件已保存".equals(ShadowToast.getTextOfLatestToast()));
    assertArrayEquals(data, Files.readAllBytes(saved));
  }

  @Test
  public void anotherDownloadWhileThePickerIsOpenLeavesTheFirstFile() throws Exception {
    Host host = Host.launch(null);
    byte[] data = new byte[120_000];
    new Random(9).nextBytes(data);
    host.command("link", host.server().ticket("a.bin", "application/octet-stream", data));
    await(host, () -> shadowOf(host.activity()).peekNextStartedActivityForResult() != null);
    // This second ticket arrives while the first picker is pending, which triggers the
    // finish-the-current-save notice.
    host.command("link", host.server().ticket("b.bin", "application/octet-stream", new byte[5000]));
    await(host, () -> "请完成当前保存后重试".equals(ShadowToast.getTextOfLatestToast()));
    // An unknown download path, sent while the first picker is still pending, must give the
    // failure notice and must not disturb the first save.
    host.command("download", "/v1/chat/download/gone", "text/plain");
    await(host, () -> "无法读取附件，请回到原页面重新下载".equals(ShadowToast.getTextOfLatestToast()));
    Path saved = Files.createTempFile("saved", ".bin");
    host.pick(saved);
    await(host, () -> "文件已保存".equals(ShadowToast.getTextOfLatestToast()));
    // The bytes must match the first ticket's 120 000 bytes, not the 5000 zero bytes of the
    // refused one.
    assertArrayEquals(data, Files.readAllBytes(saved));
  }

  @Test
  public void failedFetchShowsTheNotice() throws Exception {
    Host host = Host.launch(null);
    host.command("download", "/v1/chat/download/gone", "text/plain");
    await(host, () -> "无法读取附件，请回到原页面重新下载".equals(ShadowToast.getTextOfLatestToast()));
  }
}
