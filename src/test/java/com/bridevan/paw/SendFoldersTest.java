package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** MainActivity cmdFolders -> SendFolderExplorerActivity: browse, star folders, send -> folders and files queued. */
@RunWith(RobolectricTestRunner.class)
public class SendFoldersTest {
    File root;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SendFilesGridTest.PERMISSIONS);
        PawDbHandler.getDatabase(RuntimeEnvironment.getApplication()).close(); // a fresh install (see ItemStoreDatabaseTest)
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        settings.CreateNew();
        settings.SaveAll();
        root = Environment.getExternalStorageDirectory();
        SendFilesGridTest.addPrimaryVolume(root);
        for (String p : new String[]{"Trip/a.txt", "Trip/b.txt", "Trip/sub/c.txt", "Notes/n.txt", "top.txt"}) {
            File f = new File(root, p);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(p.getBytes());
            }
        }
    }

    static int row(ListView list, String name) {
        ArrayList<FileEntry> rows = ((SendFolderExplorerActivity) list.getContext()).displayItems;
        assertEquals(rows.size(), list.getAdapter().getCount());
        for (int i = 0; i < rows.size(); i++)
            if (name.equals(rows.get(i).name)) return i;
        throw new AssertionError(name + " not listed");
    }

    static void click(ListView list, String name) {
        int i = row(list, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    static void star(ListView list, String name) {
        int i = row(list, name);
        SendFilesGridTest.findCheckBox(list.getAdapter().getView(i, null, list)).performClick();
    }

    static List<FolderEntry2> folderTx() {
        return new PawDbTbFolderTx(RuntimeEnvironment.getApplication()).getAll();
    }

    /** Waits (bounded) until the folder-transfer table holds n rows and the screen says it is done. */
    static void waitQueued(SendFolderExplorerActivity a, int n) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (folderTx().size() >= n && "Send folders".equals(a.getTitle().toString())) return;
            Thread.sleep(50);
        }
        throw new AssertionError("folders not queued");
    }

    static List<String> queuedFiles(long folderTxId) {
        List<String> out = new ArrayList<>();
        for (PawItem p : new PawDbTbItemsOut(RuntimeEnvironment.getApplication()).getAll())
            if (p.lastUsed == folderTxId) out.add(new File(p.uri).getName());
        java.util.Collections.sort(out);
        return out;
    }

    @Test
    public void starredFolderIsQueuedWithItsFiles() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        int before = Integer.parseInt(((TextView) main.findViewById(R.id.txtItemsOutCount)).getText().toString());
        main.findViewById(R.id.cmdFolders).performClick();
        mainCtl.pause().stop();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        SendFolderExplorerActivity explorer = Robolectric.buildActivity(SendFolderExplorerActivity.class, intent).setup().get();
        ListView list = explorer.findViewById(R.id.folder_list);

        // browse into Trip and back up
        click(list, "Trip/");
        row(list, "sub/");
        row(list, "a.txt");
        click(list, "..");
        row(list, "Notes/");

        star(list, "Trip/");
        assertEquals("Send folders (1 selected)", explorer.getTitle().toString());
        int txBefore = folderTx().size();
        explorer.findViewById(R.id.send_button).performClick();
        waitQueued(explorer, txBefore + 1);

        FolderEntry2 tx = folderTx().get(txBefore);
        assertEquals(new File(root, "Trip").getAbsolutePath(), tx.path);
        assertTrue(queuedFiles(tx.id).containsAll(java.util.Arrays.asList("a.txt", "b.txt")));
        // Up returns to the running (singleTask) main screen, which shows the queued folder in its count
        shadowOf(explorer).clickMenuItem(android.R.id.home);
        Intent home = shadowOf(explorer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        mainCtl.restart().newIntent(home).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(before + 1), ((TextView) main.findViewById(R.id.txtItemsOutCount)).getText().toString());
    }

    @Test
    public void menuSendWithSubfoldersBoxQueuesSubfolderFiles() throws Exception {
        SendFolderExplorerActivity explorer = Robolectric.buildActivity(SendFolderExplorerActivity.class).setup().get();
        ListView list = explorer.findViewById(R.id.folder_list);
        star(list, "Trip/");
        int txBefore = folderTx().size();
        shadowOf(explorer).clickMenuItem(R.id.menu_refresh);
        waitQueued(explorer, txBefore + 1);
        FolderEntry2 tx = folderTx().get(txBefore);
        assertTrue(tx.includeSubFolder);
        assertEquals(java.util.Arrays.asList("a.txt", "b.txt", "c.txt"), queuedFiles(tx.id));
    }

    @Test
    public void filesCannotBeStarredAndSendWithoutStarsQueuesNothing() throws Exception {
        SendFolderExplorerActivity explorer = Robolectric.buildActivity(SendFolderExplorerActivity.class).setup().get();
        ListView list = explorer.findViewById(R.id.folder_list);
        star(list, "top.txt");
        assertEquals("Send folders", explorer.getTitle().toString());
        int txBefore = folderTx().size();
        explorer.findViewById(R.id.send_button).performClick();
        shadowOf(explorer).clickMenuItem(R.id.menu_refresh);
        SendFileExplorerTest.settle();
        assertEquals(txBefore, folderTx().size());
        assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
