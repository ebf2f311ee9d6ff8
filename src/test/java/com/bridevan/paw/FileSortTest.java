package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSortTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private List<String> sorted(FileSort.EFILE_SORT_BY by, File... files) {
        List<FileSort> l = new ArrayList<>();
        for (File f : files) l.add(new FileSort(f, by));
        Collections.sort(l);
        List<String> names = new ArrayList<>();
        for (FileSort s : l) names.add(s.f.getName());
        return names;
    }

    @Test
    public void sortsByDateAndByName() throws Exception {
        File old = tmp.newFile("b_old");
        File young = tmp.newFile("a_young");
        old.setLastModified(1_000_000L);
        young.setLastModified(9_000_000L);
        assertEquals(List.of("a_young", "b_old"), sorted(FileSort.EFILE_SORT_BY.SORT_BY_DATE_DESCENDING, old, young));
        assertEquals(List.of("b_old", "a_young"), sorted(FileSort.EFILE_SORT_BY.SORT_BY_DATE_ASCENDING, young, old));
        assertEquals(List.of("a_young", "b_old"), sorted(FileSort.EFILE_SORT_BY.SORT_BY_NAME_ASCENDING, old, young));
        assertEquals(List.of("b_old", "a_young"), sorted(FileSort.EFILE_SORT_BY.SORT_BY_NAME_DESCENDING, young, old));
    }

    /** The list entries' date modes order by the modified date, not by name: "a" comes first each time. */
    @Test
    public void entriesSortByDate() {
        FileEntry a = new FileEntry("/a", "a", false, 0L, 9_000_000L);
        FileEntry b = new FileEntry("/b", "b", false, 0L, 1_000_000L);
        a.sortMode = FileEntry.SortMode.SORT_BY_DATE_DESCENDING;
        assertTrue(a.compareTo(b) < 0);
        b.dateModified = 10_000_000L;
        a.sortMode = FileEntry.SortMode.SORT_BY_DATE_ASCENDING;
        assertTrue(a.compareTo(b) < 0);

        FolderExplorerListItem itemA = new FolderExplorerListItem("/a", "a", false, 0L, new Date(9_000_000L));
        FolderExplorerListItem itemB = new FolderExplorerListItem("/b", "b", false, 0L, new Date(1_000_000L));
        itemA.eSortBy = FolderExplorerListItem.ESORT_BY.SORT_BY_DATE_DESCENDING;
        assertTrue(itemA.compareTo(itemB) < 0);
        itemB.dtDOM = new Date(10_000_000L);
        itemA.eSortBy = FolderExplorerListItem.ESORT_BY.SORT_BY_DATE_ASCENDING;
        assertTrue(itemA.compareTo(itemB) < 0);
    }
}
